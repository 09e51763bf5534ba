package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import javax.microedition.khronos.opengles.GL11;

/**
 * Uploads textures and binds them on GL_TEXTURE_2D. All methods run on the GL thread inside a
 * renderer callback. Uploads asked for by bind/prime(false) are done after the frame's render
 * within a time budget; the GL names of textures that were garbage collected are freed then too.
 */
public class TextureManager {
    private static final long UPLOAD_BUDGET_MS = 12;

    /** Bumped when a GL context is created: names of older generations are gone. */
    static int sGeneration = 1;

    private final Context mContext;
    private final ArrayList<Texture> mScheduled = new ArrayList<Texture>();
    private final ReferenceQueue<Texture> mCollected = new ReferenceQueue<Texture>();
    private final HashSet<TextureRef> mRefs = new HashSet<TextureRef>();
    private boolean mForceAll;

    TextureManager(Context context) {
        mContext = context;
    }

    /**
     * Binds t when uploaded; otherwise schedules its upload and returns false. Between
     * bindForceAllTexture and unBindForceAllTexture it acts as bindForce.
     */
    public boolean bind(Texture t) {
        if (mForceAll) return bindForce(t);
        if (!t.isUploaded()) {
            schedule(t);
            return false;
        }
        GLCanvas.currentGL().glBindTexture(GL11.GL_TEXTURE_2D, t.mId);
        return true;
    }

    /** Uploads t now if needed and binds it; false only when t has no image. */
    public boolean bindForce(Texture t) {
        if (!upload(t)) return false;
        GLCanvas.currentGL().glBindTexture(GL11.GL_TEXTURE_2D, t.mId);
        return true;
    }

    /** Uploads t now (now = true) or after this frame (false), without binding it. */
    public void prime(Texture t, boolean now) {
        if (now) {
            upload(t);
        } else if (!t.isUploaded()) {
            schedule(t);
        }
    }

    public void bindForceAllTexture() {
        mForceAll = true;
    }

    public void unBindForceAllTexture() {
        mForceAll = false;
    }

    boolean hasScheduled() {
        return !mScheduled.isEmpty();
    }

    /**
     * Frees collected textures' names, then uploads scheduled textures until the budget is used.
     * Returns true when some texture was uploaded.
     */
    boolean uploadScheduled() {
        Reference<? extends Texture> r;
        while ((r = mCollected.poll()) != null) {
            TextureRef ref = (TextureRef) r;
            mRefs.remove(ref);
            if (ref.mGeneration == sGeneration) {
                GLCanvas.currentGL().glDeleteTextures(1, new int[] {ref.mId}, 0);
            }
        }
        boolean uploaded = false;
        long end = SystemClock.uptimeMillis() + UPLOAD_BUDGET_MS;
        while (!mScheduled.isEmpty() && SystemClock.uptimeMillis() <= end) {
            uploaded |= upload(mScheduled.remove(0));
        }
        return uploaded;
    }

    /** A new GL context: every texture has to be uploaded again. */
    static void onContextCreated() {
        sGeneration++;
    }

    private void schedule(Texture t) {
        if (!mScheduled.contains(t)) mScheduled.add(t);
    }

    private boolean upload(Texture t) {
        if (t.isUploaded()) return true;
        mScheduled.remove(t);
        Bitmap bmp = t.load(mContext);
        if (bmp == null) return false;
        GL11 gl = GLCanvas.currentGL();
        int[] id = new int[1];
        gl.glGenTextures(1, id, 0);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, id[0]);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
        t.mId = id[0];
        t.mGeneration = sGeneration;
        mRefs.add(new TextureRef(t, mCollected));
        return true;
    }

    /** Remembers a texture's name so it can be freed once the texture is collected. */
    private static class TextureRef extends WeakReference<Texture> {
        final int mId;
        final int mGeneration;

        TextureRef(Texture t, ReferenceQueue<Texture> queue) {
            super(t, queue);
            mId = t.mId;
            mGeneration = t.mGeneration;
        }
    }
}
