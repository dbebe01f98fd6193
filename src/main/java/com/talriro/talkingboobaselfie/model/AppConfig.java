/*
 * Singleton holding the content configuration: version numbers, video resolution, YouTube and
 * rating settings, and the trigger, action, button and photo sprite lists parsed from ini files.
 * loadConfig compares the local and remote content versions and then uses local files, downloads
 * the remote version through load, or falls back to the local version when the remote one fails.
 * load fetches localization, sprites, the video and the ini files in that order and reports
 * progress through AppConfigLoadingListener. Every getter calls reloadConfig when its field is
 * null (the list getters also when it is empty), which rebuilds state from the local version only.
 */
package com.talriro.talkingboobaselfie.model;

import android.util.Log;

import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.dev.BuildConfiguration;
import com.talriro.talkingboobaselfie.utility.FileUtils;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class AppConfig
{
    public int autoShowKidsModeEvery;
    public int rateDialogAfterDays;
    public int rateDialogAfterLaunches;
    public int rateDialogAfterAnimations;

    /**
     * Default of 5 stays unless readServerConfig finds a parsable vungle value in the version
     * section.
     */
    public int vungle = 5;
    public String youtubeChannel;
    public String youtubeSubscribeUrl;
    public String youtubePlaylist1;
    public String youtubePlaylist2;
    public String youtubePlaylist3;
    public String youtubeWebPlaylist;

    public boolean openPlaylistAfterStart;

    private Version mVersion;
    private Video mVideo;

    public String baseUrl;

    private String mButtonsImagePath;

    private ArrayList<Trigger> mTriggers;
    private ArrayList<Action> mActions;
    private ArrayList<ButtonData> mButtons;
    private ArrayList<PhotoSprite> mPhotoSprites;

    /**
     * Set by checkServerStateAndObtainVideoResolution; true means the local content version can be
     * used without downloading. loadConfig clears it again when the local sprites, video or ini
     * files fail to check or parse.
     */
    private boolean mLocalFilesUpToDate = false;

    /**
     * loadConfig ends by calling one of the two finish methods. onStartLoading fires only when
     * load runs, so only on the download path. Progress goes up to 96 during the video download,
     * then 97, 98 and 100 for the ini steps.
     */
    public interface AppConfigLoadingListener {
        public void onStartLoading();
        public void onUpdateProgress(int progress, int megabytes, int remainSeconds);
        public void onFinishSuccess();
        public void onFinishinWithError();
    }

    private Info mInfo = new Info();

    /**
     * Created eagerly with the private constructor; methods in this class also reach state through
     * instance, which is the same object.
     */
    static public final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    public Info getInfo()
    {
        if (mInfo == null)
        {
            L.e("mInfo == null , reload config!");
            reloadConfig();
        }

        return mInfo;
    }

    public Version getVersion() {

        if (mVersion == null)
        {
            L.e("mVersion == null , reload config!");
            reloadConfig();
        }

        return mVersion;
    }

    public Video getVideo() {

        if (mVideo == null) {
            L.e("mVideo == nul , reload config!");
            reloadConfig();
        }

        return mVideo;
    }

    /**
     * An empty list also counts as missing, so a configuration with zero triggers reloads on every
     * call. reloadConfig logs its exceptions, so this can still return null.
     */
    public ArrayList<Trigger> getTriggers() {
        if (mTriggers == null || mTriggers.isEmpty()) {
            L.e("mTriggers == null || mTriggers.isEmpty() , reload config!", mTriggers);
            reloadConfig();
        }

        return mTriggers;
    }

    public ArrayList<Action> getActions() {

        if (mActions == null || mActions.isEmpty()) {
            L.e("mActions == null || mActions.isEmpty() , reload config!", mActions);
            reloadConfig();
        }

        return mActions;
    }

    public ArrayList<ButtonData> getButtons() {

        if (mButtons == null || mButtons.isEmpty()) {
            L.e(" , reload config!");
            reloadConfig();
        }

        return mButtons;
    }

    public ArrayList<PhotoSprite> getPhotoSprites() {

        if (mPhotoSprites == null || mPhotoSprites.isEmpty()) {
            L.e("mPhotoSprites == null || mPhotoSprites.isEmpty() , reload config!", mPhotoSprites);
            reloadConfig();
        }

        return mPhotoSprites;
    }

    public String getButtonImagePath() {
        if (mButtonsImagePath == null) {
            L.e("mButtonsImagePath == null , reload config!");
            reloadConfig();
        }

        return mButtonsImagePath;
    }

    /**
     * Returns null on success and on early failures that already called onFinishinWithError.
     * Otherwise it returns the error from the server check or from load. When that error is
     * followed by a good local fallback, the listener gets onFinishSuccess while the error text is
     * still returned.
     */
    public String loadConfig(AppConfigLoadingListener listener) {
        String errorMessage = null;
        // Starts each call with a fresh Version, so the checks below read this load's local and
        // remote numbers.
        mVersion = new Version();
        String serverErrorMessage = null;



        if (!checkServerStateAndObtainVideoResolution())
        {
            // checkServerStateAndObtainVideoResolution also fails for a missing server version or
            // a parse error. Only a width of exactly -1 is reported as a resolution error.
            serverErrorMessage = (instance.getVideo().videoWidth == -1)? "Error selecting video resolution" : "Error connecting server: 2";
        }

        // The video path must use the version that will actually be on disk. That is the local one
        // when it is current or the server failed, and otherwise the remote one that is about to
        // be downloaded.
        if (mLocalFilesUpToDate || serverErrorMessage != null) {
            instance.getVideo().buildVideoPath(instance.getVersion().localVersionStr);
        } else {
            instance.getVideo().buildVideoPath(instance.getVersion().remoteVersionStr);
        }

        if (serverErrorMessage != null) {
            errorMessage = serverErrorMessage;

            // With the server unavailable only local data can be used. The && chain stops at the
            // first failing step, so later ini files are not read once one fails.
            boolean gotAllDataLocal = checkLocalFiles()
                    && instance.loadActions(false)
                    && instance.loadTriggers(false)
                    && instance.loadButtons(false)
                    && Localization.initialize(false);

            if (!gotAllDataLocal) {
                L.e(errorMessage);
                App.getInstance().showToast(Localization.getString("downloading_content_error"));
                L.e("finish error 3");
                listener.onFinishinWithError();
                return null;
            }
        }

        else {
            // Matching version numbers are not enough. Sprites, the video file and all ini files
            // must also be present and parse, or the flag is cleared and the download path runs.
            if (mLocalFilesUpToDate) {
                mLocalFilesUpToDate = checkPhotoSprites() && checkLocalFiles()
                        && instance.loadActions(false)
                        && instance.loadTriggers(false)
                        && instance.loadButtons(false)
                        && Localization.initialize(false);
            }

            if (!mLocalFilesUpToDate) {

                if (!Utils.isNetworkAvailable()) {
                    App.getInstance().showToast(Localization.getString("network_error"));
                    L.e("finish error 1");
                    listener.onFinishinWithError();
                    return null;
                }

                // With remoteVersionStr "12" and a 1280x720 video, the file comes from the server
                // URL plus "12/1280x720/video.mp4" and is saved at
                // filesDirPath/12/1280x720/video.mp4.
                String remotePath = AppConfig.getServerUrl() + instance.getVersion().remoteVersionStr + "/" +
                        instance.getVideo().videoWidth + "x" + instance.getVideo().videoHeight + "/video.mp4";

                String localPath = instance.getInfo().filesDirPath + "/" +
                        instance.getVersion().remoteVersionStr + "/" +
                        instance.getVideo().videoWidth + "x" + instance.getVideo().videoHeight + "/video.mp4";

                // The video, locales and sprite directories must exist before load writes into
                // them. The && chain stops at the first directory that cannot be created.
                boolean creatingDirsSuccess = FileUtils.createDirectoryIfNotExists(instance.getInfo().filesDirPath + "/" + instance.getVersion().remoteVersionStr + "/" + instance.getVideo().videoWidth + "x" + instance.getVideo().videoHeight)
                        && FileUtils.createDirectoryIfNotExists(instance.getInfo().filesDirPath + "/" + instance.getVersion().remoteVersionStr + "/locales")
                        && FileUtils.createDirectoryIfNotExists(PhotoSprite.getLocalPathPrefix());

                if (!creatingDirsSuccess) {
                    App.getInstance().showToast(Localization.getString("downloading_content_error"));
                    L.e("finish error 2");
                    listener.onFinishinWithError();
                    return null;
                }

                L.e("download " + remotePath + " to " + localPath);

                errorMessage = load(listener, remotePath, localPath);
            }
        }

        // Final outcome: success; or, after a failed update, a revert to the local version if it
        // still loads completely, with the video path rebuilt for it; or cleanup and the error
        // callback.
        if (errorMessage == null) {
            listener.onFinishSuccess();
        } else if (checkLocalFiles()
                && instance.loadActions(false)
                && instance.loadTriggers(false)
                && instance.loadButtons(false)
                && Localization.initialize(false)) {
            L.e("error loading new version " + errorMessage + "; reverting to older version!");
            instance.getVideo().buildVideoPath(instance.getVersion().localVersionStr);
            listener.onFinishSuccess();
        } else {
            L.e(errorMessage);
            // Removes the partly downloaded remote version directory. Its own try keeps a deletion
            // failure from skipping the toast and the error callback.
            try {
                FileUtils.deleteDirectory(new File(instance.getInfo().filesDirPath + "/" + instance.getVersion().remoteVersionStr));
            }
            catch (Exception ex) {
                L.e("error deleting partially downloaded directory " + instance.getVersion().remoteVersionStr);
            }

            App.getInstance().showToast(Localization.getString("downloading_content_error"));
            L.e("finish error 4");
            listener.onFinishinWithError();
        }

        return errorMessage;
    }

    /**
     * Rebuilds all state from local files and the version section, with no downloads. Any
     * exception stops the remaining steps and is only logged, so fields set before it keep their
     * new values and later ones keep their old ones.
     */
    public void reloadConfig() {
        try {
            mVersion = new Version(true);
            readServerConfig(true);
            getVideo().buildVideoPath(instance.getVersion().localVersionStr);
            loadActions(false);
            loadTriggers(false);
            loadButtons(false);
            Localization.initialize(false);
            loadPhotoSprites(getVersion().getSection());
        }
        catch (Exception ex) {
            L.e("error reloading config", ex);
        }
    }

    /**
     * Decides mLocalFilesUpToDate and loads the video resolution. With local 3 and remote 4 the
     * flag becomes false, so a download follows. With equal numbers it becomes true. Without a
     * server version it is set true only when some local version exists. Returns false when the
     * resolution width is not positive or parsing throws, and otherwise returns whether a server
     * version exists.
     */
    private boolean checkServerStateAndObtainVideoResolution()
    {
        boolean hasServerVersion = instance.getVersion().isCorrectlyInited();

        if (instance.getVersion().localVersionInt > 0)
            mLocalFilesUpToDate = true; // we have something locally, so let's use it by default

        if (hasServerVersion) {
            try {
                if (instance.getVersion().localVersionInt == instance.getVersion().remoteVersionInt) {
                    mLocalFilesUpToDate = true;
                    L.e("no need to update files");
                } else {
                    mLocalFilesUpToDate = false;
                    L.e("need to update local files");
                }
            } catch (Exception ex) {
                L.e("error processing ini: " + ex.toString());
                if (instance.getVersion().localVersionInt > 0)
                    mLocalFilesUpToDate = true;
            }
        }


        // readServerConfig fills mVideo. A non-positive width means no usable resolution was
        // selected.
        try {
            instance.readServerConfig(false);
            if (instance.getVideo().videoWidth <= 0)
                return false;
        } catch (Exception ex) {
            L.e("error processing ini: " + ex.toString());
            return false;
        }

        return hasServerVersion;
    }

    /**
     * params[0] is the remote video URL and params[1] the local file path. Returns null on success
     * or the first error message. The ini steps repeat the pattern "use local copy, else fetch
     * remote", and a changed version forces the remote fetch.
     */
    private String load(AppConfigLoadingListener listener, String ... params) {
        listener.onStartLoading();

        boolean needForceReload = instance.getVersion().isChanged();
        
        // Fetching remotely is needed when forced or when the local localization fails. The error
        // is returned only when the remote attempt fails too.
        if ((needForceReload || !Localization.initialize(false))
                && !Localization.initialize(true)) {
            return "Error loading localized messages";
        }


        L.e("check sprites");

        // The sprite directory is emptied before downloading so stale sprites do not remain. An
        // exception stops the remaining sprite downloads but is only logged, and load continues
        // with the video.
        if (!checkPhotoSprites()) {
            L.e("need download sprites");

            FileUtils.deleteFilesInDirectory(new File(PhotoSprite.getLocalPathPrefix()));

            try{
                for (PhotoSprite photoSprite : getPhotoSprites()) {
                    FileUtils.downloadFile(photoSprite.getRemotePath(), photoSprite.getLocalPath());
                }
            }
            catch (Exception ex)
            {
                L.e(ex);

            }
        } else {
            L.e(" no need download sprites");
        }




        //--------------------------- Video loading core ---------------------------
        int fileLength = 0;
        // The video is downloaded only when forced or when checkLocalFiles finds no file for the
        // local version at the current resolution.
        if (needForceReload || !checkLocalFiles()) {

            L.e("load files");

            long total = 0;
            try {

                URL url = new URL(params[0]);
                String path = params[1];

                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                fileLength = connection.getContentLength();

                L.e("Size of file to download: " + fileLength);

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(path);

                byte data[] = new byte[100 * 1024];
                int count;
                int lastUpdateProgress = -1;

                long startTime = System.nanoTime();
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is scaled to 96 so that 97 to 100 remain for the ini steps. With 50
                    // MB received of 100 MB this gives 48.
                    int progress = fileLength > 0 ? (int) (96 * total / fileLength) : 0;


                    // Callbacks fire only when the whole percentage rises, so the listener sees at
                    // most 97 updates during the download.
                    if (progress > lastUpdateProgress) {
                        lastUpdateProgress = progress;

                        int secondsLeft = 0;
                        try
                        {
                            // Rate is bytes per whole elapsed second. During the first second the
                            // elapsed value is 0, the division throws, and secondsLeft stays 0.
                            // With 30 MB done after 10 s the rate is 3 MB/s, so 70 MB remaining
                            // gives about 23 s.
                            secondsLeft = (int) ((fileLength - total) / (total / ((System.nanoTime() - startTime) / (1000000000l))));
                        } catch (ArithmeticException e)
                        {
                        }

                        // Integer division reports files under 1 MB as 0 megabytes.
                        listener.onUpdateProgress(progress, fileLength/1024/1024, secondsLeft);

                        Log.i("booba", "publish progress total=" + total + " sizeOfFile=" + fileLength + "  progress=" + progress);
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception ex) {
                L.e("Error downloading file: " + ex.toString());
                // Deletes the partial video so checkLocalFiles will not accept it on a later
                // start.
                try {
                    new File(params[1]).delete();
                    return "Error downloading file: 1";
                } catch (Exception ex2) {
                    L.e("Error deleting corrupted file! " + ex2.toString());
                    return "Corrupted file saved to BubaFiles!";
                }
            }
            //--------------------------- /Video loading core ---------------------------

            if (total == 0) {
                return "Error downloading file: 2";
            }

            // A known length that differs from the bytes received means the transfer ended early.
            // An unknown length (-1) skips this check.
            if (fileLength >= 0 && total != fileLength) {
                return "Error downloading file: 3";
            }
        }


        // fileLength stays 0 when the download was skipped, so these calls report 0 megabytes.
        listener.onUpdateProgress(97, fileLength/1024/1024, 0);

        // Actions and triggers are fetched together: if forcing applies or either local file
        // fails, both are loaded remotely, and the remote loaders also store copies locally.
        if ((needForceReload || !instance.loadActions(false) || !instance.loadTriggers(false))
                && (!instance.loadActions(true) || !instance.loadTriggers(true))
                ) {
            return "Error loading actions and triggers";
        }

        listener.onUpdateProgress(98, fileLength/1024/1024, 0);

        if ((needForceReload || !instance.loadButtons(false))
                && !instance.loadButtons(true)) {
            return "Error loading buttons";
        }

        listener.onUpdateProgress(100, fileLength/1024/1024, 0);

        return null;
    }

    /**
     * Chosen by the compile-time isTestingModeAllowed constant.
     */
    public static String getServerUrl()
    {
        return BuildConfiguration.isTestingModeAllowed
                ? "http://beta.content.example/server_structure/selfie/test/"
                : "http://beta.content.example/server_structure/selfie/";
    }

    /**
     * An empty or missing sprite list returns false, so the sprite download branch runs. One
     * sprite needing download is enough to return false.
     */
    private boolean checkPhotoSprites() {
        if (getPhotoSprites() == null || getPhotoSprites().isEmpty()) return false;


        for (PhotoSprite photoSprite : getPhotoSprites()) {
            if (photoSprite.isNeedDownload()) {

                return false;
            }
        }

        return true;
    }

    /**
     * Only checks that the video exists for the local version at the current resolution, for
     * example filesDirPath/11/1280x720/video.mp4. Its size and content are not checked.
     */
    private boolean checkLocalFiles() {
        final String fileName = instance.getInfo().filesDirPath + "/" +
                instance.getVersion().localVersionStr + "/" +
                instance.getVideo().videoWidth + "x" +
                instance.getVideo().videoHeight + "/video.mp4";

        final File file = new File(fileName);
        return file.exists();
    }

    /**
     * Rebuilds mVideo and the sprite list from the version section. The settings are parsed in
     * order inside one try, so the first missing or non-numeric integer stops the rest and leaves
     * later fields at their previous values.
     */
    private void readServerConfig(boolean b) {
        mVideo = new Video();
        Profile.Section section = getVersion().getSection();

        loadPhotoSprites(section);


        mVideo.init(section);

        try {
            instance.vungle = Integer.valueOf(section.get("vungle"));
            instance.youtubeChannel = section.get("youtube_channel");
            instance.youtubeSubscribeUrl = section.get("youtube_subscribe_url");
            instance.youtubePlaylist1 = section.get("youtube_playlist[1]");
            instance.youtubePlaylist2 = section.get("youtube_playlist[2]");
            instance.youtubePlaylist3 = section.get("youtube_playlist[3]");
            instance.youtubeWebPlaylist = section.get("youtube_web_playlist");
            instance.rateDialogAfterDays = Integer.valueOf(section.get("rate_dialog_after_days"));
            instance.rateDialogAfterLaunches = Integer.valueOf(section.get("rate_dialog_after_launches"));
            instance.rateDialogAfterAnimations = Integer.valueOf(section.get("rate_dialog_after_animations"));
            instance.autoShowKidsModeEvery = Integer.valueOf(section.get("auto_show_kids_mode_every"));
            
        } catch (Exception ex) {
            L.e(ex);
        }
    }

    /**
     * Each value of the repeated "photo_sptites[]" key becomes one PhotoSprite. An exception is
     * only logged, leaving mPhotoSprites either at its previous list or partly filled.
     */
    private void loadPhotoSprites(Profile.Section section)
    {
        try
        {
            List<String> photoSprites = section.getAll("photo_sptites[]");
            mPhotoSprites = new ArrayList<>(photoSprites.size());

            for (String sprite : photoSprites)
            {
                mPhotoSprites.add(new PhotoSprite(sprite));
            }

        } catch (Exception e)
        {
            L.e(e);
        }
    }

    /**
     * Each ini section becomes one Trigger. A remote copy is stored under the local version path
     * so later local loads find it. mTriggers is replaced only after the ini is read, so a read
     * failure keeps the old list.
     */
    private boolean loadTriggers(boolean remote) {
        Ini iniTrigger;
        try {
            iniTrigger = new Ini();
            if (remote) {
                L.e("reading remote triggers");
                String remotePath = getVersion().getRemotePathPrefix();
                iniTrigger.load(new URL(remotePath + "/triggers.ini"));
            } else {
                L.e("reading local triggers");
                String localPath = getVersion().getLocalPathPrefix() ;

                iniTrigger.load(new File(localPath + "/triggers.ini"));
            }

            L.e("Triggers count: " + iniTrigger.size());

            mTriggers = new ArrayList<>();

            for (String id : iniTrigger.keySet()) {
                mTriggers.add(new Trigger(iniTrigger.get(id)));
            }

            if (remote) {
                L.e("Saving remote triggers");
                String localPath = getVersion().getLocalPathPrefix() ;
                iniTrigger.store(new File(localPath + "/triggers.ini"));

                L.e("Saved.");
            }

            return true;
        } catch (Exception ex) {
            L.e("Error loading trigger files ", ex);
        }

        return false;
    }

    /**
     * Works like loadTriggers for actions.ini. Any failure, including a bad start_time or end_time
     * in one section, returns false after mActions may have been partly refilled.
     */
    private boolean loadActions(boolean remote) {
        Ini iniAction;
        try {
            iniAction = new Ini();

            String localPath = null;

            localPath = getVersion().getLocalPathPrefix() ;

            if (remote) {
                L.e("reading remote actions");
                String remotePath = getVersion().getRemotePathPrefix();
                URL iniActionURL = new URL(remotePath + "/actions.ini");
                iniAction.load(iniActionURL);
                L.e("checkIni:", remotePath + "/actions.ini");

            } else {
                L.e("reading local actions");
                iniAction.load(new File(localPath + "/actions.ini"));
            }

            L.e("Actions count: " + iniAction.size());

            mActions = new ArrayList<>();

            for (String id : iniAction.keySet()) {
                Action action = new Action(iniAction.get(id));

                mActions.add(action);
            }

            if (remote) {
                L.e("Saving remote actions " + localPath + "/actions.ini");
                iniAction.store(new File(localPath + "/actions.ini"));
                L.e("Saved.");
            }

            return true;
        } catch (Exception ex) {
            L.e("Error loading action files ", ex);
        }

        return false;
    }








    /**
     * Goes remote when asked to or when the local buttons.png is missing; the remote path
     * downloads both buttons.ini and buttons.png. Each section name becomes the button's name.
     */
    private boolean loadButtons(boolean remote) {

        try {

            String remotePath = getVersion().getRemotePathPrefix();
            String  localPath = getVersion().getLocalPathPrefix() ;

            Ini iniButton = new Ini();

            File buttonImageFile = new File(getVersion().getLocalPathPrefix() + "/buttons.png");

            if (remote || !buttonImageFile.exists()) {
                L.e("reading remote buttons");


                iniButton.load(new URL(remotePath + "/buttons.ini"));
                iniButton.store(new File(localPath +"/buttons.ini"));

                L.e("download " +remotePath+ "/buttons.png "+ localPath + "/buttons.png");


                // The path is set before the download, so it stays set even when the download
                // fails and false is returned.
                mButtonsImagePath = localPath + "/buttons.png";
                if (!FileUtils.downloadFile(remotePath+ "/buttons.png",mButtonsImagePath)) {

                    L.e("cannot load buttons.png");
                    return false;
                }

                L.e("Saved.");
            } else {
                L.e("reading local buttons");
                iniButton.load(new File(localPath+ "/buttons.ini"));

                mButtonsImagePath = localPath + "/buttons.png";
            }

            L.e("Buttons count: " + iniButton.size());

            mButtons = new ArrayList<>();

            for (String id : iniButton.keySet()) {
                ButtonData temButton = ButtonData.fromSection(iniButton.get(id));
                temButton.setName(id);
                mButtons.add(temButton);

                L.e("Loaded button: " + temButton);
            }

            return true;
        } catch (Exception ex) {
            L.e("Error loading buttons files "+ ex);
            ex.printStackTrace();
        }

        return false;
    }
}
