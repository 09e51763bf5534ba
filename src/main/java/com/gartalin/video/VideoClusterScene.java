/*
 * Runs the video cluster screen. It places a GL grid view in the root view, wires the action-bar
 * spinners to the grid adapter, and switches between normal browsing and a multi-select mode with
 * select-all and delete actions. The current device and sort type live in mCurrentDev and
 * mCurrentType: onCreate restores them from VideoSetting, onPause writes them back, and
 * ActionBarClusterRunner changes them when a spinner moves. Adapter reloads are posted with
 * postRunnable, while action-bar and menu updates go through postUIThreadRunnable.
 * invalidateOptionsMenu rebuilds the menu whenever the mode or the select-all state changes, and
 * onCreateOptionsMenu reads both fields to choose its layout.
 */
package com.gartalin.video;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.res.CommRes;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;
import com.gartalin.video.dialog.OptionsMenu;
import com.gartalin.video.dialog.SettingDlg;
import com.gartalin.video.tool.VideoSetting;

@SuppressWarnings("unused")
public class VideoClusterScene extends Scene implements View.OnClickListener,
        OptionsMenu.IOnOptionMenuClickListener {
    private GLView mRootView;
    private VideoGLClusterView mGLClusterView;
    private WorkContext mWorkContext;
    private ActionBarClusterRunner mActionBarClusterRunner;

    /**
     * Either STAGE_NORMAL or STAGE_SELECTED. onCreateOptionsMenu picks the menu from it, and
     * onBackPressed uses it to leave selection mode.
     */
    public int mClusterSceneMode = STAGE_NORMAL;

    private static final int STAGE_NORMAL = 0;
    private static final int STAGE_SELECTED = 1;
    private int mSelectMode = SELECTED_INIT;// 0:Init;1:Not Select;2:All
                                              // Select;3:All Not Select
    private static final int SELECTED_INIT = 0;
    private static final int SELECTED_OFF_ALL = 3;
    private static final int SELECTED_ON_ALL = 2;
    private static final int SELECTED_NONE = 1;

    /**
     * Device index 0, 1 or 2 for internal, SD card and USB, as laid out by VideoActionBar. The
     * starting 1 is replaced in onCreate.
     */
    public int mCurrentDev = 1;
    public int mCurrentType = 0;
    /**
     * Last count passed to updateSelectedActionBarTitle. The delete button reads it to decide
     * whether to ask for confirmation.
     */
    private int mSelCounts = 0;

    /**
     * The cluster view must be added and its sub views created before the runner is built, because
     * both the runner and the first load use its adapter. The action bar shows the saved device
     * and sort before the adapter loads the matching set.
     */
    protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
        Log.d("VideoClusterScene", "onCreate()");
        mRootView = glContext.glRootView();

        mWorkContext = ((VideoMainActivity) mActivity).getWorkContext();
        mGLClusterView = new VideoGLClusterView(mWorkContext, this);
        mRootView.addView(mGLClusterView);
        // Stays hidden until onResume makes it visible.
        mGLClusterView.setVisibility(false);
        mGLClusterView.createSubViews();

        mActionBarClusterRunner = new ActionBarClusterRunner(mWorkContext,
                this, mGLClusterView.mVideoAdapter);
        VideoActionBar actionBar = mWorkContext.mVideoActionBar;
        actionBar.setClusterMenuCallback(mActionBarClusterRunner);
        mCurrentDev = VideoSetting.mStgDeviceType;
        mCurrentType = VideoSetting.mSortType;
        actionBar.showClusterMenu(mCurrentDev, mCurrentType);
        mGLClusterView.mVideoAdapter.changeMediaSet(mCurrentDev, mCurrentType);
    }

    protected void onResume() {
        Log.d("VideoClusterScene", "onResume()");
        mGLClusterView.setVisibility(true);
        mGLClusterView.mVideoAdapter.addContentListener();
        mGLClusterView.mGridView.requestFocus();
        mGLClusterView.mGridView.invalidate();

        // rebuild the cluster menu on the UI thread
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            public void run() {
                mWorkContext.mVideoActionBar.showClusterMenu(mCurrentDev,
                        mCurrentType);
                // The sync manager may be absent; when it exists, it is told which device's
                // progress to show.
                if (mWorkContext.mMediaSyncManager != null) {
                    mWorkContext.mMediaSyncManager
                            .setCurrentProgress(mCurrentDev);
                }
            }
        }, 0);
    }

    /**
     * Saves the device and sort type into VideoSetting so the next onCreate restores them.
     */
    protected void onPause(boolean goingToBeDestoried) {
        Log.d("VideoClusterScene", "onPause()");
        VideoSetting.mStgDeviceType = mCurrentDev;
        VideoSetting.mSortType = mCurrentType;
        mGLClusterView.setVisibility(false);
    }

    protected void onDestroy() {
        Log.d("VideoClusterScene", "onDestroy()");
        // Clears the shared caches held by the work context before it detaches the view and closes
        // the adapter.
        mWorkContext.mMediaItemClusterCache.clear();
        mWorkContext.mMediaItemListCache.clear();
        mWorkContext.mFolderTextureCache.clear();
        mWorkContext.mThumbTextureCache.clear();
        mWorkContext.mThumbCache.clear();
        mRootView.removeView(mGLClusterView);
        mGLClusterView.mVideoAdapter.onClose();
    }

    protected boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = mActivity.getMenuInflater();
        // Normal mode shows the main menu with offline use hidden, and the spinner custom view
        // takes the place of the title.
        if (mClusterSceneMode == STAGE_NORMAL) {
            inflater.inflate(R.menu.main_menu, menu);
            MenuItem actionItem = menu.findItem(R.id.action_allows_offline_use);
            actionItem.setVisible(false);

            ActionBar actionBar = mActivity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            mWorkContext.mVideoActionBar.setShowCustomView(true);
        } else if (mClusterSceneMode == STAGE_SELECTED) {
            inflater.inflate(R.menu.group_menu_select, menu);

            // menu for select all
            FrameLayout selLayout = (FrameLayout) menu
                    .findItem(R.id.action_select_all).getActionView();
            ImageButton v = (ImageButton) selLayout
                    .findViewById(R.id.menu_selectall);
            v.setOnClickListener(this);
            TextView textview = (TextView) selLayout
                    .findViewById(R.id.menu_sel_label);
            Context c = mWorkContext.mGlContext.uiContext();
            // The label reads unselect-all only after a select-all; SELECTED_OFF_ALL and the other
            // states show select-all.
            if (mSelectMode == SELECTED_ON_ALL) {
                textview.setText(c.getResources().getString(
                        R.string.menu_unselect_all));
            } else {
                textview.setText(c.getResources().getString(
                        R.string.menu_select_all));
            }

            // menu for delete select item.
            FrameLayout delLayout = (FrameLayout) menu
                    .findItem(R.id.action_delete).getActionView();
            ImageButton delBtn = (ImageButton) delLayout
                    .findViewById(R.id.menu_delete);
            delBtn.setOnClickListener(this);

            ActionBar actionBar = mActivity.getActionBar();
            // Each menu rebuild in selection mode shows the current count again: the adapter's
            // count update can land before the rebuild, which waits for the next frame.
            updateSelectedActionBarTitle(mSelCounts);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // In selection mode the title shows the count and the spinners are hidden, which also
            // resets the navigation mode to standard.
            mWorkContext.mVideoActionBar.setShowCustomView(false);
        }
        return true;
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In normal mode home is consumed and does nothing; in selection mode it falls
                // through and the method returns false.
                if (mClusterSceneMode == STAGE_NORMAL) {
                    return true;// consume
                }
                break;
            case R.id.action_select_album:
                // Entering selection mode rebuilds the menu into the select layout and redraws the
                // grid.
                mClusterSceneMode = STAGE_SELECTED;
                mActivity.invalidateOptionsMenu();
                mGLClusterView.invalidate();
                break;
            case R.id.action_refresh:
                refreshMediaDate();
                break;
            case R.id.action_settings:
                SettingDlg settingdlg = new SettingDlg(mWorkContext, this);
                settingdlg.showDialog();
                break;
            case R.id.about:
                Context c = mWorkContext.mGlContext.uiContext();
                String appName = c.getResources().getString(R.string.app_name);
                CommRes.showAboutDialog(mWorkContext.mGlContext.uiContext(),
                        appName);
                break;
            default:
        }
        return false;
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menu_delete:
                Context context = mWorkContext.mGlContext.uiContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.menu_delete);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // With nothing selected, the dialog only reports that and offers a single OK, so
                // deleteSelectedAlbums is reached only after a confirm with a non-zero count.
                if (mSelCounts != 0) {
                    builder.setMessage(R.string.dialog_del_msg);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    // The deletion runs from a runnable posted to the UI thread
                                    // after the dialog is dismissed.
                                    mWorkContext.mGlContext.postUIThreadRunnable(
                                            new Runnable() {
                                                public void run() {
                                                    mGLClusterView.mVideoAdapter
                                                            .deleteSelectedAlbums();
                                                }
                                            }, 0);
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    builder.setMessage(R.string.folder_no_select);
                    builder.setNegativeButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            });
                }

                builder.show();
                break;
            case R.id.menu_selectall:
                // Toggles between select-all and clear-all: SELECTED_INIT, SELECTED_NONE and
                // SELECTED_OFF_ALL go to SELECTED_ON_ALL, and SELECTED_ON_ALL goes to
                // SELECTED_OFF_ALL. The adapter update is posted with postRunnable, and the menu
                // rebuild, which reads mSelectMode for its label, is posted to the UI thread.
                synchronized (this) {
                    if (mSelectMode != SELECTED_ON_ALL) {
                        mSelectMode = SELECTED_ON_ALL;
                    } else {
                        mSelectMode = SELECTED_OFF_ALL;
                    }
                    mWorkContext.mGlContext.postRunnable(new Runnable() {
                        public void run() {
                            mGLClusterView.mVideoAdapter
                                    .setSelectAll(mSelectMode);
                            mRootView.invalidate();
                        }
                    }, 0);

                    mWorkContext.mGlContext.postUIThreadRunnable(
                            new Runnable() {
                                public void run() {
                                    mActivity.invalidateOptionsMenu();
                                }
                            }, 0);
                }
                break;
            default:
                break;
        }

    }

    public void onOptionMenuClick(int position, int typeflag) {
    }

    protected void onBackPressed(SceneManager manager) {
        // In selection mode, back returns to normal mode and clears all selections instead of
        // leaving the scene; only in normal mode does the scene manager handle it.
        if (mClusterSceneMode == STAGE_SELECTED) {
            mClusterSceneMode = STAGE_NORMAL;
            mSelectMode = SELECTED_OFF_ALL;
            mActivity.invalidateOptionsMenu();
            mWorkContext.mGlContext.postRunnable(new Runnable() {
                public void run() {
                    mGLClusterView.mVideoAdapter.setSelectAll(SELECTED_OFF_ALL);
                }
            }, 0);
            return;
        }
        super.onBackPressed(manager);
    }

    protected void onSceneResult(int requestCode, int resultCode, Intent data) {
        Log.v("VideoClusterScene", "onSceneResult() requestCode="
                + requestCode + ",resultCode=" + resultCode);

        // media scan finished
        if (resultCode == 2) {

            // Reloads the current device and sort with the extra true argument, the same reload
            // that refreshMediaDate posts.
            mWorkContext.mGlContext.postRunnable(new Runnable() {
                public void run() {
                    mGLClusterView.mVideoAdapter.changeMediaSet(mCurrentDev,
                            mCurrentType, true);
                }
            }, 0);
        }
    }

    /**
     * Acts only on the device being shown. In state 3, the branch that logs an unmount, it falls
     * back to device 0, reloads, and rebuilds the menu so the spinner shows internal storage; in
     * state 1 it only reloads.
     */
    protected void onMountDevice(int dev, int state) {
        if (mCurrentDev == dev) {
            if (state == 3) {
                Log.v("VideoClusterScene", "onDeviceUnmount()");
                mCurrentDev = 0;
                refreshMediaDate();
                mWorkContext.mVideoActionBar.showClusterMenu(mCurrentDev,
                        mCurrentType);
            } else if (state == 1) {
                refreshMediaDate();
            }
        }
    }

    /**
     * set select state action bar title.
     * 
     * @param selCounts update select state action bar title.
     */
    public void updateSelectedActionBarTitle(int selCounts) {
        mSelCounts = selCounts;
        ActionBar actionBar = mActivity.getActionBar();
        Context c = mWorkContext.mGlContext.uiContext();
        String sel_title = c.getResources().getString(R.string.select_title);
        // The count goes in parentheses after the resource text, so a count of 3 gives the select
        // title followed by (3).
        String title = String.format(sel_title + "(%d)", selCounts);
        actionBar.setTitle(title);
    }

    /**
     * Posts a reload of the current device and sort with postRunnable; both fields are read when
     * the runnable runs, not when it is posted.
     */
    public void refreshMediaDate() {
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            public void run() {
                mGLClusterView.mVideoAdapter.changeMediaSet(mCurrentDev,
                        mCurrentType, true);
            }
        }, 0);
    }

    /**
     * Receives spinner changes from VideoActionBar and applies them to the scene fields and to the
     * adapter.
     */
    private static final class ActionBarClusterRunner implements VideoActionBar.ClusterRunner {
        private GLContext mGlContext;
        private WorkContext mWorkContext;
        private VideoClusterScene mScene;
        private VideoClusterGridAdapter mVideoAdapter;

        public ActionBarClusterRunner(WorkContext workContext,
                VideoClusterScene scene, VideoClusterGridAdapter adapter) {
            mWorkContext = workContext;
            mGlContext = mWorkContext.mGlContext;
            mVideoAdapter = adapter;
            mScene = scene;
        }

        public void doCluster(final int id) {
            // The scene field is set at once, so a later onPause or menu rebuild sees the new
            // type; the reload itself is posted and reads the device when it runs.
            mScene.mCurrentType = id;
            mGlContext.postRunnable(new Runnable() {
                public void run() {
                    mVideoAdapter.changeMediaSet(mScene.mCurrentDev, id);
                }
            }, 0);
        }

        /**
         * Besides reloading with the new device, it reselects the sort spinner to the scene's
         * current type on the UI thread and tells the sync manager about the new device when one
         * exists.
         */
        public void changedDevices(final int index) {
            mScene.mCurrentDev = index;
            mGlContext.postRunnable(new Runnable() {
                public void run() {
                    mVideoAdapter.changeMediaSet(index, mScene.mCurrentType);
                }
            }, 0);
            mGlContext.postUIThreadRunnable(new Runnable() {
                public void run() {
                    mWorkContext.mVideoActionBar
                            .setSelectedAction(mScene.mCurrentType);
                }
            }, 0);
            if (mWorkContext.mMediaSyncManager != null) {
                mWorkContext.mMediaSyncManager.setCurrentDevice(index);
            }
        }

    }
}
