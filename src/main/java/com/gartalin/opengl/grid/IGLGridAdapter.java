package com.gartalin.opengl.grid;

/**
 * Data source and painter of a GLGridView. Every cell has the same size.
 */
public interface IGLGridAdapter {
    /** Draws one visible cell; called on the GL thread every frame. */
    boolean drawItem(GridDrawArgs args);

    boolean dragItem(int from, int to);

    int getCount();

    int getItemHeight();

    int getItemWidth();

    int hitTest(HitTestArgs args);

    /** (Re)creates the adapter's own textures. Nothing by default. */
    default void initTexture() {
    }
}
