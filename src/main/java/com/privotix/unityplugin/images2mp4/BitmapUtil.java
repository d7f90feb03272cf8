/*
 * Reads an image file twice through BitmapFactory: a bounds-only pass gives the width and height,
 * calculateInSampleSize picks a power-of-two factor from them, and a second pass decodes the
 * pixels at that factor.
 */
package com.privotix.unityplugin.images2mp4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privotix.unityplugin.Utile;

/**
 * Decodes image files at a reduced size, so large frames do not take their full size in memory.
 */
public class BitmapUtil {

    private final static String TAG = "BitmapUtil";

    /**
     * Decodes the file with the largest power-of-two inSampleSize whose half would still be at
     * or above both requested sides: 4000x3000 asked as 1000x700 decodes at 1/4, as 1000x750.
     * A requested side of 0 or less decodes at full size. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this set, decodeFile returns no bitmap and only fills outWidth and outHeight;
            // on a decoding error they are -1, which keeps the factor at 1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Must be cleared, or the second call would again return no pixels.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "decodeSampledBitmapFromFile, path: " + path + ", Throwable: " + e.toString());
            }
        }
        return null;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits both sides stays at factor 1.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // An image under twice the request stays at 1: 1000x800 asked as 600x600 has halves
            // 500x400, and 400 is already below 600.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
