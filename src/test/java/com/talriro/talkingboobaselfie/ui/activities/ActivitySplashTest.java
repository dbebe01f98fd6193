/*
 * Checks that the launcher starts ActivitySplash with a layout holding the banner container and
 * its close button, the two views the start tests tap on.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Test
    public void launcherStartsTheSplashWithItsLayout() throws Exception {
        AppRun.startHost();
        ActivitySplash splash = AppRun.startLauncher().get();
        assertNotNull(splash.findViewById(R.id.banner_container));
        assertNotNull(splash.findViewById(R.id.button_close));
    }
}
