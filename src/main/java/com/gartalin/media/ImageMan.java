package com.gartalin.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes images held in memory. */
public final class ImageMan {
    private ImageMan() {
    }

    /**
     * Decodes length bytes of data from offset. With width and height above 0 the picture is
     * subsampled by the largest power of two that still keeps it at least width x height, so a
     * caller's later scaling never enlarges it; 0 keeps the natural size. flags (decoder hints of
     * the original platform) are not used. Returns null when the bytes do not decode.
     */
    public static Bitmap loadMem(byte[] data, int offset, int length, int width, int height,
            int flags) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, offset, length, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, offset, length, opts);
    }
}
