package com.pelmerio.mypicturepuzzle.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails by path, kept in memory up to an eighth of the memory the app may use.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(Context context) {
        super(((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 8);
    }

    @Override
    protected int sizeOf(String path, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
