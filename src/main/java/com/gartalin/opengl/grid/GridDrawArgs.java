package com.gartalin.opengl.grid;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.TextureManager;

import javax.microedition.khronos.opengles.GL11;

/**
 * What GLGridView hands the adapter for one visible cell of the current frame. The cell rectangle is
 * in surface pixels (origin top-left, y down).
 */
public class GridDrawArgs {
    public GLCanvas canvas;
    public GL11 gl;
    public TextureManager tm;
    public int itemIndex;
    public float itemLeft, itemTop, itemWidth, itemHeight;
    /** GL depth of the cell; 0 is the plane where one GL unit is one pixel. */
    public float z;
    public boolean isFocused;
    /** The cell is pressed (finger down on it, not yet a drag). */
    public boolean isTouchDowm;
    /**
     * Slide mode 1 only, otherwise null: 11 columns left to right across the cell, each (top x,y,z,
     * bottom x,y,z) in GL units with y up, for a GL_TRIANGLE_STRIP.
     */
    public float[] arcVertex;
}
