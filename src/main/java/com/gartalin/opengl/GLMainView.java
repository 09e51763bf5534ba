package com.gartalin.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The app's GL surface and its own renderer, and the {@link GLContext} of the GL view tree.
 * Frames are drawn on request. Every renderer callback holds the render lock: onSurfaceChanged
 * lays the tree out over the surface; onDrawFrame runs the posted work that is due, lays out newly
 * added views, renders the tree, uploads scheduled textures and, when nothing is left to do, calls
 * the idle listeners. Touch and key events are passed into the tree under the same lock.
 * <p>
 * The GL thread that GLSurfaceView starts only touches EGL once the window gives it a surface;
 * where there is none (Robolectric) it waits, and the callbacks can be driven directly.
 */
public class GLMainView extends GLSurfaceView implements GLContext, GLSurfaceView.Renderer {
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Posted work, sorted by due time. */
    private final ArrayList<Job> mJobs = new ArrayList<Job>();
    private final ArrayList<GLIdleListener> mIdleListeners = new ArrayList<GLIdleListener>();
    private final GLCanvas mCanvas;
    private final GLView mRootView;
    /** A frame was requested since the current one started. */
    private volatile boolean mFrameRequested;

    private final Runnable mRequestRender = new Runnable() {
        public void run() {
            requestRenderDelay(0);
        }
    };

    public GLMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCanvas = new GLCanvas(context);
        mRootView = new GLView(this, 0);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public GLView glRootView() {
        return mRootView;
    }

    public GLCanvas glCanvas() {
        return mCanvas;
    }

    public Context uiContext() {
        return getContext();
    }

    public void postRunnable(Runnable r, long delayMs) {
        long due = SystemClock.uptimeMillis() + delayMs;
        synchronized (mJobs) {
            int i = mJobs.size();
            while (i > 0 && mJobs.get(i - 1).mDue > due) i--;
            mJobs.add(i, new Job(r, due));
        }
        requestRenderDelay(delayMs);
    }

    public void postUIThreadRunnable(Runnable r, long delayMs) {
        mHandler.postDelayed(r, delayMs);
    }

    public void addIdleListener(GLIdleListener l) {
        synchronized (mIdleListeners) {
            if (!mIdleListeners.contains(l)) mIdleListeners.add(l);
        }
        requestRenderDelay(0);
    }

    public void lockRenderThread() {
        mRenderLock.lock();
    }

    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    public void requestRenderDelay(long delayMs) {
        if (delayMs > 0) {
            mHandler.postDelayed(mRequestRender, delayMs);
        } else {
            mFrameRequested = true;
            requestRender();
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mRenderLock.lock();
        try {
            mCanvas.setGL((GL11) gl);
            TextureManager.onContextCreated();
        } finally {
            mRenderLock.unlock();
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mRenderLock.lock();
        try {
            mCanvas.setGL((GL11) gl);
            mCanvas.setSize(width, height);
            mRootView.layoutWH(0, 0, width, height);
        } finally {
            mRenderLock.unlock();
        }
    }

    public void onDrawFrame(GL10 gl) {
        mRenderLock.lock();
        try {
            mFrameRequested = false;
            mCanvas.setGL((GL11) gl);
            for (Runnable r : takeDueJobs()) {
                r.run();
            }
            mRootView.layoutPending();
            mCanvas.beginFrame();
            mRootView.render(mCanvas);
            TextureManager tm = mCanvas.getTextureManager();
            if (tm.uploadScheduled()) requestRenderDelay(0);
            if (!mFrameRequested && !tm.hasScheduled() && !hasDueJobs()) callIdleListeners();
            if (tm.hasScheduled()) requestRenderDelay(0);
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mRenderLock.lock();
        try {
            mRootView.dispatchTouchEvent(e);
        } finally {
            mRenderLock.unlock();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        return dispatchGLKey(e) || super.onKeyDown(keyCode, e);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        return dispatchGLKey(e) || super.onKeyUp(keyCode, e);
    }

    private boolean dispatchGLKey(KeyEvent e) {
        mRenderLock.lock();
        try {
            return mRootView.dispatchKeyEvent(e);
        } finally {
            mRenderLock.unlock();
        }
    }

    private ArrayList<Runnable> takeDueJobs() {
        ArrayList<Runnable> due = new ArrayList<Runnable>();
        long now = SystemClock.uptimeMillis();
        synchronized (mJobs) {
            while (!mJobs.isEmpty() && mJobs.get(0).mDue <= now) {
                due.add(mJobs.remove(0).mRunnable);
            }
        }
        return due;
    }

    private boolean hasDueJobs() {
        synchronized (mJobs) {
            return !mJobs.isEmpty() && mJobs.get(0).mDue <= SystemClock.uptimeMillis();
        }
    }

    /** Calls each listener; those returning false are removed. */
    private void callIdleListeners() {
        GLIdleListener[] listeners;
        synchronized (mIdleListeners) {
            listeners = mIdleListeners.toArray(new GLIdleListener[mIdleListeners.size()]);
        }
        for (GLIdleListener l : listeners) {
            if (!l.onGLIdle(this, mCanvas)) {
                synchronized (mIdleListeners) {
                    mIdleListeners.remove(l);
                }
            }
        }
    }

    private static class Job {
        final Runnable mRunnable;
        final long mDue;

        Job(Runnable r, long due) {
            mRunnable = r;
            mDue = due;
        }
    }
}
