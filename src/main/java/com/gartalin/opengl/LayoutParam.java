package com.gartalin.opengl;

/**
 * The rectangle a view asks its parent for in {@link GLView#onGetLayoutParam}. Values are relative
 * to the parent's area inside its padding. A view that sets nothing is not placed by its parent.
 */
public class LayoutParam {
    /** Unit of setValue: 0 = pixels, 1 = percent of the parent's size. */
    int mUnit;
    boolean mSet;
    int mLeft, mTop, mRight, mBottom;

    public void setUnit(int unit) {
        mUnit = unit;
    }

    public void setValue(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        mSet = true;
    }

    /** Fills the parent's area. */
    public void setFullSize() {
        mUnit = 1;
        setValue(0, 0, 100, 100);
    }

    int toPixels(int value, int parentSize) {
        return mUnit == 0 ? value : value * parentSize / 100;
    }
}
