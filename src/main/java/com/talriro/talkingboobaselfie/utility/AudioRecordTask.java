/*
 * Listens to the microphone on a worker thread and, whenever speech starts, records it until it
 * falls silent or 15 seconds pass. It then pitch-shifts the take, plays it back, and saves it as
 * MP3 while the activity is recording video. run loops over 30 ms chunks and tracks smoothed
 * loudness through updateVolumeValues. isStartMoment triggers a take, startRecordVoice fills
 * mBigBuffer until isFinishMoment, and processAudioForPlaying and playAudio play it back. State is
 * shared with VideoActivity through its pitch, controller actions, counters and completion flag.
 * Other threads steer the loop by calling startListen, stopListen and stopTask, which set flags
 * that the loop polls.
 */
package com.talriro.talkingboobaselfie.utility;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.talriro.talkingboobaselfie.ui.activities.MainActivity;
import com.talriro.talkingboobaselfie.ui.activities.VideoActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.vinuxproject.sonic.Sonic;

import ru.nikitazhelonkin.mp3lame.SimpleLame;

/**
 * Task that listens and automatically cuts the recorded voice to play it back.
 */
public class AudioRecordTask implements Runnable {
    public static final String TAG = "Buba/AudioRecordTask";

    public static final int SAMPLING_RATE = 44100;
    public static final float BUFFER_LENGTH_IN_SECONDS = 2.0f;
    public static final int MAX_AUDIO_RECORD_TIME = 15;
    public static final int MIN_VOICE_RECORD_TIME = 100;
    /**
     * Chunk length in milliseconds; the constants below are computed from it once when the class
     * loads, so a later change to this field does not resize them.
     */
    public static int S_TIME_INTERVAL = 30;

    static final int BYTE_BUFFER_SIZE = 1984500;
    /**
     * 30 ms × 44100 samples/s × 2 bytes per 16-bit sample = 2646 bytes per chunk.
     */
    static final int SMALL_BUFFER_SIZE = (int) (S_TIME_INTERVAL / 1000.0f * SAMPLING_RATE * 2f);
    /**
     * Silence allowed before a take ends, in milliseconds: 30 × 1.7 = 51.
     */
    public static final int MAX_SILENCE_TIME_WHEN_RECORD = (int) (S_TIME_INTERVAL * 1.7f);

    /**
     * Each sensitivity serves both as the exponent scale and as the smoothing weight in
     * updateVolumeValues, so the start average follows slowly and the finish average follows
     * faster.
     */
    public static final float SENSITIVITY_START = 0.03f;
    public static final float START_RECORD_PARAMETER = 0.003f;
    public static final float SENSITIVITY_FINISH = 0.15f;
    public static final float FINISH_RECORD_PARAMETER = 0.000003f;
    /**
     * Polled by run and startRecordVoice; startListen, stopListen and stopTask set these flags.
     */
    private boolean mListening = false;
    private boolean mRunning = true;
    /**
     * The averages start just above 1, the value that 10^x gives for a level near 0.
     */
    private double mAvgCurrentVolume = 1.001;

    private double mAvgFINISHCurrentVolume = 1.001;
    private double mAvgStartListenVolume;
    private double mStartListenVolume;
    private double mCurrentFINISHVolume;
    private double mCurrentVolume;
    private double mPreviousVolume;
    private AudioTrack mCurrentAudioTrack;
    private VideoActivity mVideoActivity;
    private boolean mNowRecording = false;
    /**
     * Holds the current take, with the triggering chunk at offset 0.
     */
    byte[] mBigBuffer = new byte[BYTE_BUFFER_SIZE];
    public double mMin = 10000000;
    public double mMax = -1000000;

    private long mLastTime;
    private long mSilenceCounter;

    public AudioRecordTask(VideoActivity videoActivity) {
        mVideoActivity = videoActivity;
    }

    /**
     * Example: with the average at 1.003, the current value must exceed 1.006. That needs level ×
     * 0.03 > log10(1.006) ≈ 0.0026, so a level above about 0.087, which is an average PCM
     * amplitude near 433 before the division by 5000.
     */
    private boolean isStartMoment() {
        return mCurrentVolume - START_RECORD_PARAMETER > mAvgCurrentVolume;
    }

    /**
     * Counts wall-clock milliseconds while the fast average stays below the value snapshotted when
     * the take began; any louder chunk zeroes the count. The first quiet call adds 0 because
     * mLastTime is set to now. With chunks about 30 ms apart, the next adds about 30 and the one
     * after about 60, which passes the 51 ms limit.
     */
    private boolean isFinishMoment() {
        if (mAvgFINISHCurrentVolume
                < mAvgStartListenVolume)
        {
            if (mLastTime == 0) mLastTime = System.currentTimeMillis();
            mSilenceCounter += (System.currentTimeMillis()-mLastTime);
            mLastTime = System.currentTimeMillis();
        }
        else
        {
            mSilenceCounter = 0;
            mLastTime = 0;
        }


        return mSilenceCounter >= MAX_SILENCE_TIME_WHEN_RECORD;
    }

