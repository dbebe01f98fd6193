/*
 * Shows a bitmap that the user can pinch to scale, twist to rotate and drag to move, and passes
 * single taps to an optional listener. Every touch event goes through four detectors in turn.
 * Their listeners only change the shared scale, rotation and focus fields, and onTouch then calls
 * refresh, which rebuilds the image matrix from those fields. The focus starts at the view centre
 * once layout has measured the view. setActive(false) freezes the shown matrix while gestures keep
 * changing the fields.
 */
package com.talriro.talkingboobaselfie.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.almeros.android.multitouch.MoveGestureDetector;
import com.almeros.android.multitouch.RotateGestureDetector;

@SuppressLint("AppCompatCustomView")
public class GesturedBoobaSpriteView extends ImageView implements View.OnTouchListener {

    /**
     * Rebuilt from scratch on each refresh, so it carries no state of its own between calls.
     */
    private Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;
    private MoveGestureDetector mMoveDetector;
    private GestureDetector mGestureDetector;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Starting scale; the scale gesture clamps the value to 0.2–5.0, but this initial 0.4 is set
     * directly.
     */
    private float mScaleFactor = 0.4f;
    private float mRotationDegrees = 0.f;
    /**
     * View point where the scaled image's centre is placed; it stays 0,0 until the task posted by
     * initPosition runs.
     */
    private float mFocusX = 0.f;
    private float mFocusY = 0.f;
    /**
     * When false, refresh returns before touching the matrix, so field changes show only after
     * reactivation and the next refresh.
     */
    private boolean mIsActive = true;
    private OnTapListener mOnTapListener;

    public GesturedBoobaSpriteView(Context context) {
        super(context);
        init();
    }

    public GesturedBoobaSpriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GesturedBoobaSpriteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Composes three steps: a scale, then a rotation about the scaled centre, then a translation
     * that moves that centre onto the focus. Example: a 500x400 bitmap at scale 0.4 becomes
     * 200x160 with centre (100, 80). With focus (540, 960) the translation is (440, 880), which
     * puts the centre at (540, 960).
     */
    private void refresh() {
        if (!mIsActive) {
            return;
        }

        float imageCenterX = mImageWidth * mScaleFactor / 2;
        float imageCenterY = mImageHeight * mScaleFactor / 2;

        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, imageCenterX, imageCenterY);
        mMatrix.postTranslate(mFocusX - imageCenterX, mFocusY - imageCenterY);

        setImageMatrix(mMatrix);
    }

    /**
     * Overrides View's rotation property to return the gesture angle, which is applied through the
     * image matrix rather than through View rotation.
     */
    @Override
    public float getRotation() {
        return mRotationDegrees;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        mOnTapListener = onTapListener;
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bm) {
        super.setImageBitmap(bm);

        // A null bitmap sets both sizes to 0, so the centre offset is 0 and refresh puts the
        // matrix origin at the focus.
        mImageHeight = bm != null ? bm.getHeight() : 0;
        mImageWidth = bm != null ? bm.getWidth() : 0;
        refresh();
    }

    private void init() {
        // The MATRIX scale type is needed for setImageMatrix in refresh to take effect.
        setScaleType(ScaleType.MATRIX);
        initPosition();

        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mRotateDetector = new RotateGestureDetector(getContext(), new RotateListener());
        mMoveDetector = new MoveGestureDetector(getContext(), new MoveListener());
        mGestureDetector = new GestureDetector(new GestureListener());

        // The view is its own touch listener, so onTouch receives every event for it.
        setOnTouchListener(this);
    }

    private void initPosition() {
        // Posted so that it runs after the view has been measured; measured sizes read before
        // layout would be 0.
        post(new Runnable() {
            @Override
            public void run() {
                mFocusX = (float) getMeasuredWidth() / 2;
                mFocusY = (float) getMeasuredHeight() / 2;
                refresh();
            }
        });
    }


    /**
     * Uses the measured height for X and the width for Y, the reverse of initPosition, and then
     * redraws.
     */
    public void resetPositionWhenOrientatationChanged() {
        mFocusX = (float) getMeasuredHeight() / 2;
        mFocusY = (float) getMeasuredWidth() / 2;
        refresh();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // All four detectors see every event, so one gesture can scale, rotate and move in the
        // same pass. Returning true consumes the stream, so the later MOVE and UP events keep
        // arriving.
        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);
        mMoveDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        refresh();
        return true;
    }

    public interface OnTapListener {
        void onTap(MotionEvent event);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so it multiplies in; for
            // example, 4.0 × 1.5 = 6.0, which the next line clamps to 5.0.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 5.0f));
            return true;
        }

    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // Subtracts each per-event angle change, so the angle accumulates with no bound or
            // wrapping.
            mRotationDegrees -= detector.getRotationDegreesDelta();
            return true;
        }

    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // The focus moves by the finger movement since the previous event and is not limited
            // to the view bounds.
            PointF delta = detector.getFocusDelta();
            mFocusX += delta.x;
            mFocusY += delta.y;
            return true;
        }

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Reports the tap as handled only when a listener received it.
            if (mOnTapListener != null) {
                mOnTapListener.onTap(e);
                return true;
            } else {
                return super.onSingleTapUp(e);
            }
        }
    }

}
