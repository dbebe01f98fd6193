/*
 * Plays an interactive character whose animations are all frame ranges of one video file, at 25
 * frames per second, so frame × 40 gives milliseconds. Intent extras supply the actions, triggers
 * and button layout. Taps, shakes, accelerometer rotation, optional hand gestures, the microphone
 * and on-screen buttons choose the current action through controllerSetAction under
 * mControllerActionLock. A ControllerTask, run every 10 ms on a single-thread scheduled executor,
 * seeks the VideoView to that action's start and picks the next action once its duration has
 * elapsed. While recording, each action change is logged as a frame range. Those ranges are later
 * cut and joined with FFmpeg into an mp4 that is moved to the public Movies folder and offered for
 * sharing.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.flurry.android.FlurryAgent;
import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.heyzap.sdk.ads.BannerAdView;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;
import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.ads.InterstitialAdListener;
import com.talriro.talkingboobaselfie.billing.KidsModeHelper;
import com.talriro.talkingboobaselfie.dev.BuildConfiguration;
import com.talriro.talkingboobaselfie.model.Action;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.ButtonData;
import com.talriro.talkingboobaselfie.model.FFmpegVideoCreator;
import com.talriro.talkingboobaselfie.model.Trigger;
import com.talriro.talkingboobaselfie.model.VideoFragmentForRecord;
import com.talriro.talkingboobaselfie.push.LocalPushManager;
import com.talriro.talkingboobaselfie.ui.dialogs.DialogInetUnavailable;
import com.talriro.talkingboobaselfie.ui.dialogs.DialogStopRecordVideo;
import com.talriro.talkingboobaselfie.ui.dialogs.DialogVideoError;
import com.talriro.talkingboobaselfie.ui.dialogs.RateThisApp;
import com.talriro.talkingboobaselfie.utility.AudioRecordTask;
import com.talriro.talkingboobaselfie.utility.FileUtils;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.PostActionManager;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;
import com.talriro.talkingboobaselfie.utility.Utils;
import com.talriro.talkingboobaselfie.utility.postactions.SelfiePostAction;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.gesture.Sgesture;
import com.samsung.android.sdk.gesture.SgestureHand;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.jarofgreen.lib.ShakeDetectActivity;
import uk.co.jarofgreen.lib.ShakeDetectActivityListener;

/**
 * The activity is its own prepared and error listener for the VideoView. It is also the single
 * click listener for every generated image button, and onClick tells buttons apart by the type and
 * value of each view's tag.
 */
@SuppressLint("LongLogTag")
public class VideoActivity extends ActivityBase implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, View.OnClickListener {

  public static final String TAG = "Buba/VideoActivity";

  /**
   * Keys of the intent extras. onCreate reads every one of them without null checks, so a missing
   * ACTIONS, TRIGGERS or BUTTONS list, or missing extras, fails at startup.
   */
  public static final String FILENAME = "com.iricom.buba.VideoActivity.location";
  public static final String VIDEOWIDTH = "com.iricom.buba.VideoActivity.videoWidth";
  public static final String VIDEOHEIGHT = "com.iricom.buba.VideoActivity.videoHeight";
  public static final String SCREENWIDTH = "com.iricom.buba.VideoActivity.screenWidth";
  public static final String SCREENHEIGHT = "com.iricom.buba.VideoActivity.screenHeight";
  public static final String ACTIONS = "com.iricom.buba.VideoActivity.actions";
  public static final String TRIGGERS = "com.iricom.buba.VideoActivity.triggers";
  public static final String BUTTONS = "com.iricom.buba.VideoActivity.buttons";
  public static final String BUTTONS_IMAGE = "com.iricom.buba.VideoActivity.buttons_image";

  /**
   * Name of the subfolder under the public Movies directory where finished clips are moved by
   * cleanAndMoveRecordedVideoData.
   */
  private static final String CLIPS_DIR_NAME = "Booba";
  /**
   * Request code passed to the permission helper when RECORD_AUDIO is requested in startListen.
   */
  private static final int PERMISSION_REQUEST = 1;

  /**
   * Period of ControllerTask. The end of an action is only noticed at this granularity, so an
   * action can overrun its computed duration by about one interval plus scheduling delay.
   */
  public static final int CONTROLLER_TIMER_INTERVAL = 10; // timer interval in ms
  public static final boolean DEBUG = false;

  /**
   * Upper limit of the recording CountDownTimer. 50 × 1000 ms with 1000 ms ticks means onFinish
   * calls finishRecord after fifty seconds even if the user never presses stop.
   */
  public static final int MAX_RECORDED_VIDEO_LENGTH_IN_SECONDS = 50;

  // video file location
  private String mVideoFile;

  // init parameters passed via intent
  private String mButtonsImagePath;
  /**
   * Each Action holds startTime and endTime as frame numbers into mVideoFile. The controller and
   * the recorder compare actions by reference, so these list entries are the identities used
   * everywhere.
   */
  private ArrayList<Action> mActions;
  private ArrayList<Trigger> mTriggers;
  private ArrayList<ButtonData> mButtons;

  private FrameLayout mAdLayout;
  private AdLayout mAmazonAdLayout;
  private BannerAdView mHeyzapBannerView;
  private boolean mAdViewLoaded;
  private boolean mIsAdClicked;
  private int mCountAdClick;
  private boolean mNeedMoveButtonsUnderAds;

  private RelativeLayout mLoutButtons;
  private ImageButton mBtnStartRecordVideo;
  private ImageButton mBtnFinishRecordVideo;
  private ImageButton mBtnMoreGames;
  private ImageButton mBtnPlayist;
  private ImageButton mBtnBoobaPhoto;
  private ImageButton mBtnBoobaSelfie;
  private ImageButton mBtnKidsModeOn;
  private ImageButton mBtnKidsModeOff;
  private ImageButton mBtnSoundRecordOff;
  private ImageButton mBtnSoundRecordOn;
  /**
   * Set by the sound-off button and read from the controller thread and the audio code, so it is
   * volatile. While true, controllerSetAction never restarts listening.
   */
  public volatile boolean mSoundRecordingDisabled = false;

  /**
   * makeOnPauseWork polls this for up to ten seconds after stopping the audio task, waiting for
   * the value 1. This class only ever resets it to 0.
   */
  public volatile int mRecordingComplete = 0; //0=no; 1=yes
  /**
   * 1 while a recording is being rendered. controllerIsIdle returns false during that time, so
   * idle-only triggers such as shake and zone taps are ignored, and makeOnPauseWork waits for the
   * value to fall back to 0.
   */
  public volatile int mCreatingVideoFile = 0; //0=no; 1=yes

  // events to listen
  private ShakeDetectActivity mShakeDetector;
  private SensorEventListener mSensorEventListener;

  // actual actions
  public Action mControllerAction;
  /**
   * One-shot follow-up. When an ordinary action ends, ControllerTask plays this action instead of
   * idle and then clears it.
   */
  public Action mControllerNextAction;
  /**
   * Named slots filled in onCreate by matching action names case-insensitively. Any slot whose
   * name is absent stays null.
   */
  public Action mControllerIdleAction;
  public Action mControllerStartAction;
  public Action mControllerWaitAction1;
  public Action mControllerWaitAction21;
  public Action mControllerWaitAction22;
  public Action mControllerWaitAction23;
  public Action mControllerListenAction1;
  public Action mControllerListenAction2;
  public Action mControllerTalkAction1;
  public Action mControllerTalkAction2;
  public Action mControllerTalkAction3;
  public Action mControllerTalkAction4;
  public Action mControllerBeforeADAction;

  /**
   * Set by onClick to the tapped action when the allowance runs out and the pre-ad action plays
   * instead. ControllerTask only compares the finished action against it and logs.
   */
  public Action mControllerExclusiveActionToShow;
  /**
   * Counts down once per button-started action. Example with a configured value of 3: the taps
   * leave 2, 1, then 0, and the fourth tap sees 0, so it plays the pre-ad action and resets the
   * count to 3. The gate only fires when not recording and the network is up.
   */
  private int mExclusiveActionsAllowed;

  // action arrays
  private List<Action> mControllerShakeActions;
  private int mControllerShakeActionsCount;
  /**
   * Parallel lists: entry i of mControllerOrderedTapTriggers is the zone for entry i of
   * mControllerOrderedTapActions. gatherTapActions always adds to both together, and the touch and
   * button handlers rely on that shared index.
   */
  private List<Action> mControllerOrderedTapActions;
  private List<Trigger> mControllerOrderedTapTriggers;
  /**
   * Top-anchored buttons and the record timer. moveButtonsUnderAds shifts all of them down by the
   * banner height when a banner appears.
   */
  private List<View> mViewsUnderAdmob;

  /**
   * Start, cycle and end actions of the upside-down sequence, resolved from the first ROTATE
   * trigger by gatherRotateActions.
   */
  private Action mControllerRotateAction1;
  private Action mControllerRotateAction2;
  private Action mControllerRotateAction3;

  // controller task
  private ScheduledExecutorService mController;
  /**
   * True while ControllerTask is scheduled. onPrepared uses it to avoid scheduling twice, and
   * pause and destroy use it to decide whether to shut the executor down.
   */
  private boolean mControllerIsScheduled;

  // controller threadsync object
  private static Object mControllerActionLock = new Object();
  /**
   * Milliseconds to seek to when the player next becomes prepared. -1 means no pending seek, and
   * onPrepared resets it to -1 after using it.
   */
  private int mSeekTimeAfterPrepared = -1;
  /**
   * Defaults used until onPrepared measures the real duration. startAction rejects any action
   * whose millisecond bounds fall outside mVideoLength_ms.
   */
  private float mVideoLength = 100.0f;
  private float mVideoLength_ms = 100.0f;

  // random generator
  private Random mRandom;

  private Handler mHandler;

  private AudioRecordTask mAudioRecorder;
  public volatile float mPitch;

  private VideoCreator mVideoCreator;
  private DialogStopRecordVideo mDialogStopRecordVideo;
  private View mProgress;

  /**
   * True until the first resume has finished. It makes createPlayer begin with the start action
   * rather than idle, and keeps addButtons waiting until the start animation ends.
   */
  private boolean mFirstResume;

  private VideoView mVideoView;
  private int mScreenWidth;
  private int mScreenHeight;

  /**
   * Set at the end of addButtons. It stops a second set of buttons from being added, and
   * connectivity changes only set up ads once it is true.
   */
  private boolean mButtonsAdded;
  /**
   * While true, controllerSetAction accepts nothing but the idle action. The sharing dialog holds
   * it on so the character stays still.
   */
  private boolean blockAllActions;
  private boolean mIsRecordingVideo;
  private boolean mIsRecordingVideoPaused;
  /**
   * One entry per action change during recording, each covering a frame range. It is cleared at
   * the start of recording and after rendering.
   */
  private List<VideoFragmentForRecord> mRecordedVideoActions;
  /**
   * Created in onCreate, so isRecordingVideo must not be called earlier.
   */
  private Object mRecordVideoLock;

