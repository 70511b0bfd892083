/*
 * Two independent static helpers. getDeviceScaledDimensions reads the display size in pixels from
 * the system metrics. decodeSampledBitmapFromResource first reads a resource's bounds, then
 * decodes it subsampled to no less than a requested size.
 */
package com.rensanix.carpool;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Sizes the background image to the display.
 */
public class ImageUtil {

    public static Point getDeviceScaledDimensions() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Decodes with the largest power-of-two inSampleSize whose image still covers reqWidth by
     * reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int sample_size = 1;
        // Doubling stops before either side would drop below the request. For a 4000x4000 image
        // and 1000x1000 requested, the size goes 1 to 2 to 4, then 4000/8=500 fails, so the result
        // decodes at 1000x1000.
        while ((options.outWidth / (sample_size * 2)) >= reqWidth
                && (options.outHeight / (sample_size * 2)) >= reqHeight) {
            sample_size *= 2;
        }

        options.inSampleSize = sample_size;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
