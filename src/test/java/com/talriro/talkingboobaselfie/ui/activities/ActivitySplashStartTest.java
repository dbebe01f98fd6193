/*
 * Tests the launcher's splash under Robolectric. A banner described by banner.ini in the served
 * content shows with its colour and image, and tapping it opens its link. Closing the banner, or a
 * banner that cannot be loaded, leads on to the agreement dialog. Each test starts the host
 * through AppRun, launches the splash and uses AppRun.passBanner to reach the agreement. It then
 * checks whether MainActivity starts, whether the splash finishes, and whether a later launch asks
 * for the agreement again.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup banner and the agreement on first launch, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashStartTest {

    /**
     * Gives each test an empty folder; the broken-banner test copies the served content into it so
     * it can edit banner.ini without touching the default content.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void bannerFromBannerIniShowsOpensItsUrlAndClosingGoesToTheAgreement() throws Exception {
        // Comes before the launcher in every test, so the splash has content to load its banner
        // from.
        AppRun.startHost();
        ActivitySplash splash = AppRun.startLauncher().get();
        View banner = splash.findViewById(R.id.banner_container);
        ImageView image = splash.findViewById(R.id.image);
        // The image loads in the background, so this waits up to 20 s until the container is
        // visible and the image view has a drawable.
        AppRun.waitFor("the banner image", () -> banner.getVisibility() == View.VISIBLE
                && image.getDrawable() != null, 20000);
        // The opaque ARGB form of the "#2E7D32" colour string, the one the next test breaks in
        // banner.ini.
        assertEquals(0xFF2E7D32, ((ColorDrawable) image.getBackground()).getColor());
        // While the banner is up, no agreement dialog may be showing yet.
        assertNull(AppRun.agreement(splash));

        banner.performClick();
        // Tapping the banner leaves a started intent behind: a view action on the banner's link.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), browser.getData());

        // Only closing the banner brings the agreement, and the banner container is hidden
        // afterwards.
        splash.findViewById(R.id.button_close).performClick();
        AppRun.waitFor("the agreement", () -> AppRun.agreement(splash) != null, 5000);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void missingOrBrokenBannerGoesOnToTheAgreement() throws Exception {
        AppRun.startHost();
        // The copy is served in place of the default content until serveDefault() runs in the
        // finally block.
        File selfie = AppRun.serveCopy(mTemp.getRoot());
        File ini = new File(selfie, "banner.ini");
        String shown = new String(Files.readAllBytes(ini.toPath()), "UTF-8");
        // Three cases: the file is absent, its image cannot be found, or its colour does not
        // parse. Each must still end at the agreement with the banner hidden.
        String[] banners = {
                null,                                                  // no banner.ini
                shown.replace("banner.png", "missing.png"),            // image not found
                shown.replace("#2E7D32", "green-ish"),                 // colour that does not parse
        };
        try {
            for (String content : banners) {
                if (content == null) {
                    ini.delete();
                } else {
                    Files.write(ini.toPath(), content.getBytes("UTF-8"));
                }
                // Each case launches a new splash, so the banner is read again from the edited
                // file.
                ActivitySplash splash = AppRun.startLauncher().get();
                AppRun.waitFor("the agreement with " + content, () -> AppRun.agreement(splash) != null, 20000);
                assertEquals(View.GONE, splash.findViewById(R.id.banner_container).getVisibility());
            }
        } finally {
            // Restores the default content even after a failed assertion, so later tests see the
            // normal banner.
            AppRun.serveDefault();
        }
    }

    @Test
    public void submittedAgreementOpensMainActivityAndIsNotAskedAgain() throws Exception {
        AppRun.startHost();
        ActivitySplash splash = AppRun.startLauncher().get();
        AppRun.passBanner(splash);
        ((AlertDialog) AppRun.agreement(splash).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button submits the agreement: MainActivity is started and the splash
        // finishes.
        assertNotNull(AppRun.startNext(MainActivity.class));
        assertTrue(splash.isFinishing());

        // On a second launch the submitted agreement is remembered, so no dialog shows and
        // MainActivity follows the banner directly.
        ActivitySplash second = AppRun.startLauncher().get();
        AppRun.passBanner(second);
        assertNull(AppRun.agreement(second));
        assertNotNull(AppRun.startNext(MainActivity.class));
    }

    @Test
    public void splashRecreatedWhileTheBannerLoadsLoadsItAgainAndGoesOn() throws Exception {
        AppRun.startHost();
        // The activity is recreated while its banner is still loading, so the banner has to load
        // again in the new instance.
        ActivitySplash splash = AppRun.startLauncher().recreate().get();
        AppRun.passBanner(splash);
        ((AlertDialog) AppRun.agreement(splash).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(AppRun.startNext(MainActivity.class));
        // Only one MainActivity start may be queued, so the recreated splash and the one it
        // replaced do not both hand over.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void dismissedAgreementClosesTheApp() throws Exception {
        AppRun.startHost();
        ActivitySplash splash = AppRun.startLauncher().get();
        AppRun.passBanner(splash);
        // Cancelling the dialog, rather than pressing a button, counts as a dismissal.
        AppRun.agreement(splash).getDialog().cancel();
        AppRun.waitFor("the splash to finish", splash::isFinishing, 5000);
        // A dismissed agreement starts nothing; the splash only finishes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ActivitySplash again = AppRun.startLauncher().get();
        AppRun.passBanner(again);
        // A dismissal is not stored, so the next launch shows the agreement again and stays open.
        assertNotNull("asked again after a dismissal", AppRun.agreement(again));
        assertFalse(again.isFinishing());
    }
}
