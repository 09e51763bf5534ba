package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image that {@link TextureManager} uploads into a GL texture when it is first needed. The
 * image fills u, v in [0, 1] with v = 0 at its top.
 */
public abstract class Texture {
    /** GL texture name, 0 until uploaded. */
    int mId;
    /** TextureManager generation (GL context) mId belongs to. */
    int mGeneration;

    /**
     * Makes the image. Runs on the GL thread. The returned bitmap is new and the texture manager
     * recycles it after the upload; null means there is nothing to show (yet).
     */
    protected abstract Bitmap load(Context context);

    /** True when the image is in a texture of the current GL context. */
    public boolean isUploaded() {
        return mId != 0 && mGeneration == TextureManager.sGeneration;
    }
}
