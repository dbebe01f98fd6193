/*
 * Drives MainActivity's content download end to end against a local content server started by
 * AppRun.startHost, then checks the files written under AppConfig's files directory and the
 * VideoActivity intent that follows. Started activities are popped and toasts are counted through
 * Robolectric shadows, so a test that expects no further screen asserts that the next started
 * activity is null. Tests that stop or replace the server restore it in a finally block, so later
 * tests find it serving the default content. The failure cases check the error toast, that
 * VideoActivity does not start, and what is left on disk.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content download and update, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh folder for each test; brokenDownloadShowsTheErrorAndCloses serves its altered copy
     * of the content from it.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next start in
     * order; the assertion fails if that start is not VideoActivity.
     */
    private static Intent videoActivityStart() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstDownloadFillsTheFilesFolderAndOpensVideoActivity() throws Exception {
        AppRun.startHost();
        MainActivity main = AppRun.download();
        // The loading label must already read Downloading content when download returns.
        assertTrue(((TextView) main.findViewById(R.id.textLoading)).getText().toString().startsWith("Downloading content"));

        String files = AppConfig.instance.getInfo().filesDirPath;
        // The 240x320 content sits under its version folder; dir ends with a slash so file names
        // can be appended directly.
        String dir = files + "/1-0-0/240x320/";
        for (String name : new String[]{"version.ini", "1-0-0/locales/en.ini", "sprites/sprite1.png", "sprites/sprite2.png",
                "1-0-0/240x320/actions.ini", "1-0-0/240x320/triggers.ini", "1-0-0/240x320/buttons.ini"}) {
            // The file name is the assertion message, so a failure names the missing file.
            assertTrue(name, new File(files, name).isFile());
        }
        File served = new File(AppRun.CONTENT, "server_structure/selfie/1-0-0/240x320/");
        // Binary files are compared by length with the served originals under AppRun.CONTENT.
        assertEquals(new File(served, "video.mp4").length(), new File(dir + "video.mp4").length());
        assertEquals(new File(served, "buttons.png").length(), new File(dir + "buttons.png").length());

        Intent intent = videoActivityStart();
        assertEquals(dir + "video.mp4", intent.getStringExtra(VideoActivity.FILENAME));
        assertEquals(240, intent.getIntExtra(VideoActivity.VIDEOWIDTH, 0));
        assertEquals(320, intent.getIntExtra(VideoActivity.VIDEOHEIGHT, 0));
        assertEquals(dir + "buttons.png", intent.getStringExtra(VideoActivity.BUTTONS_IMAGE));
        // The ini files must parse into exactly 23 actions, 5 triggers and 12 buttons.
        assertEquals(23, intent.getParcelableArrayListExtra(VideoActivity.ACTIONS).size());
        assertEquals(5, intent.getParcelableArrayListExtra(VideoActivity.TRIGGERS).size());
        assertEquals(12, intent.getParcelableArrayListExtra(VideoActivity.BUTTONS).size());
    }

    @Test
    public void secondStartWithTheServerGoneReusesTheLocalContent() throws Exception {
        AppRun.startHost();
        AppRun.download();
        // Keeps the video path from the first download to compare with the offline run.
        String video = videoActivityStart().getStringExtra(VideoActivity.FILENAME);
        // With the server stopped, the next download can only succeed from the files already on
        // disk.
        stubs.ContentServer.stop();
        try {
            AppRun.download();
            Intent intent = videoActivityStart();
            assertEquals(video, intent.getStringExtra(VideoActivity.FILENAME));
            assertEquals(23, intent.getParcelableArrayListExtra(VideoActivity.ACTIONS).size());

            // incomplete local content without a server: one error, and the files stay
            new File(video).delete();
            // Toasts are counted from this mark, since the earlier runs in this test may already
            // have shown some.
            int toasts = ShadowToast.shownToastCount();
            AppRun.download();
            // Exactly one more toast and no activity start when the video is missing and nothing
            // can be fetched.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // The other content files survive the failed offline attempt.
            assertTrue(new File(AppConfig.instance.getInfo().filesDirPath, "1-0-0/locales/en.ini").isFile());
        } finally {
            // Restarts the server on port 80 even when an assertion failed, so later tests find it
            // running.
            stubs.ContentServer.start(80);
        }
    }

    @Test
    public void brokenDownloadShowsTheErrorAndCloses() throws Exception {
        AppRun.startHost();
        // Content is served from a copy in the temporary folder, so deleting the video here leaves
        // the default content untouched.
        File selfie = AppRun.serveCopy(mTemp.getRoot());
        new File(selfie, "1-0-0/240x320/video.mp4").delete();
        try {
            AppRun.download();
        } finally {
            // Switches serving back to the default content whether or not download threw.
            AppRun.serveDefault();
        }
        assertEquals("Could not download the content. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The partly downloaded version folder is removed after the failure.
        assertFalse(new File(AppConfig.instance.getInfo().filesDirPath + "/1-0-0").exists());
        // AppConfigLoadingMonitor reports the failure with the address from the IP look-up
        AppRun.waitFor("the failure report", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.contains("DownloadContent_Failed") && l.msg.contains("ip_address=127.0.0.1")), 10000);
    }

    @Test
    public void contentFolderThatCannotBeMadeGivesOneErrorAndNoDownload() throws Exception {
        AppRun.startHost();
        // A plain file named 1-0-0 occupies the path where the version folder has to be created,
        // so making that folder fails.
        File blocker = new File(AppConfig.instance.getInfo().filesDirPath, "1-0-0");
        // createNewFile needs the parent directory to exist first.
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        AppRun.download();
        // the loading task has ended once a task queued after it runs
        CountDownLatch loaded = new CountDownLatch(1);
        // The countdown runs on the serial executor; await fails the test after 60 seconds if
        // loading never ends.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        // Runs what the finished task posted to the main thread, such as the toast, before the
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one toast: the failure to make the folder must be reported once, not twice.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Could not download the content. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The blocking file is left in place, not deleted.
        assertTrue(blocker.isFile());
    }

    @Test
    public void deniedStoragePermissionCloses() throws Exception {
        AppRun.startHost();
        // Denies the storage permission before the activity starts, so its permission check must
        // ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", app.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Replays the system's answer with the request code and permissions MainActivity used,
        // marked denied.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
        // After the permission request itself, no other activity is started once the permission is
        // denied.
        assertNull(app.getNextStartedActivity());
    }
}