    boolean mWaitAfterAction = true;

    public void resetAll() {

        mBigBuffer = new byte[BYTE_BUFFER_SIZE];
    }

    public void stopListen() {
        mListening = false;
    }

    private long startListenTime;

    public void startListen() {
        Log.e(TAG, "startListen");
        startListenTime = System.currentTimeMillis();
        mListening = true;
    }

    public void stopPlayingIfNeed() {
        if (mCurrentAudioTrack != null && mCurrentAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            L.e("audio track is playing, stop it!");
            mCurrentAudioTrack.stop();
            mCurrentAudioTrack.release();
        }
    }

    public void stopTask() {
        mRunning = false;
    }

    public boolean isAudioRecording() {
        return mNowRecording;
    }

    /**
     * Maps the level through 10^(level × weight) and folds it into an exponential moving average
     * with the same weight. Example: level 1.0 gives 10^0.03 ≈ 1.0715, and from 1.001 the start
     * average becomes 1.001 × 0.97 + 1.0715 × 0.03 ≈ 1.0031.
     */
    private void updateVolumeValues(double newVolume) {
        if (mMin > newVolume) {
            mMin = newVolume;
        }
        if (mMax < newVolume) {
            mMax = newVolume;
        }
        mPreviousVolume = mCurrentVolume;
        // A zero level is raised to a tiny positive one, whose mapped value is just above 1.
        if (newVolume == 0.0) newVolume = 0.0000001;
        if (mNowRecording) {
            mCurrentVolume =
                    Math.pow(10, (newVolume * SENSITIVITY_START));
            mCurrentFINISHVolume =
                    Math.pow(10, (newVolume * SENSITIVITY_FINISH));
        } else {
            mCurrentVolume =
                    Math.pow(10, (newVolume * SENSITIVITY_START));
            mCurrentFINISHVolume =
                    Math.pow(10, (newVolume * SENSITIVITY_FINISH));
        }
        mAvgCurrentVolume = mAvgCurrentVolume * (1.0 - SENSITIVITY_START) +
                mCurrentVolume * SENSITIVITY_START;
        mAvgFINISHCurrentVolume = mAvgFINISHCurrentVolume * (1.0 - SENSITIVITY_FINISH) +
                mCurrentFINISHVolume * SENSITIVITY_FINISH;
    }

    /**
     * Pitch is read from the activity at call time, while speed and rate stay 1 so the duration is
     * unchanged. flush pushes out Sonic's remaining samples so that the whole take is returned in
     * one array.
     */
    private byte[] processAudioForPlaying(int recorderedItems) {
        Log.e(TAG, "processAudioForPlaying");
        Sonic sonic = new Sonic(SAMPLING_RATE, 1);

        sonic.setPitch(mVideoActivity.mPitch);
        sonic.setSpeed(1.0f);
        sonic.setRate(1.0f);
        sonic.putBytes(mBigBuffer, recorderedItems);
        sonic.flush();
        int outBufSize = sonic.availableBytes();
        byte[] output = new byte[outBufSize];
        sonic.receiveBytes(output, outBufSize);
        Log.d(TAG, "received " + outBufSize + " bytes from sonic");
        return output;
    }

    //фреймворочная функция запускающая аудиотрек и проигрывающая аудио
    private void playAudio(byte[] data, int length) {
        Log.e(TAG, "start playAudio");
        try {
            int minbuffersize = AudioTrack.getMinBufferSize(SAMPLING_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The previous take's track has played out by now; releasing it frees its native
            // resources before the next one is made.
            if (mCurrentAudioTrack != null) {
                mCurrentAudioTrack.release();
            }
            // Stream mode with the minimum buffer: play starts the track empty, and write then
            // feeds it the whole take.
            mCurrentAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC, SAMPLING_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minbuffersize,
                    AudioTrack.MODE_STREAM);
            mCurrentAudioTrack.play();
            mCurrentAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            // In stream mode this write blocks until all bytes have been handed to the track, so
            // run's next controller actions follow playback closely.
            mCurrentAudioTrack.write(data, 0, length);
        } catch (Exception e) {
            // Exceptions are logged and swallowed so that the listening loop keeps running.
            L.e(e);
        }
        Log.e(TAG, "end playAudio");
        mWaitAfterAction = true;
    }

