// Hand-off for the VideoKit ffmpeg library: runs Debian's ffmpeg program with the given arguments
// (the caller passes them without the program name) and returns its exit code.
package processing.ffmpeg.videokit;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoKit {

    private static final String TAG = "VideoKit";

    public int process(String[] args) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
            }
            return process.waitFor();
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg failed to run", e);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
