// Hand-off for the mp3lame Android wrapper: encodes 16-bit PCM to MP3 with de.sciss:jump3r's
// LameEncoder (a Java port of LAME), one encoder at a time as the native wrapper keeps.
package ru.nikitazhelonkin.mp3lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class SimpleLame {

    private static LameEncoder sEncoder;
    private static int sChannels;

    /**
     * outSamplerate is not passed on: the encoder keeps the input rate.
     */
    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
        sChannels = outChannel;
        AudioFormat format = new AudioFormat(inSamplerate, 16, outChannel, true, false);
        sEncoder = new LameEncoder(format, outBitrate,
                outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
    }

    /**
     * Encodes the first samples of each channel (right is ignored for mono) into mp3buf and
     * returns the number of bytes written.
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * 2 * sChannels];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < sChannels; c++) {
                short sample = c == 0 ? bufferLeft[i] : bufferRight[i];
                pcm[p++] = (byte) sample;
                pcm[p++] = (byte) (sample >> 8);
            }
        }
        return sEncoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    public static int flush(byte[] mp3buf) {
        return sEncoder.encodeFinish(mp3buf);
    }

    public static void close() {
        sEncoder.close();
        sEncoder = null;
    }
}
