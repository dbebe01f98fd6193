// Stand-in for the android-gesture-detectors library's RotateGestureDetector: reports by how many
// degrees the line between the first two fingers turned since the last accepted rotation
// (previous angle minus current angle).
package com.almeros.android.multitouch;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

    private final OnRotateGestureListener mListener;
    private boolean mInProgress;
    private double mPrevAngle;
    private float mRotationDegreesDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    mPrevAngle = angle(event);
                    mInProgress = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    double angle = angle(event);
                    mRotationDegreesDelta = (float) Math.toDegrees(mPrevAngle - angle);
                    if (mListener.onRotate(this)) {
                        mPrevAngle = angle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                break;
        }
        return true;
    }

    public float getRotationDegreesDelta() {
        return mRotationDegreesDelta;
    }

    private static double angle(MotionEvent event) {
        return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }

    /**
     * The library's listener also has onRotateBegin and onRotateEnd. This stub calls only onRotate
     * and starts whenever a second finger goes down.
     */
    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }
}
