package com.talriro.talkingboobaselfie.utility;

import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.Version;

import java.io.File;
import java.util.Locale;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Strings of the device language, read from the [strings] section of <lang>.ini in the content
 * version's locales folder; English is used when the device language has no file.
 */
public class Localization {
    private static final String DEFAULT_LANGUAGE = "en";

    private static volatile Profile.Section sStrings;

    /**
     * remote: downloads the locale file of the server's version into its local folder first;
     * otherwise reads the local copy. False when no locale file could be read.
     */
    public static boolean initialize(boolean remote) {
        String language = Locale.getDefault().getLanguage();
        return load(language, remote) || (!DEFAULT_LANGUAGE.equals(language) && load(DEFAULT_LANGUAGE, remote));
    }

    private static boolean load(String language, boolean remote) {
        try {
            Version version = AppConfig.instance.getVersion();
            String localVersion = remote || version.localVersionStr == null || version.localVersionStr.isEmpty()
                    ? version.remoteVersionStr : version.localVersionStr;
            String fileName = "/locales/" + language + ".ini";
            String localPath = AppConfig.instance.getInfo().filesDirPath + "/" + localVersion + fileName;

            if (remote && !FileUtils.downloadFile(AppConfig.getServerUrl() + version.remoteVersionStr + fileName, localPath)) {
                return false;
            }

            Profile.Section strings = new Ini(new File(localPath)).get("strings");
            if (strings == null) {
                L.e("no strings in " + localPath);
                return false;
            }
            sStrings = strings;
            return true;
        } catch (Exception e) {
            L.e("error loading locale " + language, e);
            return false;
        }
    }

    /**
     * The key itself is returned before loading and for a missing key.
     */
    public static String getString(String key) {
        Profile.Section strings = sStrings;
        String value = strings == null ? null : strings.get(key);
        return value == null ? key : value;
    }
}
