package com.gartalin.opengl;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * A node of the GL view tree. Positions and sizes are absolute surface pixels. Children render
 * in the order they were added, the last one on top. Layout, render and event dispatch run with
 * the render lock held.
 */
public class GLView {
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;

    private final GLContext mContext;
    private final ArrayList<GLView> mChildren = new ArrayList<GLView>();
    private GLView mParent;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;
    private boolean mVisible = true;
    /** Added since the last layout of its parent. */
    private boolean mNeedsLayout;
    /** On a tree's root: its focused view. */
    private GLView mFocusedView;
    /** The child (or this) that took the current gesture's ACTION_DOWN. */
    private GLView mTouchTarget;

    /**
     * @param flags given by callers (always 7); no flag changes behaviour
     */
    public GLView(GLContext context, int flags) {
        mContext = context;
    }

    public GLContext glContext() {
        return mContext;
    }

    /** Adds v on top of the other children; it is laid out before the next frame renders. */
    public void addView(GLView v) {
        v.mParent = this;
        v.mNeedsLayout = true;
        mChildren.add(v);
        invalidate();
    }

    public void removeView(GLView v) {
        if (mChildren.remove(v)) v.mParent = null;
        if (mTouchTarget == v) mTouchTarget = null;
        invalidate();
    }

    /** Calls onVisibilityChanged on a change, which applies it when it returns true. */
    public void setVisibility(boolean visible) {
        if (visible != mVisible && onVisibilityChanged(visible)) {
            mVisible = visible;
            invalidate();
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** Requests a frame; any thread. */
    public void invalidate() {
        mContext.requestRenderDelay(0);
    }

    /** Makes this the one focused view of its tree. */
    public void requestFocus() {
        root().mFocusedView = this;
        invalidate();
    }

    public boolean isFocused() {
        return root().mFocusedView == this;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPositionX() {
        return mX;
    }

    public int getPositionY() {
        return mY;
    }

    /**
     * Places this view at absolute surface pixels, lays out the children that ask for a
     * rectangle, then calls onLayout(size changed).
     */
    public void layoutWH(int x, int y, int w, int h) {
        boolean changed = w != mWidth || h != mHeight;
        mX = x;
        mY = y;
        mWidth = w;
        mHeight = h;
        for (int i = 0; i < mChildren.size(); i++) {
            layoutChild(mChildren.get(i));
        }
        onLayout(changed);
        invalidate();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        invalidate();
    }

    /**
     * Renders this view and its subtree into a new surface-sized texture (through a frame buffer
     * object) and returns the texture's name; the caller owns it. The image's v runs from 0 at
     * the surface's bottom to 1 at its top. GL thread only, outside a frame's rendering.
     */
    public int getViewAsTexture() {
        GLCanvas canvas = mContext.glCanvas();
        GL11 gl = canvas.getGL();
        GL11ExtensionPack fbo = (GL11ExtensionPack) gl;
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        int texture = ids[0];
        gl.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, canvas.getSurfaceWidth(),
                canvas.getSurfaceHeight(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        fbo.glGenFramebuffersOES(1, ids, 0);
        fbo.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, ids[0]);
        fbo.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL11.GL_TEXTURE_2D, texture, 0);
        canvas.beginFrame();
        render(canvas);
        fbo.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
        fbo.glDeleteFramebuffersOES(1, ids, 0);
        return texture;
    }

    /** Called after layoutWH with true when the size changed. */
    protected void onLayout(boolean changeSize) {
    }

    /** Asked by the parent for this view's rectangle; leaving p unset keeps this view's own. */
    protected void onGetLayoutParam(LayoutParam p) {
    }

    /** Draws the view at (left, top); the base renders the visible children in add order. */
    protected void onRender(GLCanvas canvas, int left, int top) {
        for (int i = 0; i < mChildren.size(); i++) {
            mChildren.get(i).render(canvas);
        }
    }

    /** Called before the visibility changes; returning false keeps the old visibility. */
    protected boolean onVisibilityChanged(boolean visible) {
        return true;
    }

    /**
     * Surface-pixel coordinates. An invisible view takes nothing. The view that took ACTION_DOWN
     * gets the rest of the gesture wherever it goes; otherwise children containing the point are
     * tried top-most first, then onTouchEvent.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!mVisible) return false;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) mTouchTarget = null;
        GLView target = mTouchTarget;
        boolean handled;
        if (target != null) {
            handled = target == this ? onTouchEvent(e) : target.dispatchTouchEvent(e);
        } else {
            handled = false;
            int x = (int) e.getX();
            int y = (int) e.getY();
            for (int i = mChildren.size() - 1; i >= 0 && !handled; i--) {
                GLView child = mChildren.get(i);
                if (child.contains(x, y) && child.dispatchTouchEvent(e)) {
                    handled = true;
                    target = child;
                }
            }
            if (!handled && onTouchEvent(e)) {
                handled = true;
                target = this;
            }
            if (handled && action == MotionEvent.ACTION_DOWN) mTouchTarget = target;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchTarget = null;
        }
        return handled;
    }

    protected boolean onTouchEvent(MotionEvent e) {
        return false;
    }

    /** Gives e to the tree's focused view when it is shown under this view. */
    public boolean dispatchKeyEvent(KeyEvent e) {
        GLView focused = root().mFocusedView;
        return focused != null && focused.shownUnder(this) && focused.onKeyEvent(e);
    }

    protected boolean onKeyEvent(KeyEvent e) {
        return false;
    }

    /** Renders this view when visible. */
    void render(GLCanvas canvas) {
        if (mVisible) onRender(canvas, mX, mY);
    }

    /** Lays out the views added since their parent's last layout. */
    void layoutPending() {
        for (int i = 0; i < mChildren.size(); i++) {
            GLView child = mChildren.get(i);
            if (child.mNeedsLayout) layoutChild(child);
            child.layoutPending();
        }
    }

    private void layoutChild(GLView child) {
        child.mNeedsLayout = false;
        LayoutParam p = new LayoutParam();
        child.onGetLayoutParam(p);
        if (!p.mSet) return;
        int w = mWidth - mPaddingLeft - mPaddingRight;
        int h = mHeight - mPaddingTop - mPaddingBottom;
        int left = p.toPixels(p.mLeft, w);
        int top = p.toPixels(p.mTop, h);
        child.layoutWH(mX + mPaddingLeft + left, mY + mPaddingTop + top,
                p.toPixels(p.mRight, w) - left, p.toPixels(p.mBottom, h) - top);
    }

    private GLView root() {
        GLView v = this;
        while (v.mParent != null) v = v.mParent;
        return v;
    }

    private boolean contains(int x, int y) {
        return x >= mX && x < mX + mWidth && y >= mY && y < mY + mHeight;
    }

    private boolean shownUnder(GLView ancestor) {
        for (GLView v = this; v != null; v = v.mParent) {
            if (!v.mVisible) return false;
            if (v == ancestor) return true;
        }
        return false;
    }
}
