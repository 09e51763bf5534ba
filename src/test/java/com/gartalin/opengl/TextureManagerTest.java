/*
 * Checks how TextureManager times texture uploads and how VertexDrawer turns pixel rectangles into
 * GL vertices, against a GL object that records the bound texture, draw calls and vertex pointer.
 * setUp gives each test a new 800x480 GLCanvas, and the texture manager under test is that
 * canvas's own. A plain bind of an unloaded texture only queues it, while bindForce, prime with
 * true and uploadScheduled load at once; onContextCreated drops every upload, and between
 * bindForceAllTexture and unBindForceAllTexture a plain bind loads immediately.
 */
package com.gartalin.opengl;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {
    private final StubGL11 mStub = new StubGL11();
    private GLCanvas mCanvas;
    private TextureManager mTm;

    /**
     * Counts calls to load so a test can tell whether an upload really read the bitmap; with empty
     * set, load returns null, the case of a texture with no image.
     */
    static class Tex extends Texture {
        int loads;
        boolean empty;

        protected Bitmap load(Context context) {
            loads++;
            return empty ? null : Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        }
    }

    @Before
    public void setUp() {
        mCanvas = new GLCanvas(RuntimeEnvironment.getApplication());
        mCanvas.setGL(mStub.gl);
        mCanvas.setSize(800, 480);
        mTm = mCanvas.getTextureManager();
    }

    @Test
    public void bindSchedulesBindForceAndPrimeTrueUploadNow() {
        Tex a = new Tex(), b = new Tex(), c = new Tex(), none = new Tex();
        none.empty = true;
        // Not uploaded yet, so bind returns false and only queues a; prime with false queues c
        // without loading, as the zero load count then shows.
        assertFalse(mTm.bind(a));
        mTm.prime(c, false);
        assertEquals(0, a.loads + c.loads);
        assertTrue(mTm.bindForce(b));
        assertEquals(b.mId, mStub.boundTexture);
        // Uploads a and c, both queued before, so the later bind of a succeeds with a single load.
        assertTrue(mTm.uploadScheduled());
        assertTrue(a.isUploaded() && c.isUploaded());
        assertTrue(mTm.bind(a));
        assertEquals(a.mId, mStub.boundTexture);
        assertEquals(1, a.loads);

        Tex d = new Tex();
        mTm.prime(d, true);
        assertTrue(d.isUploaded());
        // A null bitmap makes both binds fail, and uploadScheduled then reports false.
        assertFalse(mTm.bindForce(none));
        assertFalse(mTm.bind(none));
        assertFalse(mTm.uploadScheduled());

        TextureManager.onContextCreated(); // names of the old context are gone
        assertFalse(a.isUploaded());
        mTm.bindForceAllTexture();
        assertTrue(mTm.bind(a));
        mTm.unBindForceAllTexture();
        assertFalse(mTm.bind(b));
    }

    @Test
    public void vertexDrawerMapsPixelRectToGL() {
        VertexDrawer drawer = new VertexDrawer(-2f, null);
        drawer.setDrawSize(100f, 50f);
        drawer.setTexture(new Tex());
        // Worked mapping: the origin moves to the centre of 800x480 and y turns upward, so x 10
        // becomes -390, right edge 110 becomes -290, top 20 becomes 220 and bottom 70 becomes 170,
        // all at z -2; the strip runs top-left, bottom-left, top-right, bottom-right.
        drawer.draw(mCanvas, 10, 20, 0);
        assertEquals(1, mStub.drawCalls);
        FloatBuffer v = (FloatBuffer) mStub.vertexPointer;
        float[] got = new float[12];
        v.get(got);
        assertArrayEquals(new float[] {-390, 220, -2, -390, 170, -2, -290, 220, -2, -290, 170, -2},
                got, 0f);
    }
}
