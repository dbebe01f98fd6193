package com.talriro.talkingboobaselfie.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts runnables to the main thread; a runnable that comes due while paused is held and runs on
 * resume. Main thread only.
 */
public class PauseHandler {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mHeld = new ArrayList<>();
    private boolean mPaused;

    public void postDelayed(final Runnable runnable, long delayMillis) {
        mHandler.postDelayed(() -> {
            if (mPaused) {
                mHeld.add(runnable);
            } else {
                runnable.run();
            }
        }, delayMillis);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        while (!mHeld.isEmpty()) {
            mHeld.remove(0).run();
        }
    }

    /**
     * Drops everything posted or held.
     */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mHeld.clear();
    }
}
