/*
 * Builds ffmpeg argument lists and runs them through VideoKit. Each static factory fills cmds with
 * one complete command, and create passes that list to VideoKit.process. The three commands cut a
 * fragment out of a video, join fragments with the concat protocol, and join fragments while
 * taking the audio from a separate file. All three copy the video stream without re-encoding,
 * encode audio as AAC at 128k and 44.1 kHz, and tag the video stream with a 90-degree rotation.
 */
package com.talriro.talkingboobaselfie.model;

import android.app.Activity;

import com.talriro.talkingboobaselfie.utility.L;

import java.io.IOException;
import java.util.ArrayList;

import processing.ffmpeg.videokit.VideoKit;

public class FFmpegVideoCreator {

    private ArrayList<String> cmds;

    private FFmpegVideoCreator() {}

    /**
     * inputVideoPath follows the concat: prefix, and ffmpeg's concat protocol reads several files
     * given as one string joined by '|'.
     */
    public static FFmpegVideoCreator createWithAudio(String inputVideoPath, String audioPath, String outputVideoPath) {

        FFmpegVideoCreator videoCreator = new FFmpegVideoCreator();

        videoCreator.cmds = new ArrayList<>();

        videoCreator.cmds.clear();
        videoCreator.cmds.add("-y");
        videoCreator.cmds.add("-i");
        videoCreator.cmds.add("concat:" + inputVideoPath);
        videoCreator.cmds.add("-i");
        videoCreator.cmds.add(audioPath);
        // "-strict -2" lets ffmpeg use its experimental native AAC encoder.
        videoCreator.cmds.add("-strict");
        videoCreator.cmds.add("-2");
        videoCreator.cmds.add("-acodec");
        videoCreator.cmds.add("aac");
        videoCreator.cmds.add("-ab");
        videoCreator.cmds.add("128k");
        videoCreator.cmds.add("-ar");
        videoCreator.cmds.add("44.1k");
        videoCreator.cmds.add("-vcodec");
        videoCreator.cmds.add("copy");
        // 0:0 takes the first stream of the joined video and 1:0 the first stream of the audio
        // file, so any audio in the fragments is dropped.
        videoCreator.cmds.add("-map");
        videoCreator.cmds.add("0:0");
        videoCreator.cmds.add("-map");
        videoCreator.cmds.add("1:0");
        videoCreator.cmds.add("-metadata:s:v");
        videoCreator.cmds.add("rotate=90");
        videoCreator.cmds.add(outputVideoPath);

        return videoCreator;
    }


    /**
     * isBack is not used. Because -ss comes before -i, the input's timestamps start again at 0 and
     * -to acts as a length: callers pass the fragment's length in seconds as finishTime.
     */
    public static FFmpegVideoCreator createExtractVideoFragment(
            boolean isBack, double startTime, double finishTime, String origVideoPath, String outputVideoPath) {

        String startTimeString = String.valueOf(startTime);
        String finishTimeString = String.valueOf(finishTime);

        FFmpegVideoCreator videoCreator = new FFmpegVideoCreator();
        videoCreator.cmds = new ArrayList<>();

        videoCreator.cmds.add("-y");
        videoCreator.cmds.add("-ss");
        videoCreator.cmds.add(startTimeString);
        videoCreator.cmds.add("-i");
        videoCreator.cmds.add(origVideoPath);
        videoCreator.cmds.add("-to");
        videoCreator.cmds.add(finishTimeString);
        // Converts the H.264 stream to Annex B byte-stream form, which byte-level joining through
        // the concat: protocol, as used by the other two factories, needs.
        videoCreator.cmds.add("-bsf:v");
        videoCreator.cmds.add("h264_mp4toannexb");
        videoCreator.cmds.add("-strict");
        videoCreator.cmds.add("-2");
        videoCreator.cmds.add("-acodec");
        videoCreator.cmds.add("aac");
        videoCreator.cmds.add("-ab");
        videoCreator.cmds.add("128k");
        videoCreator.cmds.add("-ar");
        videoCreator.cmds.add("44.1k");
        videoCreator.cmds.add("-vcodec");
        videoCreator.cmds.add("copy");
        videoCreator.cmds.add("-metadata:s:v");
        videoCreator.cmds.add("rotate=90");
        videoCreator.cmds.add(outputVideoPath);

        return videoCreator;
    }

    /**
     * Same as createWithAudio without the second input and the maps, so ffmpeg keeps its default
     * stream choice from the joined fragments.
     */
    public static FFmpegVideoCreator createFinalVideo(String inputVideoPath, String output) {

        FFmpegVideoCreator videoCreator = new FFmpegVideoCreator();
        videoCreator.cmds = new ArrayList<>();
        videoCreator.cmds.add("-y");
        videoCreator.cmds.add("-i");
        videoCreator.cmds.add("concat:" + inputVideoPath);
        videoCreator.cmds.add("-strict");
        videoCreator.cmds.add("-2");
        videoCreator.cmds.add("-acodec");
        videoCreator.cmds.add("aac");
        videoCreator.cmds.add("-ab");
        videoCreator.cmds.add("128k");
        videoCreator.cmds.add("-ar");
        videoCreator.cmds.add("44.1k");
        videoCreator.cmds.add("-vcodec");
        videoCreator.cmds.add("copy");
        videoCreator.cmds.add("-metadata:s:v");
        videoCreator.cmds.add("rotate=90");
        videoCreator.cmds.add(output);
        return videoCreator;
    }

    /**
     * activity is not used. The space-joined string, which has a leading space, is only for the
     * log; VideoKit gets the list as an array, so an argument that contains spaces stays whole.
     * Returns true only when process returns 0.
     */
    public boolean create(Activity activity) throws IOException, InterruptedException {
        String cmd = "";
        for (String s : cmds) {
            cmd = cmd + " " + s;
        }
        L.e("EXECUTE " + cmd);

        String[] cmdArray = new String[cmds.size()];
        cmds.toArray(cmdArray);
        int result = new VideoKit().process(cmdArray);
        return result == 0;
    }
}
