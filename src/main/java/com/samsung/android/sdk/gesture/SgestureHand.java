package com.samsung.android.sdk.gesture;

import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextManager;
import android.os.Looper;

public class SgestureHand {
    private static boolean d;
    private static Sgesture f;
    private SgestureHand.a a;
    private ChangeListener b = null;
    private SContextListener c = null;

    boolean e;

    public static class Info {
        int a;
        long b;
        private int c;
        private int d;

        public Info() {
            if( SgestureHand.f == null ) {
                throw new IllegalStateException("SgestureHand.Info : SgestureHand is not created. ");
            } else if( SgestureHand.d == false ) {
                throw new IllegalStateException("SgestureHand.Info : This device is not supported. ");
            }
        }

        static void access$4200(Info info, int i) {
            info.a = 0;
        }

        final void a(int angle) {
            this.c = angle;
        }

        final void b(int speed) {
            this.d = speed;
        }

        public int getAngle() {
            return this.c;
        }

        public int getSpeed() {
            return this.d;
        }

        public long getTimeStamp() {
            return this.b;
        }

        public int getType() {
            return this.a;
        }
    }

    public interface ChangeListener {
        void onChanged(Info info);
    }

    private static final class a extends SContextManager {
        public a(Looper looper) {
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

    public SgestureHand(Looper looper, Sgesture sGesture) {
        if( looper == null ) {
            throw new NullPointerException("SgestureHand : Looper is null. ");
        } else if( sGesture == null ) {
            throw new NullPointerException("SgestureHand : Sgesture is null. ");
        } else if( sGesture.c == null ) {
            throw new IllegalArgumentException("SgestureHand : Sgesture.initialize() is not called. ");
        } else if( sGesture.b == false ) {
            throw new IllegalStateException("SgestureHand : initialize() is not successful. ");
        } else {
            this.a = new SgestureHand.a(looper);
            f = sGesture;
            d = sGesture.isFeatureEnabled(0);
            this.e = sGesture.a;
            if( d == false ) {
                throw new IllegalStateException("SgestureHand : This device is not supported. ");
            }
        }
    }

    public void start(int type, SgestureHand.ChangeListener changeListener) {
        if( type >= 0 && type <= 0 ) {
            if( changeListener == null ) {
                throw new IllegalArgumentException("SgestureHand : ChangeListener is null. ");
            } else if( d == false ) {
                throw new IllegalStateException("SgestureHand : This device is not supported. ");
            } else if( this.b != null ) {
                throw new IllegalStateException("SgestureHand : ChangeListener is already registered. ");
            } else {
                this.b = changeListener;
                this.c = changeListener == null?null:new com.samsung.android.sdk.gesture.a(this, changeListener);
                this.a.registerListener(this.c, 7);
            }
        } else {
            throw new IllegalArgumentException("SgestureHand : Type value is wrong. ");
        }
    }

    public void stop() {
        if( this.b == null ) {
            throw new IllegalStateException("SgestureHand : start() is not called");
        } else {
            this.a.unregisterListener(this.c, 7);
            this.b = null;
            this.c = null;
        }
    }
}
