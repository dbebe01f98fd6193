/*
 * Starts ActivityBoobaPhoto from the given activity with the front-camera extra set to true, so
 * the photo screen opens facing the user.
 */
package com.talriro.talkingboobaselfie.utility.postactions;

import android.app.Activity;
import android.content.Intent;

import com.talriro.talkingboobaselfie.ui.activities.ActivityBoobaPhoto;

/**
 * Opens the photo screen on the front camera.
 */
public class SelfiePostAction implements PostAction {
    @Override
    public void run(Activity activity) {
        Intent intent = new Intent(activity, ActivityBoobaPhoto.class);
        intent.putExtra(ActivityBoobaPhoto.EXTRA_ENABLE_FRONT_CAMERA, true);
        activity.startActivity(intent);
    }
}
