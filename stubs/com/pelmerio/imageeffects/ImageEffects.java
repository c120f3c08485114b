package com.pelmerio.imageeffects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Stand-in for the maker's imageeffects library, which no registry serves: colour effects drawn
 * through a colour matrix.
 */
public class ImageEffects {

    public enum Effect {
        NONE,
        GRAYSCALE,
        SEPIA,
        NEGATIVE
    }

    /**
     * A new picture with the effect applied to its pixels; NONE gives the picture unchanged.
     */
    public static Bitmap apply(Context context, Bitmap bitmap, Effect effect) {
        if (effect == Effect.NONE) {
            return bitmap;
        }
        ColorMatrix matrix = new ColorMatrix();
        if (effect == Effect.NEGATIVE) {
            matrix.set(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0});
        } else {
            matrix.setSaturation(0);
            if (effect == Effect.SEPIA) {
                ColorMatrix tint = new ColorMatrix();
                tint.setScale(1f, 0.85f, 0.65f, 1f);
                matrix.postConcat(tint);
            }
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
