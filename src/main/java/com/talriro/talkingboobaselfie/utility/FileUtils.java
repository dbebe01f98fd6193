/*
 * Static file helpers. The two private copy overloads move bytes for downloads, gallery saves and
 * moves, and each of their streams is closed by try-with-resources. Failures surface in one of two
 * ways: methods that return a path or a boolean log the error and return null or false, while move
 * lets the IOException propagate.
 */
package com.talriro.talkingboobaselfie.utility;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.talriro.talkingboobaselfie.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtils {
    private static final String GALLERY_DIR_NAME = "Booba";
    private static final String PHOTO_FILE_NAME = "booba_photo.jpg";

    public static boolean createDirectoryIfNotExists(String path) {
        File dir = new File(path);
        // True for an existing directory without calling mkdirs; false when a plain file occupies
        // the path or the directories could not be created.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void deleteDirectory(File dir) {
        // Contents go first, because File.delete only removes an empty directory.
        deleteFilesInDirectory(dir);
        dir.delete();
    }

    public static void deleteFilesInDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read; there is
        // nothing to delete then.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Recurses into subdirectories, so a whole tree is removed bottom-up.
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
    }

    /**
     * False on any failure; a partly written file is deleted.
     */
    public static boolean downloadFile(String url, String path) {
        File file = new File(path);
        // Both streams are closed before the catch block runs, so the delete below works on a
        // closed file.
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return true;
        } catch (Exception e) {
            L.e("error downloading " + url, e);
            file.delete();
            return false;
        }
    }

    /**
     * Writes the photo as a JPEG into the app's cache folder; returns its path, or null on failure.
     */
    public static String saveBoobaPhotoBitmap(Bitmap bitmap) {
        // The external cache directory is null when shared storage is unavailable; the internal
        // cache is used then.
        File dir = App.getInstance().getExternalCacheDir();
        if (dir == null) {
            dir = App.getInstance().getCacheDir();
        }
        // A fixed name, so each call overwrites the previous photo.
        File file = new File(dir, PHOTO_FILE_NAME);
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG quality 95. When compress returns false the result is null, and the file stays
            // where it is.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            L.e(e);
            return null;
        }
    }

    /**
     * Copies the picture into Pictures/Booba and lets the media scanner add it to the gallery;
     * returns the new path, or null on failure.
     */
    public static String savePictureToGallery(String path) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), GALLERY_DIR_NAME);
            if (!createDirectoryIfNotExists(dir.getAbsolutePath())) {
                return null;
            }
            // The name carries the millisecond clock, so saves made at different milliseconds get
            // different files.
            File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            copy(new File(path), file);
            // The scan runs asynchronously with no callback, so the method returns before the
            // gallery lists the file.
            MediaScannerConnection.scanFile(App.getInstance(), new String[]{file.getAbsolutePath()}, null, null);
            return file.getAbsolutePath();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
    }

    public static void move(File from, File to) throws IOException {
        // If the copy throws, the delete is never reached and the source remains.
        copy(from, to);
        from.delete();
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads 8 KiB at a time until read returns -1 at end of stream; only the bytes actually
        // read are written.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
