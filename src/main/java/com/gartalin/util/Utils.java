package com.gartalin.util;

import android.graphics.Bitmap;

public final class Utils {
    /** Passed to Canvas.setBitmap to detach a canvas from its bitmap. */
    public static Bitmap s_nullBitmap = null;

    private Utils() {
    }

    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }
}
