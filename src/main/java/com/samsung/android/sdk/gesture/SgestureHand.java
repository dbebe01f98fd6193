/*
 * Wraps a Samsung context manager to report hand gestures to one caller-supplied listener. The
 * constructor checks that the given Sgesture was initialized and has feature 0 enabled, then keeps
 * it and the support result in static fields that every Info constructor reads, so each later
 * construction overwrites what earlier instances see. Calls must run in the order construct,
 * start(0, listener), stop; a second start before stop, or a stop before start, throws
 * IllegalStateException.
 */
package com.samsung.android.sdk.gesture;

import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextManager;
import android.os.Looper;

public class SgestureHand {
    private static boolean sSupported;
    private static Sgesture sGesture;
    private SgestureHand.ContextManager mContextManager;
    private ChangeListener mChangeListener = null;
    private SContextListener mContextListener = null;

    boolean e;

    /**
     * Carries one gesture reading; type and timeStamp are package-private, and angle and speed
     * change only through package-private setters, so only code in this package fills it in.
     */
    public static class Info {
        int type;
        long timeStamp;
        private int angle;
        private int speed;

        /**
         * Refuses construction until some SgestureHand has stored its Sgesture, and also when that
         * construction found the device unsupported.
         */
        public Info() {
            if( SgestureHand.sGesture == null ) {
                throw new IllegalStateException("SgestureHand.Info : SgestureHand is not created. ");
            } else if( SgestureHand.sSupported == false ) {
                throw new IllegalStateException("SgestureHand.Info : This device is not supported. ");
            }
        }

        final void setAngle(int angle) {
            this.angle = angle;
        }

        final void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getAngle() {
            return this.angle;
        }

        public int getSpeed() {
            return this.speed;
        }

        public long getTimeStamp() {
            return this.timeStamp;
        }

        public int getType() {
            return this.type;
        }
    }

    public interface ChangeListener {
        void onChanged(Info info);
    }

    /**
     * Its overrides only delegate to SContextManager, and the constructor passes the looper
     * straight through.
     */
    private static final class ContextManager extends SContextManager {
        public ContextManager(Looper looper) {
            super(looper);
        }

        @Override
        public final boolean registerListener(SContextListener contextListener, int type) {
            return super.registerListener(contextListener, type);
        }

        @Override
        public final void unregisterListener(SContextListener contextListener) {
            super.unregisterListener(contextListener);
        }

        @Override
        public final void unregisterListener(SContextListener contextListener, int type) {
            super.unregisterListener(contextListener, type);
        }
    }

    /**
     * Checks run in a fixed order, null looper first, so the first failing condition decides the
     * exception. Static state is written before the support check, so an unsupported device still
     * replaces sGesture and clears sSupported before the constructor throws.
     */
    public SgestureHand(Looper looper, Sgesture sGesture) {
        if( looper == null ) {
            throw new NullPointerException("SgestureHand : Looper is null. ");
        } else if( sGesture == null ) {
            throw new NullPointerException("SgestureHand : Sgesture is null. ");
        } else if( sGesture.context == null ) {
            throw new IllegalArgumentException("SgestureHand : Sgesture.initialize() is not called. ");
        } else if( sGesture.initialized == false ) {
            throw new IllegalStateException("SgestureHand : initialize() is not successful. ");
        } else {
            this.mContextManager = new SgestureHand.ContextManager(looper);
            SgestureHand.sGesture = sGesture;
            sSupported = sGesture.isFeatureEnabled(0);
            this.e = sGesture.a;
            if( sSupported == false ) {
                throw new IllegalStateException("SgestureHand : This device is not supported. ");
            }
        }
    }

    /**
     * Only type 0 is accepted; any other value throws even when the listener is valid. The
     * listener is wrapped in a HandContextListener and registered under 7, the same value stop()
     * uses to unregister, so the two must stay in step.
     */
    public void start(int type, SgestureHand.ChangeListener changeListener) {
        if( type == 0 ) {
            if( changeListener == null ) {
                throw new IllegalArgumentException("SgestureHand : ChangeListener is null. ");
            } else if( sSupported == false ) {
                throw new IllegalStateException("SgestureHand : This device is not supported. ");
            } else if( this.mChangeListener != null ) {
                throw new IllegalStateException("SgestureHand : ChangeListener is already registered. ");
            } else {
                this.mChangeListener = changeListener;
                this.mContextListener = changeListener == null?null:new HandContextListener(this, changeListener);
                this.mContextManager.registerListener(this.mContextListener, 7);
            }
        } else {
            throw new IllegalArgumentException("SgestureHand : Type value is wrong. ");
        }
    }

    /**
     * mChangeListener doubles as the started flag, so clearing both fields lets start() be called
     * again.
     */
    public void stop() {
        if( this.mChangeListener == null ) {
            throw new IllegalStateException("SgestureHand : start() is not called");
        } else {
            this.mContextManager.unregisterListener(this.mContextListener, 7);
            this.mChangeListener = null;
            this.mContextListener = null;
        }
    }
}
