package com.talriro.talkingboobaselfie.ui.images;

/**
 * Frees image memory for FastCache. FastCache holds its bitmaps through soft references, so
 * freeing means letting the collector take them; with collect set, freeAll asks for a collection.
 */
public class BitmapFactory {
    private boolean mCollect;

    public BitmapFactory(boolean collect) {
        mCollect = collect;
    }

    public void freeAll() {
        if (mCollect) {
            System.gc();
        }
    }
}
