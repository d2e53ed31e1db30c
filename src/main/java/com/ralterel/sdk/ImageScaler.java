/*
 * Shrinks a bitmap so its shorter side is about 1200 pixels. It first re-encodes the bitmap to PNG
 * bytes so BitmapFactory can read the bounds and decode with power-of-two subsampling, then
 * resizes exactly only when the subsampled result is still larger than the target.
 */
package com.ralterel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public abstract class ImageScaler {

    public static Bitmap scaleBitmap(Bitmap origin) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        origin.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // The caller's bitmap is recycled here and must not be used after this call.
        origin.recycle();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, options);

        int originWidth = options.outWidth;
        int originHeight = options.outHeight;
        int targetWidth = computeTargetSize(originWidth, originHeight, ImageView.ScaleType.CENTER_CROP);
        int targetHeight = computeTargetSize(originHeight, originWidth, ImageView.ScaleType.CENTER_CROP);

        options.inJustDecodeBounds = false;
        // Example: a 4000x3000 image gets targets of 1600x1200, a sampleSize of 2.5 and an
        // inSampleSize of 2. It decodes at 2000x1500 and is then scaled down to 1600x1200. An
        // image already below the target keeps inSampleSize 1 and is never enlarged.
        double sampleSize = Math.min(originWidth / (double) targetWidth, originHeight / (double) targetHeight);
        float multiplier = 1.0f;
        while ((multiplier * 2) <= sampleSize) multiplier *= 2;
        options.inSampleSize = (int) multiplier;
        Bitmap scaledBitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
        if (scaledBitmap != null) {
            if (scaledBitmap.getWidth() > targetWidth || scaledBitmap.getHeight() > targetHeight) {
                Bitmap finalBitmap = Bitmap.createScaledBitmap(scaledBitmap, targetWidth, targetHeight, true);
                scaledBitmap.recycle();
                scaledBitmap = finalBitmap;

            }
        }

        return scaledBitmap;
    }

    /**
     * CENTER_CROP sets the shorter side to 1200 and scales the other by the aspect ratio, so
     * w=4000 and h=3000 give 1600. Other types except FIT_XY set the longer side to 1200, and
     * FIT_XY always returns 1200.
     */
    public static int computeTargetSize(int w, int h, ImageView.ScaleType scaleType) {

        if (scaleType == ImageView.ScaleType.FIT_XY) {
            return 1200;
        }

        //preset target size;
        double imageTargetSize = 1200;

        double ratio = ((double) h / w);
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            return imageTargetSize * ratio < imageTargetSize ? (int) (imageTargetSize / ratio) : (int) imageTargetSize;
        } else {
            return imageTargetSize * ratio > imageTargetSize ? (int) (imageTargetSize / ratio) : (int) imageTargetSize;
        }
    }
}
