package com.gartalin.opengl;

import javax.microedition.khronos.opengles.GL11;

/**
 * Client-side vertex data handed to GL. The GL used is the one of the renderer callback that is
 * running ({@link GLCanvas#currentGL()}).
 */
public class GLBuffer {

    /**
     * A float array kept in a direct buffer. put may run on any thread; the pointer calls run on
     * the GL thread.
     */
    public static class FloatBuffer {
        private java.nio.FloatBuffer mBuffer;

        /** Replaces the contents with values. */
        public void put(float[] values) {
            if (mBuffer == null || mBuffer.capacity() < values.length) {
                mBuffer = Utils.allocFloatBuffer(values);
            } else {
                mBuffer.clear();
                mBuffer.put(values);
                mBuffer.flip();
            }
        }

        /** Uses the contents as the vertex array, size floats per vertex. */
        public void glVertexPointer(int size) {
            GLCanvas.currentGL().glVertexPointer(size, GL11.GL_FLOAT, 0, mBuffer);
        }

        /** Uses the contents as the texture coordinate array, (u, v) per vertex. */
        public void glTexturePointer() {
            GLCanvas.currentGL().glTexCoordPointer(2, GL11.GL_FLOAT, 0, mBuffer);
        }
    }
}
