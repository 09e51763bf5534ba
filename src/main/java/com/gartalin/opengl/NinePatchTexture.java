/*
 * Draws a drawable resource, stretched to the stored rectangle's width and height, into a new
 * bitmap for upload; the rectangle's position is ignored.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A nine-patch drawable stretched to the size of a rectangle.
 */
public class NinePatchTexture extends Texture {
    private final int mResId;
    private final Rect mRect;

    public NinePatchTexture(int resId, Rect rect) {
        mResId = resId;
        // Copied, so later changes to the caller's rectangle leave the bitmap size unchanged.
        mRect = new Rect(rect);
    }

    @Override
    protected Bitmap load(Context context) {
        Drawable d = context.getResources().getDrawable(mResId);
        Bitmap bmp = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);
        // Bounds match the bitmap exactly, so the drawable fills it edge to edge.
        d.setBounds(0, 0, mRect.width(), mRect.height());
        d.draw(new Canvas(bmp));
        return bmp;
    }
}
