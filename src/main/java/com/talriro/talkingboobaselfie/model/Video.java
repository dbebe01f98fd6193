/*
 * Picks the video resolution to use from the list offered in an INI section, and builds the local
 * path of the video file for that size.
 */
package com.talriro.talkingboobaselfie.model;

import com.talriro.talkingboobaselfie.utility.L;

import java.util.List;

import org.ini4j.Profile;

public class Video {
    public int videoWidth;
    public int videoHeight;
    public String videoFilePath;

    public void init(Profile.Section section) {
        List<String> resolutions = section.getAll("resolutions[]");

        // pick the resolution with the largest width + height that still fits the screen
        int maxSq = 0;
        for (int i = 0; i < resolutions.size(); i++) {
            String res = resolutions.get(i);
            L.e("resolution: " + res);
            String[] wh = res.split("x", 2);
            int w = Integer.parseInt(wh[0]);
            int h = Integer.parseInt(wh[1]);
            // For a 1080x1920 screen offering 720x1280 and 1080x1920, both fit and 1080x1920 wins
            // with a sum of 3000. Ties keep the earlier entry because the comparison is strict. If
            // none fits, videoWidth becomes -1 while videoHeight keeps its earlier value.
            if (w <= AppConfig.instance.getInfo().deviceScreenWidth && h <= AppConfig.instance.getInfo().deviceScreenHeight) {
                if (w + h > maxSq) {
                    videoWidth = w;
                    videoHeight = h;
                    maxSq = w + h;
                }
            }
        }
        if (maxSq <= 0) {
            videoWidth = -1;
        }

        L.e("Selected video size: " + videoWidth + "x" + videoHeight);
    }

    public void buildVideoPath(String basePath) {
        videoFilePath = AppConfig.instance.getInfo().filesDirPath + "/" + basePath + "/" + videoWidth + "x" + videoHeight + "/video.mp4";
    }
}
