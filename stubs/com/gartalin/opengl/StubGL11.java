package com.gartalin.opengl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stand-in for the device's OpenGL ES 1.1 driver (GL10/GL11/GL11Ext/GL11ExtensionPack), which a
 * JVM under Robolectric does not have. It renders nothing: glGen* hand out fresh names, and it
 * keeps a record of what was drawn and bound so a run or test can see what a frame did. Every
 * other call is accepted and returns 0/false/null (glGetError: GL_NO_ERROR).
 */
public class StubGL11 implements InvocationHandler {
    /** The GL to hand to the renderer callbacks. */
    public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class}, this);
    /** glDrawArrays + glDrawElements calls. */
    public int drawCalls;
    /** Texture last bound with glBindTexture. */
    public int boundTexture;
    /** Buffer last given to glVertexPointer. */
    public Buffer vertexPointer;
    private int mNextName = 1;

    public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
        String name = m.getName();
        if (m.getDeclaringClass() == Object.class) {
            return name.equals("equals") ? proxy == a[0] : name.equals("hashCode")
                    ? System.identityHashCode(proxy) : "StubGL11";
        } else if (name.startsWith("glGen") && a.length == 3 && a[1] instanceof int[]) {
            int[] names = (int[]) a[1];
            for (int i = 0; i < (Integer) a[0]; i++) names[(Integer) a[2] + i] = mNextName++;
        } else if (name.equals("glDrawArrays") || name.equals("glDrawElements")) {
            drawCalls++;
        } else if (name.equals("glBindTexture")) {
            boundTexture = (Integer) a[1];
        } else if (name.equals("glVertexPointer") && a[3] instanceof Buffer) {
            vertexPointer = (Buffer) a[3];
        }
        Class<?> r = m.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        return r == float.class ? (Object) 0f : null;
    }
}
