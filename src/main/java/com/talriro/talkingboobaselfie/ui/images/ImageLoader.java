/*
 * Loads bitmaps in the background on a shared executor and reports each request's progress to an
 * ImageLoaderCallback. loadImage wraps the request in an ImageFetcher task. The task resolves the
 * url as a drawable resource id, an ImageCache entry, a content or file Uri, or a network url, and
 * decodes it with BitmapFactory. Start, failure and end are posted as messages to an ImageHandler,
 * which turns them into callback calls. The executor and the default decode options are static and
 * shared by every instance.
 */
package com.talriro.talkingboobaselfie.ui.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talriro.talkingboobaselfie.App;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ImageLoader {

    /**
     * Shared by all loaders; taken from ImageExecutor on the first construction and reused after
     * that.
     */
    private static ExecutorService sExecutor;
    /**
     * Message codes that ImageFetcher posts to ImageHandler; they must stay distinct from one
     * another.
     */
    private static final int ON_START = 0x100;
    private static final int ON_FAIL = 0x101;
    private static final int ON_END = 0x102;

    /**
     * Built once from the first Context passed in, so density scaling follows that context's
     * display.
     */
    private static Options sDefaultOptions;

    /**
     * These methods run inside ImageHandler.handleMessage, on the Looper of the thread that called
     * loadImage.
     */
    public interface ImageLoaderCallback {
        public void onImageLoadingStarted(ImageLoader imageRequest);
        public void onImageLoadingFailed(ImageLoader imageRequest, Throwable throwable);
        public void onImageLoadingEnded(ImageLoader imageRequest, Bitmap bitmap, String url);
    }

    public ImageLoader(Context context) {
        if (sExecutor == null) {
            sExecutor = ImageExecutor.instance.getExecutor();
        }
        if (sDefaultOptions == null) {
            sDefaultOptions = new Options();
            sDefaultOptions.inDither = true;
            sDefaultOptions.inScaled = true;
            // Treating sources as 160 dpi and targeting the device dpi makes decoding scale them,
            // so on a 320 dpi screen a 100 px wide image decodes 200 px wide.
            sDefaultOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            sDefaultOptions.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        }
    }

    public Future<?> loadImage(String url, ImageLoaderCallback callback) {
        return loadImage(url, callback, null);
    }

    /**
     * The returned Future lets the caller cancel the task; options take effect only for network
     * urls, because content and file urls get fresh Options.
     */
    public Future<?> loadImage(String url, ImageLoaderCallback callback, Options options) {
        ImageFetcher imageFetcher = new ImageFetcher(url, callback, options);
        return sExecutor.submit(imageFetcher);
    }

    private static class ImageHandler extends Handler {
        private ImageLoader imageLoader;
        private final ImageLoaderCallback mCallback;

        private ImageHandler(String url, ImageLoaderCallback callback, ImageLoader imageLoader) {
            mCallback = callback;
            this.imageLoader = imageLoader;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_START:
                    if (mCallback != null) {
                        mCallback.onImageLoadingStarted(imageLoader);
                    }
                    break;

                case ON_FAIL:
                    if (mCallback != null) {
                        mCallback.onImageLoadingFailed(imageLoader, (Throwable) msg.obj);
                    }
                    break;

                case ON_END:
                    // ON_END carries the bitmap at index 0 and the url, with any trailing
                    // underscore restored, at index 1.
                    Object[] objs = (Object[]) msg.obj;
                    Bitmap bitmap = (Bitmap) objs[0];
                    if (mCallback != null) {
                        // The bitmap is stored in FastCache only when a callback is registered.
                        FastCache.getInstance().putToCache((String) objs[1], bitmap);
                        mCallback.onImageLoadingEnded(imageLoader, bitmap, (String) objs[1]);
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    private class ImageFetcher implements Runnable {

        private final ImageHandler mHandler;
        private String mUrl;
        private Options mOptions;

        public ImageFetcher(String url, ImageLoaderCallback callback, Options options) {
            mUrl = url;
            // Created here, not in run, so the Handler binds to the Looper of the thread calling
            // loadImage; that thread must have a Looper.
            mHandler = new ImageHandler(url, callback, ImageLoader.this);
            mOptions = options;
        }

        @Override
        public void run() {
            // Each task lowers the pooled thread's priority for its own run only.
            int priority = Thread.currentThread().getPriority();
            Throwable error = null;
            try {
                // A priority of 5 becomes 4, while a thread already at MIN_PRIORITY keeps it; the
                // outer finally restores the original because pool threads are reused.
                int loweredPriority = priority > Thread.MIN_PRIORITY ? (priority - 1) : priority;
                Thread.currentThread().setPriority(loweredPriority);

                mHandler.sendMessage(Message.obtain(mHandler, ON_START));

                Bitmap rawBitmap = null;

                boolean shouldCache = false;
                int resId = 0;
                // A numeric url is treated as a drawable resource id
                try {
                    // A non-numeric url throws here and leaves resId at 0; the empty catch
                    // swallows that and any resource failure, leaving rawBitmap null.
                    resId = Integer.parseInt(mUrl);
                    rawBitmap = ImageCache.instance.getFromCashe(mUrl);
                    if (rawBitmap == null && resId != 0) {
                        BitmapDrawable drawable = null;
                        drawable = (BitmapDrawable) App.getInstance().getResources().getDrawable(resId);
                        rawBitmap = drawable.getBitmap();
                        if (rawBitmap != null) {
                            ImageCache.instance.putToCache(mUrl, rawBitmap);
                        }
                    }
                } catch (Exception ex) {
                }

                try {

                    // Runs only for non-resource urls; the assignment also picks up a cached
                    // bitmap, in which case loading is skipped entirely.
                    if (resId == 0 && (rawBitmap = ImageCache.instance.getFromCashe(mUrl)) == null) {
                        // A trailing "_" is stripped for loading and restored afterwards
                        boolean isTpl = false;
                        if (mUrl.endsWith("_")) {
                            isTpl = true;
                            mUrl = mUrl.substring(0, mUrl.length() - 1);
                        }
                        InputStream is = null;
                        // Anything that is not a content or file Uri is opened as a java.net.URL,
                        // and only these network results are marked for ImageCache.
                        if (!mUrl.startsWith("content:") && !mUrl.startsWith("file:")) {
                            shouldCache = true;
                            mUrl = new String(mUrl);
                            is = new URL(mUrl).openStream();
                            if (mOptions == null) {
                                mOptions = sDefaultOptions;
                            }
                        } else {
                            ContentResolver cr = App.getInstance().getContentResolver();
                            is = cr.openInputStream(Uri.parse(mUrl));
                            mOptions = new Options();
                        }

                        try {
                            rawBitmap = BitmapFactory.decodeStream(is, null, mOptions);
                        } catch (OutOfMemoryError e) {
                            FastCache.getInstance().onMemmoryEnd();
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        if (isTpl) {
                            mUrl = mUrl + "_";
                        }
                        // Cached under the restored url, so keys with and without the trailing
                        // underscore are separate entries.
                        if (rawBitmap != null && shouldCache) {
                            ImageCache.instance.putToCache(mUrl, rawBitmap);
                        }
                    }
                } catch (Throwable e) {
                    error = e;
                }

                // A null bitmap, whether from a failed lookup, a failed decode or a thrown error,
                // removes the url from ImageCache and reports an Exception whose cause is that
                // error, which may be null.
                if (rawBitmap == null) {
                    ImageCache.instance.removeFromCache(mUrl);
                    mHandler.sendMessage(Message.obtain(mHandler, ON_FAIL, new Exception("", error)));
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, ON_END, new Object[] { rawBitmap, mUrl }));
                }
            } catch (Exception e) {
                // Exceptions that escape the inner handling are only logged, and no failure
                // callback fires.
                Log.e("ImageLoader", "image load from server error", e);
            } finally {
                Thread.currentThread().setPriority(priority);
            }

        }
    }
}
