/*
 * Follows the character screen's OpenPlaylist button twice. The first time it leads to the native
 * playlist screen, where the test checks the tab titles, the first page of the first playlist and
 * the intent a row starts. Once AppConfig names a web playlist, the same button opens the web
 * playlist screen, whose WebView must load that address. ShadowPlayingVideoView stands in for the
 * VideoView throughout.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.ShadowPlayingVideoView;
import com.talriro.talkingboobaselfie.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The character screen's OpenPlaylist button opens the playlists (no Google services here), or the web playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingVideoView.class)
public class VideoActivityPlaylistTest {

    @Test
    public void openPlaylistShowsTabsAndFirstPageOrTheWebPlaylist() throws Exception {
        AppRun.startHost();
        View open = AppRun.button(AppRun.toVideoActivity().get(), "OpenPlaylist");

        open.performClick();
        ActivityYoutubePlaylist playlists = AppRun.startNext(ActivityYoutubePlaylist.class).get();
        // The tab indicator's first child holds one TextView per playlist tab, in order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) playlists.findViewById(R.id.indicator)).getChildAt(0);
        String[] titles = {"Cartoons", "Songs", "Stories"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // Uses the playlist screen test's helper to wait until PLsample1's rows have loaded.
        ListView list = ActivityYoutubePlaylistTest.waitForRows(playlists, "PLsample1", 10);
        assertEquals(10, list.getCount());
        // No player object may be created in this run.
        assertNull(playlists.mYoutube);
        // Video N lasts 20 + 47 * N seconds.
        for (int n : new int[] {1, 10}) {
            View row = list.getAdapter().getView(n - 1, null, list);
            assertEquals("Video " + n + " of PLsample1", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
            // Worked durations: video 1 lasts 20 + 47 = 67 s, shown as 01:07; video 10 lasts 20 +
            // 470 = 490 s, shown as 08:10.
            assertEquals(n == 1 ? "01:07" : "08:10", ((TextView) row.findViewById(R.id.text_duration)).getText().toString());
        }
        list.getAdapter().getView(0, null, list).performClick();
        // A row tap hands the video to an outside activity through a vnd.youtube address instead
        // of playing it on this screen.
        assertEquals("vnd.youtube://PLsample1_v01",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        String web = "https://www.youtube.com/playlist?list=PLsample1";
        // Setting this field makes the same button open the web playlist instead of the native
        // screen.
        AppConfig.instance.youtubeWebPlaylist = web;
        open.performClick();
        ActivityYoutubeWebPlaylist page = AppRun.startNext(ActivityYoutubeWebPlaylist.class).get();
        // The web screen's WebView is the first child of the content root.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(web, shadowOf(webView).getLastLoadedUrl());
    }
}
