// Stand-in for the Samsung gesture SDK's context listener that SgestureHand registers: turns each
// hand gesture event into an SgestureHand.Info for the app's ChangeListener.
package com.samsung.android.sdk.gesture;

import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;

final class HandContextListener implements SContextListener {

    private final SgestureHand.ChangeListener mListener;

    HandContextListener(SgestureHand hand, SgestureHand.ChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onSContextChanged(SContextEvent event) {
        SgestureHand.Info info = new SgestureHand.Info();
        info.type = Sgesture.TYPE_HAND_PRIMITIVE;
        info.timeStamp = event.timestamp;
        info.setAngle(event.angle);
        info.setSpeed(event.speed);
        mListener.onChanged(info);
    }
}
