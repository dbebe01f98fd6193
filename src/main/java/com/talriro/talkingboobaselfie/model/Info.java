/*
 * Captures, when constructed, the real screen size and the directory where the app keeps its
 * downloaded files.
 */
package com.talriro.talkingboobaselfie.model;

import android.graphics.Point;

import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.utility.Utils;

import java.io.File;

public class Info {
    public int deviceScreenWidth;
    public int deviceScreenHeight;
    public String filesDirPath;

    public Info() {
        Point realScreenSize = Utils.getRealScreenSize();
        deviceScreenWidth = realScreenSize.x;
        deviceScreenHeight = realScreenSize.y;

        // getExternalFilesDir returns null when shared storage is not available, so internal
        // storage is used instead.
        File file = App.getInstance().getExternalFilesDir(null);
        if (file == null) {
            file = App.getInstance().getFilesDir();
        }
        filesDirPath = file.getAbsolutePath();
    }
}
