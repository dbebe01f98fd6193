/*
 * Runs image work on a shared pool of three background threads, each at a priority just below the
 * main thread's. ImageUtils.getInSampleSize gets an image's size cheaply by decoding it at 1/32
 * scale, from a URL or from a content Uri, then compares it with the screen size to give a
 * downscale factor.
 */
package com.talriro.talkingboobaselfie.ui.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.talriro.talkingboobaselfie.App;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageExecutor {

    public static final ImageExecutor instance = new ImageExecutor();
    private static final int CORE_POOL_SIZE = 3;

    /**
     * Created on the first getExecutor call and reused afterwards; with three threads, extra tasks
     * wait in the queue.
     */
    private ExecutorService mExecutorService;

    public ExecutorService getExecutor() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(CORE_POOL_SIZE, mThreadFactory);
        }
        return mExecutorService;
    }

    /**
     * Set when the instance is built, so it exists before any getExecutor call.
     */
    private final ThreadFactory mThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncImageView #"
                    + mCount.getAndIncrement());
            // One step below the main thread, kept at 1 or above: main at 5 gives 4, main at 1
            // gives 0, which is raised back to 1.
            int priority = Looper.getMainLooper().getThread().getPriority();
            --priority;
            priority = priority < Thread.MIN_PRIORITY ? priority + 1 : priority;
            t.setPriority(priority);
            return t;
        }
    };

    public static class ImageUtils {

        /**
         * Returns the larger of the image-to-screen ratios over the two axes. Example: a 4000x3000
         * image decodes to about 125x93, giving 4000x2976; on a 1080x1920 screen with twoThirds
         * the target is 360x640, so 4000/360 = 11 and 2976/640 = 4, and the result is 11.
         */
        public static int getInSampleSize(String path, final boolean twoThirds, boolean isUrl) {
            int realWidth = 0;
            int realHeight = 0;
            try {

                InputStream is;
                if (isUrl) {
                    is = new URL(path).openStream();
                } else {

                    is = App.getInstance().getContentResolver().openInputStream(Uri.parse(path));
                }

                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                options.inPurgeable = true;
                // Decoding at 1/32 keeps memory small, and multiplying back by 32 gives the full
                // size to within 32 pixels.
                int sampleSize = 32;
                options.inSampleSize = sampleSize;

                Bitmap b = android.graphics.BitmapFactory.decodeStream(is, null, options);
                is.close();
                realWidth = b.getWidth() * sampleSize;
                realHeight = b.getHeight() * sampleSize;
                b.recycle();

                WindowManager wm = (WindowManager) App.getInstance()
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();

                // With twoThirds set, each screen side is divided by 3.
                width = width / (twoThirds ? 3 : 1);
                height = height / (twoThirds ? 3 : 1);

                // Integer division rounds down, so an image smaller than the target gives 0.
                realWidth = realWidth / width;
                realHeight = realHeight / height;

            } catch (Exception ex) {
                Log.e("error", "error", ex);
            }

            // On failure, the values reached so far are still compared
            return realHeight > realWidth ? realHeight : realWidth;
        }

    }




}
