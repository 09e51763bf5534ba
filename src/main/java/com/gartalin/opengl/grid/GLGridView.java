package com.gartalin.opengl.grid;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.VertexDrawer;

import javax.microedition.khronos.opengles.GL11;

/**
 * A scrolling grid of equal cells drawn by an IGLGridAdapter. Scroll mode 0 scrolls horizontally:
 * as many rows as fit the height, filled top to bottom, then the next column. Scroll mode 1 scrolls
 * vertically: as many columns as fit the width, filled left to right, then the next row. Slide
 * mode 1 bends the cells onto an arc (see setRadius).
 */
public class GLGridView extends GLView {

    public interface IOnItemClickListener {
        void onItemClick(int index, float x, float y);
    }

    public interface IOnItemLongClickListener {
        void onLongItemClick(int index, float x, float y);
    }

    public interface IOnItemFocusChangeListener {
        void onItemFocusChange(int oldPos, int newPos);
    }

    private IGLGridAdapter mAdapter;
    private IOnItemClickListener mClickListener;
    private IOnItemLongClickListener mLongClickListener;
    private IOnItemFocusChangeListener mFocusListener;

    private int mScrollMode, mSlideMode, mRadius;
    private int mHSpace, mVSpace;
    private int mScrollBarSize;
    private int mHTrackRes, mHThumbRes, mVTrackRes, mVThumbRes;
    private ResourceTexture mTrackTexture, mThumbTexture;
    private int mBarTrackRes;
    private final VertexDrawer mBarDrawer = new VertexDrawer(0f, null);

    // Layout of the current frame (measure): cells across the scroll axis, stride and scroll range.
    private int mCount, mLines, mItemW, mItemH;
    private float mMaxScroll;
    /** Pixels scrolled along the scroll axis, 0..mMaxScroll. */
    private float mScroll;
    /** Fling speed in pixels per frame, decaying each frame. */
    private float mFlingV;

    private int mFocusIndex = -1;

    // Touch state of the current gesture.
    private int mPressIndex = -1;
    /** Bumped by every new press and by its end, so a stale long-press check does nothing. */
    private int mPressSeq;
    private boolean mDragging, mLongPressed;
    private float mDownX, mDownY, mLastX, mLastY, mVelocity;
    private long mLastTime;

    // Opening animation: frame counter running from mAnimFrom to mAnimTo.
    private float mAnimFrame, mAnimFrom, mAnimTo;
    private int mAnimX, mAnimY;
    private boolean mAnimating;

    private final GridDrawArgs mArgs = new GridDrawArgs();
    private final float[] mArc = new float[66];
    private final float[] mRect = new float[4];

    public GLGridView(GLContext context) {
        super(context, 7);
    }

