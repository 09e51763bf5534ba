package com.gartalin.opengl;

import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL11;

/**
 * Turns this view's rectangle over about its vertical centre line, showing a snapshot of the
 * "before" state (getViewAsTexture) on the front and of the "after" state on the back. Draws
 * nothing when not animating. It owns the two snapshot textures and frees them at the end.
 */
public class ViewOverturnAnimation extends GLView {
    private static final long DURATION_MS = 600;

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    private final FloatAnim mAngle = new FloatAnim();
    private final GLBuffer.FloatBuffer mVertices = new GLBuffer.FloatBuffer();
    private final GLBuffer.FloatBuffer mTexCoords = new GLBuffer.FloatBuffer();
    private AnimationListener mListener;
    private int mStartTexture;
    private int mEndTexture;
    private float mTexWidth;
    private float mTexHeight;
    private boolean mAnimating;

    public ViewOverturnAnimation(GLContext context, int flags) {
        super(context, flags);
    }

    public boolean isAnimationing() {
        return mAnimating;
    }

    /**
     * @param texWidth  fraction of the snapshots' width this view covers
     * @param texHeight fraction of the snapshots' height this view covers
     */
    public void setTextureIDs(int startTexture, int endTexture, float texWidth, float texHeight) {
        mStartTexture = startTexture;
        mEndTexture = endTexture;
        mTexWidth = texWidth;
        mTexHeight = texHeight;
    }

    public void setAnimationEndListener(AnimationListener listener) {
        mListener = listener;
    }

    public void startAnimation(GLCanvas canvas) {
        mAnimating = true;
        mAngle.start(0f, 180f, SystemClock.uptimeMillis(), DURATION_MS);
        if (mListener != null) mListener.onAnimationStart();
        invalidate();
    }

    /** Finishes at once: frees the snapshots (on the GL thread) and fires onAnimationEnd. */
    public void endAnimation(GLCanvas canvas) {
        if (!mAnimating) return;
        mAnimating = false;
        final int[] textures = {mStartTexture, mEndTexture};
        glContext().postRunnable(new Runnable() {
            public void run() {
                glContext().glCanvas().getGL().glDeleteTextures(2, textures, 0);
            }
        }, 0);
        if (mListener != null) mListener.onAnimationEnd();
        invalidate();
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        if (!mAnimating) return;
        long now = SystemClock.uptimeMillis();
        float angle = mAngle.get(now);
        // the back face is the "after" snapshot turned the rest of the way, so it reads unmirrored
        boolean front = angle < 90f;
        GL11 gl = canvas.getGL();
        float l = left - canvas.getSurfaceWidth() / 2f;
        float t = canvas.getSurfaceHeight() / 2f - top;
        float w = getWidth();
        float h = getHeight();
        mVertices.put(new float[] {-w / 2, t, 0, -w / 2, t - h, 0, w / 2, t, 0, w / 2, t - h, 0});
        // snapshots come from a frame buffer: v = 1 is the surface's top row
        float bottom = 1f - mTexHeight;
        mTexCoords.put(new float[] {0, 1, 0, bottom, mTexWidth, 1, mTexWidth, bottom});
        gl.glPushMatrix();
        gl.glTranslatef(l + w / 2, 0f, 0f);
        gl.glRotatef(front ? angle : angle - 180f, 0f, 1f, 0f);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, front ? mStartTexture : mEndTexture);
        mVertices.glVertexPointer(3);
        mTexCoords.glTexturePointer();
        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        if (mAngle.isFinished(now)) {
            endAnimation(canvas);
        } else {
            invalidate();
        }
    }
}
