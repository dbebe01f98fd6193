package com.talriro.talkingboobaselfie.ui.images;

import android.graphics.Bitmap;
import android.util.Log;

import com.talriro.talkingboobaselfie.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ImageCache {
    public final static ImageCache instance = new ImageCache();

    public static final String JPEG = ".jpg";
    public static final String CURRENT_COMPRESS_FORMAT = JPEG;
    public static final int IMAGE_COMPRESS_QUALITY = 100;
    public static final String FILE_PREFFIX = "file://";
    private static final long KB = 1024;
    private static final long MB = KB * KB;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; saveToSD trims the directory once the total goes past
     * this.
     */
    public static final long CACHE_SIZE = 50 * MB;

    private String mCachePath = null;
    private Set<String> mGulag = new HashSet<String>();

    /**
     * Seeded at construction by summing every file in the directory, then changed on each save or
     * delete.
     */
    private volatile long mCurrentCacheSize;

    private ImageCache() {
        mCachePath = App.getInstance().getCacheDir().getAbsolutePath()
                + File.separator;

        mCurrentCacheSize = getCacheSize();
    }

    public String putToCache(Bitmap bitmap) {
        return putToCache(getRandomFileName(), bitmap);
    }

    public String putToCache(String url, Bitmap bitmap) {
        url = toImageName(url);

        boolean result = false;
        if (bitmap != null) {
            result = saveToSD(url, bitmap);
        }
        return result ? (FILE_PREFFIX + url) : null;
    }

    /**
     * Names in this set make getFromCashe return null, but the file itself stays on disk.
     */
    public void addToGulag(String url) {
        mGulag.add(toImageName(url));
    }

    public Bitmap getFromCashe(String url) {

        if (url.startsWith(FILE_PREFFIX)) {
            url = url.substring(FILE_PREFFIX.length());
        } else {
            url = toImageName(url);
        }

        if (mGulag.contains(url)) {
            return null;
        } else {
            Bitmap bitmap = null;

            try {
                // decodeFile returns null for a missing or undecodable file; an OutOfMemoryError
                // gets one retry after a gc, and a second one propagates.
                bitmap = android.graphics.BitmapFactory.decodeFile(url);
            } catch (OutOfMemoryError e) {
                System.gc();
                bitmap = android.graphics.BitmapFactory.decodeFile(url);

            }


            return bitmap;
        }
    }

    public synchronized boolean removeFromCache(String url) {
        try {
            url = toImageName(url);
            File file = new File(url);
            long fileSize = file.length();
            if (file.delete()) {
                mCurrentCacheSize -= fileSize;
                return true;
            }
        } catch (Exception e) {
            Log.e("error", "error delete from cache", e);
        }
        return false;
    }

    /**
     * Save bitmap to the given file path; returns true on success.
     */
    private synchronized boolean saveToSD(String filePath, Bitmap bitmap) {
        if (mCachePath != null) {
            try {
                // Example: at 52 MB the target is 52 MB - 50 MB/6 ≈ 43.7 MB of deletions before
                // writing.
                if (mCurrentCacheSize > CACHE_SIZE) {
                    removeOldImages(mCurrentCacheSize - CACHE_SIZE / 6);
                }

                File file = new File(filePath);
                file.createNewFile();

                FileOutputStream fos = new FileOutputStream(file);
                // Always encodes as JPEG at quality 100, matching the ".jpg" names.
                bitmap.compress(Bitmap.CompressFormat.JPEG,
                        IMAGE_COMPRESS_QUALITY, fos);
                fos.close();

                // Adds the size actually written to disk, not an estimate.
                mCurrentCacheSize += new File(filePath).length();
                return true;

            } catch (IOException ex) {
                Log.e("error", "error ImageCacheClient", ex);
                return false;
            }
        }

        return false;
    }

    /**
     * Appends underscores until no file with that name exists. The result still goes through
     * toImageName, so the stored name is the flattened full path.
     */
    private String getRandomFileName() {
        String fName = mCachePath + UUID.randomUUID().toString();

        while (fileExist(fName + JPEG)) {
            fName += "_";
        }

        return fName + JPEG;
    }

    private boolean fileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Replaces '/', ':', '.' and '-' with '_', then adds the cache directory in front and ".jpg"
     * at the end.
     */
    private String toImageName(String path) {
        path = path.replace("/", "_");
        path = path.replace(":", "_");
        path = path.replace(".", "_");
        path = path.replace("-", "_");

        path = mCachePath + path;
        path += JPEG;
        return path;
    }

    private long getCacheSize() {
        File[] files = new File(mCachePath).listFiles();

        long result = 0;

        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    result += f.length();
                }
            }
        }
        return result;
    }

    public void eraseCache() {
        File[] files = new File(mCachePath).listFiles();


        for (File f : files) {
            if (f.isFile()) {
                long fileSize = f.length();
                if (f.delete()) {
                    mCurrentCacheSize -= fileSize;
                }
            }
        }

    }

    /**
     * Deletes files in listFiles order until the deleted bytes reach maxSize, then lowers the
     * counter, never below zero.
     */
    public void removeOldImages(long maxSize) {
        File[] files = new File(mCachePath).listFiles();

        long size = 0;
        for (File f : files) {
            long fileSize = f.length();
            if (f.delete()) {
                size += fileSize;
            }
            if (size >= maxSize) {
                break;
            }
        }
        if (size <= mCurrentCacheSize) {
            mCurrentCacheSize -= size;
        } else {
            mCurrentCacheSize = 0;
        }
    }
}
