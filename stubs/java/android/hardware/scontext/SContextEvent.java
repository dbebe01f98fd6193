// Stand-in for Samsung's android.hardware.scontext.SContextEvent (not in Android itself): a hand
// gesture the device saw, with its angle in degrees and its speed.
package android.hardware.scontext;

import android.os.SystemClock;

public class SContextEvent {

    /**
     * The context type SgestureHand registers for.
     */
    public static final int TYPE_HAND_GESTURE = 7;

    public final int type;
    public final long timestamp;
    public final int angle;
    public final int speed;

    public SContextEvent(int type, int angle, int speed) {
        this.type = type;
        this.timestamp = SystemClock.elapsedRealtimeNanos();
        this.angle = angle;
        this.speed = speed;
    }
}
