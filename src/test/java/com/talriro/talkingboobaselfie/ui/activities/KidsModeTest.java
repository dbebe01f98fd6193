/*
 * Tests kids mode under Robolectric, from VideoActivity's buttons through ActivityKidsMode and
 * back. The content's version.ini controls the mode through paid_kids_mode. With the value 1, a
 * purchase button shows the store's price, and a bought purchase reveals the switch and removes
 * the ads. With the value 0 there is no purchase button; the switch toggles the mode, and
 * VideoActivity turns it off only after a correct answer to a sum shown in a dialog. The store's
 * static paid flag and the served content are shared state, so @After restores both.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.ShadowPlayingVideoView;
import com.talriro.talkingboobaselfie.billing.KidsModeHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingVideoView.class)
public class KidsModeTest {

    /**
     * Holds the copy of the served content whose version.ini the free-mode test edits.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * sPaid is static and the content copy stays served until replaced, so both are reset;
     * otherwise the next test would find a paying store or free mode.
     */
    @After
    public void restore() {
        OpenIabHelper.sPaid = false;
        AppRun.serveDefault();
    }

    /** paid_kids_mode = 1: the store's price is offered, a refused payment keeps the offer, a bought one hides the ads. */
    @Test
    public void paidKidsModeIsOfferedAndBoughtThroughTheStore() throws Exception {
        AppRun.startHost();
        // Walks from the launcher to VideoActivity, whose ad layout must be filled before anything
        // is bought.
        VideoActivity video = AppRun.walk(AppRun.startLauncher().get());
        ViewGroup ads = video.findViewById(R.id.layout_ad);
        assertTrue(ads.getChildCount() > 0);
        AppRun.button(video, "KidsModeOn").performClick();
        ActivityKidsMode kids = AppRun.startNext(ActivityKidsMode.class).get();
        Button buy = kids.findViewById(R.id.button_purchase);
        // The price arrives from the store in the background, so the test waits for the button
        // text to end with it.
        AppRun.waitFor("the price", () -> buy.getText().toString().endsWith(OpenIabHelper.PRICE), 5000);
        assertEquals("Buy kids mode - " + OpenIabHelper.PRICE, buy.getText().toString());
        // In paid mode the enable controls stay hidden until the purchase.
        assertEquals(View.GONE, kids.findViewById(R.id.layout_enable).getVisibility());

        buy.performClick();
        // With sPaid still false the payment is refused; the test knows this only from the failure
        // event in the log, since nothing on screen changes.
        AppRun.waitFor("the failed payment", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.contains("KidsModePayment_Failed")), 5000);
        assertFalse(KidsModeHelper.isPurchased());
        assertEquals(View.VISIBLE, buy.getVisibility());

        // The store now accepts, so the second tap completes the purchase.
        OpenIabHelper.sPaid = true;
        buy.performClick();
        AppRun.waitFor("the purchase", () -> buy.getVisibility() == View.GONE, 5000);
        assertTrue(KidsModeHelper.isPurchased());
        assertEquals(View.VISIBLE, kids.findViewById(R.id.layout_enable).getVisibility());
        // The purchase also clears the ads from the VideoActivity that is still open.
        assertEquals(0, ads.getChildCount());
    }

    /** paid_kids_mode = 0: the switch turns kids mode on and off; only the right sum turns it off from VideoActivity. */
    @Test
    public void freeKidsModeSwitchesAndAsksTheSumToTurnOff() throws Exception {
        AppRun.startHost();
        // Edits the served copy so the content sets paid_kids_mode to 0 before the launcher
        // starts.
        Path ini = new File(AppRun.serveCopy(mTemp.getRoot()), "version.ini").toPath();
        Files.write(ini, new String(Files.readAllBytes(ini), "UTF-8")
                .replace("paid_kids_mode = 1", "paid_kids_mode = 0").getBytes("UTF-8"));
        VideoActivity video = AppRun.walk(AppRun.startLauncher().get());
        AppRun.button(video, "KidsModeOn").performClick();
        ActivityKidsMode kids = AppRun.startNext(ActivityKidsMode.class).get();
        assertEquals(View.VISIBLE, kids.findViewById(R.id.layout_enable).getVisibility());
        assertEquals(View.GONE, kids.findViewById(R.id.button_purchase).getVisibility());
        Switch toggle = kids.findViewById(R.id.switch_kids_mode);
        // Three toggles check that the switch turns the mode on, off and on again, with
        // VideoActivity's buttons following each time.
        toggle.performClick();
        assertKidsMode(video, true);
        toggle.performClick();
        assertKidsMode(video, false);
        toggle.performClick();
        assertKidsMode(video, true);
        kids.findViewById(R.id.text_back).performClick();
        assertTrue(kids.isFinishing());

        // A reply of "0" and an empty reply both leave kids mode on.
        answer(askToTurnOff(video), "0");
        assertKidsMode(video, true);
        answer(askToTurnOff(video), "");
        assertKidsMode(video, true);
        AlertDialog dialog = askToTurnOff(video);
        // Keeps only the two terms from a message ending in ": a + b = ?". For example, "...: 3 +
        // 4 = ?" becomes "3 4", and the answer sent is 7.
        String[] terms = shadowOf(dialog).getMessage().toString().replaceAll(".*: (\\d+) \\+ (\\d+) = \\?", "$1 $2").split(" ");
        answer(dialog, String.valueOf(Integer.parseInt(terms[0]) + Integer.parseInt(terms[1])));
        assertKidsMode(video, false);
    }

    private static AlertDialog askToTurnOff(VideoActivity video) {
        AppRun.button(video, "KidsModeOff").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Puts the text in the dialog's edit field and presses OK. The dialog closes whether or not
     * the answer is right, so callers check the mode afterwards.
     */
    private static void answer(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the dialog to close", () -> !dialog.isShowing(), 2000);
    }

    /**
     * Checks the stored mode and VideoActivity's buttons. When kids mode is on, the four named
     * buttons are INVISIBLE and KidsModeOff is VISIBLE; when it is off, the reverse holds.
     */
    private static void assertKidsMode(VideoActivity video, boolean on) {
        assertEquals(on, KidsModeHelper.isEnabled());
        int hidden = on ? View.INVISIBLE : View.VISIBLE;
        for (String name : new String[] {"Ex1_Selfie", "OpenPlaylist", "VideoRecordOn", "KidsModeOn"}) {
            assertEquals(name, hidden, AppRun.button(video, name).getVisibility());
        }
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, AppRun.button(video, "KidsModeOff").getVisibility());
    }
}
