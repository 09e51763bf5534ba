/*
 * Checks ImageMan.loadMem on a real 400x300 PNG: full size with no bounds, one halving for 100x100
 * bounds, and null for bytes that do not decode.
 */
package com.gartalin.media;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: garbage must fail
public class ImageManTest {
    @Test
    public void decodesNaturalOrSampledAndNullOnGarbage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();
        // With zero bounds the bitmap keeps its full width of 400.
        Bitmap b = ImageMan.loadMem(png, 0, png.length, 0, 0, 1);
        assertEquals(400, b.getWidth());
        // Halved once: a quarter (100x75) would fall below the 100x100 asked for.
        b = ImageMan.loadMem(png, 0, png.length, 100, 100, 262422);
        assertEquals(200, b.getWidth());
        assertEquals(150, b.getHeight());
        // Three arbitrary bytes give null rather than an exception.
        assertNull(ImageMan.loadMem(new byte[] {1, 2, 3}, 0, 3, 100, 100, 0));
    }
}
