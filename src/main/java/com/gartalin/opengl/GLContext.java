package com.gartalin.opengl;

import android.content.Context;

/**
 * The GL side of the app as scenes, views and adapters see it: the view tree, the canvas, the
 * render thread's work queue and its lock. Implemented by {@link GLMainView}.
 */
public interface GLContext {

    /**
     * Called on the GL thread after a frame that left nothing to do.
     */
    interface GLIdleListener {
        /**
         * @return true to stay registered, false to be removed
         */
        boolean onGLIdle(GLContext root, GLCanvas canvas);
    }

    GLView glRootView();

    GLCanvas glCanvas();

    /** The Activity that hosts the GL view. */
    Context uiContext();

    /** Runs r on the GL thread, inside a frame, once delayMs have passed. Any thread. */
    void postRunnable(Runnable r, long delayMs);

    /** Runs r on the main looper after delayMs. */
    void postUIThreadRunnable(Runnable r, long delayMs);

    /** Registering a listener that is already registered does nothing. */
    void addIdleListener(GLIdleListener l);

    /** Reentrant lock held by every renderer callback. */
    void lockRenderThread();

    void unlockRenderThread();

    /** Requests a frame after delayMs. */
    void requestRenderDelay(long delayMs);
}
