/*
 * Drives GLGridView through GLMainView's frame, touch and key entry points, and checks cell
 * positions and listener events. Each frame the adapter records every drawn cell, and any arc
 * vertices, by index, while the three listeners log clicks, long clicks and focus changes as text.
 * Expected values are worked out from ten 100x100 cells spaced 10 px in a 400x250 grid, so
 * changing the sizes in setUp shifts every expected number.
 */
package com.gartalin.opengl.grid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.gartalin.opengl.GLMainView;
import com.gartalin.opengl.StubGL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** A 400x300 surface, the grid at (0,50) 400x250, ten 100x100 cells 10 px apart. */
@RunWith(RobolectricTestRunner.class)
public class GLGridViewTest {
    StubGL11 mGL = new StubGL11();
    GLMainView mMain;
    GLGridView mGrid;
    /** index -> left, top, focused, pressed of the last frame; arcs alike. */
    TreeMap<Integer, float[]> mCells = new TreeMap<>();
    TreeMap<Integer, float[]> mArcs = new TreeMap<>();
    List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mMain = new GLMainView(RuntimeEnvironment.getApplication(), null);
        mMain.onSurfaceCreated(mGL.gl, null);
        mMain.onSurfaceChanged(mGL.gl, 400, 300);
        mGrid = new GLGridView(mMain);
        mGrid.setGridAdapter(new IGLGridAdapter() {
            public boolean drawItem(GridDrawArgs a) {
                mCells.put(a.itemIndex, new float[] {a.itemLeft, a.itemTop, a.isFocused ? 1 : 0, a.isTouchDowm ? 1 : 0});
                if (a.arcVertex != null) mArcs.put(a.itemIndex, a.arcVertex.clone());
                return false;
            }
            public boolean dragItem(int from, int to) { return false; }
            public int getCount() { return 10; }
            public int getItemHeight() { return 100; }
            public int getItemWidth() { return 100; }
            public int hitTest(HitTestArgs args) { return 0; }
        });
        mGrid.setOnItemClickListener((i, x, y) -> mEvents.add("click " + i + " " + x + " " + y));
        mGrid.setItemLongClickListener((i, x, y) -> mEvents.add("long " + i + " " + x + " " + y));
        mGrid.setItemChangeListener((o, n) -> mEvents.add("focus " + o + " " + n));
        mGrid.setHorizontalSpace(10);
        mGrid.setVerticalSpace(10);
        mMain.glRootView().addView(mGrid);
        // The grid starts at y 50, so row tops fall at 50, 160 and 270.
        mGrid.layoutWH(0, 50, 400, 250);
    }

    /**
     * Clears the records first so each map holds only the cells drawn in this frame.
     */
    void frame() {
        mCells.clear();
        mArcs.clear();
        mMain.onDrawFrame(mGL.gl);
    }

    void touch(int action, long t, float x, float y) {
        mMain.onTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0));
    }

    /**
     * Down and up 50 ms apart at one point, which the grid takes as a tap.
     */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_UP, 50, x, y);
    }

    @Test
    public void layoutOfBothScrollModes() {
        frame(); // horizontal: 2 rows, columns run on; columns 0..3 reach into the view
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", mCells.keySet().toString());
        // Cell 3 is column 1, row 1: left 0+110, top 50+110, neither focused nor pressed.
        assertArrayEquals(new float[] {110, 160, 0, 0}, mCells.get(3), 0);
        assertTrue(mArcs.isEmpty());
        mGrid.setScrollMode(1); // vertical: 3 columns, rows run on; rows 0..2 reach into the view
        frame();
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8]", mCells.keySet().toString());
        // In vertical mode cells fill rows, so cell 4 is column 1, row 1, again at 110, 160.
        assertArrayEquals(new float[] {110, 160, 0, 0}, mCells.get(4), 0);
    }

    @Test
    public void tapClicksTheCellUnderItOnly() {
        // Cell 3 spans x 110..210 and y 160..260, so (115,165) lands inside it; the click reports
        // the raw touch point.
        tap(115, 165);
        tap(105, 60); // the space between cells 0 and 2
        assertEquals("[click 3 115.0 165.0]", mEvents.toString());
    }

    @Test
    public void dragScrollsInsteadOfClickingAndFlingStopsAtTheEnd() {
        touch(MotionEvent.ACTION_DOWN, 0, 300, 100);
        touch(MotionEvent.ACTION_MOVE, 10, 250, 100);
        touch(MotionEvent.ACTION_MOVE, 20, 200, 100);
        // The 100 px drag left moves column 1 from x 110 to 10.
        frame();
        assertEquals(10, mCells.get(2)[0], 0);
        touch(MotionEvent.ACTION_UP, 25, 200, 100);
        for (int i = 0; i < 30; i++) frame();
        // content 540 wide in a 400 view: the fling ends at 140
        assertEquals(-30, mCells.get(2)[0], 0);
        // Neither the drag nor its release counted as a click.
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void longPressFiresOnceHeldAndNotAfterADrag() {
        touch(MotionEvent.ACTION_DOWN, 0, 115, 165);
        frame();
        // Holding on cell 3 marks it pressed in the next frame.
        assertEquals(1, mCells.get(3)[3], 0);
        // Letting 600 ms pass on the main looper fires the long click; the release afterwards adds
        // no click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        frame();
        touch(MotionEvent.ACTION_UP, 700, 115, 165);
        assertEquals("[long 3 115.0 165.0]", mEvents.toString());
        touch(MotionEvent.ACTION_DOWN, 800, 115, 165);
        // Moving 65 px down before the delay cancels the pending long press, so the log keeps its
        // single entry.
        touch(MotionEvent.ACTION_MOVE, 810, 115, 230);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        frame();
        assertEquals(1, mEvents.size());
    }

    @Test
    public void dpadMovesFocusIntoViewAndEnterClicks() {
        mGrid.requestFocus();
        int[] keys = {22, 22, 22, 22, 22, 20, 20, 22}; // right x5, down x2, right
        boolean[] handled = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            handled[i] = mGrid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
        }
        // In horizontal mode right steps a column, adding 2 to the index, and down steps a row;
        // the second down from bottom-row cell 9 and the right from the last column return false
        // and leave focus where it is.
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, false, false}, handled);
        // Focus starts at -1, so the first key focuses cell 0.
        assertEquals("[focus -1 0, focus 0 2, focus 2 4, focus 4 6, focus 6 8, focus 8 9]", mEvents.toString());
        frame();
        assertArrayEquals(new float[] {300, 160, 1, 0}, mCells.get(9), 0); // scrolled by 140
        mEvents.clear();
        // Enter clicks the focused cell at its centre, 300+50 and 160+50.
        mGrid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("[click 9 350.0 210.0]", mEvents.toString());
    }

    @Test
    public void arcFollowsTheRadiusAndIsHitAsDrawn() {
        mGrid.setSlideMode(1);
        frame();
        float[] flat = mArcs.get(6); // radius 0: flat, cell 6 at x 330..430, y 50..150
        // Arc vertices use coordinates centred on the 400x300 surface with y up, so top-left x
        // 330, y 50 becomes 130, 100 and the bottom at y 150 becomes 0; each six-float group holds
        // a top and a bottom vertex.
        assertArrayEquals(new float[] {130, 100, 0, 130, 0, 0}, java.util.Arrays.copyOf(flat, 6), 0);
        mGrid.setRadius(5);
        frame();
        float z5 = mArcs.get(6)[2];
        mGrid.setRadius(10);
        frame();
        float[] a = mArcs.get(6);
        assertTrue(z5 < 0 && a[2] < z5 && a[62] < a[2]); // deeper with the radius and toward the edge
        for (int c = 0; c <= 10; c++) { // projection keeps the flat x
            // Eleven top vertices step 10 px across the cell; dividing by 300 minus z with
            // distance 300 brings each back to its flat x, so c 10 maps to 230.
            assertEquals(130 + 10 * c, a[6 * c] * 300 / (300 - a[6 * c + 2]), 1e-3);
        }
        tap(380, 60); // flat cell 6, but the arc's cell 6 is shorter there
        tap(380, 158); // the flat gap, but the arc's cell 7
        // Only the second tap clicks, reporting cell 7 because hits follow the arc.
        assertEquals("[click 7 380.0 158.0]", mEvents.toString());
    }
}