  private Uri mRecordedVideoUri;
  private TextView mTextVideoRecordTimer;
  /**
   * Numbers of microphone clips begun and finished during the current recording.
   * createRecordedVideo waits, for at most 15 seconds, until the two values are equal.
   */
  public volatile int audioRecordsInRecordedVideo;
  public volatile int audioRecordsInRecordedVideoComplete;
  /**
   * Per-clip audio lengths, indexed by talk fragment order. createRecordedVideo divides each by
   * the video segment length in seconds to decide how often to loop that segment.
   */
  public List<Double> audioRecordsLengthsInRecordedVideo;

  /**
   * Banner height in pixels, used to shift buttons. -1 means not yet known; the Heyzap path also
   * treats 0 as unknown.
   */
  private int mBannerHeight = -1;

  /**
   * Wall-clock milliseconds at which ControllerTask last started an action. Elapsed time since
   * then decides when the action is over.
   */
  private volatile long mOldActionStartTime = 0L;

  /**
   * Reads the recording flag under mRecordVideoLock, so other threads see the current value.
   */
  public boolean isRecordingVideo() {
    synchronized (mRecordVideoLock) {
      return mIsRecordingVideo;
    }
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    Log.w("checkBlackScreen:videoActivity", "onCreate start");

    // Keeps the display on for the whole activity, not only while the video plays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_video);

    mKidsModeHelper.onCreate(this);

    RateThisApp.onStart(this);

    // Locked to portrait, because the screen size from the extras is used as fixed geometry for
    // the tap zones and buttons.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    mProgress = findViewById(R.id.layout_progress);
    // The progress overlay covers the screen while a clip renders. Its click listener swallows
    // taps so nothing behind it reacts.
    mProgress.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelRenderVideo();
      }
    });

    blockAllActions = false;

    mSoundRecordingDisabled = false;
    mRecordingComplete = 0; //0=no; 1=yes
    mCreatingVideoFile = 0;
    mControllerAction = null;
    mControllerNextAction = null;
    mControllerIdleAction = null;
    mControllerStartAction = null;
    mControllerWaitAction1 = null;
    mControllerWaitAction21 = null;
    mControllerWaitAction22 = null;
    mControllerWaitAction23 = null;
    mControllerListenAction1 = null;
    mControllerListenAction2 = null;
    mControllerTalkAction1 = null;
    mControllerTalkAction2 = null;
    mControllerTalkAction3 = null;
    mControllerTalkAction4 = null;
    mControllerBeforeADAction = null;
    mControllerExclusiveActionToShow = null;
    mExclusiveActionsAllowed = AppConfig.instance.vungle;
    mSensorEventListener = null;
    // Created here as well as in onPrepared, so that pause and destroy always have an executor to
    // reference even if the player never became prepared.
    mController = Executors.newSingleThreadScheduledExecutor();
    mControllerIsScheduled = false;

    mControllerShakeActionsCount = 0;
    mControllerShakeActions = new ArrayList<Action>();
    mControllerOrderedTapActions = new ArrayList<Action>();
    mControllerOrderedTapTriggers = new ArrayList<Trigger>();
    mViewsUnderAdmob = new ArrayList<View>();

    // A fixed seed makes the shake picks and wait-action choices follow the same sequence on every
    // launch.
    mRandom = new Random(2748623L);
    mHandler = new Handler();

    mPitch = 1.5f;
    mFirstResume = true;
    mButtonsAdded = false;

    mIsRecordingVideo = false;
    mIsRecordingVideoPaused = false;
    mRecordedVideoActions = new LinkedList<VideoFragmentForRecord>();
    mRecordVideoLock = new Object();
    audioRecordsInRecordedVideo = 0;
    audioRecordsInRecordedVideoComplete = 0;

    audioRecordsLengthsInRecordedVideo = new ArrayList<Double>();

    mCountAdClick = 0;

    // getExtras must be non-null; every value below comes from the launching intent.
    Bundle options = getIntent().getExtras();

    mVideoFile = options.getString(FILENAME);
    int videoWidth = options.getInt(VIDEOWIDTH);
    int videoHeight = options.getInt(VIDEOHEIGHT);

    mScreenWidth = options.getInt(SCREENWIDTH);
    mScreenHeight = options.getInt(SCREENHEIGHT);

    mActions = options.getParcelableArrayList(ACTIONS);
    mTriggers = options.getParcelableArrayList(TRIGGERS);

    mButtons = options.getParcelableArrayList(BUTTONS);
    mButtonsImagePath = options.getString(BUTTONS_IMAGE);

    // Tap zones are gathered before the transparent zone buttons are built below.
    // gatherRotateActions may call finish when a rotate action is missing.
    gatherTapActions();
    gatherShakeActions();
    gatherRotateActions();

    mVideoView = findViewById(R.id.video_view);

    // The video view gets the exact pixel size from the extras. It is centred on screen, so touch
    // coordinates are shifted by the centring offset before being tested against trigger
    // rectangles.
    ViewGroup.LayoutParams videoLp = mVideoView.getLayoutParams();
    videoLp.width = videoWidth;
    videoLp.height = videoHeight;
    L.e("w = " + videoWidth + " h = " + videoHeight);
    mVideoView.setLayoutParams(videoLp);

    mVideoView.setOnErrorListener(this);
    mVideoView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        synchronized (mControllerActionLock) {
          // Any touch during the waituser2 cycle ends that waiting loop by switching to its end
          // action, before zone testing.
          if (mControllerAction == mControllerWaitAction22) {
            controllerSetAction(mControllerWaitAction23);
            return false;
          }
        }

        // Centring offsets. Example: a 1080×1920 screen with a 1080×1800 video gives left 0 and
        // top 60, so a touch at y=100 becomes tap_y 40 in video coordinates.
        int left = (mScreenWidth - videoWidth) / 2;
        int top = (mScreenHeight - videoHeight) / 2;

        int tap_x = (int) event.getX() - left;
        int tap_y = (int) event.getY() - top;

        int tapIndex = 0;

        // Linear scan with inclusive edges. The first rectangle containing the point wins, and
        // tapIndex tracks its index into the parallel action list.
        Iterator<Trigger> iter = mControllerOrderedTapTriggers.iterator();
        if (iter != null) {
          while (iter.hasNext()) {
            Trigger trigger = iter.next();
            if ((tap_x >= trigger.tapLeft) && (tap_x <= trigger.tapLeft + trigger.tapWidth) &&
                (tap_y >= trigger.tapTop) && (tap_y <= trigger.tapTop + trigger.tapHeight)) {

              synchronized (mControllerActionLock) {
                // Zone taps on the video only start an action from idle, unlike the transparent
                // zone buttons, which also interrupt most running actions.
                if (controllerIsIdle()) {
                  controllerSetAction(mControllerOrderedTapActions.get(tapIndex));
                  logNewAction(mControllerOrderedTapActions.get(tapIndex).name);
                } else {
                  Log.d(TAG, "controller is not idle!");
                }
              }

              break;
            }
            tapIndex++;
          }
        }

        Log.d(TAG, "tap coords (relative to video): " + tap_x + " " + tap_y);
        // Returning false leaves the event unconsumed, so other handlers still see the touch.
        return false;
      }
    });

    // initialize the main action objects
    for (Action action : mActions) {
      // Matching is case-insensitive. If two actions share a name, the later one overwrites the
      // slot.
      if (action.name.equalsIgnoreCase("static"))
        mControllerIdleAction = action;

      else if (action.name.equalsIgnoreCase("gamestart"))
        mControllerStartAction = action;

      else if (action.name.equalsIgnoreCase("waituser1"))
        mControllerWaitAction1 = action;

      else if (action.name.equalsIgnoreCase("waituser2_start"))
        mControllerWaitAction21 = action;

      else if (action.name.equalsIgnoreCase("waituser2_cycle"))
        mControllerWaitAction22 = action;

      else if (action.name.equalsIgnoreCase("waituser2_end"))
        mControllerWaitAction23 = action;

      else if (action.name.equalsIgnoreCase("listen_start"))
        mControllerListenAction1 = action;

      else if (action.name.equalsIgnoreCase("listen_cycle"))
        mControllerListenAction2 = action;

      else if (action.name.equalsIgnoreCase("talk_start"))
        mControllerTalkAction1 = action;

      else if (action.name.equalsIgnoreCase("talk_cycle"))
        mControllerTalkAction2 = action;

      else if (action.name.equalsIgnoreCase("talk_end"))
        mControllerTalkAction3 = action;

      else if (action.name.equalsIgnoreCase("HideTelefon"))
        mControllerTalkAction4 = action;

      else if (action.name.equalsIgnoreCase("ShowVideo"))
        mControllerBeforeADAction = action;
    }

    // A transparent Button is placed over every tap zone, with the same geometry as the touch
    // test, so clicks reach a normal click listener.
    mLoutButtons = findViewById(R.id.loutButtons);
    int zoneIndex = 0;
    for (Trigger trigger : mControllerOrderedTapTriggers) {
      Button tap = new Button(this);
      // Each listener keeps its zone index. Clicks are refused only during the start, pre-ad,
      // rotate start and cycle, and talk cycle actions, so other running actions can be
      // interrupted.
      final class TapZoneClickListener implements View.OnClickListener {
        public int index;

        @Override
        public void onClick(View v) {
          Log.d(TAG, "Buba onClick started");
          synchronized (mControllerActionLock) {
            if (mControllerAction == mControllerWaitAction22) {
              controllerSetAction(mControllerWaitAction23);
              return;

            } else if (mControllerAction != mControllerStartAction &&
                mControllerAction != mControllerBeforeADAction &&
                mControllerAction != mControllerRotateAction1 &&
                mControllerAction != mControllerRotateAction2 &&
                mControllerAction != mControllerTalkAction2) {

              controllerSetAction(mControllerOrderedTapActions.get(index));
              logNewAction(mControllerOrderedTapActions.get(index).name);
            } else {
              return;
            }
          }

          Log.d(TAG, "Buba onClick finished");
        }
      }

      TapZoneClickListener listener = new TapZoneClickListener();
      listener.index = zoneIndex;
      tap.setOnClickListener(listener);

      tap.setPadding(0, 0, 0, 0);
      // Alpha 0 keeps the zone invisible while still clickable.
      tap.setBackgroundColor(Color.argb(0, 0, 0, 0));
      RelativeLayout.LayoutParams lp =
          new RelativeLayout.LayoutParams(trigger.tapWidth, trigger.tapHeight);

      // Margins equal the centring offset plus the trigger's position in video coordinates.
      int left = (mScreenWidth - videoWidth) / 2;
      int top = (mScreenHeight - videoHeight) / 2;

      lp.leftMargin = left + trigger.tapLeft;
      lp.topMargin = top + trigger.tapTop;
      mLoutButtons.addView(tap, lp);
      Log.d(TAG, "adding tap zone to " + trigger.tapLeft + " " + trigger.tapTop);
      Log.d(TAG, "actually adding tap zone to " + lp.leftMargin + " " + lp.topMargin);

      zoneIndex++;
    }

    // Shake events from the library are forwarded to triggerShakeDetected, which takes the
    // controller lock itself.
    mShakeDetector = new ShakeDetectActivity(this);
    mShakeDetector.addListener(new ShakeDetectActivityListener() {
      @Override
      public void shakeDetected() {
        triggerShakeDetected();
      }
    });

    // Removed again in onDestroy; KidsModeHelper holds its listeners statically.
    KidsModeHelper.addKidsModeListener(mKidsModeListener);

    // Registered here and unregistered in onDestroy, so offline button states follow connectivity
    // for the whole life of the activity.
    mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
    registerReceiver(mConnectivityChangedReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // The one-shot flag is cleared before opening, so returning to this activity does not open the
    // playlist again.
    if (AppConfig.instance.openPlaylistAfterStart) {
      AppConfig.instance.openPlaylistAfterStart = false;
      openPlaylist();
    }
  }

  /**
   * Forwards the result to the pending permission request so its onAllGranted callback can run
   * startListenInternal.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (mRecordAutidoPermissionRequest != null)
      mRecordAutidoPermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Uses the web playlist when one is configured, otherwise the authorised playlist activity.
   */
  private void openPlaylist() {
    if (AppConfig.instance.youtubeWebPlaylist != null) {
      ActivityYoutubeWebPlaylist.start(this);
    } else {
      ActivityYoutubePlaylist.start(this);
    }
  }

  /**
   * Kids mode hides the selfie, playlist and record buttons, and hides more-games only when kids
   * mode has not been purchased. Disabling it shows them again.
   */
  private KidsModeHelper mKidsModeHelper = new KidsModeHelper();
  private KidsModeHelper.KidsModeListener mKidsModeListener = new KidsModeHelper.KidsModeListener() {

    @Override
    public void onKidsModeEnabled() {
      L.e("onKidsModeEnabled");
      Utils.setVisibility(mBtnKidsModeOn, View.INVISIBLE);
      Utils.setVisibility(mBtnKidsModeOff, View.VISIBLE);
      if (!KidsModeHelper.isPurchased()) {
        Utils.setVisibility(mBtnMoreGames, View.INVISIBLE);
      }

      Utils.setVisibility(mBtnBoobaSelfie, View.INVISIBLE);
      Utils.setVisibility(mBtnPlayist, View.INVISIBLE);
      Utils.setVisibility(mBtnStartRecordVideo, View.INVISIBLE);
    }

    @Override
    public void onKidsModeDisabled() {
      L.e("onKidsModeDisabled");
      Utils.setVisibility(mBtnKidsModeOn, View.VISIBLE);
      Utils.setVisibility(mBtnKidsModeOff, View.INVISIBLE);
      if (!KidsModeHelper.isPurchased()) {
        Utils.setVisibility(mBtnMoreGames, View.VISIBLE);
      }

      Utils.setVisibility(mBtnBoobaSelfie, View.VISIBLE);
      Utils.setVisibility(mBtnPlayist, View.VISIBLE);
      Utils.setVisibility(mBtnStartRecordVideo, View.VISIBLE);
    }

    // Removes the banner and shifts the buttons back up. moveButtonsUnderAds(false) only acts
    // while mAdViewLoaded is still true, so it must run before that flag is cleared.
    @Override
    public void onKidsModePurchased() {
      L.e("onKidsModePurchased");
      Utils.setVisibility(mBtnMoreGames, View.INVISIBLE);
      if (mHeyzapBannerView != null) {
        mHeyzapBannerView.destroy();
        mHeyzapBannerView = null;
      }
      if (mAdLayout != null) {
        mAdLayout.removeAllViews();
      }
      mNeedMoveButtonsUnderAds = false;
      moveButtonsUnderAds(false);
      mAdViewLoaded = false;
    }
  };

  /**
   * Replaces the normal click handler of network-dependent buttons while offline, showing the
   * no-connection dialog.
   */
  private View.OnClickListener mNoOnetClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      DialogInetUnavailable.show(VideoActivity.this);
    }
  };

  /**
   * Shows the pressed look on down and move, and clears it on up and cancel. It returns false, so
   * the click still fires.
   */
  private View.OnTouchListener mTouchHoverListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
          motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
        Utils.setButtonHover((ImageButton)view, true);
      } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
          motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
        Utils.setButtonHover((ImageButton)view, false);
      }
      return false;
    }
  };

  private class ConnectivityChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Re-evaluates network availability on every connectivity broadcast instead of reading the
      // intent.
      setNoInetConnectionMode(!Utils.isNetworkAvailable());
    }
  }
  private ConnectivityChangedReceiver mConnectivityChangedReceiver;

  /**
   * Switches the record, more-games and playlist buttons between the offline dialog and the normal
   * listener; the touch listener is removed while offline. Going back online after the buttons
   * exist retries setupAds, whose null checks keep a second banner from being created.
   */
  private void setNoInetConnectionMode(boolean noInetMode) {
    L.e("setNoInetConnectionMode "+noInetMode);

    if (mBtnStartRecordVideo != null) {
      Utils.setButtonHover(mBtnStartRecordVideo, noInetMode);
      if (noInetMode) {
        mBtnStartRecordVideo.setOnClickListener(mNoOnetClickListener);
        mBtnStartRecordVideo.setOnTouchListener(null);
      } else {
        mBtnStartRecordVideo.setOnClickListener(VideoActivity.this);
        mBtnStartRecordVideo.setOnTouchListener(mTouchHoverListener);
      }
    }

    if (mBtnMoreGames != null && !KidsModeHelper.isPurchased()) {
      Utils.setButtonHover(mBtnMoreGames, noInetMode);
      if (noInetMode) {
        mBtnMoreGames.setOnClickListener(mNoOnetClickListener);
        mBtnMoreGames.setOnTouchListener(null);
      } else {
        mBtnMoreGames.setOnClickListener(VideoActivity.this);
        mBtnMoreGames.setOnTouchListener(mTouchHoverListener);
      }
    }

    if (mBtnPlayist != null) {
      Utils.setButtonHover(mBtnPlayist, noInetMode);
      if (noInetMode) {
        mBtnPlayist.setOnClickListener(mNoOnetClickListener);
        mBtnPlayist.setOnTouchListener(null);
      } else {
        mBtnPlayist.setOnClickListener(VideoActivity.this);
        mBtnPlayist.setOnTouchListener(mTouchHoverListener);
      }
    }

    if (!noInetMode && mButtonsAdded) {
      setupAds();
    }
  }

  /**
   * Set only when the gesture feature initialises. ControllerTask skips its random wait actions
   * while gestures are enabled, because the gesture listener chooses them instead.
   */
  private SgestureHand mSamsungGestureHand = null;
  private boolean mIsSamsungGesturesEnabled = false;

  private SgestureHand.ChangeListener mSamsungGestureChangeListener =
      new SgestureHand.ChangeListener() {

    @Override
    public void onChanged(SgestureHand.Info gestureInfo) {
      // Only gesture type 0 is handled. Angles within 45° of 0 or 180 start waituser1, and angles
      // in 60–120 or 240–305 start the waituser2 cycle. Example: 90 selects the cycle, while 50
      // falls in a gap and is ignored.
      if (gestureInfo.getType() == Sgesture.TYPE_HAND_PRIMITIVE) {
        int angle = gestureInfo.getAngle();
        if (angle > 315 || angle < 45 || (angle > 135 && angle < 225)) {
          controllerSetAction_safe(mControllerWaitAction1);
        } else {
          if ((angle > 60 && angle < 120) || (angle > 240 && angle < 305)) {
            controllerSetAction_safe(mControllerWaitAction22);
          }
        }
      }
    }
  };

  /**
   * Any initialisation exception is treated as an unsupported device and leaves gestures disabled.
   * This runs on every resume when the build enables gestures.
   */
  private void initialiseSamsungGesture() {
    Sgesture gesture = new Sgesture();
    try {
      gesture.initialize(this);
      if (gesture.isFeatureEnabled(Sgesture.TYPE_HAND_PRIMITIVE)) {
        mSamsungGestureHand = new SgestureHand(Looper.getMainLooper(), gesture);
        mSamsungGestureHand.start(Sgesture.TYPE_HAND_PRIMITIVE, mSamsungGestureChangeListener);
        mIsSamsungGesturesEnabled = true;
      } else {
        mIsSamsungGesturesEnabled = false;
      }
    } catch (IllegalArgumentException e) {
      mIsSamsungGesturesEnabled = false;
    } catch (SsdkUnsupportedException e) {
      mIsSamsungGesturesEnabled = false;
    }
    L.e(mIsSamsungGesturesEnabled ? "Samsung gestures enabled!" : "Samsung gestures NOT ENABLED!");
  }

  private void stopSamsungGestures() {
    if (mIsSamsungGesturesEnabled && mSamsungGestureHand != null) {
      L.e("Stop Samsung gestures!");
      mSamsungGestureHand.stop();
    }
  }

  /**
   * Horizontal placement adds the centring offset dx. Vertical placement uses half the height
   * difference, dy/2, measured from whichever edge the button is anchored to.
   */
  private void addButtons() {
    int videoWidth = getIntent().getExtras().getInt(VIDEOWIDTH);
    int videoHeight = getIntent().getExtras().getInt(VIDEOHEIGHT);

    int dx = (mScreenWidth - videoWidth) / 2;
    int dy = mScreenHeight - videoHeight;

    // All button images come from one atlas bitmap; each button crops its own imageRect from it.
    Bitmap buttonsImage = BitmapFactory.decodeFile(mButtonsImagePath);

    for (ButtonData button : mButtons) {
      // Entries with android equal to 0 get no button at all.
      if (button.android != 0) {
        ImageButton btn = new ImageButton(this);

        // The tag becomes the matching Action when the name is an action, and the name string
        // otherwise. onClick uses the tag's type to tell animation buttons from control buttons.
        for (Action action : mActions) {
          if (button.actionName.equalsIgnoreCase(action.name)) {
            btn.setTag(action);
            break;
          }
        }

        if (btn.getTag() == null) {
          btn.setTag(button.actionName);
        }

        // Keeps references to the control buttons and applies their starting visibility: the
        // finish-record and sound-on buttons start hidden, and the kids-mode buttons follow the
        // current mode.
        switch (button.actionName) {
          case "BoobaPhoto":
            mBtnBoobaPhoto = btn;
            if (KidsModeHelper.isEnabled()) {
              Utils.setVisibility(mBtnBoobaSelfie, View.INVISIBLE);
            }
            break;
          case "VideoRecordOn":
            mBtnStartRecordVideo = btn;
            if (KidsModeHelper.isEnabled()) {
              mBtnStartRecordVideo.setVisibility(View.INVISIBLE);
            }
            break;
          case "VideoRecordOff":
            mBtnFinishRecordVideo = btn;
            mBtnFinishRecordVideo.setVisibility(View.INVISIBLE);
            break;
          case "TapJoyMoreGames":
            btn.setVisibility(View.INVISIBLE);
            break;
          case "SoundRecordOff":
            mBtnSoundRecordOff = btn;
            break;
          case "SoundRecordOn":
            mBtnSoundRecordOn = btn;
            mBtnSoundRecordOn.setVisibility(View.INVISIBLE);
            break;
          case "OpenPlaylist":
            mBtnPlayist = btn;
            if (KidsModeHelper.isEnabled()) {
              mBtnPlayist.setVisibility(View.INVISIBLE);
            }
            break;
          case "Ex1_Selfie":
            mBtnBoobaSelfie = btn;
            if (KidsModeHelper.isEnabled()) {
              mBtnBoobaSelfie.setVisibility(View.INVISIBLE);
            }
            break;
          case "KidsModeOn":
            mBtnKidsModeOn = btn;
            mBtnKidsModeOn.setVisibility(KidsModeHelper.isEnabled() ? View.INVISIBLE : View.VISIBLE);
            break;
          case "KidsModeOff":
            mBtnKidsModeOff = btn;
            mBtnKidsModeOff.setVisibility(KidsModeHelper.isEnabled() ? View.VISIBLE : View.INVISIBLE);
            break;
        }

        btn.setOnTouchListener(mTouchHoverListener);
        btn.setOnClickListener(this);

        btn.setPadding(0, 0, 0, 0);

        // imageRect.right and bottom are passed where createBitmap expects a width and a height.
        // An out-of-range rectangle or a null atlas throws, which leads to the error dialog below.
        try {
          btn.setImageBitmap(Bitmap.createBitmap(buttonsImage,
              button.imageRect.left, button.imageRect.top,
              button.imageRect.right, button.imageRect.bottom, null, false));
        } catch (Exception e) {
          L.e(e);
          Map<String, String> params =
              new HitBuilders.EventBuilder().setCategory("events").setAction("texture buttons.png error").build();
          App.getInstance().getTracker().send(params);
          FlurryAgent.logEvent("texture buttons.png error");

          DialogVideoError dialog = new DialogVideoError();
          dialog.setOnDialogErrorListener(new DialogVideoError.OnDialogErrorListener() {
            @Override
            public void onRetry() {
              try {
                // The two files are deleted only on the first failure; the preference flag stops
                // this from happening again. The app is then restarted.
                if (!PreferencesManager.getInst().get("video_file_deleted_once_buttons", false)) {
                  try {
                    new File(mButtonsImagePath).delete();
                    new File(mVideoFile).delete();
                  } catch (Exception e) {
                  }
                  PreferencesManager.getInst().put("video_file_deleted_once_buttons", true);
                }
                Utils.restartThisApp(VideoActivity.this);
              } catch (Exception e) {
                L.e(e);
              }
            }

            @Override
            public void onExit() {
              if (!PreferencesManager.getInst().get("video_file_deleted_once_buttons", false)) {
                try {
                  new File(mButtonsImagePath).delete();
                  new File(mVideoFile).delete();
                } catch (Exception e) {
                }
                PreferencesManager.getInst().put("video_file_deleted_once_buttons", true);
              }
              finish();
            }
          });
          dialog.show(getSupportFragmentManager(), null);
        }
        btn.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Example with bottom anchoring: screen height 1920, top 1700, height 100 and dy 120 give
        // bottomMargin 1920 − 1800 − 60 = 60. Top anchoring uses top + 60.
        lp.leftMargin = button.left + dx;
        if (button.anchor == ButtonData.ANCHOR_BOTTOM) {
          lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
          lp.bottomMargin = mScreenHeight - button.top - button.height - dy / 2;
        } else if (button.anchor == ButtonData.ANCHOR_TOP) {
          lp.topMargin = button.top + dy / 2;
        }
        mLoutButtons.addView(btn, lp);
        // Only top-anchored buttons are moved when a banner appears.
        if (button.anchor == ButtonData.ANCHOR_TOP) {
          mViewsUnderAdmob.add(btn);
        }

        // The timer label sits under the record button, offset by dy/2 like the button. Example:
        // top 100, height 80 and dy 0 give 100 + 80 + 24 = 204.
        if (button.actionName.equals("VideoRecordOn")) {
          mTextVideoRecordTimer = (TextView) getLayoutInflater().inflate(R.layout.video_record_timer, null);

          RelativeLayout.LayoutParams timerLp = new RelativeLayout.LayoutParams(
              button.width, RelativeLayout.LayoutParams.WRAP_CONTENT);

          timerLp.leftMargin = lp.leftMargin;
          timerLp.topMargin = button.top + dy / 2 + button.height + (int) (button.height * 0.3);
          mTextVideoRecordTimer.setLayoutParams(timerLp);

          mLoutButtons.addView(mTextVideoRecordTimer);

          mViewsUnderAdmob.add(mTextVideoRecordTimer);
        }

        Log.d("addButtons", "adding button to " + button.left + " " + button.top);
        Log.d("addButtons", "actually adding button to " + lp.leftMargin + " " + lp.topMargin);
      }
    }

    // The flag is set before setNoInetConnectionMode runs, so when online that call already runs
    // setupAds, and setupAds runs once more below. Its null checks keep the banners from being
    // created twice.
    mButtonsAdded = true;

    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setDuration(500);
    mLoutButtons.startAnimation(anim);

    setNoInetConnectionMode(!Utils.isNetworkAvailable());
    setupAds();
  }

  @Override
  public void onClick(View view) {
    // String tags belong to control buttons, and any other tag is cast to Action. Every button
    // built in addButtons gets one of the two.
    if (view.getTag() instanceof String) {
      FlurryAgent.logEvent((String) view.getTag());

      if (view.getTag().equals("VideoRecordOn")) {
        // startRecord locks mRecordVideoLock again; Java monitors are reentrant, so nesting is
        // allowed.
        synchronized (mRecordVideoLock) {
          startRecord();
        }
      } else if (view.getTag().equals("VideoRecordOff")) {
        synchronized (mRecordVideoLock) {
          finishRecord();
        }
      } else if (view.getTag().equals("SoundRecordOff")) {
        Log.i("booba","SoundRecordOff");
        // The flag is set before listening stops, so controllerSetAction will not restart it. An
        // ongoing talk cycle is ended by switching to idle.
        mSoundRecordingDisabled = true;
        stopListen();
        mAudioRecorder.stopPlayingIfNeed();
        if (mBtnSoundRecordOn != null) {
          mBtnSoundRecordOn.setVisibility(View.VISIBLE);
        }

        if (mBtnSoundRecordOff != null) {
          mBtnSoundRecordOff.setVisibility(View.INVISIBLE);
        }

        synchronized (mControllerActionLock) {
          if (mControllerAction == mControllerTalkAction2) {
            controllerSetAction(mControllerIdleAction);
          }
        }
      } else if (view.getTag().equals("SoundRecordOn")) {
        Log.i("booba","SoundRecordOn");
        mSoundRecordingDisabled = false;
        // Goes through the permission request; listening only begins once RECORD_AUDIO is granted.
        startListen();

        if (mBtnSoundRecordOn != null) {
          mBtnSoundRecordOn.setVisibility(View.INVISIBLE);
        }

        if (mBtnSoundRecordOff != null) {
          mBtnSoundRecordOff.setVisibility(View.VISIBLE);
        }
      } else if (view.getTag().equals("OpenPlaylist")){
        openPlaylist();
      } else if (view.getTag().equals("KidsModeOn")){
        mKidsModeHelper.enableOrDisable(this);
      } else if (view.getTag().equals("KidsModeOff")){
        mKidsModeHelper.enableOrDisable(this);
      } else if (view.getTag().equals("BoobaPhoto")){
        openPhotoActivity();
      }
      Log.e(TAG, "No action mapped");
    } else {
      Action action = (Action) view.getTag();

      // do not start if busy
      synchronized (mControllerActionLock) {
        // These actions must not be interrupted by buttons: the start and pre-ad animations, the
        // rotate start and cycle, and the talk cycle.
        if (mControllerAction == mControllerStartAction ||
            mControllerAction == mControllerBeforeADAction ||
            mControllerAction == mControllerRotateAction1 ||
            mControllerAction == mControllerRotateAction2 ||
            mControllerAction == mControllerTalkAction2) {
          return;
        }

        // When the allowance is spent, the pre-ad action plays instead of the tapped one and the
        // allowance is refilled.
        if (mExclusiveActionsAllowed <= 0 && !isRecordingVideo() && Utils.isNetworkAvailable()) {
          // remember which action to run
          controllerSetAction(mControllerBeforeADAction);
          mControllerExclusiveActionToShow = action;
          mExclusiveActionsAllowed = AppConfig.instance.vungle;
        } else {
          mExclusiveActionsAllowed--;
          logNewAction(action.name);
          controllerSetAction(action);
          Log.d(TAG, mExclusiveActionsAllowed + " exclusive actions remained");
        }
      }
    }
  }

  /**
   * Shifts the listed views by the banner height, down when needMove is true and up otherwise. It
   * only acts once a banner has loaded and its height is known. Two calls with true shift twice,
   * so the load handlers check !mAdViewLoaded first.
   */
  private void moveButtonsUnderAds(boolean needMove) {
    if (mAdViewLoaded && mBannerHeight != -1) {
      for (View v : mViewsUnderAdmob) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();

        if (needMove) {
          lp.topMargin += mBannerHeight;
        } else {
          lp.topMargin -= mBannerHeight;
        }
        v.setLayoutParams(lp);
        L.e("lp = " + lp.topMargin + " " + needMove + " " + mAdViewLoaded + " " + mBannerHeight);
      }
    }
  }

  /**
   * Sets up nothing once kids mode is purchased. Either banner is built once, guarded by its null
   * field. The Amazon branch clears layout_ad before adding its own view, so with both enabled
   * only that view stays. Exceptions from the ad libraries are logged.
   */
  private void setupAds() {

    if (KidsModeHelper.isPurchased()) {
      L.e("kids mode purchased, return");
      return;
    }

    try {
      if (mHeyzapBannerView == null && BuildConfiguration.isHeyzapAdEnabled()) {
        HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", this);

        L.e("Heyzap start");
        mAdLayout = findViewById(R.id.layout_ad);
        mHeyzapBannerView = new BannerAdView(this);
        mAdLayout.addView(mHeyzapBannerView);

        HeyzapAds.BannerOptions bannerOptions = mHeyzapBannerView.getBannerOptions();
        bannerOptions.setFacebookBannerSize(HeyzapAds.BannerAdSize.BANNER_HEIGHT_50);
        bannerOptions.setAdmobBannerSize(HeyzapAds.BannerAdSize.BANNER_HEIGHT_50);
        mHeyzapBannerView.setBannerListener(new HeyzapAds.BannerListener() {
          @Override
          public void onAdError(BannerAdView view, HeyzapAds.BannerError error) {
            L.e("Heyzap error ", error.getErrorCode() + " " + error.getErrorMessage());
          }

          @Override
          public void onAdLoaded(BannerAdView view) {
            L.e("Heyzap loaded");
            // move buttons under ad once the banner has its size
            mHeyzapBannerView.post(new Runnable() {
              @Override
              public void run() {
                if (!mAdViewLoaded && mViewsUnderAdmob.size() != 0) {
                  L.e("move buttons under adview, count " + mViewsUnderAdmob.size());
                  if (mBannerHeight <= 0) {
                    mBannerHeight = mHeyzapBannerView.getHeight();
                  }
                  mAdViewLoaded = true;
                  if (mBannerHeight == 0) {
                    mNeedMoveButtonsUnderAds = true;
                  } else {
                    moveButtonsUnderAds(true);
                  }
                }
              }
            });
          }

          @Override
          public void onAdClicked(BannerAdView view) {
            // Marks the click so the next resume adds it to mCountAdClick.
            mIsAdClicked = true;
            FlurryAgent.logEvent("TopBanner_Click");
          }
        });

        L.e("Heyzap load");
        mHeyzapBannerView.load();

      }

      if (mAmazonAdLayout == null && BuildConfiguration.isAmazonAdEnabled()) {
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        AdRegistration.enableLogging(BuildConfiguration.isTestingModeAllowed);
        AdRegistration.enableTesting(BuildConfiguration.isTestingModeAllowed);

        // Scales the banner height to 320/2048 of the screen width. Example: a width of 1080 gives
        // ceil(168.75) = 169 px.
        int amazonHeight = (int) Math.ceil(mScreenWidth * (320f/2048f));
        mAdLayout = findViewById(R.id.layout_ad);
        mAdLayout.removeAllViews();
        ViewGroup.LayoutParams lp = mAdLayout.getLayoutParams();
        lp.height = amazonHeight;
        mAdLayout.setLayoutParams(lp);

        mAmazonAdLayout = new AdLayout(this);

        mAdLayout.addView(mAmazonAdLayout);

        mAmazonAdLayout.setListener(new AdListener() {
          @Override
          public void onAdLoaded(Ad ad, AdProperties adProperties) {
            L.e("onAdLoaded");
            // move buttons under ad
            if (!mAdViewLoaded && mViewsUnderAdmob.size() != 0) {

              // The measured Amazon height only fills an unknown banner height; a value already
              // known is kept.
              if (mBannerHeight == -1) {
                mBannerHeight = amazonHeight;
              }

              L.e("move buttons under adview, count " + mViewsUnderAdmob.size());
              mAdViewLoaded = true;
              moveButtonsUnderAds(true);
            }
          }

          @Override
          public void onAdFailedToLoad(Ad ad, AdError adError) {
            L.e("onAdFailedToLoad "+ad + " " + adError.getMessage());
          }

          @Override
          public void onAdExpanded(Ad ad) {

          }

          @Override
          public void onAdCollapsed(Ad ad) {

          }

          @Override
          public void onAdDismissed(Ad ad) {

          }
        });

        mAmazonAdLayout.loadAd();
      }
    } catch(Exception e) {
      L.e("error", e);
    }
  }

  private void stopListen() {
    mAudioRecorder.stopListen();
  }

  private PermissionUtil.PermissionRequestObject mRecordAutidoPermissionRequest;
  /**
   * The request object is kept so onRequestPermissionsResult can forward to it. The callback runs
   * only when everything is granted.
   */
  private void startListen() {
    mRecordAutidoPermissionRequest =
    PermissionUtil.with(this).request(Manifest.permission.RECORD_AUDIO).onAllGranted(new Func() {
      @Override
      protected void call(){
        startListenInternal();
      }
    }).ask(PERMISSION_REQUEST);
  }

  private void startListenInternal() {
    // Listening starts only when the controller is idle or already listening, and sound has not
    // been switched off.
    synchronized (mControllerActionLock) {
      Log.e("soundRecord:", "disabled:" + mSoundRecordingDisabled);
      if ((controllerIsIdle() || controllerIsListening()) && !mSoundRecordingDisabled)
        mAudioRecorder.startListen();
    }
  }

  private void openPhotoActivity() {
    ActivityBoobaPhoto.start(this);
  }

  private void registerSensorEventListener() {

    // The y-axis reading below -7.5 m/s² means the phone is held upside down. It must stay that
    // way for more than 30 samples at game rate before triggering. If the trigger is refused,
    // portrait_rotated stays false and it retries on each later sample. Tilting back resets the
    // count and starts the end action.
    SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    mSensorEventListener = new SensorEventListener() {

      boolean portrait_rotated = false;
      int upside_down_times = 0;

      @Override
      public void onSensorChanged(SensorEvent event) {

        if (((event.values[1] < -7.5) && !portrait_rotated)) {
          upside_down_times++;
          if (upside_down_times > 30) {
            Log.d(TAG, "switching to inverse portrait orientation, trigger rotate action!");
            portrait_rotated = triggerRotateDetected();
          }
        } else if ((event.values[1] >= -7.5) && portrait_rotated) {
          upside_down_times = 0;
          portrait_rotated = false;
          Log.d(TAG, "switching back from inverse portrait orientation, trigger rotate back!");
          triggerRotateBack();
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
    };

    boolean sensorRegistered = sensorManager.registerListener(
        mSensorEventListener,
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        SensorManager.SENSOR_DELAY_GAME);

    // Nulled when registration fails, so makeOnPauseWork skips unregistering.
    if (!sensorRegistered) {
      mSensorEventListener = null;
    }
  }

  /**
   * Pause only affects the timer's ticks and the fragment logging in controllerSetAction; the
   * timer itself keeps counting down.
   */
  private void pauseRecord() {
    if (!mIsRecordingVideo) {
      return;
    }

    mIsRecordingVideoPaused = true;
  }

  private void resumeRecord() {
    if (!mIsRecordingVideo || !mIsRecordingVideoPaused) {
      return;
    }

    mIsRecordingVideoPaused = false;
  }

  /**
   * Hides navigation buttons while recording and restores them afterwards. The kids-mode buttons
   * are used without null checks, so addButtons must have created them.
   */
  private void setModeVideoRecord(boolean isActive) {

    if (mBtnMoreGames != null) {
      mBtnMoreGames.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
    }

    if (mBtnPlayist != null) {
      mBtnPlayist.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
    }

    if (mBtnBoobaPhoto != null) {
      mBtnBoobaPhoto.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
    }

    if (mBtnBoobaSelfie != null) {
      mBtnBoobaSelfie.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
    }

    boolean isKidsMode = KidsModeHelper.isEnabled();
    if (isActive) {
      mLoutButtons.findViewWithTag("Ex1_Selfie");
      mBtnKidsModeOff.setVisibility(View.INVISIBLE);
      mBtnKidsModeOn.setVisibility(View.INVISIBLE);
    } else {
      mBtnKidsModeOn.setVisibility(isKidsMode ? View.INVISIBLE : View.VISIBLE);
      mBtnKidsModeOff.setVisibility(isKidsMode ? View.VISIBLE : View.INVISIBLE);
    }
  }

  CountDownTimer mTimer = null;
  /**
   * Clears the audio counters and fragment list, shows the 00:00 timer and starts the 50-second
   * countdown. Each unpaused tick adds 1000 ms to a fixed base date and shows mm:ss, so three
   * ticks read 00:03.
   */
  private void startRecord() {

    if (mIsRecordingVideo) {
      return;
    }

    mIsRecordingVideoPaused = false;

    synchronized (mRecordVideoLock) {

      setModeVideoRecord(true);

      mBtnFinishRecordVideo.setVisibility(View.VISIBLE);
      mBtnStartRecordVideo.setVisibility(View.INVISIBLE);

      mTextVideoRecordTimer.setVisibility(View.VISIBLE);
      mTextVideoRecordTimer.setText("00:00");

      audioRecordsInRecordedVideo = 0;
      audioRecordsInRecordedVideoComplete = 0;

      audioRecordsLengthsInRecordedVideo.clear();

      mRecordedVideoActions.clear();

      mTimer = new CountDownTimer(MAX_RECORDED_VIDEO_LENGTH_IN_SECONDS * 1000, 1000) {
        private final SimpleDateFormat formatRecordTime =
            new SimpleDateFormat("mm:ss");
        private final  Date timeRecord = new Date(0, 0, 0, 0, 0, 0);
        @Override
        public void onTick(long millisUntilFinished) {

          // Paused ticks are skipped, so paused time is not shown but still counts toward the
          // fifty-second limit.
          if (mIsRecordingVideoPaused) {
            return;
          }

          timeRecord.setTime(timeRecord.getTime() + 1000);

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mTextVideoRecordTimer.setText(formatRecordTime.format(timeRecord));
            }
          });
        }

        @Override
        public void onFinish() {
          // Runs finishRecord on the UI thread because it changes views and may start rendering.
          synchronized (mRecordVideoLock) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mTextVideoRecordTimer.setVisibility(View.GONE);
                finishRecord();
              }
            });
          }
        }
      }.start();

      // Set only after the timer has started; until then controllerSetAction does not log
      // fragments.
      mIsRecordingVideo = true;
    }
  }

  /**
   * Restores the idle recording UI without rendering anything, and clears the rendering flag so
   * controllerIsIdle can become true again.
   */
  private void cancelVideoRecord() {
    if (mIsRecordingVideo) {

      if (mTimer != null) {
        mTimer.cancel();
      }

      setModeVideoRecord(false);

      mBtnStartRecordVideo.setVisibility(View.VISIBLE);
      mBtnFinishRecordVideo.setVisibility(View.INVISIBLE);

      mTextVideoRecordTimer.setVisibility(View.GONE);

      mIsRecordingVideo = false;

      mProgress.setVisibility(View.GONE);
      mCreatingVideoFile = 0;
    }
  }

  // rendering cannot be cancelled by the user
  private void cancelRenderVideo() {
  }

  /**
   * Only stops the timer and UI. mIsRecordingVideo stays true until createVideo, so no fragment is
   * logged after the stop press ends the last range.
   */
  private void finishRecord() {
    if (mIsRecordingVideo) {

      if (mTimer != null) {
        mTimer.cancel();
      }

      setModeVideoRecord(false);

      mBtnStartRecordVideo.setVisibility(View.INVISIBLE);
      mBtnFinishRecordVideo.setVisibility(View.VISIBLE);

      mTextVideoRecordTimer.setVisibility(View.GONE);

      createVideo();
    }
  }

  private void createVideo() {
    mCreatingVideoFile = 1;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgress.setVisibility(View.VISIBLE);
      }
    });

    // mIsRecordingVideo is cleared before the AsyncTask starts, so controllerSetAction stops
    // appending to the list the background thread iterates. An empty list cancels instead of
    // rendering.
    if (mRecordedVideoActions.size() > 0) {

      App.getInstance().showToast(Localization.getString("creating_video_process"));

      synchronized (mControllerActionLock) {
        mIsRecordingVideo = false;
      }

      mVideoCreator = new VideoCreator();
      mVideoCreator.execute();

    } else {
      Log.e(TAG, "creating video with empty actions list!");
      App.getInstance().showToast(Localization.getString("creating_video_null_length"));
      cancelVideoRecord();
    }
  }

  /**
   * Names the temporary clip after the current month_day_hour_minute_second. If formatting throws,
   * epoch seconds are used instead.
   */
  private String getClipsTempPath() {
    String timeStr;
    try {
      SimpleDateFormat formatRecordTime =
          new SimpleDateFormat("MM_dd_HH_mm_ss");

      timeStr = formatRecordTime.format(new Date());
    } catch (IllegalArgumentException e) {
      timeStr = null;
    }

    String fileName =
        "Booba_" + ((timeStr == null) ? "" + (System.currentTimeMillis() / 1000) : timeStr) + ".mp4";

    String fullPath = MainActivity.directory + "/" + fileName;

    L.e("temp path = " + fullPath);
    return fullPath;
  }

  /**
   * Prefers Movies/Booba, then Movies itself, then the external storage root. It throws only when
   * none of them is a usable directory.
   */
  private File getFinalClipsDirectory() throws IOException {
    File dir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    File result = new File(dir, CLIPS_DIR_NAME);
    if (result.isDirectory() || result.mkdirs()) {
      L.e(result.getAbsolutePath());
      return result;
    }
    if (dir.isDirectory() || dir.mkdirs()) {
      L.e(dir.getAbsolutePath());
      return dir;
    }
    dir =  Environment.getExternalStorageDirectory();
    if (dir.isDirectory()) {
      L.e(dir.getAbsolutePath());
      return dir;
    }
    throw new IOException("Cannot create directory " + result.getAbsolutePath());
  }

  /**
   * Runs on the VideoCreator background thread. It waits up to 150 × 100 ms = 15 s for the
   * microphone clips, renders each fragment to fragmentN.ts, joins them into the temporary mp4 and
   * then moves it.
   */
  private String createRecordedVideo() {
    String resultVideoPath = null;
    String actionsStr = "";

    if (mRecordedVideoActions.size() <= 0) {
      Log.e(TAG, "creating video with empty actions list!");
      return null;
    }

    // wait for the pending audio records to complete
    for (int i = 0; i < 150; i++) {
      Utils.sleep(100);
      if (audioRecordsInRecordedVideo == audioRecordsInRecordedVideoComplete)
        break;
    }

    int fragmentsCountTotal = 0;
    int fragmentsMp3Count = 0;

    try {
      Action prevAction = null;

      for (VideoFragmentForRecord frame : mRecordedVideoActions) {

        // skip duplicate TALK frames
        if (prevAction == mControllerTalkAction2 &&
            frame.getAction() == mControllerTalkAction2) {
          continue;
        }

        prevAction = frame.getAction();
        fragmentsCountTotal++;

        // Talk fragments: the video segment is cut to temp.ts, listed enough times to cover the
        // matching mp3, and muxed with that mp3 into fragmentN.ts.
        if (frame.getAction() == mControllerTalkAction2) {
          // render audio from microphone

          String tempPath = MainActivity.directory + "/temp.ts";

          // Frames to seconds at 25 fps. Example: start frame 250 gives 10.0 s, and finish 300
          // gives a length of 2.0 s.
          double videoStartPos = frame.getStart() / 25.0;
          double renderLength = (frame.getFinish() - frame.getStart()) / 25.0;

          if (renderLength > 0) {
            if (!FFmpegVideoCreator.createExtractVideoFragment(
                frame.getAction() == mControllerRotateAction2,
                videoStartPos, renderLength,
                mVideoFile, tempPath).create(this))
              throw new Exception("Fail ffmpeg command!");

            int repeat = 0;
            try {
              // Example: a 5.2 s audio clip over a 2.0 s segment gives ceil(2.6) = 3 copies. A
              // missing length leaves 0, which becomes 1 below.
              repeat = (int) Math.ceil(audioRecordsLengthsInRecordedVideo.get(fragmentsMp3Count) / renderLength);
            } catch (IndexOutOfBoundsException e) {
            }

            if (repeat <= 0) {
              Log.e(TAG, "0 talking fragment parts counted");
              repeat = 1;
            }

            fragmentsMp3Count++;
            String parts = "";

            for (int i = 0; i < repeat; i++) {
              parts += (i == 0) ? tempPath : ("|" + tempPath);
            }

            // The mp3 counter is incremented before the name is built, so the first talk fragment
            // uses 1.mp3. When that file is missing the fragment is dropped, but the mp3 counter
            // stays advanced.
            File mp3File = new File(MainActivity.directory + "/" + fragmentsMp3Count + ".mp3");

            if (!mp3File.exists()) {
              fragmentsCountTotal--;
              continue;
            }

            if (!FFmpegVideoCreator.createWithAudio(parts,
                MainActivity.directory + "/" + fragmentsMp3Count + ".mp3",
                MainActivity.directory + "/fragment" + fragmentsCountTotal + ".ts").create(this))
              throw new Exception("Fail ffmpeg command!");

          } else {
            // Dropped fragments roll fragmentsCountTotal back, so the fragment files stay numbered
            // 1..N without gaps for the join below.
            fragmentsCountTotal--;
            continue;
          }

        } else {
          // render normal fragment
          String fileName =
              MainActivity.directory + "/fragment" + fragmentsCountTotal + ".ts";

          double videoStartPos = frame.getStart() / 25.0;
          double renderLength = (frame.getFinish() - frame.getStart()) / 25.0;

          if (renderLength > 0) {
            if (!FFmpegVideoCreator.createExtractVideoFragment(
                frame.getAction() == mControllerRotateAction2,
                videoStartPos, renderLength,
                mVideoFile, fileName).create(this))
              throw new Exception("Fail ffmpeg command!");
          } else {
            fragmentsCountTotal--;
            continue;
          }
        }

        actionsStr += frame.getAction().name + "; ";
      }

      String clipsTempPath = getClipsTempPath();
      String parts = "";
      // Builds the "|"-separated list fragment1.ts…fragmentN.ts in recording order for the final
      // join.
      for (int i = 1; i <= fragmentsCountTotal; i++) {
        parts += (i == 1) ? (MainActivity.directory + "/fragment" + i + ".ts")
            : ("|" + MainActivity.directory + "/fragment" + i + ".ts");
      }

      if (!FFmpegVideoCreator.createFinalVideo(parts, clipsTempPath).create(this))
        throw new Exception("Fail ffmpeg command!");

      Log.e(TAG + " FFMPEG", "RECORDED: " + actionsStr + " to " + clipsTempPath);

      resultVideoPath = clipsTempPath;

    } catch (InterruptedException e) {

      L.e(e);

    } catch (Exception e) {
      L.e(e);

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          App.getInstance().showToast(Localization.getString("creating_video_error"));
        }
      });
    }

    // Cleanup always runs, even after a failure. When resultVideoPath is null, building the final
    // file fails inside the catch there, so null is returned.
    String final_path = cleanAndMoveRecordedVideoData(
        MainActivity.directory, resultVideoPath,
        fragmentsCountTotal, fragmentsMp3Count);
    L.e("final recirded video path = " + final_path);

    mRecordedVideoActions.clear();
    return final_path;
  }

  /**
   * Deletes the intermediate files using the same numbering they were created with, then moves the
   * clip into the final clips directory and returns its path, or null on any error.
   */
  private String cleanAndMoveRecordedVideoData(String dir, String sourcePath, int fragmentsCount,
                                int mp3Count) {
    L.e("clean recorded video data");
    for (int i = 1; i <= fragmentsCount; i++) {
      new File(dir + "/fragment"+i+".ts").delete();
    }

    if (mp3Count > 0) {
      new File(dir + "/temp.ts").delete();
    }

    for (int i = 1; i <= mp3Count; i++) {
      new File(dir + "/" + i + ".mp3").delete();
    }

    L.e("move temp recorded video file");
    try {
      File finalFile = new File(getFinalClipsDirectory(),
          Uri.parse(sourcePath).getLastPathSegment());

      File tmpFile = new File(sourcePath);

      FileUtils.move(tmpFile, finalFile);
      tmpFile.delete();

      return finalFile.getAbsolutePath();
    } catch (Exception e) {
      L.e(e);
      return null;
    }
  }

  /**
   * While the dialog is open, actions are blocked and listening stops. Dismiss and cancel undo
   * both. Share and play keep them off, because another activity takes over. If the window token
   * is gone, the block is lifted at once.
   */
  private void showSharingDialog(final String path) {
    mDialogStopRecordVideo = new DialogStopRecordVideo(this);
    mDialogStopRecordVideo.setOnStopRecordDialogListener(
        new DialogStopRecordVideo.IStopRecordDialogListener() {

          @Override
          public void onDismiss() {
            L.e("dismiss");
            blockAllActions = false;
            startListen();
            Utils.setImmersiveModeIfSupported(VideoActivity.this);
            mDialogStopRecordVideo = null;
          }

          @Override
          public void onCancel() {
            L.e("cancel");
            blockAllActions = false;
            startListen();
            Utils.setImmersiveModeIfSupported(VideoActivity.this);
            mDialogStopRecordVideo = null;
          }

          @Override
          public void onShare() {
            L.e("share " + path);
            shareVideo(path);
            blockAllActions = true;
            stopListen();
          }

          @Override
          public void onPlay() {
            L.e("play" + path);
            viewVideo(path);
            blockAllActions = true;
            stopListen();
          }
        });

    blockAllActions = true;
    stopListen();

    try {
      mDialogStopRecordVideo.show();
    } catch (WindowManager.BadTokenException e) {
      L.e(e);
      blockAllActions = false;
      startListen();
    }
  }

  private void viewVideo(String path) {
    Uri uri = makeVideoUri(path);
    startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }

  private void shareVideo(String path) {
    Uri uri = makeVideoUri(path);

    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    shareIntent.setType("video/mp4");

    shareIntent.putExtra(Intent.EXTRA_SUBJECT, Localization.getString("facebook_title"));
    shareIntent.putExtra(Intent.EXTRA_TEXT, Localization.getString("facebook_description"));
    startActivity(Intent.createChooser(shareIntent, Localization.getString("share_window_title")));
  }

  /**
   * Inserts a MediaStore row for the file so other apps can open it through a content Uri. When
   * the insert returns null, the Uri from an earlier call is returned, which is null if there was
   * none.
   */
  private Uri makeVideoUri(String path) {
    final ContentValues values = new ContentValues(4);
    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    values.put(MediaStore.MediaColumns.DATA, path);
    Uri video = getBaseContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    if (video != null) {
      mRecordedVideoUri = video;
    }
    return mRecordedVideoUri;
  }

  /**
   * Renders off the UI thread. onPostExecute runs on the UI thread, restores the record buttons,
   * clears the rendering flag, and shows either the sharing dialog or an error toast.
   */
  class VideoCreator extends AsyncTask<Integer, Integer, String> {

    @Override
    protected String doInBackground(Integer... args) {
      String path = createRecordedVideo();
      // Cleared here as well, so a pause waiting on the UI thread sees the end of rendering.
      mCreatingVideoFile = 0;
      return path;
    }

    @Override
    protected void onPostExecute(String path) {
      mBtnStartRecordVideo.setVisibility(View.VISIBLE);
      mBtnFinishRecordVideo.setVisibility(View.INVISIBLE);
      mProgress.setVisibility(View.GONE);
      mCreatingVideoFile = 0;

      if (path != null && !TextUtils.isEmpty(path)) {
        Log.d("Record", "Video recorded to " + path);
        showSharingDialog(path);
      } else {
        App.getInstance().showToast(Localization.getString("creating_video_error"));
      }
    }
  }

  /**
   * Keeps only TAP triggers whose action name matches an action. Unmatched triggers are logged and
   * skipped, so the two parallel lists stay aligned.
   */
  private void gatherTapActions() {
    Iterator<Trigger> iter_trig = mTriggers.iterator();
    while (iter_trig.hasNext()) {
      Trigger trigger = iter_trig.next();

      if (trigger.type != Trigger.TriggerType.TAP)
        continue;

      boolean triggered = false;
      for (Action action : mActions) {
        if (trigger.actionName.equalsIgnoreCase(action.name)) {
          mControllerOrderedTapActions.add(action);
          mControllerOrderedTapTriggers.add(trigger);
          triggered = true;
          break;
        }
      }

      if (!triggered) {
        Log.e(TAG, "Cannot find action " + trigger.actionName + " for tap trigger " + trigger.name);
      }
    }
  }

  /**
   * The count is stored separately so triggerShakeDetected can pick a uniform random index.
   */
  private void gatherShakeActions() {
    Iterator<Trigger> iter_trig = mTriggers.iterator();
    while (iter_trig.hasNext()) {
      Trigger trigger = iter_trig.next();
      if (trigger.type != Trigger.TriggerType.SHAKE)
        continue;

      boolean triggered = false;
      for (Action action : mActions) {
        if (trigger.actionName.equalsIgnoreCase(action.name)) {
          mControllerShakeActions.add(action);
          triggered = true;
          break;
        }
      }

      if (!triggered)
        Log.e(TAG, "Cannot find action " + trigger.actionName + " for shake trigger " + trigger.name);
    }

    mControllerShakeActionsCount = mControllerShakeActions.size();

    Log.d(TAG, mControllerShakeActionsCount + " shake actions loaded");
  }

  /**
   * Derives the cycle and end names from the start name. Example: "Rotate_start" gives
   * "rotate_cycle" and "rotate_end", matched case-insensitively. Only the first ROTATE trigger is
   * used; with none, all three stay null.
   */
  private void gatherRotateActions() {
    Iterator<Trigger> iter_trig = mTriggers.iterator();
    while (iter_trig.hasNext()) {
      Trigger trigger = iter_trig.next();
      if (trigger.type != Trigger.TriggerType.ROTATE)
        continue;

      String cycleName = trigger.actionName.toLowerCase().replace("_start", "_cycle");
      String endName = trigger.actionName.toLowerCase().replace("_start", "_end");

      for (Action action : mActions) {
        if (trigger.actionName.equalsIgnoreCase(action.name)) {
          mControllerRotateAction1 = action;
        } else if (cycleName.equalsIgnoreCase(action.name)) {
          mControllerRotateAction2 = action;
        } else if (endName.equalsIgnoreCase(action.name)) {
          mControllerRotateAction3 = action;
        }
      }

      if (mControllerRotateAction1 == null) {
        Log.e(TAG, "Cannot find action " + trigger.actionName + " for rotate trigger " + trigger.name);
        finish();
      }

      if (mControllerRotateAction2 == null) {
        Log.e(TAG, "Cannot find action " + cycleName + " for rotate trigger " + trigger.name);
        finish();
      }

      if (mControllerRotateAction3 == null) {
        Log.e(TAG, "Cannot find action " + endName + " for rotate trigger " + trigger.name);
        finish();
      }
      break;
    }

    Log.d(TAG, "rotate actions loaded");
  }

  // called on shake detected event
  private void triggerShakeDetected() {
    synchronized (mControllerActionLock) {

      // Shakes only act from idle and when at least one shake action exists, which keeps nextInt
      // from receiving 0.
      if (controllerIsIdle() && mControllerShakeActionsCount > 0) {
        Action action = mControllerShakeActions.get(mRandom.nextInt(mControllerShakeActionsCount));
        logNewAction(action.name);
        controllerSetAction(action);
      }
    }
  }

  /**
   * Returns whether the rotate start was accepted. The sensor listener latches its upside-down
   * state only on true, so refused attempts are retried.
   */
  private boolean triggerRotateDetected() {
    synchronized (mControllerActionLock) {
      if (mControllerRotateAction1 != null &&
          mControllerAction != mControllerStartAction &&
          mControllerAction != mControllerBeforeADAction) {
        logNewAction(mControllerRotateAction1.name);
        controllerSetAction(mControllerRotateAction1);
        return true;
      }
    }
    return false;
  }

  private void triggerRotateBack() {
    synchronized (mControllerActionLock) {
      // Plays the end action only when the start or cycle is running, so tilting back at other
      // times changes nothing.
      if (mControllerAction == mControllerRotateAction1 ||
          mControllerAction == mControllerRotateAction2) {
        logNewAction(mControllerRotateAction3.name);
        controllerSetAction(mControllerRotateAction3);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The post action registered here runs when the action named Ex1_Selfie finishes;
    // ControllerTask calls run with each finished action's name. It is removed again in onStop.
    PostActionManager.getInstance().init(this);
    PostActionManager.getInstance().addPostAction("Ex1_Selfie", new SelfiePostAction());
    LocalPushManager.onStart(this);
  }

  @Override
  protected void onStop() {
    PostActionManager.getInstance().deinit();
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    makeOnResumeWork();
  }

  /**
   * The audio task is recreated every resume because pause stops it; it runs on its own thread at
   * audio priority. The player is recreated, which resets the controller action. Ad clicks are
   * counted, and once the count equals the configured value the kids-mode screen opens and the
   * count resets.
   */
  private void makeOnResumeWork() {

    // On later resumes, buttons are still added if the start animation was interrupted before it
    // could add them.
    if (!mFirstResume && !mButtonsAdded) {
      addButtons();
    }

    mAudioRecorder = new AudioRecordTask(VideoActivity.this);
    final Runnable audioRunnable = new Runnable() {
      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        mAudioRecorder.run();
      }
    };

    // Listening does not restart while the sharing dialog is still showing.
    if (mDialogStopRecordVideo == null || !mDialogStopRecordVideo.isShowing()) {
      startListen();
    }
    new Thread(audioRunnable).start();
    registerSensorEventListener();
    mShakeDetector.onResume();

    createPlayer(mVideoFile);

    if (mFirstResume) {
      mFirstResume = false;
    }
    Utils.setImmersiveModeIfSupported(this);

    if (mIsAdClicked) {
      mIsAdClicked = false;
      mCountAdClick++;
      L.e("increment ad clicks, now is " + mCountAdClick);
    }

    // Finishes a deferred banner shift, measuring the height once the banner has been laid out.
    if (mNeedMoveButtonsUnderAds && mHeyzapBannerView != null) {
      mNeedMoveButtonsUnderAds = false;
      mHeyzapBannerView.post(new Runnable() {
        @Override
        public void run() {
          mBannerHeight = mHeyzapBannerView.getHeight();
          VideoActivity.this.moveButtonsUnderAds(true);
        }
      });
    }

    if (BuildConfiguration.isSamsungGesturesEnabled()) {
      initialiseSamsungGesture();
    }

    if (!KidsModeHelper.isPurchased() &&
        AppConfig.instance.autoShowKidsModeEvery == mCountAdClick) {
      mCountAdClick = 0;
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          ActivityKidsMode.start(VideoActivity.this);
        }
      }, 100);
    }
  }

  /**
   * Runs on the UI thread and may block it: up to ten seconds waiting for the audio task and up to
   * ten more for rendering. It then shuts the controller down (onPrepared rebuilds it), releases
   * the player and cancels any recording in progress.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void makeOnPauseWork() {

    // disable sensor events
    if (mSensorEventListener != null) {
      SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      sensorManager.unregisterListener(mSensorEventListener);

      mSensorEventListener = null;
    }
    mShakeDetector.onPause();
    pausePlayer();

    mAudioRecorder.stopTask();

    // Up to 100 × 100 ms waiting for mRecordingComplete to become 1.
    for (int i = 0; i < 100 && mRecordingComplete != 1; i++) {
      Utils.sleep(100);
    }

    for (int i = 0; i < 100; i++) {
      Utils.sleep(100);

      if (mCreatingVideoFile == 0) {
        break;
      }
    }

    if (mControllerIsScheduled) {
      mController.shutdownNow();
      mControllerIsScheduled = false;
    }

    if (Utils.immersiveModeSupported()) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    releasePlayer();

    if (BuildConfiguration.isSamsungGesturesEnabled()) {
      stopSamsungGestures();
    }

    cancelVideoRecord();
  }

  @Override
  protected void onPause() {
    makeOnPauseWork();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Mirrors onCreate: listener, executor, player, banner and connectivity receiver are all
    // released here.
    KidsModeHelper.removeKidsModeListener(mKidsModeListener);
    mKidsModeHelper.onDestroy();

    if (mControllerIsScheduled) {
      mController.shutdownNow();
      mControllerIsScheduled = false;
    }

    releasePlayer();

    if (mHeyzapBannerView != null) {
      mHeyzapBannerView.destroy();
    }

    if (mConnectivityChangedReceiver != null) {
      unregisterReceiver(mConnectivityChangedReceiver);
      mConnectivityChangedReceiver = null;
    }

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Lets an open ad consume the back press before the activity handles it.
    if (HeyzapAds.onBackPressed()) {
      return;
    }
    super.onBackPressed();
  }

  /**
   * The seek is deferred to onPrepared because seeking before preparation has no effect. Example:
   * startTime 125 gives 5000 ms. Setting the action lets ControllerTask treat it as new and seek
   * again once scheduled.
   */
  private void createPlayer(String uri) {
    try {
      mVideoView.setOnPreparedListener(this);
      mVideoView.setKeepScreenOn(true);
      mVideoView.setVideoURI(Uri.parse(uri));

      if (mFirstResume) {
        mSeekTimeAfterPrepared = mControllerStartAction.startTime * 40;
        controllerSetAction(mControllerStartAction);
      } else {
        mSeekTimeAfterPrepared = mControllerIdleAction.startTime * 40;
        controllerSetAction(mControllerIdleAction);
      }

    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
    }
  }

  private void releasePlayer() {

    try {
      // The prepared listener is cleared first, so a late preparation cannot reschedule the
      // controller after release.
      mVideoView.setOnPreparedListener(null);
      mVideoView.suspend();
      Log.w("checkBlackScreen:videoActivity", "onDestroy releasePlayer finish:");
    } catch(Exception e) {
      L.e(e);
    }
  }

  private void pausePlayer() {
    if (mVideoView.isPlaying())
      mVideoView.pause();
  }

  @Override
  public void onPrepared(final MediaPlayer mp) {

    // Applies the pending seek once, then clears it.
    if (mSeekTimeAfterPrepared != -1) {
      mVideoView.seekTo(mSeekTimeAfterPrepared);
      mSeekTimeAfterPrepared = -1;
    }

    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (!mControllerIsScheduled) {
          Log.d(TAG, "schedule controller task");

          // Duration in frames. Example: 60,000 ms gives 60 × 25 = 1500 frames. mVideoLength_ms
          // keeps the raw value for bounds checks.
          mVideoLength = mVideoView.getDuration() / 1000.0f * 25.0f;
          mVideoLength_ms = mVideoView.getDuration();
          mController = Executors.newSingleThreadScheduledExecutor();
          mController.scheduleAtFixedRate(new ControllerTask(),
              0, CONTROLLER_TIMER_INTERVAL, TimeUnit.MILLISECONDS);
          mp.start();

          mControllerIsScheduled = true;
        }
      }
    });
  }

  /**
   * The first playback error is logged and retried by recreating the player; every later error
   * shows the retry-or-exit dialog.
   */
  private boolean mIsFirstError = true;

  @Override
  public boolean onError(final MediaPlayer player, int what, int extra) {
    L.e("error player");

    if (mIsFirstError) {
      mIsFirstError = false;
      Map<String, String> params =
          new HitBuilders.EventBuilder().setCategory("events").setAction("media player error").build();
      App.getInstance().getTracker().send(params);
      FlurryAgent.logEvent("media player error");

      createPlayer(mVideoFile);
    } else {
      DialogVideoError dialog = new DialogVideoError();
      dialog.setOnDialogErrorListener(new DialogVideoError.OnDialogErrorListener() {
        @Override
        public void onRetry() {
          try {
            if (!PreferencesManager.getInst().get("video_file_deleted_once", false)) {
              new File(mVideoFile).delete();
              PreferencesManager.getInst().put("video_file_deleted_once", true);
            }

            Utils.restartThisApp(VideoActivity.this);
          } catch (Exception e) {
            L.e(e);
          }
        }

        @Override
        public void onExit() {
          if (!PreferencesManager.getInst().get("video_file_deleted_once", false)) {
            new File(mVideoFile).delete();
            PreferencesManager.getInst().put("video_file_deleted_once", true);
          }
          finish();
        }
      });
      try {
        dialog.show(getSupportFragmentManager(), null);
      } catch (Exception e) {
        L.e(e);
      }
    }
    return true;
  }

  /**
   * The rate prompt is only considered when not recording.
   */
  private void logNewAction(String actionName) {
    FlurryAgent.logEvent(actionName);
    if (!isRecordingVideo()) {
      RateThisApp.animationStarted();
      RateThisApp.showRateDialogIfNeeded(this);
    }
  }

  /**
   * Callers are expected to hold mControllerActionLock, which is not checked here. While
   * recording, the previous fragment is closed at the current frame and a new one is opened;
   * listen-cycle repeats are not logged. Example: position 12,340 ms gives frame 308.
   */
  public void controllerSetAction(Action action) {

    if (mIsRecordingVideo && !mIsRecordingVideoPaused && action != mControllerListenAction2) {

      if (mRecordedVideoActions.size() > 0) {
        mRecordedVideoActions.get(mRecordedVideoActions.size() - 1)
            .setFinish(mVideoView.getCurrentPosition() * 25 / 1000);
      }

      mRecordedVideoActions.add(new VideoFragmentForRecord(action));
    }


    // Only idle gets through while blocked; any other action is refused here, after its fragment
    // may already have been logged.
    if (action == mControllerIdleAction || !blockAllActions) {
      mControllerAction = action;
    }
    else {
      return;
    }

    // The microphone follows the state: it stops for any action other than idle or listening, and
    // restarts when sound is on and the sharing dialog is closed.
    if (!controllerIsIdle() && !controllerIsListening()) {
      stopListen();
    } else if (!mSoundRecordingDisabled &&
        (mDialogStopRecordVideo == null || !mDialogStopRecordVideo.isShowing())) {
      startListen();
    }
  }

  // thread safe setter
  public void controllerSetAction_safe(Action action) {
    synchronized (mControllerActionLock) {
      controllerSetAction(action);
    }
  }

  // thread safe atomic compare and set!
  public boolean controllerTrySetAction_safe(Action action) {
    // Check and set happen under one lock, so only one caller can move the controller out of idle.
    synchronized (mControllerActionLock) {
      if (controllerIsIdle()) {
        controllerSetAction(action);
        return true;
      }
      return false;
    }
  }

  public boolean controllerIsIdle() {
    // A clip being rendered counts as busy even when the idle action is playing.
    return mCreatingVideoFile != 1 && mControllerAction == mControllerIdleAction;
  }

  public boolean controllerIsListening() {
    return mControllerAction == mControllerListenAction1
        || mControllerAction == mControllerListenAction2;
  }

  /**
   * Runs every 10 ms. It starts new actions at once and, for the running one, waits until its
   * duration has elapsed before choosing a successor. mOldAction is the playing action;
   * mCorrectedAction marks an action whose timing has already been corrected.
   */
  private class ControllerTask implements Runnable {

    private Action mOldAction = null;
    private Action mCorrectedAction = null;
    private long mVideoStartTime = 0;
    private int mDuration = 0;

    private int mIdleCount = 0;

    @Override
    public void run() {

      if (mControllerAction == null) {
        Log.e(TAG, "controller action is null");
        return;
      }

      try {
        synchronized(mControllerActionLock) {

          // calculate action status

          boolean actionChanged =
              mOldAction == null || !mOldAction.name.equals(mControllerAction.name);
          boolean driftNotCorrected =
              mCorrectedAction == null || !mCorrectedAction.name.equals(mControllerAction.name);

          // correct action timing
          if (!actionChanged) {

            // Drift correction: once the position is more than 300 ms past the start, a video
            // lagging behind wall time gets its duration extended by 1.2 × the lag. Example: start
            // 5000, elapsed 800, real 5700 gives lag 100, so +120 ms. Looping actions reset
            // mCorrectedAction so each loop is corrected again.
            long elapsed = System.currentTimeMillis() - mOldActionStartTime;

            if (driftNotCorrected) {

              long realPosition = mVideoView.getCurrentPosition();

              long diff = (long) ((mVideoStartTime + elapsed - realPosition) * 1.2);

              if (realPosition > mVideoStartTime + 300 && diff > 0) {
                Log.d(TAG, "diff: " + diff);
                mDuration += diff;
                mCorrectedAction = mOldAction;
              }
            }
          }

          // if action not changed verify if it's finished
          if (!actionChanged) {

            long elapsed = System.currentTimeMillis() - mOldActionStartTime;

            // not finished yet
            if (elapsed < mDuration) {
              return;
            }

            // select the next action; after an idle cycle switch to a random wait action

            if (mOldAction == mControllerIdleAction) {

              mIdleCount++;
            } else {

              mIdleCount = 0;
            }

            if (mIdleCount >= 1 && controllerIsIdle()) {
              mIdleCount = 0;

              if (!mIsSamsungGesturesEnabled) {
                if (mRandom.nextBoolean()) {
                  controllerSetAction(mControllerWaitAction1);
                } else {
                  controllerSetAction(mControllerWaitAction21);
                }
              }

            } else if (mOldAction == mControllerWaitAction21) {
              controllerSetAction(mControllerWaitAction22);

            } else if (mOldAction == mControllerWaitAction22) {
              controllerSetAction(mControllerWaitAction22);
              mCorrectedAction = null;

            } else if (mOldAction == mControllerListenAction1 || mOldAction == mControllerListenAction2) {
              controllerSetAction(mControllerListenAction1);

            } else if (mOldAction == mControllerTalkAction1 || mOldAction == mControllerTalkAction2) {
              controllerSetAction(mControllerTalkAction2);

            } else if (mOldAction == mControllerTalkAction3) {
              // After talk_end comes the HideTelefon action; when that ends, control falls through
              // to the default branch.
              controllerSetAction(mControllerTalkAction4);

            } else if (mOldAction == mControllerRotateAction1 || mOldAction == mControllerRotateAction2) {
              controllerSetAction(mControllerRotateAction2);
              mCorrectedAction = null;

            } else if (mOldAction == mControllerBeforeADAction) {

              // An interstitial is shown when one is available and kids mode is not purchased.
              // mIsAdClicked is set so the next resume counts it toward the kids-mode prompt.
              if (InterstitialAd.isAvailable() && !KidsModeHelper.isPurchased()) {
                mIsAdClicked = true;
                InterstitialAd.setOnStatusListener(new InterstitialAdListener());
                InterstitialAd.display(VideoActivity.this);
              }

              // The tapped action that the pre-ad action stood in for plays now.
              controllerSetAction(mControllerExclusiveActionToShow != null
                  ? mControllerExclusiveActionToShow : mControllerIdleAction);
              Log.d(TAG, "after AD start");

            } else if (mOldAction == mControllerExclusiveActionToShow) {
              Log.d(TAG, "on exclusive action showed");
              mControllerExclusiveActionToShow = null;
              controllerSetAction(mControllerIdleAction);
            } else {

              // The start animation's end is the moment the buttons appear; addButtons runs on the
              // UI thread.
              if (mOldAction == mControllerStartAction) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (!mButtonsAdded) {
                      // show buttons once the start animation has finished
                      addButtons();
                      mKidsModeHelper.checkKidsMode();
                    }
                  }
                });
              }

              if (mControllerNextAction != null) {
                controllerSetAction(mControllerNextAction);
                mControllerNextAction = null;

              } else {
                controllerSetAction(mControllerIdleAction);
              }
            }

            PostActionManager.getInstance().run(mOldAction.name);

            // When no branch chose a new action, mControllerAction is still the finished action,
            // so startAction replays it.
            startAction();

          } else {

            Log.e(TAG, "controller running new action " + mControllerAction.name);

            startAction();
          }
        }
      } catch (Exception e) {
        Log.d(TAG, "controller task error " + e);
        e.printStackTrace();
      }

    }

    /**
     * Converts frames to ms (× 40) and checks the bounds against the video length. Example:
     * startTime 100 and endTime 150 give a seek to 4000 and a duration of 2000 ms. Bad bounds fall
     * back to idle and retry.
     */
    private void startAction() {
      mVideoStartTime = mControllerAction.startTime * 40;
      if (mVideoStartTime < 0 || mVideoStartTime >= mVideoLength_ms) {
        Log.e(TAG, "bad start time for the action " + mControllerAction.name);
        controllerSetAction(mControllerIdleAction);

        startAction();
        return;
      }

      long video_end_time = mControllerAction.endTime * 40;
      if (video_end_time <= 0 || video_end_time > mVideoLength_ms ||
          video_end_time <= mVideoStartTime) {
        Log.e(TAG, "bad end time for the action " + mControllerAction.name);
        controllerSetAction(mControllerIdleAction);

        startAction();
        return;
      }

      mDuration = (int) (video_end_time - mVideoStartTime);

      // The start time is taken just before the seek, and drift correction measures against it.
      mOldActionStartTime = System.currentTimeMillis();
      mVideoView.seekTo((int) mVideoStartTime);

      mOldAction = mControllerAction;
    }
  }
}
