// Stand-in for the ShakeDetect library's ShakeDetectActivity: listens to the accelerometer between
// onResume and onPause and reports a shake when the acceleration exceeds SHAKE_THRESHOLD_G times
// gravity, at most once per SHAKE_GAP_MS.
package uk.co.jarofgreen.lib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetectActivity implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_G = 2.0f;
    private static final long SHAKE_GAP_MS = 1000;

    private final SensorManager mSensorManager;
    private final List<ShakeDetectActivityListener> mListeners = new ArrayList<>();
    private long mLastShake = -SHAKE_GAP_MS;

    public ShakeDetectActivity(Activity activity) {
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void addListener(ShakeDetectActivityListener listener) {
        mListeners.add(listener);
    }

    public void onResume() {
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void onPause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.uptimeMillis();
        if (g > SHAKE_THRESHOLD_G && now - mLastShake >= SHAKE_GAP_MS) {
            mLastShake = now;
            for (ShakeDetectActivityListener listener : mListeners) {
                listener.shakeDetected();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
