/*
 * Tests the photo screen ActivityBoobaPhoto with two cameras set up for each test: back camera 0
 * at orientation 90 and front camera 1 at 270, each with preview sizes, focus modes and picture
 * sizes. Helpers play the device's part: surfaceCreated calls the preview's surface callbacks,
 * capture presses the button and completes autofocus, sharedPath reads the file from the share
 * chooser, and replay rebuilds the sprite's drawing matrix from the recorded canvas description.
 * The tests cover capturing with a moved sprite, then sharing, saving and cancelling. They also
 * cover the front camera opened via SelfiePostAction with switching between cameras, and closing
 * when sprites or a camera are missing.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.ui.widget.GesturedBoobaSpriteView;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.postactions.SelfiePostAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo screen on a host with a back camera (id 0) and a front camera (id 1) whose
 * parameters and frames are a device's (ShadowJpegCamera), after the app's content download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityBoobaPhotoTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // startHost resets AppConfig and FastCache, so every test begins with no downloaded
        // content.
        AppRun.startHost();
        // Camera info left by an earlier test is cleared first, so ids 0 and 1 are the only
        // cameras.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        for (int id = 0; id < 2; id++) {
            // Each camera is opened and released here only to shape its parameters before the
            // screen opens it.
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            ShadowCamera.ShadowParameters shadow = Shadow.extract(params);
            // initSupportedPreviewSizes starts an empty list, so only the two sizes added next are
            // offered.
            shadow.initSupportedPreviewSizes();
            shadow.addSupportedPreviewSize(1280, 960);
            shadow.addSupportedPreviewSize(640, 480);
            shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // Picture sizes go in as the raw comma-separated parameter value, the key
            // Camera.Parameters reads its supported picture sizes from.
            params.set("picture-size-values", "2592x1944,1600x1200,640x480");
            camera.release();
        }
        // Without FEATURE_CAMERA the screen closes with error_camera, as the third test checks.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void captureDrawsTheSpriteWhereTheViewShowsItThenSharesSavesAndCancels() throws Exception {
        // Content must be loaded first; without it the screen closes with error_showing_sprites.
        download();
        ActivityBoobaPhoto activity = open(new Intent(mApp, ActivityBoobaPhoto.class));
        // An intent without the front-camera extra leads the screen to open back camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        GesturedBoobaSpriteView sprite = activity.findViewById(R.id.image_sprite);
        // The screen starts on sprite2, and the change button moves it to sprite1. The path is the
        // source file that Robolectric recorded for the sprite's bitmap.
        assertTrue(spritePath(sprite).endsWith("/sprites/sprite2.png"));
        activity.findViewById(R.id.button_change_sprite).performClick();
        assertTrue(spritePath(sprite).endsWith("/sprites/sprite1.png"));

        // A tap without movement sets FOCUS_MODE_AUTO and requests autofocus.
        touch(sprite, MotionEvent.ACTION_DOWN, 300, 300);
        touch(sprite, MotionEvent.ACTION_UP, 300, 300);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // Two fingers move the sprite, spread (400 -> 600 px) and turn a quarter.
        touch(sprite, MotionEvent.ACTION_DOWN, 160, 640);
        // POINTER_DOWN with index 1 shifted into the action marks the second finger as the one
        // going down.
        touch(sprite, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 640, 560, 640);
        // Over ten steps, finger one moves from (160,640) to (420,440) and finger two from
        // (560,640) to (420,1040). The span grows from 400 to 600 px, the line between the fingers
        // turns from horizontal to vertical, and its midpoint moves from (360,640) to (420,740).
        for (int i = 1; i <= 10; i++) {
            float f = i / 10f;
            touch(sprite, MotionEvent.ACTION_MOVE, 160 + 260 * f, 640 - 200 * f, 560 - 140 * f, 640 + 400 * f);
        }
        touch(sprite, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 420, 440, 420, 1040);
        touch(sprite, MotionEvent.ACTION_UP, 420, 440);
        // Only a lower bound is checked for the scale. The rotation and the focus must match the
        // final line and midpoint of the fingers within 1.
        assertTrue(sprite.getScaleFactor() > 0.45f);
        assertEquals(90, sprite.getRotation(), 1);
        assertEquals(420, sprite.getFocusX(), 1);
        assertEquals(740, sprite.getFocusY(), 1);

        Bitmap photo = capture(activity, camera);
        String path = sharedPath(activity);
        // The shared file must be a JPEG 1200 wide and 1600 high.
        assertJpeg(path, 1200, 1600);
        // The sprite's centre lands at the same fraction of the photo as of the view; its size and
        // angle follow the view's, scaled by the widths.
        String description = shadowOf(photo).getDescription();
        // The description is cut at this sprite's drawing, so replay reads that drawing's
        // operations and not earlier ones.
        Matrix drawn = replay(description.substring(description.indexOf(spritePath(sprite) + " transformed by")));
        Bitmap spriteBitmap = ((BitmapDrawable) sprite.getDrawable()).getBitmap();
        // These are two points in bitmap coordinates, the sprite's centre and the (0,0) corner.
        // Once both are mapped, their difference gives the drawn size and angle.
        float[] onView = {spriteBitmap.getWidth() / 2f, spriteBitmap.getHeight() / 2f, 0, 0};
        float[] onPhoto = onView.clone();
        sprite.getImageMatrix().mapPoints(onView);
        drawn.mapPoints(onPhoto);
        // This is the horizontal ratio of photo to view. With w360dp at xhdpi the view is 720 px
        // wide, so k is 1200/720, about 1.67.
        float k = 1200f / sprite.getWidth();
        assertEquals(onView[0] * k, onPhoto[0], 1);
        assertEquals(onView[1] * 1600f / sprite.getHeight(), onPhoto[1], 1);
        // The centre-to-corner vector uses k on both axes, so the sprite keeps its shape and angle
        // even where the view and photo proportions differ.
        assertEquals((onView[2] - onView[0]) * k, onPhoto[2] - onPhoto[0], 1);
        assertEquals((onView[3] - onView[1]) * k, onPhoto[3] - onPhoto[1], 1);

        activity.findViewById(R.id.button_save).performClick();
        // Saving shows the success toast and hands the file to the media scanner; the scanner's
        // recorded path is read next.
        assertEquals(Localization.getString("save_booba_photo_success"), ShadowToast.getTextOfLatestToast());
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved.contains("/Pictures/"));
        assertJpeg(saved, 1200, 1600);

        // Cancel must hide the taken photo, bring the buttons back and restart the preview.
        activity.findViewById(R.id.button_cancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.photo_taken_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_buttons).getVisibility());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void selfiePostActionOpensTheFrontCameraAndSwitchToggles() throws Exception {
        download();
        // Any activity can run the post action; the intent it starts is read back and used to
        // build the screen.
        new SelfiePostAction().run(Robolectric.buildActivity(Activity.class).setup().get());
        ActivityController<ActivityBoobaPhoto> screen =
                Robolectric.buildActivity(ActivityBoobaPhoto.class, shadowOf(mApp).getNextStartedActivity()).setup();
        ActivityBoobaPhoto activity = screen.get();
        surfaceCreated(activity);
        // The front-camera extra set by SelfiePostAction makes the screen open camera 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = ReflectionHelpers.getField(activity, "mCamera");

        activity.findViewById(R.id.button_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching must release the camera in use before opening the other one.
        assertTrue(shadowOf(front).isReleased());
        activity.findViewById(R.id.button_switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // leaving the screen and coming back keeps the camera
        screen.pause().resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // The surface callbacks run again, and surfaceCreated asserts that the camera read after
        // resume previews on the holder.
        surfaceCreated(activity);
        capture(activity, camera);
        assertJpeg(sharedPath(activity), 1200, 1600);
    }

    @Test
    public void withoutSpritesOrCameraTheScreenSaysSoAndCloses() throws Exception {
        // No download has run since startHost reset AppConfig, so there are no sprites to show.
        Activity activity = Robolectric.buildActivity(ActivityBoobaPhoto.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Localization.getString("error_showing_sprites"), ShadowToast.getTextOfLatestToast());

        download();
        // Sprites now exist but the device reports no camera, so the screen closes and mCamera
        // stays null.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        activity = Robolectric.buildActivity(ActivityBoobaPhoto.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Localization.getString("error_camera"), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(activity, "mCamera"));
    }

    private void download() {
        // A one-element array lets the anonymous listener set a flag that this method then reads.
        boolean[] done = new boolean[1];
        AppConfig.instance.loadConfig(new AppConfig.AppConfigLoadingListener() {
            public void onStartLoading() {
            }

            public void onUpdateProgress(int progress, int megabytes, int remainSeconds) {
            }

            public void onFinishSuccess() {
                done[0] = true;
            }

            public void onFinishinWithError() {
            }
        });
        // loadConfig must succeed before it returns; a download that fails or finishes later
        // leaves done false and fails here.
        assertTrue("content downloaded", done[0]);
    }

    /** Starts the screen; the device then creates the preview's surface. */
    private static ActivityBoobaPhoto open(Intent intent) {
        ActivityBoobaPhoto activity = Robolectric.buildActivity(ActivityBoobaPhoto.class, intent).setup().get();
        surfaceCreated(activity);
        return activity;
    }

    private static void surfaceCreated(Activity activity) {
        // Running the looper first lets pending work finish, so the preview SurfaceView exists as
        // child 0 of camera_preview.
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The loop iterates over a copy, so a callback that adds or removes callbacks does not
        // disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Checks that the activity set the camera to preview on this surface.
        assertSame(holder, shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera")).getPreviewDisplay());
    }

    /** The capture button; the camera finishes focusing and hands its JPEG over. */
    private static Bitmap capture(ActivityBoobaPhoto activity, Camera camera) {
        activity.findViewById(R.id.button_capture).performClick();
        // Capture waits for autofocus; reporting success lets the screen go on to take the
        // picture.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        View taken = activity.findViewById(R.id.photo_taken_container);
        // waitFor runs the looper and the clock until the taken-photo container shows, for up to
        // 20 s; after that the preview must have stopped.
        AppRun.waitFor("the photo taken", () -> taken.getVisibility() == View.VISIBLE, 20000);
        assertFalse(shadowOf(camera).isPreviewing());
        return ReflectionHelpers.getField(activity, "mBitmapPhoto");
    }

    private static String sharedPath(Activity activity) {
        activity.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser that wraps an ACTION_SEND intent, whose EXTRA_STREAM
        // points at the file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
    }

    private static void assertJpeg(String path, int width, int height) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // Every JPEG file starts with the bytes 0xFF 0xD8.
        assertTrue("JPEG", (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
        BufferedImage image = ImageIO.read(new File(path));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    /** The matrix a drawing was made with, from the operations the host's canvas recorded. */
    private static Matrix replay(String drawing) {
        Matrix matrix = new Matrix();
        // Reads the operations between "post=[" and the first "]]", such as "scale 2 2 0 0, rotate
        // 90 10 10, translate 5 5". Each one is applied after the ones before it.
        for (String op : drawing.substring(drawing.indexOf("post=[") + 6, drawing.indexOf("]]")).split(", ")) {
            String[] p = op.split(" ");
            float a = Float.parseFloat(p[1]);
            float b = Float.parseFloat(p[2]);
            if (p[0].equals("scale")) {
                matrix.postScale(a, b, Float.parseFloat(p[3]), Float.parseFloat(p[4]));
            } else if (p[0].equals("rotate")) {
                matrix.postRotate(a, b, Float.parseFloat(p[3]));
            } else {
                matrix.postTranslate(a, b);
            }
        }
        return matrix;
    }

    private static String spritePath(GesturedBoobaSpriteView sprite) {
        // Robolectric records the file that a bitmap was decoded from.
        return shadowOf(((BitmapDrawable) sprite.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds one x,y pair per pointer, and the pointer ids follow the pair index; an odd
        // trailing value is ignored.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same. The values after the coords are meta state,
        // button state, x and y precision, device id, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, coords.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        // Orientation is the clockwise angle the camera image must turn to be upright: 90 for the
        // back camera and 270 for the front camera here.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
