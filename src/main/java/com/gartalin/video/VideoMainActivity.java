/*
 * Hosts the OpenGL video browser and sets up the state its scenes share. onCreate fills a
 * WorkContext with the GL view, action bar, SceneManager, DataManager and work thread. It starts
 * that thread, registers a storage mount/eject receiver and picks the first scene from the intent
 * action: a reviewed URI, one of two helper folders on external storage, or else a restored or
 * fresh cluster scene. Menu, back, resume, pause and save callbacks pass to SceneManager while
 * holding the GL render-thread lock, so scene code does not run alongside the render thread.
 * onDestroy tears down in reverse, and a GL idle callback adds the loading spinner.
 */
package com.gartalin.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.gartalin.data.DataManager;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLMainView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.scene.SceneManager;
import com.gartalin.util.Utils;
import com.gartalin.util.WorkThread;
import com.gartalin.video.tool.VideoSetting;

import java.io.File;

public class VideoMainActivity extends Activity implements GLContext.GLIdleListener {

	private GLMainView mGlMainView;

	private SceneManager mSceneManager;

	/**
	 * Created with the activity, started in onCreate and exited in onDestroy; scenes reach it
	 * through mWorkContext.mWorkThread.
	 */
	WorkThread mWorkTread = new WorkThread();

	/**
	 * Null until onCreate assigns it, which is why onGLIdle checks it before use.
	 */
	private WorkContext mWorkContext;

	public WorkContext getWorkContext() {
		return mWorkContext;
	}

	/**
	 * Read once when the class loads, so both helper paths below are fixed for the process.
	 */
	private static final String LOCAL_PATH = Environment.getExternalStorageDirectory().getPath();

	private static final String WMT_VIDEO_HELPER_PATH = LOCAL_PATH + "/HowToUseVideos";
	private static final String WMT_NETWORK_GUIDE_PATH = LOCAL_PATH + "/HowToSurfVideos";

