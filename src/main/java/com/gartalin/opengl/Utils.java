package com.gartalin.opengl;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * GL helpers.
 */
public final class Utils {
    private Utils() {
    }

    /** A direct, native-order buffer holding values, positioned at 0, as GL pointers need. */
    public static FloatBuffer allocFloatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values);
        fb.position(0);
        return fb;
    }

    /** Logs, with the caller's stack, any error GL has recorded. */
    public static void checkGLError(GL11 gl) {
        int error = gl.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            Log.e("GLUtils", "GL error 0x" + Integer.toHexString(error), new Throwable());
        }
    }
}
