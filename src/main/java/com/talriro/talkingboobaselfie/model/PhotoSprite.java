/*
 * Maps one photo sprite file name to its local path under the sprites folder and to its remote
 * URL, and decides whether the file must be fetched. All of these read shared state from
 * AppConfig.instance, so its Info and Version must be set before any of them is called.
 */
package com.talriro.talkingboobaselfie.model;

import com.talriro.talkingboobaselfie.utility.L;

import java.io.File;

public class PhotoSprite {
    private String mName;

    public PhotoSprite(String fileName) {
        L.e("new sprite info " + fileName);
        mName = fileName;
    }

    public static String getLocalPathPrefix() {
        return AppConfig.instance.getInfo().filesDirPath + "/sprites/";
    }

    public String getRemotePath() {
        return AppConfig.getServerUrl() + "photo_sprites/" + AppConfig.instance.getVersion().remoteVersionPhotoSprites + "/" + mName;
    }

    public String getLocalPath() {
        return getLocalPathPrefix() + mName;
    }

    public boolean isExist() {
        return new File(getLocalPath()).exists();
    }

    /**
     * True when the file is missing, or when it exists and the remote sprites version is greater
     * than the local one. With remote 3 and local 2, an existing file is downloaded again.
     */
    public boolean isNeedDownload() {
        boolean result = false;
        if (new File(getLocalPath()).exists()) {
            L.e("sprite exist, versions " + AppConfig.instance.getVersion().remoteVersionPhotoSprites + " " + AppConfig.instance.getVersion().localVersionPhotoSprites);
            if (AppConfig.instance.getVersion().remoteVersionPhotoSprites > AppConfig.instance.getVersion().localVersionPhotoSprites) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }
}
