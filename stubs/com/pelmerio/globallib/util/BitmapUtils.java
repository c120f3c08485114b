/*
 * Decodes pictures from files or assets and scales them, filling a zero width or height from the
 * picture's proportions (800x600 to width 400 gives 300); also crops the centred square and
 * rotates.
 */
package com.pelmerio.globallib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's globallib library, which no registry serves: the picture helpers that
 * this app calls. A width or height of 0 follows the other and keeps the picture's proportions.
 */
public class BitmapUtils {

    public static int[] getScaledSize(int width, int height, int newWidth, int newHeight) {
        if (newWidth == 0) {
            newWidth = Math.round((float) width * newHeight / height);
        } else if (newHeight == 0) {
            newHeight = Math.round((float) height * newWidth / width);
        }
        return new int[]{newWidth, newHeight};
    }

    public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
        int[] size = getScaledSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }

    public static Bitmap getScaledBitmap(String path, int width, int height) {
        return getBitmap(path, width, height);
    }

    public static Bitmap getScaledBitmap(Context context, String assetPath, int width, int height) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : getScaledBitmap(bitmap, width, height);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap getBitmap(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : getScaledBitmap(bitmap, width, height);
    }

    /**
     * The centred square of the picture.
     */
    public static Bitmap cropCenter(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
