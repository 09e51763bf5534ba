/*
 * Runs scenes through SceneManager on a Robolectric activity and checks lifecycle order through a
 * shared text log. Scenes A and B log each callback with their class name and add themselves to
 * sScenes on creation, so tests reach a created scene by its order there. The GLContext given to
 * the manager is a proxy whose every call returns null.
 */
package com.gartalin.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gartalin.opengl.GLContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    /**
     * Static so scenes built by the manager, which holds no reference to the test, can write to
     * them; the instance initializer empties both before each test.
     */
    static ArrayList<String> sLog = new ArrayList<String>();
    static ArrayList<Scene> sScenes = new ArrayList<Scene>();

    public static class A extends Scene {
        void log(String s) {
            sLog.add(getClass().getSimpleName() + s);
        }

        /**
         * Fails the test if the manager creates a scene off the main thread.
         */
        protected void onCreate(GLContext gl, Bundle data, Bundle stored) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            sScenes.add(this);
            log(" create " + data.getInt("k"));
        }
        protected void onResume() { log(" resume"); }
        protected void onPause(boolean d) { log(" pause " + d); }
        protected void onDestroy() { log(" destroy"); }
        protected void onSceneResult(int req, int res, Intent d) { log(" result " + req + " " + res); }
    }

    public static class B extends A {}

    static Bundle data(int k) {
        Bundle b = new Bundle();
        b.putInt("k", k);
        return b;
    }

    {
        sLog.clear();
        sScenes.clear();
    }

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final GLContext mGl = (GLContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GLContext.class}, (p, m, a) -> null);
    private final SceneManager sm = new SceneManager(mActivity, mGl);

    @Test
    public void resultGoesBelowAndLastFinishEndsActivity() {
        sm.startScene(A.class, data(1));
        sm.resume();
        // With the manager resumed, starting B pauses A with false and resumes B; A stays on the
        // stack below.
        sm.startSceneForResult(B.class, 7, data(2));
        sScenes.get(1).setSceneResult(2, null);
        // Back finishes B with pause true and destroy, then result 7, 2 reaches A before A
        // resumes.
        sm.onBackPressed();
        assertEquals(1, sm.getStateCount());
        // Back on the last scene pauses and destroys it and finishes the activity.
        sm.onBackPressed();
        assertTrue(mActivity.isFinishing());
        assertEquals("[A create 1, A resume, A pause false, B create 2, B resume, B pause true, B destroy,"
                + " A result 7 2, A resume, A pause true, A destroy]", sLog.toString());
    }

    @Test
    public void startFromAnotherThreadRunsOnUiThread() throws Exception {
        // Called off the main thread, the start is posted, so the stack stays empty until the main
        // looper runs.
        Thread t = new Thread(() -> sm.startSceneForResult(A.class, 1, data(3)));
        t.start();
        t.join();
        assertEquals(0, sm.getStateCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sm.getStateCount());
    }

    @Test
    public void restoreRebuildsStack() {
        sm.startScene(A.class, data(1));
        // The manager is never resumed here, so the log holds no resume or pause lines.
        sm.startSceneForResult(B.class, 5, data(2));
        Bundle state = new Bundle();
        sm.saveToState(state);
        sLog.clear();
        SceneManager restored = new SceneManager(mActivity, mGl);
        // Recreates A then B from the bundle as sScenes 2 and 3; finishing restored B hands
        // request 5 to restored A with result 0, since none was set.
        restored.restoreFromState(state);
        restored.finishScene(sScenes.get(3));
        assertEquals("[A create 1, B create 2, B destroy, A result 5 0]", sLog.toString());
    }
}
