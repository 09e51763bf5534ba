package com.gartalin.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gartalin.opengl.GLContext;

import java.util.ArrayList;

/**
 * A stack of scenes; the top one is the one on screen and gets the menu, back and results.
 * Scenes are created and driven on the UI thread with the render lock held.
 */
public class SceneManager {
    private static final String KEY_STACK = "scene_manager_stack";

    private final Activity mActivity;
    private final GLContext mGlContext;
    private final ArrayList<Scene> mStack = new ArrayList<Scene>();
    private boolean mResumed;

    public SceneManager(Activity activity, GLContext glContext) {
        mActivity = activity;
        mGlContext = glContext;
    }

    public void startScene(Class<? extends Scene> klass, Bundle data) {
        startSceneForResult(klass, -1, data);
    }

    /**
     * May be called from any thread (the grid's click callbacks run on the GL thread): scenes build
     * Handlers and touch the action bar, so the start runs on the UI thread.
     */
    public void startSceneForResult(final Class<? extends Scene> klass, final int requestCode,
            final Bundle data) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mGlContext.lockRenderThread();
                try {
                    push(klass, requestCode, data, null);
                } finally {
                    mGlContext.unlockRenderThread();
                }
            }
        });
    }

    private void push(Class<? extends Scene> klass, int requestCode, Bundle data,
            Bundle storedState) {
        Scene scene;
        try {
            scene = klass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create scene " + klass, e);
        }
        scene.mActivity = mActivity;
        scene.mData = data;
        scene.mRequestCode = requestCode;
        Scene below = top();
        if (mResumed && below != null) {
            below.onPause(false);
        }
        mStack.add(scene);
        scene.onCreate(mGlContext, data, storedState);
        if (mResumed) {
            scene.onResume();
        }
        // The new top scene builds the options menu.
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Pops the scene; the one below gets its result (when it was started for one) and is resumed.
     * Finishing the last scene finishes the activity.
     */
    public void finishScene(Scene scene) {
        mGlContext.lockRenderThread();
        try {
            int index = mStack.indexOf(scene);
            if (index < 0) {
                return;
            }
            boolean isTop = index == mStack.size() - 1;
            mStack.remove(index);
            if (mResumed && isTop) {
                scene.onPause(true);
            }
            scene.onDestroy();
            Scene below = top();
            if (below == null) {
                mActivity.finish();
            } else if (isTop) {
                if (scene.mRequestCode >= 0) {
                    below.onSceneResult(scene.mRequestCode, scene.mResultCode, scene.mResultData);
                }
                if (mResumed) {
                    below.onResume();
                }
                mActivity.invalidateOptionsMenu();
            }
        } finally {
            mGlContext.unlockRenderThread();
        }
    }

    private Scene top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    public int getStateCount() {
        return mStack.size();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Scene top = top();
        return top != null && top.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Scene top = top();
        return top != null && top.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        Scene top = top();
        if (top != null) {
            top.onBackPressed(this);
        }
    }

    public void resume() {
        mResumed = true;
        Scene top = top();
        if (top != null) {
            top.onResume();
        }
    }

    public void pause() {
        mResumed = false;
        Scene top = top();
        if (top != null) {
            top.onPause(false);
        }
    }

    // Destroys every scene, top first.
    public void destroy() {
        mGlContext.lockRenderThread();
        try {
            while (!mStack.isEmpty()) {
                mStack.remove(mStack.size() - 1).onDestroy();
            }
        } finally {
            mGlContext.unlockRenderThread();
        }
    }

    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        mGlContext.lockRenderThread();
        try {
            Scene top = top();
            if (top != null) {
                top.onSceneResult(requestCode, resultCode, data);
            }
        } finally {
            mGlContext.unlockRenderThread();
        }
    }

    /**
     * Every scene hears it, top first; a scene may finish itself (and resume the one below) while
     * handling it.
     */
    public void onMountDevice(int dev, int state) {
        mGlContext.lockRenderThread();
        try {
            ArrayList<Scene> scenes = new ArrayList<Scene>(mStack);
            for (int i = scenes.size() - 1; i >= 0; i--) {
                if (mStack.contains(scenes.get(i))) {
                    scenes.get(i).onMountDevice(dev, state);
                }
            }
        } finally {
            mGlContext.unlockRenderThread();
        }
    }

    // Saves each scene's class, data and request code, bottom first.
    public void saveToState(Bundle outState) {
        ArrayList<Bundle> stack = new ArrayList<Bundle>();
        for (Scene scene : mStack) {
            Bundle b = new Bundle();
            b.putString("class", scene.getClass().getName());
            b.putBundle("data", scene.mData);
            b.putInt("request", scene.mRequestCode);
            stack.add(b);
        }
        outState.putParcelableArrayList(KEY_STACK, stack);
    }

    /**
     * Rebuilds the saved stack after recreation; each scene gets its saved data as data and as
     * stored state.
     */
    public void restoreFromState(Bundle state) {
        ArrayList<Bundle> stack = state.getParcelableArrayList(KEY_STACK);
        for (Bundle b : stack) {
            try {
                Class<? extends Scene> klass = Class.forName(b.getString("class"))
                        .asSubclass(Scene.class);
                push(klass, b.getInt("request"), b.getBundle("data"), b.getBundle("data"));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
