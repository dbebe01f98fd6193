/*
 * Checks that tapping the Ex1_Selfie button on the character screen leads, once its action ends,
 * to the photo activity with the front camera requested. Starts made while reaching the screen are
 * drained first. The test then polls the application's started-activity queue for up to 10 seconds
 * and inspects the first start that follows the click.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.content.Intent;
import android.view.View;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.ShadowPlayingVideoView;
import com.talriro.talkingboobaselfie.model.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PostActionManager: the end of the Ex1_Selfie action opens the photo screen on the front camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingVideoView.class)
public class VideoActivitySelfieTest {

    @Test
    public void selfieActionEndOpensThePhotoScreenWithTheFrontCamera() throws Exception {
        AppRun.startHost();
        View selfie = AppRun.button(AppRun.toVideoActivity().get(), "Ex1_Selfie");
        assertNotNull(selfie);
        // The button carries its Action as the view tag.
        assertTrue(selfie.getTag() instanceof Action);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the starts made on the way to VideoActivity; getNextStartedActivity removes each
        // intent as it returns it.
        while (app.getNextStartedActivity() != null) {
            // only what the action starts counts
        }

        selfie.performClick();
        // peek leaves the intent queued, so the next line still receives it.
        AppRun.waitFor("the photo screen", () -> app.peekNextStartedActivity() != null, 10000);
        Intent intent = app.getNextStartedActivity();
        assertEquals(ActivityBoobaPhoto.class.getName(), intent.getComponent().getClassName());
        // The extra must be present and true; with false as the default, a missing extra fails.
        assertTrue(intent.getBooleanExtra(ActivityBoobaPhoto.EXTRA_ENABLE_FRONT_CAMERA, false));
    }
}
