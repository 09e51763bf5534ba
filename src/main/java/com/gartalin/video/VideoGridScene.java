/*
 * Drives a scene that shows one media set's videos in a GL grid and switches the action bar
 * between a browsing menu and a selection menu. onCreate reads the launch bundle, builds a hidden
 * VideoGridView and adds it to the GL root view; onResume shows it and onDestroy closes and
 * removes it. mGridSceneMode picks the menu that onCreateOptionsMenu builds: 0 gives sort and
 * order items, 1 gives select-all, options and delete buttons routed to onClick. Selection and
 * deletion work is posted to the GL thread, while menu refreshes go to the UI thread or through
 * mHandler.
 */
package com.gartalin.video;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartalin.data.MediaSet;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;
import com.gartalin.video.dialog.OptionsMenu;
import com.gartalin.video.tool.VideoSetting;

public class VideoGridScene extends Scene implements
        View.OnClickListener, OptionsMenu.IOnOptionMenuClickListener {
    public static int PHOTOGRID_REQUEST = 11;
    private int mStartFrom;
    private String mPath;
    private int mMediaType;
    private int mClusterType;
    /**
     * 0 is browsing and 1 is selection mode; onCreateOptionsMenu builds a different menu for each,
     * and back in mode 1 returns to 0.
     */
    public int mGridSceneMode = 0;
    public int mCurrentDev;
    private GLView mRootView;
    private WorkContext mWorkContext;
    /**
     * Assigned only in onCreate when the bundle is non-null, and every later callback dereferences
     * it.
     */
    private VideoGridView mGlView;
    // 2: everything selected, 3: selection cleared
    private int mSelectMode = 0;
    private String mMediaItemName = null;
    /**
     * Last count passed to updateSelectedActionBarTitle; the delete button reads it to choose
     * between a confirm dialog and a nothing-selected notice.
     */
    private int mSelCounts = 0;

    /**
     * The no-argument Handler runs on the looper of the thread that built the scene; any message,
     * whatever its what value, just rebuilds the options menu.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mActivity.invalidateOptionsMenu();
        }
    };

    protected void onCreate(GLContext glContext, Bundle data,
            Bundle storedState) {
        mRootView = glContext.glRootView();
        mGridSceneMode = 0;
        if (null != data) {
            mWorkContext = ((VideoMainActivity) mActivity)
                    .getWorkContext();
            mCurrentDev = data
                    .getInt("photo_grid_media_device_key");
            mClusterType = data
                    .getInt("photo_grid_media_cluseter_type");
            mPath = data.getString("photo_grid_media_path_key");
            mStartFrom = data.getInt("photo_grid_start_from");
            // A value of 1 titles the scene with the all-albums string instead of the media set's
            // own name.
            mMediaType = data
                    .getInt("photo_grid_media_root_path_key");
            MediaSet mediaSet = mWorkContext.mDataManager.getMediaSet(mPath);
            if (mMediaType == 1) {
                mMediaItemName = mWorkContext.mGlContext.uiContext()
                        .getResources().getString(R.string.all_albums);
            } else {
                mMediaItemName = mediaSet.getName();
            }
            int x = data
                    .getInt("photo_grid_animation_x");
            int y = data
                    .getInt("photo_grid_animation_y");

            // x and y from the bundle are passed to the view unchanged. It stays invisible until
            // onResume makes it visible.
            mGlView = new VideoGridView(mWorkContext, this, mediaSet,
                    mMediaType, x, y);
            mRootView.addView(mGlView);
            mGlView.createSubViews();
            mGlView.setVisibility(false);
            mWorkContext.mVideoActionBar.addProgressBar();
            if (mWorkContext.mMediaSyncManager != null) {
                mWorkContext.mMediaSyncManager.setCurrentProgress(mCurrentDev);
            }
        }
    }

    protected boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = mActivity.getMenuInflater();
        Log.i("VideoGridScene", "PhotoGridScene onCreateOptionsMenu");
        MenuItem actionItem;
        ActionBar actionBar;
        MenuItem orderItem;
        // Selection menu: the select-all label shows unselect-all only while mSelectMode is 2, so
        // after a tap toggles the mode the menu must be invalidated to update it.
        if (mGridSceneMode == 1) {
            inflater.inflate(R.menu.main_menu_select, menu);
            FrameLayout selLayout = (FrameLayout) menu.findItem(
                    R.id.action_select_all).getActionView();
            ImageButton v = (ImageButton) selLayout
                    .findViewById(R.id.menu_selectall);
            v.setOnClickListener(this);
            TextView textview = (TextView) selLayout
                    .findViewById(R.id.menu_sel_label);
            Context c = mWorkContext.mGlContext.uiContext();
            if (mSelectMode == 2) {
                textview.setText(c.getResources().getString(
                        R.string.menu_unselect_all));
            } else {
                textview.setText(c.getResources().getString(
                        R.string.menu_select_all));
            }

            v = (ImageButton) ((FrameLayout) menu.findItem(R.id.action_option)
                    .getActionView()).findViewById(R.id.menu_options);
            v.setOnClickListener(this);

            v = (ImageButton) ((FrameLayout) menu.findItem(R.id.action_delete)
                    .getActionView()).findViewById(R.id.menu_delete);
            v.setOnClickListener(this);

            actionBar = mActivity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            // Shows the current selected count and also stores it in mSelCounts for the delete
            // button.
            updateSelectedActionBarTitle(mGlView.getSelectedManager().
                    getCounts());
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The custom action bar view is hidden in selection mode so the title and count show,
            // and restored in browsing mode.
            mWorkContext.mVideoActionBar.setShowCustomView(false);
            actionBar.show();
        } else if (mGridSceneMode == 0) {
            inflater.inflate(R.menu.grid_menu, menu);
            // Sort mode 0 checks sort-by-name, anything else sort-by-time. Order mode 0 shows the
            // grid icon, anything else the list icon.
            if (VideoSetting.sSortMode == 0) {
                actionItem = menu.findItem(R.id.action_sort_by_name);
            } else {
                actionItem = menu.findItem(R.id.action_sort_by_time);
            }
            actionItem.setChecked(true);
            orderItem = menu.findItem(R.id.action_order);
            if (VideoSetting.sOrderMode == 0) {
                orderItem.setIcon(R.drawable.order_grid);
            } else {
                orderItem.setIcon(R.drawable.order_list);
            }
            actionBar = mActivity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            mWorkContext.mVideoActionBar.setShowCustomView(true);
            actionBar.setTitle(mMediaItemName);
            actionBar.show();
        }

        return true;
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_video:
                // Entering selection only rebuilds the menu and view; mSelectMode is left as it
                // was.
                mGridSceneMode = 1;
                mActivity.invalidateOptionsMenu();
                mGlView.invalidate();
                mGlView.mGridView.requestFocus();
                break;
            case R.id.action_order:
                // Toggles the order: 1 becomes 0, and 0 or any other value becomes 1.
                if (VideoSetting.sOrderMode == 1) {
                    mGlView.setOrderMode(0);
                } else {
                    mGlView.setOrderMode(1);
                }
                break;
            case R.id.action_sort_by_time:
                item.setChecked(true);
                mGlView.setSortMode(1);
                break;
            case R.id.action_sort_by_name:
                item.setChecked(true);
                mGlView.setSortMode(0);
                break;
        }
        // Returns false for every item, handled or not.
        return false;
    }

    public void onClick(View v) {
        int id = v.getId();
        AlertDialog.Builder builder;
        OptionsMenu optionMenu;
        Context context;
        switch (id) {
            case R.id.menu_selectall:
                // Toggles between 2 and 3, so from the initial 0 the first tap selects everything.
                // The GL runnable reads mSelectMode when it runs, not when it is posted.
                synchronized (this) {
                    if (mSelectMode != 2) {
                        mSelectMode = 2;
                    } else {
                        mSelectMode = 3;
                    }
                    mWorkContext.mGlContext.postRunnable(new Runnable() {
                        public void run() {
                            mGlView.mVideoAdapter.setSelectAll(mSelectMode);
                            mRootView.invalidate();
                        }
                    }, 0);
                    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                        public void run() {
                            mActivity.invalidateOptionsMenu();
                        }
                    }, 0);
                }
                break;
            case R.id.menu_delete:
                context = mWorkContext.mGlContext.uiContext();
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.menu_delete);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // With nothing selected the dialog offers only OK and nothing is deleted;
                // otherwise OK posts deleteSelectedVideo to the GL thread.
                if (mSelCounts != 0) {
                    builder.setMessage(R.string.dialog_del_msg);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mWorkContext.mGlContext.postRunnable(
                                            new Runnable() {
                                                public void run() {
                                                    mGlView
                                                            .deleteSelectedVideo();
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
                    builder.setMessage(R.string.file_no_select);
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
            case R.id.menu_options:
                context = mWorkContext.mGlContext.uiContext();
                // Type flag 2 here is what onOptionMenuClick checks, so only this popup's clicks
                // reach the selection handling.
                optionMenu = new OptionsMenu(context, 2);
                optionMenu.showPopuMenu(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onOptionMenuClick(int position, int typeflag) {
        // Only position 0 does anything: it sends the selected videos through the selection
        // manager.
        if (2 == typeflag) {
            SelectedManager selManager = mGlView.getSelectedManager();
            switch (position) {
                case 0:
                    selManager.sendSelectedVideo();
                    break;
                default:
                    break;
            }
        }
    }

    protected void onBackPressed(SceneManager manager) {
        // In selection mode back leaves selection instead of the scene, sets mSelectMode to 3 so
        // the next select-all tap selects everything, and clears selection on the GL thread.
        if (mGridSceneMode == 1) {
            mGridSceneMode = 0;
            mSelectMode = 3;
            mActivity.invalidateOptionsMenu();
            mWorkContext.mGlContext.postRunnable(new Runnable() {
                public void run() {
                    mGlView.mVideoAdapter.setSelectAll(3);
                }
            }, 0);
        } else {
            super.onBackPressed(manager);
        }
    }

    protected void onResume() {
        // Re-registers the content listener on every resume, shows the grid, and restores focus so
        // the grid takes key input.
        mGlView.addContentListener();
        mGlView.setVisibility(true);
        mGlView.mGridView.requestFocus();
        // Sync progress is pointed back at this scene's device on the UI thread, only when a sync
        // manager exists.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            public void run() {
                if (mWorkContext.mMediaSyncManager != null) {
                    mWorkContext.mMediaSyncManager.setCurrentProgress(
                            mCurrentDev);
                }
            }
        }, 0);
    }

    protected void onPause(boolean goingToBeDestoried) {
        mGlView.setVisibility(false);
    }

    /**
     * Order matters: the view is hidden and closed before it leaves the root view. Resetting the
     * mode means a rebuilt menu shows browsing items.
     */
    protected void onDestroy() {
        mGridSceneMode = 0;
        mGlView.setVisibility(false);
        mGlView.onClose();
        mRootView.removeView(mGlView);
    }

    protected void onSceneResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 acts: the grid view's finishScene runs on the GL thread, and other
        // codes are ignored.
        if (resultCode == 2) {
            mWorkContext.mGlContext.postRunnable(new Runnable() {
                public void run() {
                    mGlView.finishScene();
                }
            }, 0);
        }
    }

    public void updateSelectedActionBarTitle(int selCounts) {
        mSelCounts = selCounts;
        if (mGridSceneMode == 1) {
            ActionBar actionBar = mActivity.getActionBar();
            Context context = mWorkContext.mGlContext.uiContext();
            String sel_title = context.getResources().getString(
                    R.string.select_title);
            // The count is added in brackets after the localized title; for 3 selected the title
            // is that string followed by "(3)". Outside selection mode only mSelCounts changes.
            String title = String.format(sel_title + "(%d)", selCounts);
            actionBar.setTitle(title);
        }
    }

    public void updateOptionsMenu() {
        // Lets callers on other threads rebuild the menu through mHandler's looper instead of
        // calling invalidateOptionsMenu directly.
        mHandler.sendEmptyMessage(0);
    }

    protected void onMountDevice(int dev, int state) {
        // Events for other devices are ignored; state 3 for this scene's device, logged as an
        // unmount, finishes the scene through the scene manager.
        if (mCurrentDev == dev) {
            if (3 == state) {
                Log.v("VideoGridScene", "onDeviceUnmount()");
                mWorkContext.mSceneManager.finishScene(this);
            }
        }
    }
}
