package com.gartalin.opengl.grid;

/**
 * Argument of IGLGridAdapter.hitTest. The adapters answer 0 without reading it; GLGridView
 * hit-tests the cells itself.
 */
public class HitTestArgs {
}