	// Notifies the scene manager when a storage device is mounted or ejected.
	private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String recAction = intent.getAction();
			// Only these two actions are handled. The device code is 1 for "/mnt/sdcard" and 2 for
			// any other mount path, and the second argument is 3 on eject and 1 on mount. For
			// example, a card mounted at another path gives onMountDevice(2, 1).
			if (recAction.equals(Intent.ACTION_MEDIA_EJECT) || recAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Uri uri = intent.getData();
				String path = uri.getPath();
				// A URI without a path part is ignored.
				if (path != null) {
					int device = -1;
					if (path.equals("/mnt/sdcard")) {
						device = 1;
					} else {
						device = 2;
					}
					if (recAction.equals(Intent.ACTION_MEDIA_EJECT)) {
						Log.v("VideoMainActivity", "BroadcastReceiver Unmounted storage path=" + path);
						mSceneManager.onMountDevice(device, 3);
					} else if (recAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						Log.v("VideoMainActivity", "BroadcastReceiver mounted storage path=" + path);
						mSceneManager.onMountDevice(device, 1);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features must be requested before setContentView(View).
		VideoSetting.load(this);

		setContentView(R.layout.main);

		mGlMainView = (GLMainView) findViewById(R.id.glmainview);

		// Built after findViewById because it needs the GL view to draw scenes into.
		mSceneManager = new SceneManager(this, mGlMainView);

		// Every later object receives this context, so its fields are set before any scene is
		// started below.
		mWorkContext = new WorkContext();
		mWorkContext.mGlContext = mGlMainView;
		mWorkContext.mVideoActionBar = new VideoActionBar(this);
		mWorkContext.mSceneManager = mSceneManager;

		mWorkContext.mDataManager = new DataManager(this);
		// The source map is set up before the intent handling below resolves URIs and file paths
		// through this manager.
		mWorkContext.mDataManager.initializeSourceMap();
		mWorkContext.mActivity = this;

		// For progress spinner idle listener.
		mWorkContext.mGlContext.addIdleListener(this);

		// Initialize working thread.
		mWorkContext.mWorkThread = mWorkTread;
		mWorkTread.start();
		// Mount and eject broadcasts carry file URIs, so the "file" scheme is needed for them to
		// match. Registered before any early finish, as onDestroy unregisters it.
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addDataScheme("file");
		registerReceiver(mMountReceiver, iFilter);

		Intent intent = getIntent();
		String action = intent.getAction();
		// A review intent needs both a content type and a URI. A missing type shows a toast before
		// finishing, while a missing URI finishes silently. The URI is then resolved to its
		// default containing set, and the grid scene opens on that set.
		if ("com.android.camera.action.REVIEW".equalsIgnoreCase(action)) {
			Bundle data = new Bundle();
			DataManager manager = mWorkContext.mDataManager;
			Path path;
			Uri uri = intent.getData();

			String type = getContentType(intent);

			if (type == null) {
				Toast.makeText(this, R.string.no_such_item, Toast.LENGTH_LONG).show();
				finish();
				return;
			} else if (uri == null) {
				finish();
				return;
			} else {
				path = manager.findPathByUri(uri);

				manager.getMediaObject(path);
				path = manager.getDefaultSetOf(path);
				// a typed URI of a video that is gone has no folder
				if (path == null) {
					Toast.makeText(this, R.string.no_such_item, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}

			data.putString("photo_grid_media_path_key", path.toString());
			data.putInt("photo_grid_media_root_path_key", 2);
			data.putInt("photo_grid_start_from", 4);
			mSceneManager.startScene(VideoGridScene.class, data);

		} else if ("wmt.video.helper".equalsIgnoreCase(action)
				|| "wmt.video.networkguide_helper".equalsIgnoreCase(action)) {
			File videofolder = null;
			// Both actions were already matched case-insensitively above, so one of these two
			// branches always assigns the folder.
			if (action.equalsIgnoreCase("wmt.video.helper"))
				videofolder = new File(WMT_VIDEO_HELPER_PATH);
			else if (action.equalsIgnoreCase("wmt.video.networkguide_helper"))
				videofolder = new File(WMT_NETWORK_GUIDE_PATH);

			if (videofolder.exists()) {
				// File.listFiles returns null when the folder cannot be listed, which is handled
				// the same as an empty folder.
				File[] files = videofolder.listFiles();
				if (files == null || files.length == 0) {
					Toast.makeText(this, R.string.none_video, Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Only the first listed entry is used, to find the bucket path of the folder
					// that holds it; the grid then opens on that bucket.
					String path = files[0].getPath();
					Path videoPath = mWorkContext.mDataManager.getBucketPathFromFilePath(path, 0, 4);
					Bundle bundle = new Bundle();
					bundle.putString("photo_grid_media_path_key", videoPath.toString());
					bundle.putInt("photo_grid_media_root_path_key", 2);
					bundle.putInt("photo_grid_start_from", 4);
					mSceneManager.startScene(VideoGridScene.class, bundle);
				}
			} else {
				Toast.makeText(this, R.string.no_such_item, Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			// After a process restart the saved scene stack is rebuilt. Otherwise the cluster
			// scene starts and receives the launch action, which may be null.
			if (savedInstanceState != null) {
				Log.v("VideoMainActivity", "savedInstaceState is " + savedInstanceState);
				mSceneManager.restoreFromState(savedInstanceState);
			} else {
				Bundle data = new Bundle();
				data.putString("action", getIntent().getAction());
				mSceneManager.startScene(VideoClusterScene.class, data);
			}
		}

		// init sync database loading spinner
		initSyncDBProgressSpinner();
	}

	/**
	 * Returns the intent's explicit MIME type if set. Otherwise it asks the ContentResolver for
	 * the type of the data URI, and any Throwable from that lookup turns into null, which onCreate
	 * reports as a missing item.
	 */
	private String getContentType(Intent intent) {
		String type = intent.getType();
		if (type == null) {
			Uri uri = intent.getData();
			try {
				type = getContentResolver().getType(uri);
			} catch (Throwable t) {
				Log.w("VideoMainActivity", "get type fail", t);
				return null;
			}
		}
		return type;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The try/finally releases the render-thread lock even if the scene throws, so the render
		// thread is never left blocked.
		mGlMainView.lockRenderThread();
		try {
			return mSceneManager.onCreateOptionsMenu(menu);
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mGlMainView.lockRenderThread();
		try {
			return mSceneManager.onOptionsItemSelected(item);
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	public void onBackPressed() {
		mGlMainView.lockRenderThread();
		try {
			// Intercepting BACK key event for each Scene
			mSceneManager.onBackPressed();
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	protected void onResume() {
		// If no scene state exists, the activity is finished. Execution still continues, so resume
		// is called on the scene manager anyway.
		try {
			Utils.assertTrue(mSceneManager.getStateCount() > 0);
		} catch (AssertionError e) {
			e.printStackTrace();
			finish();
		}
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.resume();
		} finally {
			mGlMainView.unlockRenderThread();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.pause();
		} finally {
			mGlMainView.unlockRenderThread();
		}
		// Settings are written on every pause, matching the load in onCreate.
		VideoSetting.save(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The mount receiver is unregistered here without a check because onCreate registers it
		// before any of its early finish paths.
		mSceneManager.destroy();
		unregisterReceiver(mMountReceiver);
		if (mWorkContext.mMediaSyncManager != null) {
			mWorkContext.mMediaSyncManager.unregisterReceiverSync();
		}
		mWorkTread.exit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded without taking the render-thread lock, unlike the other scene callbacks.
		mSceneManager.notifyActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mGlMainView.lockRenderThread();
		try {
			// Scene state is added after super, on top of the framework's saved view state.
			mSceneManager.saveToState(outState);
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	/**
	 * The spinner is created on the first idle call once mWorkContext exists. It starts stopped
	 * and is added to the GL root view, and later calls only return false. True is returned only
	 * while mWorkContext is still null.
	 */
	public boolean onGLIdle(GLContext root, GLCanvas canvas) {
		if (mWorkContext != null) {
			if (mWorkContext.mLoadingSpinner == null) {
				mWorkContext.mLoadingSpinner = new WaitingProgressSpinner(root);
				mWorkContext.mLoadingSpinner.stopAnimation();
				mWorkContext.mGlContext.glRootView().addView(mWorkContext.mLoadingSpinner);
			}
			return false;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("VideoMainActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation; no layout work is done here.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v("VideoMainActivity", "orientation is landscape");
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v("VideoMainActivity", "orientation is portrait");
		}
	}

	// Creates and registers the media sync manager once.
	private void initSyncDBProgressSpinner() {
		// The null check makes repeated calls harmless; the receiver registered here is
		// unregistered in onDestroy.
		if (mWorkContext.mMediaSyncManager == null) {
			mWorkContext.mMediaSyncManager = new MediaSyncManager(mWorkContext);
			mWorkContext.mMediaSyncManager.registerReceiverSync();
		}
	}

	/**
	 * Loading icon
	 */
	private static final class WaitingProgressSpinner extends ProgressSpinner {
		public GLContext mGlContext;

		public WaitingProgressSpinner(GLContext glContext) {
			super(glContext);
			mGlContext = glContext;
		}

		@Override
		protected void onGetLayoutParam(LayoutParam outParams) {
			// For a 1280x720 surface, x = (1280 - 76) / 2 = 602 and y = (720 - 76) / 2 = 322,
			// giving the rectangle 602,322 to 678,398.
			int h = glContext().glCanvas().getSurfaceHeight();
			int w = glContext().glCanvas().getSurfaceWidth();
			outParams.setUnit(0);
			// Center a 76x76 spinner on the surface.
			int x = (w - 76) / 2;
			int y = (h - 76) / 2;
			outParams.setValue(x, y, x + 76, y + 76);
		}
	}
}
