/*
 * Records which action a recorded video fragment belongs to, together with its start and finish
 * times. These begin as the action's own start and end times and can be changed afterwards through
 * the setters.
 */
package com.talriro.talkingboobaselfie.model;

import android.util.Log;

public class VideoFragmentForRecord {
    private Action mAction;
    private long   mStart;
    private long   mFinish;

    public VideoFragmentForRecord(Action action) {
        Log.i("booba", "new VideoFragmentForRecord");
        mAction = action;
        mStart = action.startTime;
        mFinish = action.endTime;
    }

    public void setStart(long time) {
        mStart = time;
    }

    public void setFinish(long time) {
        Log.i("booba", "setFinish " + time);
        mFinish = time;
    }

    public Action getAction() {
        return mAction;
    }

    public long getStart() {
        return mStart;
    }

    public long getFinish() {
        return mFinish;
    }
}