    private void saveToFile(byte[] audioData, int length) {

        // run raises the counter before calling this, so the first take of a video is saved as
        // 1.mp3.
        String recordFile = MainActivity.directory + "/" + mVideoActivity.audioRecordsInRecordedVideo + ".mp3";
        Log.d(TAG, "need to save sound to " + recordFile);

        SimpleLame.init(SAMPLING_RATE, 1, SAMPLING_RATE, 128);
        short[] samples = new short[1411200];
        for (int i = 0; i < 1411200; i++) {
            // Rebuilds little-endian 16-bit samples from byte pairs; positions past the end of the
            // data are left as 0.
            samples[i] = (i * 2 < audioData.length) ? (short) ((audioData[i * 2] & 0xff) + (audioData[i * 2 + 1] << 8)) : 0;
        }
        byte[] resultMp3 = new byte[1418400];
        // Only length / 2 samples are encoded, and the same array is passed for both channels.
        int bytesEncoded = SimpleLame.encode(samples, samples, length / 2, resultMp3);
        if (bytesEncoded > 0) {
            // write result to a file using FileOutputStream
            try {
                FileOutputStream os = new FileOutputStream(new File(recordFile));
                try {
                    os.write(resultMp3, 0, bytesEncoded);
                    // we need to flush internal buffer
                    bytesEncoded = SimpleLame.flush(resultMp3);
                    if (bytesEncoded > 0) {
                        os.write(resultMp3, 0, bytesEncoded);
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } finally {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
        // Runs after every save, including when encoding produced nothing, so each take starts
        // with a fresh init.
        SimpleLame.close();
    }

    @Override
    public void run() {
        // Stays 0 while the loop runs and becomes 1 after it exits and releases the microphone, so
        // the activity can poll it.
        mVideoActivity.mRecordingComplete = 0;

        int readAudioToBigBuffer = 0;


        AudioRecord recorder = null;
        byte[] smallBuffer;

        while (mRunning) {
            // While not listening, the microphone is released and the loop checks again every 200
            // ms.
            if (!mListening) {
                Utils.sleep(200);
                if (recorder != null) {
                    releaseAudioRecorder(recorder);
                    recorder = null;
                }
                mWaitAfterAction = true;
                continue;
            }
            //если запись отсоединена или запись только началась
            if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                // A new recorder also starts a new buffer and byte count.
                recorder = getAudioRecorder();
                readAudioToBigBuffer = 0;
                mBigBuffer = new byte[BYTE_BUFFER_SIZE];
            }

            //если даже после этогых действий запись не начата
            if (recorder == null) {
                // With no microphone, the loop tries again on the next pass straight away.
                continue;
            }

            smallBuffer = new byte[SMALL_BUFFER_SIZE];
            int read = recorder.read(smallBuffer, 0, smallBuffer.length);
            readAudioToBigBuffer += read;
            if (readAudioToBigBuffer > BYTE_BUFFER_SIZE) {
                readAudioToBigBuffer = BYTE_BUFFER_SIZE;
            }

            // Levels are divided by 5000. Zero-level chunks and anything within 500 ms of
            // startListenTime are not tracked, and that time is reset after each playback.
            double newVolume = Utils.averageSoundLevelPCM16(smallBuffer, 0, read) / 5000.0;
            if (newVolume != 0.0 && (System.currentTimeMillis() - startListenTime) >= 500) {

                updateVolumeValues(newVolume);

                if (isStartMoment()) {
                    // Snapshot of the fast average at the trigger; isFinishMoment ends the take
                    // once the fast average drops below it.
                    mAvgStartListenVolume = mAvgFINISHCurrentVolume;
                    mStartListenVolume = mCurrentVolume;

                    if (!mRunning) {
                        break;
                    }
                    // A take starts only when the activity accepts the listen action and listening
                    // has not been stopped in the meantime.
                    if (mVideoActivity.controllerTrySetAction_safe(mVideoActivity.mControllerListenAction1)
                            && mListening) {

                        //записываем в общий буфер то что прочитали из первой части звука

                        System.arraycopy(smallBuffer, 0, mBigBuffer, 0, smallBuffer.length);

                        mNowRecording = true;
                        long start = System.currentTimeMillis();
                        // startRecordVoice appends after the first chunk's 2646 bytes and returns
                        // the total number of bytes stored.
                        readAudioToBigBuffer = startRecordVoice(recorder, smallBuffer, smallBuffer.length);
                        long finish = System.currentTimeMillis();
                        mNowRecording = false;
                        //сворачиваем рекордер и далее его разворачиваем
                        releaseAudioRecorder(recorder);

                        if (!mRunning) {
                            mVideoActivity.controllerSetAction_safe(mVideoActivity.mControllerIdleAction);
                            recorder = null;
                            break;
                        }
                        if (!mListening) {
                            resetAll();
                            mVideoActivity.controllerSetAction_safe(mVideoActivity.mControllerIdleAction);
                            recorder = null;
                            continue;
                        }
                        // Null makes the next listening pass open a fresh recorder and clear the
                        // buffer.
                        recorder = null;

                        boolean needToSaveVoiceToFile = false;
                        if (mVideoActivity.isRecordingVideo()) {

                            // Raised before saving so that the file name matches the new count.
                            mVideoActivity.audioRecordsInRecordedVideo++;
                            needToSaveVoiceToFile = true;
                        }
                        //old state: already listen, need to action now!

                        mVideoActivity.controllerSetAction_safe(mVideoActivity.mControllerTalkAction2);


                        // Processing and playback happen with the microphone closed.
                        byte[] audioExtracted = processAudioForPlaying(readAudioToBigBuffer);
                        Utils.sleep(300);
                        playAudio(audioExtracted, audioExtracted.length);
                        mVideoActivity.controllerSetAction_safe(mVideoActivity.mControllerTalkAction4);
                        mVideoActivity.controllerSetAction_safe(mVideoActivity.mControllerIdleAction);
                        Log.e("Controller:", "mControllerTalkAction3");

                        startListenTime = System.currentTimeMillis();
                        //если идет съемка видео
                        if (needToSaveVoiceToFile) {
                            int lengthBytes = audioExtracted.length;
                            // Example: 88200 bytes / 2 / 44100 = 1.0 second.
                            double lengthSeconds = lengthBytes / 2.0 / SAMPLING_RATE;
                            saveToFile(audioExtracted, audioExtracted.length);
                            mVideoActivity.audioRecordsLengthsInRecordedVideo.add(lengthSeconds);
                            mVideoActivity.audioRecordsInRecordedVideoComplete++;
                        }

                    }
                    else {
                        Log.d(TAG, "Buba is not idle - can't play");
                        releaseAudioRecorder(recorder);
                        recorder = null;
                    }
                }
            }
        }
        // Releases any recorder still open when the loop exits; null is ignored.
        releaseAudioRecorder(recorder);
        mVideoActivity.mRecordingComplete = 1;
    }

    /**
     * The third argument is the starting offset in mBigBuffer. A take ends on silence, on either
     * stop flag, or after 15 s of wall time.
     */
    private int startRecordVoice(AudioRecord recorder, byte[] currentSBuffer, int readAudioToBigBuffer) {
        Log.e(TAG, "startRecordVoice");
        long startTime = System.currentTimeMillis();
        // Each take counts its own silence.
        mSilenceCounter = 0;
        mLastTime = 0;
        //readAudioToBigBuffer - это размер общего буффера

        while (System.currentTimeMillis() - startTime < (MAX_AUDIO_RECORD_TIME * 1000)) {
            //читаем кусок звука
            int read = recorder.read(currentSBuffer, 0, SMALL_BUFFER_SIZE);
            if (!mRunning) break;
            if (!mListening) break;

            // Error codes and empty reads are skipped, but the time they take still counts toward
            // the 15 s limit.
            if (read <= 0) continue;
            double volume = Utils.averageSoundLevelPCM16(currentSBuffer, 0, read) / 5000.0;
            updateVolumeValues(volume);
            //записываем следующий кусок в общий буффер

            System.arraycopy(currentSBuffer, 0, mBigBuffer, readAudioToBigBuffer, read);
            readAudioToBigBuffer += read;

            //если мы считаем что можно останавливаться
            if (isFinishMoment()) {
                break;
            }
        }
        Log.e(TAG, "end RecordVoice");
        return readAudioToBigBuffer;
    }

    private static AudioRecord getAudioRecorder() {
        Log.d(AudioRecordTask.TAG, "opening microphone");
        int recorderBufferSize = AudioRecord
                .getMinBufferSize(SAMPLING_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (recorderBufferSize == AudioRecord.ERROR
                || recorderBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(AudioRecordTask.TAG, "failed to startRecording");
            return null;
        }

        // Adds 2 s of 16-bit mono audio, 44100 × 2.0 × 2 = 176400 bytes, to the minimum size.
        recorderBufferSize = (int) (recorderBufferSize + SAMPLING_RATE
                * BUFFER_LENGTH_IN_SECONDS * 2);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recorderBufferSize);

        // A recorder that failed to initialise is released before null is returned.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {

            Log.e(AudioRecordTask.TAG, "failed to startRecording");
            recorder.release();
            return null;
        }

        Log.d(AudioRecordTask.TAG, "startRecording");
        // Returned already recording, so run can read from it straight away.
        recorder.startRecording();
        return recorder;
    }

    /**
     * Release the AudioRecord instance so other can use it, stopping it first
     * if it is recording.
     */
    private static void releaseAudioRecorder(AudioRecord recorder) {
        if (recorder == null) {
            return;
        }

        Log.i("buba", "releaseRecorder recorder=" + recorder);
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
        recorder.release();
    }
}
