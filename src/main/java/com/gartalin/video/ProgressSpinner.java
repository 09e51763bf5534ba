/*
 * Draws a turning loading icon. startAnimation stamps the start time only when the spinner is not
 * already turning, so repeated starts keep the current angle. onRender works out the angle from
 * elapsed time and calls invalidate again, so frames keep coming until stopAnimation.
 */
package com.gartalin.video;

import android.os.SystemClock;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.VertexDrawer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Loading icon: R.drawable.spinner turning about its centre over the view's rectangle while
 * animating, nothing when stopped. start/stop may be called from any thread.
 */
public class ProgressSpinner extends GLView {
    /**
     * One full turn takes TURN_MS.
     */
    private static final long TURN_MS = 1000;

    private final VertexDrawer mDrawer = new VertexDrawer(0f, new ResourceTexture(R.drawable.spinner, true));
    private volatile boolean mAnimating;
    private long mStartTime;

    public ProgressSpinner(GLContext context) {
        super(context, 7);
    }

    public void startAnimation() {
        if (!mAnimating) mStartTime = SystemClock.uptimeMillis();
        mAnimating = true;
        invalidate();
    }

    public void stopAnimation() {
        mAnimating = false;
        invalidate();
    }

    public boolean isDoAnimation() {
        return mAnimating;
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        if (!mAnimating) return;
        // Example: 250 ms elapsed gives 250 % 1000 * 360 / 1000 = 90 degrees.
        float angle = (SystemClock.uptimeMillis() - mStartTime) % TURN_MS * 360f / TURN_MS;
        // turn clockwise about the view's centre in GL space
        float cx = left + getWidth() / 2f - canvas.getSurfaceWidth() / 2f;
        // The y term is negated because surface y grows downward and GL y grows upward. Example:
        // surface height 480, top 100, height 40 gives cy = 240 - 100 - 20 = 120.
        float cy = canvas.getSurfaceHeight() / 2f - top - getHeight() / 2f;
        GL11 gl = canvas.getGL();
        gl.glPushMatrix();
        gl.glTranslatef(cx, cy, 0f);
        // glRotatef turns counterclockwise for positive angles, so the angle is negated.
        gl.glRotatef(-angle, 0f, 0f, 1f);
        gl.glTranslatef(-cx, -cy, 0f);
        mDrawer.setDrawSize(getWidth(), getHeight());
        mDrawer.draw(canvas, left, top, 0);
        gl.glPopMatrix();
        // Asks for the next frame while animating. After stopAnimation, the early return draws
        // nothing and stops the loop.
        invalidate();
    }
}
