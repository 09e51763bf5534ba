/*
 * Decodes a drawable resource and scales it to a fixed width and height as the bitmap Texture's
 * load returns; null when the resource does not decode.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A bitmap drawable resource scaled to a given size.
 */
public class BitmapTexture extends Texture {
    private final int mResId;
    private final int mWidth;
    private final int mHeight;

    public BitmapTexture(int resId, int width, int height) {
        mResId = resId;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap load(Context context) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), mResId);
        if (src == null) return null;
        Bitmap bmp = Bitmap.createScaledBitmap(src, mWidth, mHeight, true);
        // createScaledBitmap hands back src itself when the size already matches, so src is
        // recycled only when a separate copy was made.
        if (bmp != src) src.recycle();
        return bmp;
    }
}
