package com.gartalin.stubs;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the screen's pixels: under Robolectric a bitmap holds no glyphs, so this canvas keeps
 * the text that the app draws into its textures (tile titles, video details), in drawing order, for a
 * run or test to read what the GL screen shows.
 */
@Implements(Canvas.class)
public class ShadowTextCanvas extends ShadowLegacyCanvas {
    public static final List<String> TEXT = Collections.synchronizedList(new ArrayList<String>());
    /** The text size that each text was last drawn at. */
    public static final Map<String, Float> SIZE = new ConcurrentHashMap<String, Float>();

    @Implementation
    @Override
    protected void drawText(String text, float x, float y, Paint paint) {
        super.drawText(text, x, y, paint);
        TEXT.add(text);
        SIZE.put(text, paint.getTextSize());
    }
}
