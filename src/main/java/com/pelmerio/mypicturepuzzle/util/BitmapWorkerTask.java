/*
 * Gets a thumbnail off the UI thread, either from the shared cache or by decoding the file or
 * asset and caching the result, then sets it on the UI thread in onPostExecute. The view is held
 * weakly and compared with its tag, so a view that is gone, or whose tag now names another task,
 * is left unchanged.
 */
package com.pelmerio.mypicturepuzzle.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.pelmerio.globallib.util.BitmapUtils;
import com.pelmerio.mypicturepuzzle.PictureGalleryActivity;

import java.lang.ref.WeakReference;

/**
 * Loads the thumbnail of a file path or of an asset (file:/android_asset/...) through the cache
 * and sets it on the ImageView, unless the task was cancelled or the view has moved on to another
 * task.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * The size passed to getScaledBitmap; the gallery test expects thumbnails 256 pixels high.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private final WeakReference<ImageView> imageViewReference;
    private final Context context;
    private final BitmapCache bitmapCache;

    public BitmapWorkerTask(ImageView imageView, BitmapCache bitmapCache) {
        this.imageViewReference = new WeakReference<>(imageView);
        // The application context is kept, so the task does not hold on to the activity.
        this.context = imageView.getContext().getApplicationContext();
        this.bitmapCache = bitmapCache;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        String path = paths[0];
        Bitmap bitmap = bitmapCache.get(path);
        if (bitmap == null) {
            if (path.startsWith(PictureGalleryActivity.ASSET_PREFIX)) {
                // The asset path is everything after the prefix.
                bitmap = BitmapUtils.getScaledBitmap(context, path.substring(PictureGalleryActivity.ASSET_PREFIX.length()), 0, THUMBNAIL_SIZE);
            } else {
                bitmap = BitmapUtils.getScaledBitmap(path, 0, THUMBNAIL_SIZE);
            }
            // A failed decode is not cached, so a later task for the same path tries again.
            if (bitmap != null) {
                bitmapCache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        if (bitmap != null && imageView != null && imageView.getTag() == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
