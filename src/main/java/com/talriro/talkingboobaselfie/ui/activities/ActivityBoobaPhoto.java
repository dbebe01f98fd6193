/*
 * Shows a live camera preview with a movable sprite image laid over it, and on capture draws that
 * sprite onto the photo and saves the result. onResume asks for the camera permission, then
 * initOrSwitchCamera opens the camera and installs a CameraPreview surface, which sets preview and
 * picture sizes once its surface exists. The capture button focuses and takes a picture, and the
 * JPEG bytes go to TaskTakePhoto, which rotates them, maps the gesture view's scale, rotation and
 * focus point onto photo pixels, saves the file and opens a dialog to share or save to the
 * gallery. The camera, camera id, composed photo and photo-taken flag are shared fields; onPause
 * releases the camera, so each resume reopens it once permission is granted.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.talriro.talkingbooba.ui.dialogs.DialogPhotoTaken2;
import com.talriro.talkingbooba.ui.dialogs.DialogPhotoTakenListener;
import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.PhotoSprite;
import com.talriro.talkingboobaselfie.ui.widget.GesturedBoobaSpriteView;
import com.talriro.talkingboobaselfie.ui.widget.GesturedBoobaSpriteView.OnTapListener;
import com.talriro.talkingboobaselfie.utility.FileUtils;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.Utils;

import java.util.List;

/**
 * The activity itself is the click, tap and JPEG listener, so buttons, taps on the sprite view and
 * captured bytes all arrive at its own methods; it uses the deprecated android.hardware.Camera API
 * throughout.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class ActivityBoobaPhoto extends ActivityBase implements OnClickListener, PictureCallback, OnTapListener {

	/**
	 * Read in onCreate; when true and a front-facing camera exists, the first camera opened is id
	 * 1.
	 */
	public final static String EXTRA_ENABLE_FRONT_CAMERA = "extra_enable_front_camera";
	/**
	 * Composed photo, owned by this activity: recycled before the next capture and in onDestroy,
	 * and shown in the preview image while the dialog is open.
	 */
	private Bitmap mBitmapPhoto;
	private ImageButton mButtonSwitchCamera;

	/**
	 * INVALID_CAMERA_ID means no camera chosen yet; getCameraId then falls back to the first
	 * back-facing camera, and initOrSwitchCamera resolves it to 0.
	 */
	private int mCurrentCameraId = INVALID_CAMERA_ID;
	private Camera mCamera;
	private CameraPreview mCameraPreview;
	private Bitmap mCurrentSprite;
	/**
	 * Incremented before each use, so with three sprites the first one shown is index 1; with a
	 * single sprite it wraps straight back to 0.
	 */
	private int mCurrentSpriteIndex;
	private FrameLayout mFramePreview;
	private GesturedBoobaSpriteView mGesturedImageSprite;
	private ImageView mImagelearn;
	private ImageView mImagePreview;
	private LinearLayout mLayoutButtons;
	private View mLayoutPhotoTaken;
	private ProgressBar mProgressLoading;
	private DialogPhotoTaken2 mPhotoTakenDialog;

	/**
	 * True from capture until the dialog closes, the save fails or a camera init or configuration
	 * change resets it; setCameraInitMode does nothing while it is true.
	 */
	private boolean mIsTakePhotoMode;

	public static final int PHOTO_MEGAPIXELS = 4;

	public static final int INVALID_CAMERA_ID = -1;
	private final static int PERMISSION_REQUEST_CAMERA = 1;
	private boolean isForceFrontCamera = false;
	/**
	 * Kept so onRequestPermissionsResult can hand the system's answer to it.
	 */
	private PermissionUtil.PermissionRequestObject mCameraPermissionRequest;

	/**
	 * Starts without the front-camera extra, so the first camera opened is id 0.
	 */
	public static void start(Context packageContext) {
		Intent intent = new Intent(packageContext, ActivityBoobaPhoto.class);
		packageContext.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booba_photo);
		Intent intent = getIntent();

		isForceFrontCamera = intent.getBooleanExtra(EXTRA_ENABLE_FRONT_CAMERA, false);

		// Ids 0 and 1 are taken as the two cameras, so a forced front camera starts on id 1.
		if (isForceFrontCamera && hasFrontCamera()) {
			mCurrentCameraId = 1;
		} else {
			mCurrentCameraId = INVALID_CAMERA_ID;
		}

		ImageButton buttonTakePicture = (ImageButton) findViewById(R.id.button_capture);
		ImageButton buttonChangeSprite = (ImageButton) findViewById(R.id.button_change_sprite);
		ImageButton buttonClose = (ImageButton) findViewById(R.id.button_close);
		mButtonSwitchCamera = (ImageButton) findViewById(R.id.button_switch_camera);
		mFramePreview = (FrameLayout) findViewById(R.id.camera_preview);
		mGesturedImageSprite = (GesturedBoobaSpriteView) findViewById(R.id.image_sprite);
		mLayoutButtons = (LinearLayout) findViewById(R.id.layout_buttons);
		mLayoutPhotoTaken = findViewById(R.id.photo_taken_container);

		mImagelearn = (ImageView) findViewById(R.id.image_learn);

		mImagePreview = (ImageView) findViewById(R.id.image_preview);
		mProgressLoading = (ProgressBar) findViewById(R.id.progress);

		buttonTakePicture.setOnClickListener(this);
		buttonChangeSprite.setOnClickListener(this);
		buttonClose.setOnClickListener(this);
		mButtonSwitchCamera.setOnClickListener(this);
		mGesturedImageSprite.setOnTapListener(this);

		// Layout is placed for the current orientation before the first sprite is loaded.
		resetButtonsParams();

		// Loads the first sprite; with no sprites, or a missing sprite file, this finishes the
		// activity.
		changeSprite();

		// Crossfade rotation animation is set only from API 18, where this field exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Window window = getWindow();
			WindowManager.LayoutParams wmlp = window.getAttributes();
			wmlp.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
			window.setAttributes(wmlp);
		}

	}

	/**
	 * Releases the camera on every pause so other apps can use it; onResume opens it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			try {
				// The preview callback is cleared before stopping and releasing so no frame
				// reaches a released camera.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();

				// Clearing mCamera makes takePicture return early until a camera is reopened.
				mCamera = null;
				// Detaching the callback keeps this surface's create and change events from
				// calling the released camera.
				mCameraPreview.getHolder().removeCallback(mCameraPreview);
			} catch (Exception e) {
				L.e(e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without camera hardware the activity shows an error and ends before any permission
		// request.
		if (!Utils.isCameraHardwareSupport()) {
			L.e("Camera Hardware Not Support");
			App.getInstance().showToast(Localization.getString("error_camera"));
			finish();
			return;
		}

		if (!hasFrontCamera()) {
			mButtonSwitchCamera.setVisibility(View.GONE);
		}
		// The request is rebuilt on each resume: granted reopens the current camera id without
		// switching, denied closes the activity.
		mCameraPermissionRequest = PermissionUtil.with(this)
				.request(Manifest.permission.CAMERA)
				.onAllGranted(new Func() {
					@Override
					protected void call() {
						initOrSwitchCamera(false);
					}
				})
				.onAnyDenied(new Func() {
					@Override
					protected void call() {
						finish();
					}
				})
				.ask(PERMISSION_REQUEST_CAMERA);
	}

	/**
	 * Forwards the result to the stored request so its granted or denied callback runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mCameraPermissionRequest != null) {
			mCameraPermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Frees the composed photo and the sprite bitmap before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (mBitmapPhoto != null && !mBitmapPhoto.isRecycled()) {
			mBitmapPhoto.recycle();
		}
		if (mCurrentSprite != null && !mCurrentSprite.isRecycled()) {
			mCurrentSprite.recycle();
			mCurrentSprite = null;
		}

		super.onDestroy();
	}

	/**
	 * Re-places the buttons for the new orientation and re-centres the sprite; the camera itself
	 * is not reopened here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetButtonsParams();
		mGesturedImageSprite.resetPositionWhenOrientatationChanged();

		// While the dialog shows a valid photo, the still photo stays in front and the sprite view
		// stays hidden; otherwise any leftover photo-taken state is cleared.
		if (mPhotoTakenDialog != null && mPhotoTakenDialog.isShowing() && mBitmapPhoto != null && !mBitmapPhoto.isRecycled()) {
			mImagePreview.setVisibility(View.VISIBLE);
			mGesturedImageSprite.setVisibility(View.GONE);
		} else {
			if (mIsTakePhotoMode) {
				setPhotoTakenMode(false);
			}
		}
	}

	/**
	 * A tap switches to auto focus and runs one focus pass; any error, including a camera not yet
	 * opened, is ignored.
	 */
	@Override
	public void onTap(MotionEvent event) {
		setFocusModeAutoIfNeed();
		try {
			mCamera.autoFocus(null);
		} catch (Exception e) {}
	}

	/**
	 * true hides the preview, sprite and controls behind the progress bar; false shows them again.
	 * The switch button stays GONE whenever there is no front camera.
	 */
	private void setCameraInitMode(boolean value) {
		if (mIsTakePhotoMode) {
			return;
		}
		mProgressLoading.setVisibility(value ? View.VISIBLE : View.GONE);

		mGesturedImageSprite.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
		mFramePreview.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
		mLayoutButtons.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
		mImagelearn.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
		mButtonSwitchCamera.setVisibility(!hasFrontCamera() ? View.GONE : value ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Only hides or shows the controls; the preview and sprite views are handled by the callers.
	 */
	private void setPhotoTakenMode(boolean value) {
		mIsTakePhotoMode = value;
		mLayoutButtons.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
		mImagelearn.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
		mButtonSwitchCamera.setVisibility(!hasFrontCamera() ? View.GONE : value ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Returns the chosen id when one is set, otherwise the first back-facing camera, and 0 when
	 * none faces back.
	 */
	private int getCameraId() {
		if (mCurrentCameraId != INVALID_CAMERA_ID) {
			return mCurrentCameraId;
		}
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Scans every camera on each call rather than caching the answer.
	 */
	private boolean hasFrontCamera() {
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns early when auto focus is already active; when auto isn't supported, the unchanged
	 * parameters are still written back. Errors are swallowed.
	 */
	private void setFocusModeAutoIfNeed() {
		try {
			Parameters parameters = mCamera.getParameters();
			if (parameters.getFocusMode().equals(Parameters.FOCUS_MODE_AUTO)) {
				return;
			}
			if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			}
			mCamera.setParameters(parameters);
		} catch (Exception e) {}
	}

	/**
	 * Any pending focus pass is cancelled first so the switch back to continuous focus doesn't
	 * clash with a tap or capture focus.
	 */
	private void setFocusModeContinuePictureIfNeed() {
		try {
			mCamera.cancelAutoFocus();
			Parameters parameters = mCamera.getParameters();
			if (parameters.getFocusMode().equals(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				return;
			}
			if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			mCamera.setParameters(parameters);
		} catch (Exception e) {}
	}

	/**
	 * The sprite view is made active only once the preview is running again.
	 */
	private void startPreview() {
		try {
			mCamera.startPreview();
			setFocusModeContinuePictureIfNeed();
			mGesturedImageSprite.setActive(true);
		} catch (Exception e) {
			L.e(e);
		}
	}

	/**
	 * Deactivates the sprite view together with the preview so it can't be moved while a capture
	 * is being processed.
	 */
	private void stopPreview() {
		try {
			mCamera.stopPreview();
			mGesturedImageSprite.setActive(false);
		} catch (Exception e) {
			L.e(e);
		}
	}

	/**
	 * Order matters: photo mode hides the controls, auto focus is set, then the picture is taken
	 * inside the focus callback whatever the focus result.
	 */
	private void takePicture() {
		if (mCamera == null) {
			return;
		}
		L.e("take picture");
		setPhotoTakenMode(true);
		setFocusModeAutoIfNeed();
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean result, Camera camera) {
				L.e("autofocus finish ", result ? "success" : "error");
				try {
					// Shutter and raw callbacks are null; only the JPEG bytes come back, to
					// onPictureTaken.
					mCamera.takePicture(null, null, ActivityBoobaPhoto.this);
				} catch (RuntimeException e) {
					L.e(e);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_capture:
				takePicture();
				break;
			case R.id.button_close:
				finish();
				break;
			case R.id.button_change_sprite:
				changeSprite();
				break;
			case R.id.button_switch_camera:
				initOrSwitchCamera(true);
				break;
		}
	}

	/**
	 * Cycles to the next configured sprite, wrapping to 0 after the last; an empty list or a
	 * missing file shows an error and finishes the activity.
	 */
	private void changeSprite() {
		L.e("change sprite");
		List<PhotoSprite> sprites = AppConfig.instance.getPhotoSprites();
		if (sprites == null || sprites.isEmpty()) {
			L.e("sprites is null or empty");
			App.getInstance().showToast(Localization.getString("error_showing_sprites"));
			finish();
			return;
		}
		mCurrentSpriteIndex++;
		if (mCurrentSpriteIndex >= sprites.size()) {
			mCurrentSpriteIndex = 0;
		}
		PhotoSprite concreteSprite = sprites.get(mCurrentSpriteIndex);
		if (concreteSprite == null || !concreteSprite.isExist()) {
			L.e("concrete sprite null or not exist!");
			App.getInstance().showToast(Localization.getString("error_showing_sprites"));
			finish();
			return;
		}
		// Decodes the sprite at full size from its local file path.
		mCurrentSprite = BitmapFactory.decodeFile(sprites.get(mCurrentSpriteIndex).getLocalPath());
		mGesturedImageSprite.setImageBitmap(mCurrentSprite);
	}

	private void initOrSwitchCamera(boolean switchCamera) {
		try {
			if (hasFrontCamera() && switchCamera) {
				// A switch with a front camera present turns an unset id or any non-zero id into
				// 0, and 0 into 1. Ids 0 and 1 are assumed to be the two cameras.
				mCurrentCameraId = (mCurrentCameraId == INVALID_CAMERA_ID || mCurrentCameraId != 0) ? 0 : 1;
			} else {
				// Otherwise the id is only initialised, so a resume reopens the same camera.
				mCurrentCameraId = (mCurrentCameraId == INVALID_CAMERA_ID) ? 0 : mCurrentCameraId;
				//not switch camera
			}
			// The previous camera is stopped and released before another is opened, so the
			// activity holds one Camera at a time.
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
			}
			// If opening fails, the activity shows a camera error and finishes.
			mCamera = Camera.open(mCurrentCameraId);
		} catch (Exception e) {
			L.e(e);
			App.getInstance().showToast(Localization.getString("error_camera"));
			finish();
			return;
		}
		try {
			// A new preview surface replaces the old one; its surfaceCreated sets the sizes and
			// starts the preview.
			mCameraPreview = new CameraPreview(this, mCamera);
			mFramePreview.removeAllViews();
			mFramePreview.addView(mCameraPreview);
		} catch (Exception e) {
			L.e(e);
		}
		setFocusModeContinuePictureIfNeed();
		mGesturedImageSprite.setActive(true);
		setCameraInitMode(false);

		// Same restore rule as onConfigurationChanged: a visible dialog with a valid photo keeps
		// the still image in front.
		if (mPhotoTakenDialog != null && mPhotoTakenDialog.isShowing() && mBitmapPhoto != null && !mBitmapPhoto.isRecycled()) {
			mImagePreview.setVisibility(View.VISIBLE);
			mGesturedImageSprite.setVisibility(View.GONE);
		} else {
			if (mIsTakePhotoMode) {
				setPhotoTakenMode(false);
			}
		}
	}

	/**
	 * Arrives on the UI thread with the JPEG bytes; decoding and drawing run in TaskTakePhoto
	 * instead.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		new TaskTakePhoto().execute(data);
	}

	/**
	 * Portrait puts the buttons in a bottom row, with the help image top-left and the switch
	 * button top-right; other orientations use a right-hand column, with the help image
	 * bottom-left and the switch button top-left. Margins are 12 dp and 23 dp converted to pixels.
	 */
	private void resetButtonsParams() {
		RelativeLayout.LayoutParams paramsImageLearn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams imageSwitchCameraParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams paramsLayoutButtons;

		int defaultMarginInDP = 12;
		int sideMarginInDP = 23;
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			paramsLayoutButtons = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			paramsLayoutButtons.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mLayoutButtons.setGravity(Gravity.CENTER_VERTICAL);
			mLayoutButtons.setOrientation(LinearLayout.VERTICAL);

			paramsImageLearn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			paramsImageLearn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsImageLearn.setMargins(Utils.dpToPx(this, sideMarginInDP), 0, 0, Utils.dpToPx(this, defaultMarginInDP));

			imageSwitchCameraParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imageSwitchCameraParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imageSwitchCameraParams.setMargins(Utils.dpToPx(this, sideMarginInDP), Utils.dpToPx(this, defaultMarginInDP), 0, 0);
		} else {
			paramsLayoutButtons = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsLayoutButtons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mLayoutButtons.setGravity(Gravity.CENTER_HORIZONTAL);
			mLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);

			paramsImageLearn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			paramsImageLearn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsImageLearn.setMargins(Utils.dpToPx(this, sideMarginInDP), Utils.dpToPx(this, defaultMarginInDP), 0, 0);

			imageSwitchCameraParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imageSwitchCameraParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageSwitchCameraParams.setMargins(0, Utils.dpToPx(this, defaultMarginInDP), Utils.dpToPx(this, sideMarginInDP), 0);
		}
		mButtonSwitchCamera.setLayoutParams(imageSwitchCameraParams);
		mImagelearn.setLayoutParams(paramsImageLearn);
		mLayoutButtons.setLayoutParams(paramsLayoutButtons);

	}

	/**
	 * Holds its own reference to the camera it was built with, which is the same object as the
	 * activity's mCamera.
	 */
	private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

		private Camera mCamera;
		private Size mPreviewSize;
		private List<Size> mSupportedPreviewSizes;
		private SurfaceHolder mHolder;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			// Supported sizes are read once here; onMeasure picks one of them as mPreviewSize.
			mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();

			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers are the surface type older platforms need for camera preview; newer
			// ones set it on their own.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Needs mPreviewSize from onMeasure; if it is not yet set, the exception is logged and the
		 * preview isn't started here.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamera.setPreviewDisplay(holder);

				Parameters params = mCamera.getParameters();
				List<String> focusModes = params.getSupportedFocusModes();
				// Prefers continuous picture focus, then continuous video, then auto; with none of
				// these the device default stays.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
				L.e("inited focus mode is: " + params.getFocusMode());
				// JPEG quality 100 is the highest the API accepts.
				params.setJpegQuality(100);
				params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

				// Picture size is chosen by Utils from the supported picture sizes and the chosen
				// preview size.
				Size pictureSize = Utils.determineBestPictureSize(params.getSupportedPictureSizes(), mPreviewSize);
				params.setPictureSize(pictureSize.width, pictureSize.height);
				mCamera.setParameters(params);

				// Rotation uses the activity's camera id so the preview turns for the camera that
				// is open.
				mCamera.setDisplayOrientation(Utils.getCameraRotation(ActivityBoobaPhoto.this, mCurrentCameraId));

				mCamera.startPreview();
			} catch (Exception e) {
				L.e(e);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		/**
		 * Before API 14 the preview is stopped first; then the display, rotation and preview are
		 * set again for the changed surface.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if (mHolder.getSurface() == null) {
				return;
			}
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mCamera.stopPreview();
				}
			} catch (Exception e) {
				L.e(e);
			}
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.setDisplayOrientation(Utils.getCameraRotation(ActivityBoobaPhoto.this, getCameraId()));
				mCamera.startPreview();
			} catch (Exception e) {
				L.e(e);
			}
		}

		/**
		 * Takes the size the parent allows, then picks a preview size. In landscape, width and
		 * height are swapped, so a 1920x1080 view is matched as w=1080, h=1920.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(width, height);

			if (mSupportedPreviewSizes != null) {
				int w = width;
				int h = height;
				Configuration config = ActivityBoobaPhoto.this.getResources().getConfiguration();
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					w = height;
					h = width;
				}
				mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, w, h);
			}
		}

		/**
		 * Among sizes whose width/height ratio is within 0.1 of h/w, returns the one whose height
		 * is nearest h. With w=1080, h=1920 the target is 1.778, so 1920x1080 (ratio 1.778, height
		 * gap 840) can qualify. If no size passes the ratio test, the nearest height wins; a null
		 * or empty list yields null.
		 */
		private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
			final double ASPECT_TOLERANCE = 0.1;
			double targetRatio = (double) h / w;

			if (sizes == null) {
				return null;
			}

			Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;

			int targetHeight = h;

			// Try to find an size match aspect ratio and size
			for (Size size : sizes) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
					continue;
				}
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}

			// Cannot find the one match the aspect ratio, ignore the requirement
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Size size : sizes) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			return optimalSize;
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
	 * the task writes mBitmapPhoto, which the UI reads after it finishes.
	 */
	private class TaskTakePhoto extends AsyncTask<byte[], Void, String> {

		@Override
		protected void onPreExecute() {
			stopPreview();
			mProgressLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(byte[]... params) {
			try {
				// The previous photo is freed before a new one is built in its place.
				if (mBitmapPhoto != null && !mBitmapPhoto.isRecycled()) {
					mBitmapPhoto.recycle();
					mBitmapPhoto = null;
				}

				Matrix matrix = new Matrix();

				// For camera id 1 in portrait the rotation is reduced by 180, so a rotation of 270
				// becomes 90.
				int cameraRotation = Utils.getCameraRotation(ActivityBoobaPhoto.this, getCameraId());
				if (getCameraId() == 1) {
					Configuration config = getResources().getConfiguration();
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						cameraRotation -= 180;
					}
				}
				matrix.postRotate(cameraRotation);

				Options options = new Options();
				Bitmap photoBitmap = BitmapFactory.decodeByteArray(params[0], 0, params[0].length, options);
				// With filtering on; createBitmap can hand back the source itself when nothing
				// changes, which is why it is recycled only if it is a different object.
				Bitmap rotatedBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);

				// Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on.
				mBitmapPhoto = rotatedBitmap.copy(Bitmap.Config.ARGB_8888, true);

				Paint paint = new Paint();
				paint.setAntiAlias(true);

				Canvas canvas = new Canvas(mBitmapPhoto);

				Matrix matPng = new Matrix();
				// Calculate scale factor
				float spriteRealWidth = mCurrentSprite.getWidth() * mGesturedImageSprite.getScaleFactor();
				float spriteFakeWidthOffset = (mGesturedImageSprite.getMeasuredWidth() - spriteRealWidth) / 2;
				// These lines give the sprite the same share of the photo width that it has of the
				// view. Example: sprite 500 px at view scale 1.2 is 600 px in a 1000 px view;
				// offset 200, factor 5, photo 3000 px: (3000 - 600*2)/500 = 3.6, so the sprite
				// ends up 1800 px wide.
				float scaleFakeFactor = mGesturedImageSprite.getMeasuredWidth() / spriteFakeWidthOffset;
				float realScaleFactor = (mBitmapPhoto.getWidth() - mBitmapPhoto.getWidth() / scaleFakeFactor * 2) / mCurrentSprite.getWidth();

				// Scaling and rotation are about the sprite's centre, so the centre stays at the
				// sprite's half-size point until translated.
				matPng.postScale(realScaleFactor, realScaleFactor, mCurrentSprite.getWidth() / 2, mCurrentSprite.getHeight() / 2);
				matPng.postRotate(mGesturedImageSprite.getRotation(), mCurrentSprite.getWidth() / 2, mCurrentSprite.getHeight() / 2);
				// Calculate translate offset
				float offsetX = mGesturedImageSprite.getFocusX();
				float offsetY = mGesturedImageSprite.getFocusY();

				float toTranslateX = mCurrentSprite.getWidth() / 2;
				float toTranslateY = mCurrentSprite.getHeight() / 2;

				// Photo size divided by these ratios maps the focus point proportionally. Example:
				// view 1000 px, focus x 250 gives shiftX 4; photo 3000 px gives 750, minus half
				// the sprite width 250 gives 500, which puts the sprite's centre at x=750.
				float shiftX = mGesturedImageSprite.getMeasuredWidth() / offsetX;
				float shiftY = mGesturedImageSprite.getMeasuredHeight() / offsetY;

				matPng.postTranslate(mBitmapPhoto.getWidth() / shiftX - toTranslateX, mBitmapPhoto.getHeight() / shiftY - toTranslateY);

				// On the front camera the placed sprite is drawn on its own full-size layer and
				// mirrored left to right before being added to the photo.
				if (getCameraId() == 1) {//front
					Bitmap spriteLayer = Bitmap.createBitmap(mBitmapPhoto.getWidth(), mBitmapPhoto.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas spriteLayerCanvas = new Canvas(spriteLayer);
					spriteLayerCanvas.drawBitmap(mCurrentSprite, matPng, paint);
					Matrix flip = new Matrix();
					flip.preScale(-1f, 1f);
					Bitmap mirroredSpriteLayer = Bitmap.createBitmap(spriteLayer, 0, 0, spriteLayer.getWidth(), spriteLayer.getHeight(), flip, true);
					canvas.drawBitmap(mirroredSpriteLayer, new Matrix(), paint);
					mirroredSpriteLayer.recycle();
					spriteLayer.recycle();
				} else {
					canvas.drawBitmap(mCurrentSprite, matPng, paint); // draws the sprite onto the photo
				}
				// The saved path is the task's result; any exception along the way returns null
				// instead.
				String path = FileUtils.saveBoobaPhotoBitmap(mBitmapPhoto);
				photoBitmap.recycle();
				if (rotatedBitmap != photoBitmap) {
					rotatedBitmap.recycle();
				}
				return path;

			} catch (Exception e) {
				L.e(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final String path) {
			mProgressLoading.setVisibility(View.GONE);
			L.e("post execute " + path);
			if (path == null) {
				App.getInstance().showToast(Localization.getString("error_saving_photo"));
				startPreview();
				setPhotoTakenMode(false);
				mImagePreview.setVisibility(View.GONE);
				mGesturedImageSprite.setVisibility(View.VISIBLE);
				return;
			}
			mImagePreview.setImageBitmap(mBitmapPhoto);
			mPhotoTakenDialog = new DialogPhotoTaken2(mLayoutPhotoTaken, mLayoutButtons);
			mPhotoTakenDialog.setPhotoTakenListener(new DialogPhotoTakenListener() {
				@Override
				public void onDismiss() {
					startPreview();
					setPhotoTakenMode(false);
					mImagePreview.setVisibility(View.GONE);
					mGesturedImageSprite.setVisibility(View.VISIBLE);
				}

				@Override
				public void onCancel() {
					startPreview();
					setPhotoTakenMode(false);
					mImagePreview.setVisibility(View.GONE);
					mGesturedImageSprite.setVisibility(View.VISIBLE);
				}

				@Override
				public void onShare() {
					Utils.shareBoobaPhoto(ActivityBoobaPhoto.this, path);

				}

				@Override
				public void onSave() {
					String finalPath = FileUtils.savePictureToGallery(path);

					if (null == finalPath) {
						App.getInstance().showToast(Localization.getString("error_saving_photo"));
					} else {
						App.getInstance().showToast(Localization.getString("save_booba_photo_success"));
					}
				}
			});
			mPhotoTakenDialog.show();
		}

	}
}
