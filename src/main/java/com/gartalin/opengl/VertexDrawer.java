package com.gartalin.opengl;

import javax.microedition.khronos.opengles.GL11;

/**
 * Draws a texture as a flat quad over a pixel rectangle at a GL depth, with the canvas alpha.
 */
public class VertexDrawer {
    private static final float[] TEX_COORDS = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    private final GLBuffer.FloatBuffer mVertices = new GLBuffer.FloatBuffer();
    private final GLBuffer.FloatBuffer mTexCoords = new GLBuffer.FloatBuffer();
    private final float[] mQuad = new float[12];
    private float mZ;
    private float mWidth;
    private float mHeight;
    private Texture mTexture;

    public VertexDrawer(float z, Texture texture) {
        mZ = z;
        mTexture = texture;
        mTexCoords.put(TEX_COORDS);
    }

    public void setZ(float z) {
        mZ = z;
    }

    public void setDrawSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void setTexture(Texture texture) {
        mTexture = texture;
    }

    /**
     * Binds (uploading if needed) the texture and draws it with its top-left at pixel (x, y),
     * the draw size and depth z. Nothing is drawn when the texture has no image.
     *
     * @param flag unused (always 0)
     */
    public void draw(GLCanvas canvas, int x, int y, int flag) {
        if (mTexture == null || !canvas.getTextureManager().bindForce(mTexture)) return;
        GL11 gl = canvas.getGL();
        float left = x - canvas.getSurfaceWidth() / 2f;
        float top = canvas.getSurfaceHeight() / 2f - y;
        // triangle strip: top-left, bottom-left, top-right, bottom-right
        setVertex(0, left, top);
        setVertex(1, left, top - mHeight);
        setVertex(2, left + mWidth, top);
        setVertex(3, left + mWidth, top - mHeight);
        mVertices.put(mQuad);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        mVertices.glVertexPointer(3);
        mTexCoords.glTexturePointer();
        float alpha = canvas.getAlpha();
        // bitmaps are premultiplied, so all four channels are scaled
        gl.glColor4f(alpha, alpha, alpha, alpha);
        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    private void setVertex(int i, float x, float y) {
        mQuad[i * 3] = x;
        mQuad[i * 3 + 1] = y;
        mQuad[i * 3 + 2] = mZ;
    }
}
