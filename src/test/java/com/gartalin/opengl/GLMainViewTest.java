/*
 * Drives GLMainView with a stub GL, calling onSurfaceCreated, onSurfaceChanged and onDrawFrame by
 * hand in place of a render thread. The tests check that posted runnables run inside frames once
 * their delay has passed, and that they run with the render lock held. Idle listeners must run
 * only on frames with nothing pending. Layout params must place children inside the root's
 * padding, and a touch gesture must stay with the view that took its down event. mLog records what
 * ran, in order.
 */
package com.gartalin.opengl;

import static org.junit.Assert.*;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GLMainViewTest {
    private final StubGL11 mStub = new StubGL11();
    private GLMainView mView;
    private final ArrayList<String> mLog = new ArrayList<String>();

    @Before
    public void setUp() {
        mView = new GLMainView(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * Creates the surface, then sizes it to 800x480, the size the layout numbers below come from.
     */
    private void surface() {
        mView.onSurfaceCreated(mStub.gl, null);
        mView.onSurfaceChanged(mStub.gl, 800, 480);
    }

    private Runnable log(final String s) {
        return new Runnable() {
            public void run() {
                mLog.add(s);
            }
        };
    }

    @Test
    public void postedWorkRunsInFramesOnceDueWithLockHeld() throws Exception {
        // Posted before any surface exists: it waits for the first frame.
        mView.postRunnable(log("early"), 0); // before the surface exists
        mView.postRunnable(log("late"), 100);
        final Thread other = new Thread() {
            public void run() {
                mView.lockRenderThread();
                mLog.add("other");
                mView.unlockRenderThread();
            }
        };
        mView.postRunnable(new Runnable() {
            public void run() {
                mView.lockRenderThread(); // reentrant on the GL thread
                // Posted during a frame, so it runs on the next frame, not this one.
                mView.postRunnable(log("next"), 0);
                other.start();
                try {
                    // other blocks on the lock this frame holds, so waiting at most 200 ms lets
                    // "in" be logged before "other".
                    other.join(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                mLog.add("in");
                mView.unlockRenderThread();
            }
        }, 0);
        surface();
        // Creating and sizing the surface alone runs nothing.
        assertTrue(mLog.isEmpty());
        mView.onDrawFrame(mStub.gl);
        // other can finish only after the frame releases the lock.
        other.join(2000);
        assertEquals("[early, in, other]", mLog.toString());
        mView.onDrawFrame(mStub.gl);
        assertEquals("[early, in, other, next]", mLog.toString());
        // "late" was due 100 ms after posting; it runs only once the clock is advanced that far.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        mView.onDrawFrame(mStub.gl);
        assertEquals("[early, in, other, next, late]", mLog.toString());
    }

    @Test
    public void idleListenersRunOnlyWithNothingPendingAndFalseRemoves() {
        GLContext.GLIdleListener keep = new GLContext.GLIdleListener() {
            public boolean onGLIdle(GLContext root, GLCanvas canvas) {
                mLog.add("keep");
                return true;
            }
        };
        mView.addIdleListener(keep);
        // Added twice, yet the log shows "keep" once per idle frame.
        mView.addIdleListener(keep);
        mView.addIdleListener(new GLContext.GLIdleListener() {
            public boolean onGLIdle(GLContext root, GLCanvas canvas) {
                mLog.add("once");
                return false;
            }
        });
        surface();
        mView.postRunnable(new Runnable() {
            public void run() {
                // Invalidating asks for another frame, so the frame running this is not idle.
                mView.glRootView().invalidate();
            }
        }, 0);
        mView.onDrawFrame(mStub.gl); // a frame was requested: not idle
        assertTrue(mLog.isEmpty());
        mView.onDrawFrame(mStub.gl);
        mView.onDrawFrame(mStub.gl);
        // First idle frame: keep, then once, which returns false and is removed. Second idle
        // frame: keep only.
        assertEquals("[keep, once, keep]", mLog.toString());
    }

    @Test
    public void layoutParamsPlaceChildren() {
        GLView root = mView.glRootView();
        root.setPadding(5, 5, 5, 5);
        GLView full = new GLView(mView, 7) {
            protected void onGetLayoutParam(LayoutParam p) {
                p.setFullSize();
            }

            protected void onLayout(boolean changed) {
                mLog.add("full " + changed);
            }
        };
        GLView pixels = new GLView(mView, 7) {
            protected void onGetLayoutParam(LayoutParam p) {
                p.setUnit(0);
                p.setValue(10, 20, 86, 96);
            }
        };
        GLView own = new GLView(mView, 7);
        own.layoutWH(1, 2, 3, 4);
        root.addView(full);
        root.addView(own);
        surface();
        root.addView(pixels); // added after the layout: placed before the next frame renders
        mView.onDrawFrame(mStub.gl);
        // Only full overrides onLayout, and it ran once with changed true.
        assertEquals("[full true]", mLog.toString());
        // full fills the padded area: 800 - 2*5 = 790 wide and 480 - 2*5 = 470 high, at (5, 5).
        assertArrayEquals(new int[] {5, 5, 790, 470}, rect(full));
        // Unit 0 values are offsets from the padded area: x = 5 + 10 = 15, y = 5 + 20 = 25, width
        // 86 - 10 = 76, height 96 - 20 = 76.
        assertArrayEquals(new int[] {15, 25, 76, 76}, rect(pixels));
        // own has no layout params and keeps the rectangle it set itself.
        assertArrayEquals(new int[] {1, 2, 3, 4}, rect(own));
    }

    @Test
    public void gestureStaysWithViewThatTookDown() {
        GLView root = mView.glRootView();
        GLView[] kids = new GLView[3];
        for (int i = 0; i < 3; i++) {
            final String name = "v" + i;
            kids[i] = new GLView(mView, 7) {
                protected boolean onTouchEvent(android.view.MotionEvent e) {
                    mLog.add(name + ":" + e.getActionMasked());
                    return true;
                }
            };
            kids[i].layoutWH(0, 0, 100, 100);
            root.addView(kids[i]);
        }
        // With v2 hidden, v1 is the top-most visible child at every point.
        kids[2].setVisibility(false);
        surface();
        mView.dispatchTouchEvent(ev(0, 50)); // DOWN: top-most visible child
        mView.dispatchTouchEvent(ev(2, 500)); // MOVE outside it
        mView.dispatchTouchEvent(ev(1, 500));
        mView.dispatchTouchEvent(ev(2, 50)); // no gesture: MOVE goes by position
        // DOWN (0), the MOVE (2) outside and UP (1) all go to v1; the last MOVE comes with no
        // gesture and reaches v1 by its position.
        assertEquals("[v1:0, v1:2, v1:1, v1:2]", mLog.toString());
    }

    private static android.view.MotionEvent ev(int action, float x) {
        // Down and event times are 0, y is fixed at 50 and the meta state is 0.
        return android.view.MotionEvent.obtain(0, 0, action, x, 50, 0);
    }

    private static int[] rect(GLView v) {
        return new int[] {v.getPositionX(), v.getPositionY(), v.getWidth(), v.getHeight()};
    }
}
