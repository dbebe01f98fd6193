/*
 * Robolectric tests of the app's utilities. They cover Localization lookups before and after
 * loading, the splash banner load being held while the activity is paused, PauseHandler dropping
 * queued work on release, FileUtils.downloadFile on success and failure, PCM16 sound-level
 * averaging and camera picture-size choice. Tests that need the app's config or network call
 * AppRun.startHost first, and the localization test edits private state through set.
 */
package com.talriro.talkingboobaselfie.utility;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.Version;
import com.talriro.talkingboobaselfie.ui.activities.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The utilities the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Writes a field declared on exactly this class by reflection, private or not. A null owner
     * targets a static field. Inherited fields are not found, because getDeclaredField looks only
     * at the given class.
     */
    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void localizationAnswersBeforeLoadingAndFallsBackToEnglish() throws Exception {
        AppRun.startHost();
        set(Localization.class, null, "sStrings", null); // as a fresh process has it
        // Before any strings are loaded, a lookup returns the key itself.
        assertEquals("network_error", Localization.getString("network_error"));

        set(AppConfig.class, AppConfig.instance, "mVersion", new Version()); // as AppConfig.loadConfig sets it
        String files = AppConfig.instance.getInfo().filesDirPath;
        // Makes the locales folder that the later file checks look in.
        FileUtils.createDirectoryIfNotExists(files + "/1-0-0/locales");
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN); // the server has no de.ini
        try {
            // Even though the German file cannot be fetched, initialize still reports success.
            assertTrue(Localization.initialize(true));
        } finally {
            // Restored in finally so a throwing initialize cannot leave later tests running under
            // German.
            Locale.setDefault(device);
        }
        assertEquals("No internet connection.", Localization.getString("network_error"));
        // An unknown key falls back to the key itself, as it did before loading.
        assertEquals("no_such_key", Localization.getString("no_such_key"));
        assertTrue(new File(files + "/1-0-0/locales/en.ini").isFile());
        // Only the English file is stored, and no empty or partial de.ini is left behind.
        assertFalse(new File(files + "/1-0-0/locales/de.ini").exists());
    }

    @Test
    public void splashPausedAtLaunchLoadsItsBannerOnlyWhenResumed() throws Exception {
        AppRun.startHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // paused before the posted banner load comes due
        ActivityController<ActivitySplash> controller = Robolectric.buildActivity(ActivitySplash.class, launch)
                .create().start().resume().pause();
        ActivitySplash splash = controller.get();
        View banner = splash.findViewById(R.id.banner_container);
        // Waits 1.5 s of wall-clock time while paused. The banner must still be GONE after that,
        // so the posted load was held back.
        long end = System.currentTimeMillis() + 1500;
        AppRun.waitFor("a while", () -> System.currentTimeMillis() > end, 5000);
        assertEquals(View.GONE, banner.getVisibility());

        // Resuming must let the held load run. The banner may take up to 20 s to show.
        controller.resume();
        AppRun.waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE, 20000);
    }

    @Test
    public void pauseHandlerDropsWorkOnRelease() {
        PauseHandler handler = new PauseHandler();
        List<String> ran = new ArrayList<>();
        handler.pause();
        handler.postDelayed(() -> ran.add("held"), 0);
        handler.postDelayed(() -> ran.add("pending"), 1000);
        // The zero-delay post comes due during this 10 ms, but the pause holds it. The 1000 ms one
        // is still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        handler.release();
        // Release has already discarded both the held and the pending work, so idling 2 s after
        // resuming runs neither and the list stays empty.
        handler.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(new ArrayList<String>(), ran);
    }

    @Test
    public void downloadFileReportsAFailedDownload() throws Exception {
        AppRun.startHost();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "version.ini");
        assertTrue(FileUtils.downloadFile(AppConfig.getServerUrl() + "version.ini", file.getPath()));
        assertTrue(file.length() > 0);
        // The second call targets the same path that the first download filled. The failure
        // returns false and also removes that file.
        assertFalse(FileUtils.downloadFile(AppConfig.getServerUrl() + "no-such-file.ini", file.getPath()));
        assertFalse(file.exists());
    }

    @Test
    public void averageSoundLevelOfPcm16Samples() {
        // little-endian samples 1000, -1000, 3000 after one byte that is skipped
        byte[] pcm = {99, (byte) 0xE8, 0x03, 0x18, (byte) 0xFC, (byte) 0xB8, 0x0B};
        // Offset 1 skips the leading byte, and the 6 bytes give three samples. Their absolute
        // values sum to 1000+1000+3000 = 5000, and integer division by 3 gives 1666.
        assertEquals(5000 / 3, Utils.averageSoundLevelPCM16(pcm, 1, 6));
        // Five bytes hold two whole samples and one stray byte. (1000+1000)/2 = 1000, so the odd
        // byte is not counted.
        assertEquals(1000, Utils.averageSoundLevelPCM16(pcm, 1, 5));
        // One byte is no whole sample, and the result is 0 rather than a division by zero.
        assertEquals(0, Utils.averageSoundLevelPCM16(pcm, 1, 1));
    }

    @Test
    public void bestPictureSizeHasThePreviewsAspectWithinTheMegapixels() {
        // Only needed as the outer instance for the inner Size class. No camera device is opened.
        Camera camera = Shadow.newInstanceOf(Camera.class);
        Camera.Size big43 = camera.new Size(4000, 3000);
        Camera.Size mid43 = camera.new Size(2048, 1536);
        Camera.Size small43 = camera.new Size(1024, 768);
        Camera.Size wide = camera.new Size(1920, 1080);
        List<Camera.Size> sizes = Arrays.asList(small43, big43, wide, mid43);
        // A 640x480 preview is 4:3, so small43, mid43 and big43 match its aspect. The 12 MP big43
        // is over the limit and mid43 (about 3.1 MP) beats small43, even though the list is
        // unsorted.
        assertEquals(mid43, Utils.determineBestPictureSize(sizes, camera.new Size(640, 480)));
        // A 16:9 preview matches only the 1920x1080 size.
        assertEquals(wide, Utils.determineBestPictureSize(sizes, camera.new Size(1280, 720)));
        // The only candidate exceeds the megapixel limit, and the result is null.
        assertNull(Utils.determineBestPictureSize(Arrays.asList(big43), camera.new Size(640, 480)));
    }
}
