/*
 * Process-wide in-memory store of bitmaps keyed by a string, held through soft references so the
 * garbage collector may reclaim them under memory pressure.
 */
package com.talriro.talkingboobaselfie.ui.images;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastCache {
    public static final int MAX_CACHE = 26 * 1024 * 1024;

    private static volatile FastCache instance;
    private static Object lock = new Object();

    private List<String> urls = new ArrayList<String>();
    private Map<String, SoftReference<Bitmap>> map;
    private BitmapFactory bitmapFactory;

    private FastCache() {
        map = new HashMap<String, SoftReference<Bitmap>>();
        bitmapFactory = new BitmapFactory(true);
    }

    /**
     * Double-checked lazy creation guarded by the lock, so at most one instance is made.
     */
    public static FastCache getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FastCache();
                }
            }
        }
        return instance;
    }


    public synchronized void putToCache(String hash, Bitmap bitmap) {
        // A soft reference only: getFromCache can return null for a key that was put, once the
        // bitmap is collected, and callers must load it again.
        map.put(hash, new SoftReference<Bitmap>(bitmap));
    }

    public synchronized Bitmap getFromCache(final String hash) {
        SoftReference<Bitmap> soft = map.get(hash);
        if (soft == null) {
            return null;
        } else {
            return soft.get();
        }
    }

    /**
     * Calls freeAll on the bitmap factory and clears the url list.
     */
    public void onMemmoryEnd() {
        bitmapFactory.freeAll();
        urls.clear();
    }

}
