package com.talriro.talkingboobaselfie.utility.postactions;

import android.app.Activity;

/**
 * Work done on the UI thread after an action has finished playing.
 */
public interface PostAction {
    void run(Activity activity);
}