    public void setGridAdapter(IGLGridAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void setOnItemClickListener(IOnItemClickListener l) {
        mClickListener = l;
    }

    public void setItemLongClickListener(IOnItemLongClickListener l) {
        mLongClickListener = l;
    }

    public void setItemChangeListener(IOnItemFocusChangeListener l) {
        mFocusListener = l;
    }

    /** 0 = horizontal scrolling, 1 = vertical. A change starts again at the beginning. */
    public void setScrollMode(int mode) {
        if (mode != mScrollMode) {
            mScrollMode = mode;
            mScroll = 0;
            mFlingV = 0;
        }
    }

    /** 0 = flat cells, 1 = cells on an arc (GridDrawArgs.arcVertex). */
    public void setSlideMode(int mode) {
        mSlideMode = mode;
    }

    /**
     * Curvature of the arc in slide mode 1, VideoSetting's grid radius 0..10: 0 is flat, 10 the most
     * curved, where the cells at the surface's left and right edges lie half the eye distance
     * farther away than the centre.
     */
    public void setRadius(int radius) {
        mRadius = radius;
        invalidate();
    }

    public void setHorizontalScrollBarRes(int track, int thumb) {
        mHTrackRes = track;
        mHThumbRes = thumb;
    }

    public void setVerticalScrollBarRes(int track, int thumb) {
        mVTrackRes = track;
        mVThumbRes = thumb;
    }

    public void setScrollBarSize(int size) {
        mScrollBarSize = size;
    }

    public void setHorizontalSpace(int space) {
        mHSpace = space;
    }

    public void setVerticalSpace(int space) {
        mVSpace = space;
    }

    /**
     * Plays the opening animation: over the frames range[0]..range[1] every cell moves out from the
     * surface pixel (x, y) to its place.
     */
    public void startDiffAnimation(int x, int y, float[] range) {
        mAnimX = x;
        mAnimY = y;
        mAnimFrom = mAnimFrame = range[0];
        mAnimTo = range[1];
        mAnimating = mAnimTo > mAnimFrom;
        invalidate();
    }

    private int contentW() {
        return getWidth() - mPaddingLeft - mPaddingRight;
    }

    private int contentH() {
        return getHeight() - mPaddingTop - mPaddingBottom;
    }

    /** Computes the layout from the adapter and the view rectangle and clamps the scroll to it. */
    private void measure() {
        mItemW = mAdapter == null ? 0 : mAdapter.getItemWidth();
        mItemH = mAdapter == null ? 0 : mAdapter.getItemHeight();
        mCount = mItemW <= 0 || mItemH <= 0 ? 0 : mAdapter.getCount();
        if (mCount == 0) {
            mLines = 1;
            mMaxScroll = mScroll = 0;
            return;
        }
        int sx = mItemW + mHSpace, sy = mItemH + mVSpace;
        mLines = Math.max(1, mScrollMode == 0 ? (contentH() + mVSpace) / sy : (contentW() + mHSpace) / sx);
        int lanes = (mCount + mLines - 1) / mLines;
        float len = mScrollMode == 0 ? lanes * sx - mHSpace - contentW() : lanes * sy - mVSpace - contentH();
        mMaxScroll = Math.max(0, len);
        mScroll = Math.max(0, Math.min(mScroll, mMaxScroll));
    }

    /** Flat rectangle of cell i in surface pixels into mRect (left, top, right, bottom). */
    private void cellRect(int i) {
        int lane = i / mLines, pos = i % mLines;
        float x = getPositionX() + mPaddingLeft, y = getPositionY() + mPaddingTop;
        if (mScrollMode == 0) {
            x += lane * (mItemW + mHSpace) - mScroll;
            y += pos * (mItemH + mVSpace);
        } else {
            x += pos * (mItemW + mHSpace);
            y += lane * (mItemH + mVSpace) - mScroll;
        }
        mRect[0] = x;
        mRect[1] = y;
        mRect[2] = x + mItemW;
        mRect[3] = y + mItemH;
    }

    private boolean cellVisible() {
        return mRect[2] > getPositionX() && mRect[0] < getPositionX() + getWidth()
                && mRect[3] > getPositionY() && mRect[1] < getPositionY() + getHeight();
    }

    /** Depth of the arc at surface pixel x: a parabola through the surface centre, see setRadius. */
    private float arcZ(float px, float w, float d) {
        float t = (px - w / 2) / (w / 2);
        return -mRadius * d / 20f * t * t;
    }

    /**
     * Fills mArc for the flat cell rectangle in mRect. Each column keeps its projected x (its x is
     * pushed out by the depth), so the cells stay over their flat x range and only shrink in height
     * toward the edges; hitTest relies on this.
     */
    private void buildArc(float w, float h) {
        float d = h, cw = (mRect[2] - mRect[0]) / 10;
        for (int c = 0; c <= 10; c++) {
            float px = mRect[0] + c * cw, z = arcZ(px, w, d), x = (px - w / 2) * (d - z) / d;
            int o = 6 * c;
            mArc[o] = mArc[o + 3] = x;
            mArc[o + 1] = h / 2 - mRect[1];
            mArc[o + 4] = h / 2 - mRect[3];
            mArc[o + 2] = mArc[o + 5] = z;
        }
    }

    /** The cell under surface pixel (x, y), or -1. */
    private int hitTest(float x, float y) {
        measure();
        if (mCount == 0) return -1;
        if (mSlideMode == 1) {
            // Undo the arc's perspective: GL y was shrunk by d / (d - z) at this x.
            float w = glContext().glCanvas().getSurfaceWidth(), h = glContext().glCanvas().getSurfaceHeight();
            float z = arcZ(x, w, h);
            y = h / 2 - (h / 2 - y) * (h - z) / h;
        }
        float cx = x - getPositionX() - mPaddingLeft, cy = y - getPositionY() - mPaddingTop;
        if (mScrollMode == 0) cx += mScroll; else cy += mScroll;
        if (cx < 0 || cy < 0) return -1;
        int col = (int) (cx / (mItemW + mHSpace)), row = (int) (cy / (mItemH + mVSpace));
        if (cx - col * (mItemW + mHSpace) >= mItemW || cy - row * (mItemH + mVSpace) >= mItemH) return -1;
        int i;
        if (mScrollMode == 0) {
            i = row < mLines ? col * mLines + row : -1;
        } else {
            i = col < mLines ? row * mLines + col : -1;
        }
        return i < mCount ? i : -1;
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        if (mFlingV != 0) {
            mScroll += mFlingV;
            mFlingV *= 0.95f;
            if (Math.abs(mFlingV) < 0.5f || mScroll <= 0 || mScroll >= mMaxScroll) mFlingV = 0;
        }
        measure();
        float p = 1;
        if (mAnimating) {
            p = (mAnimFrame - mAnimFrom) / (mAnimTo - mAnimFrom);
            p = 1 - (1 - p) * (1 - p);
            mAnimFrame++;
            mAnimating = mAnimFrame <= mAnimTo;
        }
        GL11 gl = canvas.getGL();
        float sw = canvas.getSurfaceWidth(), sh = canvas.getSurfaceHeight();
        GridDrawArgs args = mArgs;
        args.canvas = canvas;
        args.gl = gl;
        args.tm = canvas.getTextureManager();
        args.z = 0;
        // From the lane before the first visible one up to the first lane past the view's end.
        boolean horizontal = mScrollMode == 0;
        int first = Math.max(0, (int) ((mScroll - (horizontal ? mPaddingLeft : mPaddingTop)) / (horizontal ? mItemW + mHSpace : mItemH + mVSpace)) - 1);
        for (int i = first * mLines; i < mCount; i++) {
            cellRect(i);
            if (horizontal ? mRect[0] >= getPositionX() + getWidth() : mRect[1] >= getPositionY() + getHeight()) break;
            if (!cellVisible()) continue;
            if (p < 1) {
                // The cell's centre runs from the tap point to its place.
                float dx = (mRect[0] + mItemW / 2f - mAnimX) * (p - 1), dy = (mRect[1] + mItemH / 2f - mAnimY) * (p - 1);
                mRect[0] += dx;
                mRect[2] += dx;
                mRect[1] += dy;
                mRect[3] += dy;
            }
            args.itemIndex = i;
            args.itemLeft = mRect[0];
            args.itemTop = mRect[1];
            args.itemWidth = mItemW;
            args.itemHeight = mItemH;
            args.isFocused = i == mFocusIndex && isFocused();
            args.isTouchDowm = i == mPressIndex;
            args.arcVertex = null;
            if (mSlideMode == 1) {
                buildArc(sw, sh);
                args.arcVertex = mArc;
                gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                gl.glEnable(GL11.GL_TEXTURE_2D);
                gl.glEnable(GL11.GL_BLEND);
                gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                gl.glColor4f(1, 1, 1, 1);
            }
            gl.glPushMatrix();
            mAdapter.drawItem(args);
            gl.glPopMatrix();
        }
        drawScrollBar(canvas);
        if (mFlingV != 0 || mAnimating) invalidate();
        super.onRender(canvas, left, top);
    }

    /** Track along the edge of the scroll axis and a thumb sized and placed by the visible part. */
    private void drawScrollBar(GLCanvas canvas) {
        int track = mScrollMode == 0 ? mHTrackRes : mVTrackRes, thumb = mScrollMode == 0 ? mHThumbRes : mVThumbRes;
        if (mMaxScroll <= 0 || mScrollBarSize <= 0 || track == 0) return;
        if (mBarTrackRes != track) {
            mBarTrackRes = track;
            mTrackTexture = new ResourceTexture(track, false);
            mThumbTexture = new ResourceTexture(thumb, false);
        }
        int len = mScrollMode == 0 ? getWidth() : getHeight();
        int thumbLen = (int) (len * len / (len + mMaxScroll));
        int thumbPos = (int) ((len - thumbLen) * mScroll / mMaxScroll);
        int x = getPositionX(), y = getPositionY();
        if (mScrollMode == 0) {
            y += getHeight() - mScrollBarSize;
            drawBar(canvas, mTrackTexture, x, y, len, mScrollBarSize);
            drawBar(canvas, mThumbTexture, x + thumbPos, y, thumbLen, mScrollBarSize);
        } else {
            x += getWidth() - mScrollBarSize;
            drawBar(canvas, mTrackTexture, x, y, mScrollBarSize, len);
            drawBar(canvas, mThumbTexture, x, y + thumbPos, mScrollBarSize, thumbLen);
        }
    }

    private void drawBar(GLCanvas canvas, ResourceTexture tex, int x, int y, int w, int h) {
        mBarDrawer.setTexture(tex);
        mBarDrawer.setDrawSize(w, h);
        mBarDrawer.draw(canvas, x, y, 0);
    }

    @Override
    protected boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        float along = mScrollMode == 0 ? x : y;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFlingV = 0;
                mDragging = mLongPressed = false;
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mLastTime = e.getEventTime();
                mVelocity = 0;
                mPressIndex = hitTest(x, y);
                final int seq = ++mPressSeq;
                if (mPressIndex >= 0) {
                    glContext().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (seq != mPressSeq || mPressIndex < 0) return;
                            int index = mPressIndex;
                            mPressIndex = -1;
                            mLongPressed = true;
                            if (mLongClickListener != null) mLongClickListener.onLongItemClick(index, mDownX, mDownY);
                            invalidate();
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLongPressed) break;
                if (!mDragging) {
                    int slop = ViewConfiguration.get(glContext().uiContext()).getScaledTouchSlop();
                    if (Math.hypot(x - mDownX, y - mDownY) <= slop) break;
                    mDragging = true;
                    mPressIndex = -1;
                    mPressSeq++;
                }
                float delta = along - (mScrollMode == 0 ? mLastX : mLastY);
                long dt = e.getEventTime() - mLastTime;
                if (dt > 0) mVelocity = delta / dt;
                mScroll = Math.max(0, Math.min(mScroll - delta, mMaxScroll));
                mLastX = x;
                mLastY = y;
                mLastTime = e.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                // A finger that rested before lifting does not fling.
                if (mDragging && e.getEventTime() - mLastTime < 100) mFlingV = -mVelocity * 16;
                if (!mDragging && !mLongPressed && mPressIndex >= 0 && mClickListener != null) {
                    mClickListener.onItemClick(mPressIndex, x, y);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mPressIndex = -1;
                mPressSeq++;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected boolean onKeyEvent(KeyEvent e) {
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        measure();
        if (mCount == 0) return false;
        int code = e.getKeyCode(), f = mFocusIndex;
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            if (f < 0 || f >= mCount) return false;
            cellRect(f);
            if (mClickListener != null) {
                mClickListener.onItemClick(f, (mRect[0] + mRect[2]) / 2, (mRect[1] + mRect[3]) / 2);
            }
            return true;
        }
        // Within a lane (a column in mode 0, a row in mode 1) the index steps by 1, across lanes by mLines.
        boolean horizontal = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean forward = code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_DOWN;
        if (!horizontal && code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        int n;
        if (f < 0 || f >= mCount) {
            n = 0;
        } else if (horizontal == (mScrollMode == 0)) {
            n = f + (forward ? mLines : -mLines);
            // into a last lane that is not full: its last cell
            if (n >= mCount && (mCount - 1) / mLines > f / mLines) n = mCount - 1;
        } else {
            n = f + (forward ? 1 : -1);
            if (n >= 0 && n / mLines != f / mLines) n = -1;
        }
        if (n < 0 || n >= mCount) return false;
        mFocusIndex = n;
        // Scroll the new cell's lane into view.
        float start = n / mLines * (mScrollMode == 0 ? mItemW + mHSpace : mItemH + mVSpace);
        float size = mScrollMode == 0 ? mItemW : mItemH, view = mScrollMode == 0 ? contentW() : contentH();
        if (start < mScroll) mScroll = start;
        else if (start + size > mScroll + view) mScroll = start + size - view;
        mScroll = Math.max(0, Math.min(mScroll, mMaxScroll));
        if (mFocusListener != null) mFocusListener.onItemFocusChange(f, n);
        invalidate();
        return true;
    }
}
