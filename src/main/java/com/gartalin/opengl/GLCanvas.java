package com.gartalin.opengl;

import android.content.Context;

import javax.microedition.khronos.opengles.GL11;

/**
 * What a view draws with: the GL of the running renderer callback, the surface size, the texture
 * manager and a global alpha that {@link VertexDrawer} applies.
 * <p>
 * Each frame starts with the fixed projection: a frustum with the eye at D = surface height
 * pixels from the z = 0 plane (near D/10, far 10 D), on which one GL unit is one pixel,
 * x = px - W/2 and y = H/2 - py; modelview = translate(0, 0, -D).
 */
public class GLCanvas {
    private static GL11 sCurrentGL;

    private final TextureManager mTextureManager;
    private GL11 mGL;
    private int mWidth;
    private int mHeight;
    private float mAlpha = 1f;

    GLCanvas(Context context) {
        mTextureManager = new TextureManager(context);
    }

    /** The GL of the renderer callback that is running. */
    static GL11 currentGL() {
        return sCurrentGL;
    }

    void setGL(GL11 gl) {
        mGL = gl;
        sCurrentGL = gl;
    }

    void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Viewport, clear, the fixed projection and the drawing states every frame starts from. */
    void beginFrame() {
        GL11 gl = mGL;
        gl.glViewport(0, 0, mWidth, mHeight);
        gl.glClearColor(0f, 0f, 0f, 1f);
        gl.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        float d = mHeight;
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-mWidth / 20f, mWidth / 20f, -mHeight / 20f, mHeight / 20f, d / 10, d * 10);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(0f, 0f, -d);
        gl.glEnable(GL11.GL_BLEND);
        gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(1f, 1f, 1f, 1f);
        mAlpha = 1f;
    }

    public int getSurfaceWidth() {
        return mWidth;
    }

    public int getSurfaceHeight() {
        return mHeight;
    }

    public GL11 getGL() {
        return mGL;
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }
}
