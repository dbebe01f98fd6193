/*
 * Tests the playlist screen under Robolectric against stubs.YoutubeApiServer, once MainActivity's
 * download has run in @Before. The tests cover paging to the end of a playlist and the error text
 * when the API fails. They also cover thumbnail loading with a fallback URL, images read from a
 * content URI, and the account picker and grant steps before a tap opens a video and subscribes.
 * The static helpers find a tab's list by its playlistId fragment argument and poll through
 * AppRun.waitFor until rows appear. The server's static FAILING and SUBSCRIPTIONS fields are
 * shared between tests, so they are reset in @After or at the start of a test.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.ui.images.AsyncImageView;
import com.talriro.talkingboobaselfie.utility.Localization;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist screen against the YouTube stand-in, after MainActivity has loaded the content.
 * Default settings, so stubs.YoutubeApiServer's hooks are those of the running server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityYoutubePlaylistTest {

    /**
     * Runs before every test so that the content the playlist screen reads is already loaded.
     */
    @Before
    public void loadContent() throws Exception {
        AppRun.startHost();
        AppRun.download();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // VideoActivity: not started here
    }

    @After
    public void serverWorks() {
        // FAILING is static on the server, so it is reset after every test; otherwise a failing
        // API would leak into the tests that follow.
        stubs.YoutubeApiServer.FAILING = false;
    }

    /** The list of the tab showing the playlist. */
    static ListView list(ActivityYoutubePlaylist activity, String playlistId) {
        // Each tab is a fragment whose "playlistId" argument names its playlist. This returns null
        // while no fragment for that id has a view yet, which waitForRows treats as not ready.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (playlistId.equals(f.getArguments().getString("playlistId")) && f.getView() != null) {
                return f.getView().findViewById(R.id.paging_listview);
            }
        }
        return null;
    }

    static ListView waitForRows(ActivityYoutubePlaylist activity, String playlistId, int rows) {
        // The list is looked up again on every poll because the fragment's view may be created or
        // replaced while waiting. The check is at least rows, not exactly rows.
        AppRun.waitFor(rows + " rows of " + playlistId, () -> list(activity, playlistId) != null
                && list(activity, playlistId).getCount() >= rows, 20000);
        return list(activity, playlistId);
    }

    /** Lets the main looper and background work run for a while. */
    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is a second longer than the pause, so the wait ends on the clock check
        // rather than failing as a timeout.
        AppRun.waitFor("a pause", () -> System.currentTimeMillis() > end, ms + 1000);
    }

    @Test
    public void endOfListLoadsNextPagesUntilThePlaylistEnds() {
        ActivityYoutubePlaylist activity = Robolectric.buildActivity(ActivityYoutubePlaylist.class).setup().get();
        // The first page holds 10 rows, and exactly 10 before any scrolling.
        ListView list = waitForRows(activity, "PLsample1", 10);
        assertEquals(10, list.getCount());
        // Selecting the last row asks for the next page. Two more requests grow the list 10 → 20 →
        // 25, so the last page is a short one of 5 rows.
        for (int rows : new int[] {20, 25}) {
            list.setSelection(list.getCount() - 1);
            waitForRows(activity, "PLsample1", rows);
        }
        // Reaching the end once more after the short page must load nothing; the count stays 25
        // after a second of background work.
        list.setSelection(list.getCount() - 1);
        pause(1000);
        assertEquals(25, list.getCount());
        // The 25th row (index 24) is built directly from the adapter to check its title and the
        // duration text formatted for it.
        View last = list.getAdapter().getView(24, null, list);
        assertEquals("Video 25 of PLsample1", ((TextView) last.findViewById(R.id.text_title)).getText().toString());
        assertEquals("1:05:00", ((TextView) last.findViewById(R.id.text_duration)).getText().toString());
    }

    @Test
    public void failingApiShowsTheLoadingErrorText() {
        // Set before the activity is built, so the very first page request fails.
        stubs.YoutubeApiServer.FAILING = true;
        ActivityYoutubePlaylist activity = Robolectric.buildActivity(ActivityYoutubePlaylist.class).setup().get();
        String error = Localization.getString("playlist_screen_loading_error_text");
        // The error appears as the text of the list's empty view for the PLsample2 tab, taken from
        // Localization, and the list holds no rows.
        AppRun.waitFor("the error text", () -> list(activity, "PLsample2") != null && error.equals(
                ((TextView) list(activity, "PLsample2").getEmptyView()).getText().toString()), 20000);
        assertEquals(0, list(activity, "PLsample2").getCount());
    }

    @Test
    public void thumbnailFallsBackToTheNextUrlWhenOneFails() throws Exception {
        // A device's decoder finds no image in a missing cache file (Robolectric's legacy one makes one up).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ActivityYoutubePlaylist activity = Robolectric.buildActivity(ActivityYoutubePlaylist.class).setup().get();
        ListView list = waitForRows(activity, "PLsample1", 10);
        // Video 1 has its own preview on the content server; video 2 has none, so its YouTube thumbnail shows.
        String[] urls = {AppConfig.instance.baseUrl + "video_preview/PLsample1_v01.png",
                stubs.YoutubeApiServer.THUMBS_URL + "1.png"};
        for (int i = 0; i < 2; i++) {
            AsyncImageView image = list.getAdapter().getView(i, null, list).findViewById(R.id.image);
            // Polls until the AsyncImageView has a bitmap, since loading and any fallback run in
            // the background.
            AppRun.waitFor("thumbnail " + i, () -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null, 20000);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            Bitmap served;
            // The expected image is fetched and decoded straight from its URL, to compare with
            // what the view shows.
            try (InputStream in = new URL(urls[i]).openStream()) {
                served = BitmapFactory.decodeStream(in);
            }
            // The same size and the same colours, but for the small change of ImageCache's JPEG copy.
            assertEquals("thumbnail " + i, served.getWidth(), shown.getWidth());
            assertEquals("thumbnail " + i, served.getHeight(), shown.getHeight());
            // Samples two points, the top-left corner and the centre; for a 120×90 image these are
            // (0, 0) and (60, 45).
            for (int[] p : new int[][] {{0, 0}, {served.getWidth() / 2, served.getHeight() / 2}}) {
                // Shifts 0, 8 and 16 pick the blue, green and red bytes of each ARGB pixel; alpha
                // is not compared. Each channel may differ by up to 16.
                for (int shift = 0; shift < 24; shift += 8) {
                    assertEquals("thumbnail " + i, served.getPixel(p[0], p[1]) >> shift & 0xff,
                            shown.getPixel(p[0], p[1]) >> shift & 0xff, 16);
                }
            }
        }
    }

    @Test
    public void imageFromAContentUriIsShownAndItsStreamClosed() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a device's decoder, as above
        // A content URI with no provider behind it; the shadow content resolver answers it with
        // the registered stream.
        Uri uri = Uri.parse("content://com.talriro.talkingboobaselfie.test/thumb.png");
        AtomicBoolean closed = new AtomicBoolean();
        byte[] png = Files.readAllBytes(new File(AppRun.CONTENT, "server_structure/selfie/thumbs/1.png").toPath());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(png) {
                    @Override
                    public void close() {
                        closed.set(true);
                    }
                });
        // Built on its own, outside any list, so only setUrl drives the loading.
        AsyncImageView image = new AsyncImageView(RuntimeEnvironment.getApplication(), null);
        image.setUrl(uri.toString(), null);
        AppRun.waitFor("the image", () -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null, 10000);
        // By the time the bitmap is set, the input stream must already be closed.
        assertTrue(closed.get());
    }

    @Test
    public void signedInTapOpensTheVideoAndSubscribesOnce() {
        // Installing this package makes the screen take its sign-in path: it starts the account
        // picker for a result.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        Account account = new Account("user@example.com", "com.google");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(account);
        // SUBSCRIPTIONS is static on the server, so it is emptied first to count only this test's
        // subscriptions.
        stubs.YoutubeApiServer.SUBSCRIPTIONS.clear();

        ActivityYoutubePlaylist activity = Robolectric.buildActivity(ActivityYoutubePlaylist.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        AppRun.waitFor("the account picker", () -> shadow.peekNextStartedActivityForResult() != null, 10000);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // Answers the picker with the chosen account's name as the result extra.
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        AppRun.waitFor("the grant screen", () -> shadow.peekNextStartedActivityForResult() != null, 10000);
        Intent grant = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GRANT_ACCESS", grant.getAction());
        // Stores a token for exactly the scope the grant screen asked for, so the screen's next
        // token request succeeds once the grant result arrives.
        am.setAuthToken(account, grant.getStringExtra("scope"), "t");
        shadow.receiveResult(grant, Activity.RESULT_OK, null);

        ListView list = waitForRows(activity, "PLsample1", 10);
        // mYoutube is set only after sign-in succeeded.
        assertTrue(activity.mYoutube != null);
        list.getAdapter().getView(0, null, list).performClick();
        // Tapping a row opens the video through a URI built from its video id.
        assertEquals("vnd.youtube://PLsample1_v01", shadow.getNextStartedActivity().getDataString());
        // The subscription is sent in the background after the first tap, hence the wait and the
        // short pause afterwards.
        AppRun.waitFor("the subscription", () -> !stubs.YoutubeApiServer.SUBSCRIPTIONS.isEmpty(), 10000);
        pause(500);
        list.getAdapter().getView(1, null, list).performClick();
        pause(1000);
        // A second tap on another video of the same channel adds no second subscription, so the
        // list holds the one channel id once.
        assertEquals(Arrays.asList("UCsample"), stubs.YoutubeApiServer.SUBSCRIPTIONS);
    }

    @Test
    public void cancelledAccountPickClosesTheScreen() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        ActivityYoutubePlaylist activity = Robolectric.buildActivity(ActivityYoutubePlaylist.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        AppRun.waitFor("the account picker", () -> shadow.peekNextStartedActivityForResult() != null, 10000);
        // Cancelling the picker finishes the screen without creating a client.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(activity.mYoutube);
    }
}
