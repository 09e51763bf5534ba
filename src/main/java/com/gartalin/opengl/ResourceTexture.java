package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A bitmap drawable resource as a texture.
 */
public class ResourceTexture extends Texture {
    private final int mResId;
    private final boolean mScaled;

    /**
     * @param scaled true to decode at the screen's density, false for the file's own pixels
     */
    public ResourceTexture(int resId, boolean scaled) {
        mResId = resId;
        mScaled = scaled;
    }

    @Override
    protected Bitmap load(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = mScaled;
        return BitmapFactory.decodeResource(context.getResources(), mResId, options);
    }
}
