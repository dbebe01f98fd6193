/*
 * Reads the cached version.ini from the files directory. Unless localOnly is set, it then
 * downloads the server's version.ini, reads the same keys from it and stores it over the local
 * copy, so a later local read sees the server's values. Comparing the two sides tells callers
 * whether content or photo sprites changed, and the version string also names the folders where
 * content lives locally and on the server. AppConfig.instance and its Info must be ready before
 * construction, and the constructor does network and file I/O on the calling thread.
 */
package com.talriro.talkingboobaselfie.model;

import android.text.TextUtils;

import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

public class Version {
    private static final String PREF_KIDS_MODE_PAID = "prefs_kids_mode_paid";
    private String mLocalIniPath;
    /**
     * Starts true and becomes false only when the remote file cannot be loaded; a failure while
     * parsing local or remote values leaves it true.
     */
    private boolean result = true;

    public int    localVersionInt = 0;
    public String localVersionStr = "";

    public int    remoteVersionInt = 0;
    public String remoteVersionStr = "";

    public int    localVersionPhotoSprites = 0;
    public int    remoteVersionPhotoSprites = 0;

    public Version(){
        init(false);
    }

    public Version(boolean localOnly){
        init(localOnly);
    }

    private void init(boolean localOnly) {
        mLocalIniPath = AppConfig.instance.getInfo().filesDirPath + "/version.ini";

        try {
            File file = new File(mLocalIniPath);
            Ini ini = new Ini();
            ini.getConfig().setGlobalSection(true);
            ini.getConfig().setMultiOption(true);
            ini.load(file);
            Profile.Section section = ini.get(ini.getConfig().getGlobalSectionName());
            localVersionStr = section.get("cur_version");
            // cur_version is split on '-' into at most three parts that are joined back together,
            // so "1-02-15" gives 10215. A missing file or a failed parse ends in the catch with
            // localVersionInt 0, and photo_sprites_version is then not read.
            localVersionInt = Integer.parseInt(TextUtils.join("", localVersionStr.split("-", 3)));
            localVersionPhotoSprites = Integer.parseInt(section.get("photo_sprites_version"));
        } catch (Exception e) {
            L.e(e);
            localVersionInt = 0;
        }

        if (localOnly) {
            return;
        }

        Ini ini = null;
        try {
            ini = new Ini();
            ini.getConfig().setGlobalSection(true);
            ini.getConfig().setMultiOption(true);
            ini.load(new URL(AppConfig.getServerUrl() + "version.ini"));
        } catch (Exception e) {
            L.e("error loading remote ini: " + e.toString());
            result = false;
        }
        if (result) {
            try {
                Profile.Section section = ini.get(ini.getConfig().getGlobalSectionName());
                remoteVersionStr = section.get("cur_version");
                remoteVersionInt = Integer.parseInt(TextUtils.join("", remoteVersionStr.split("-", 3)));
                remoteVersionPhotoSprites = Integer.parseInt(section.get("photo_sprites_version"));
                // The paid flag is taken from the server only while the preference still holds its
                // -1 default, and later server values are ignored after that. A missing or
                // non-numeric paid_kids_mode stores -1, so the next remote read tries again.
                if (PreferencesManager.getInst().get(PREF_KIDS_MODE_PAID, -1) == -1) {
                    int kidsPaidFromServer = integerParseIntSafe(section.get("paid_kids_mode"));
                    PreferencesManager.getInst().put(PREF_KIDS_MODE_PAID, kidsPaidFromServer);
                }
                L.e("remote cur_version: " + remoteVersionInt);
            } catch (Exception e) {
                L.e("error processing ini: " + e.toString());
            }
        }
        try {
            if (result) {
                // Runs after any successful download, even when reading its values above failed.
                ini.store(new File(mLocalIniPath));
            }
        } catch (Exception e) {
            L.e("error processing ini: " + e.toString());
        }
    }

    /**
     * Only a stored 0 means unpaid; the -1 default and any other value count as paid.
     */
    public boolean isKidsModePaid() {
        return PreferencesManager.getInst().get(PREF_KIDS_MODE_PAID, -1) != 0;
    }

    public boolean isChanged() {
        return localVersionInt != remoteVersionInt;
    }

    public boolean isPhotoSpritesVersionChanged() {
        return localVersionPhotoSprites != remoteVersionPhotoSprites;
    }

    public Profile.Section getSection() {
        try {
            Ini ini = new Ini();
            ini.getConfig().setGlobalSection(true);
            ini.getConfig().setMultiOption(true);
            ini.load(new File(mLocalIniPath));
            return ini.get(ini.getConfig().getGlobalSectionName());
        } catch (InvalidFileFormatException e) {
            L.e(e);
        } catch (IOException e) {
            L.e(e);
        }
        return null;
    }

    public boolean isCorrectlyInited() {
        return result;
    }

    public String getLocalPathPrefix() {
        // Falls back to the remote version string when no local cur_version was read. The selected
        // video size is part of the path, so version 1-02-15 at 720x1280 gives
        // ".../1-02-15/720x1280".
        String version = (localVersionStr == null || localVersionStr.isEmpty() ? remoteVersionStr : localVersionStr);
        String path = AppConfig.instance.getInfo().filesDirPath + "/" + version + "/" + AppConfig.instance.getVideo().videoWidth + "x" + AppConfig.instance.getVideo().videoHeight;
        L.e("getLocalPathPrefix " + path);
        return path;
    }

    public String getRemotePathPrefix() {
        String path = AppConfig.getServerUrl() + remoteVersionStr + "/" + AppConfig.instance.getVideo().videoWidth + "x" + AppConfig.instance.getVideo().videoHeight;
        L.e("getRemotePathPrefix " + path);
        return path;
    }

    private int integerParseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }
}
