/*
 * Stateless static helpers for network and screen queries, window flags, app restart, PCM level,
 * camera picture size and rotation, and sharing. Helpers that take no Context use
 * App.getInstance(), so they only work once the application object exists.
 */
package com.talriro.talkingboobaselfie.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.ui.activities.ActivityBoobaPhoto;

import java.io.File;
import java.util.List;

public class Utils {
    /**
     * Aspect ratios closer than this count as equal when picking a picture size.
     */
    private static final double ASPECT_TOLERANCE = 0.01;

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Full display size including the system bars.
     */
    public static Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize includes the areas taken by the status and navigation bars.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean immersiveModeSupported() {
        // KitKat, API 19, is the first level with SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void setImmersiveModeIfSupported(Activity activity) {
        if (immersiveModeSupported()) {
            // The LAYOUT flags let content draw behind the bars, the HIDE and FULLSCREEN flags
            // hide them, and STICKY shows them only briefly after a swipe.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * A hovered (pressed or unavailable) button is drawn dimmed.
     */
    public static void setButtonHover(ImageButton button, boolean hover) {
        button.setAlpha(hover ? 0.5f : 1f);
    }

    public static void openBrowserWithLink(Context context, String link) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Starts the launcher activity in a fresh task and finishes the caller; the process stays.
     */
    public static void restartThisApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // CLEAR_TASK together with NEW_TASK removes the activities already in the task before the
        // launcher activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is only logged; catching the exception leaves the thread's interrupted
            // status cleared.
            L.e(e);
        }
    }

    /**
     * Average absolute amplitude of little-endian 16-bit PCM samples in data[offset, offset + length)
     * (length in bytes); 0 when there is no whole sample.
     */
    public static int averageSoundLevelPCM16(byte[] data, int offset, int length) {
        // An odd length ignores the last byte; for example, length 5 gives 2 samples.
        int samples = length / 2;
        if (samples <= 0) {
            return 0;
        }
        long sum = 0;
        for (int i = offset; i < offset + samples * 2; i += 2) {
            // The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0xFF,
            // 0xFF give -1 and a level of 1. The short is widened to int before Math.abs, so 0x00,
            // 0x80 gives 32768 without overflow.
            sum += Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
        }
        // The long sum cannot overflow; the result is at most 32768.
        return (int) (sum / samples);
    }

    public static boolean isCameraHardwareSupport() {
        return App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The largest picture size of at most ActivityBoobaPhoto.PHOTO_MEGAPIXELS whose aspect ratio is
     * the preview's, or the closest to it; null when every size is larger.
     */
    public static Size determineBestPictureSize(List<Size> sizes, Size previewSize) {
        double previewRatio = (double) previewSize.width / previewSize.height;
        // For example, a limit of 5 becomes 5000000 pixels.
        long maxPixels = ActivityBoobaPhoto.PHOTO_MEGAPIXELS * 1000000L;
        Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            // The product is taken in long to avoid int overflow.
            long pixels = (long) size.width * size.height;
            if (pixels > maxPixels) {
                continue;
            }
            double diff = Math.abs((double) size.width / size.height - previewRatio);
            // This compares the candidate's ratio error with the best one so far, not the two
            // ratios themselves.
            boolean sameRatio = Math.abs(diff - bestDiff) < ASPECT_TOLERANCE;
            // A clearly closer ratio replaces the best size, and a ratio within tolerance replaces
            // it only when it has more pixels. Example: with a 1920x1080 preview, 1280x720 and
            // 1920x1080 both have error 0, so 1920x1080 wins if it is under the limit, while
            // 1600x1200, with error 0.44, loses to both.
            if (best == null || (!sameRatio && diff < bestDiff)
                    || (sameRatio && pixels > (long) best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        // Null also for an empty list.
        return best;
    }

    /**
     * Display orientation for the camera preview: the camera's mounting angle against the screen
     * rotation, mirrored for a front camera.
     */
    public static int getCameraRotation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns 0 to 3, which becomes 0, 90, 180 or 270 degrees.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, orientation 270 at rotation 90 gives (360 - 0) % 360 = 0; the mirroring
            // of the front image is why the angle is negated.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For example, orientation 90 at rotation 0 gives 90, and at rotation 270 it gives 180.
        return (info.orientation - degrees + 360) % 360;
    }

    public static void shareBoobaPhoto(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // The stream is a file Uri of the given path.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, Localization.getString("share_window_title")));
    }

    public static boolean isGoogleAvailable(Context context) {
        // Any result other than SUCCESS, including an update being required, counts as
        // unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
