package com.gartalin.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gartalin.opengl.GLContext;

/**
 * One screen of the activity, kept on the SceneManager's stack. SceneManager creates scenes
 * reflectively on the UI thread, sets mActivity and the data, then calls onCreate.
 */
public abstract class Scene {
    protected Activity mActivity;

    Bundle mData;
    // Request code this scene was started for, -1 when no result is wanted.
    int mRequestCode = -1;
    int mResultCode = Activity.RESULT_CANCELED;
    Intent mResultData;

    public Bundle getData() {
        return mData;
    }

    /**
     * The result handed to the scene below through onSceneResult when this scene finishes.
     */
    public void setSceneResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    protected abstract void onCreate(GLContext glContext, Bundle data, Bundle storedState);

    protected void onResume() {
    }

    protected void onPause(boolean goingToBeDestoried) {
    }

    protected void onDestroy() {
    }

    protected boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // Back finishes this scene by default.
    protected void onBackPressed(SceneManager manager) {
        manager.finishScene(this);
    }

    protected void onSceneResult(int requestCode, int resultCode, Intent data) {
    }

    // dev 0 internal, 1 SD card, 2 USB; state 1 mounted, 3 ejected.
    protected void onMountDevice(int dev, int state) {
    }
}
