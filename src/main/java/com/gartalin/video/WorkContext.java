/*
 * Shared holder passed to the activity's scenes and work requests. VideoMainActivity fills its
 * public fields in onCreate, and its LRU caches hold bitmaps, textures, vertex drawers and media
 * item lists keyed by path or integer. VideoMediaItemReq writes the item list caches from both the
 * work thread and the GL thread.
 */
package com.gartalin.video;

import android.app.Activity;
import android.graphics.Bitmap;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.scene.SceneManager;
import com.gartalin.util.LruCache;
import com.gartalin.util.WorkThread;

import java.util.ArrayList;

public final class WorkContext {
	/**
	 * Set to the GL main view; work requests use it to post results onto the GL thread.
	 */
	public GLContext mGlContext;

	public Activity mActivity;

	public WorkThread mWorkThread;

	public LruCache<String, Bitmap> mThumbCache = new LruCache<String, Bitmap>(128);

	// Caches of media item lists, keyed by media set path.
	public LruCache<String, ArrayList<MediaItem>> mMediaItemListCache = new LruCache<String, ArrayList<MediaItem>>(64);

	/**
	 * Filled by type-2 item requests, while mMediaItemListCache is filled by types 1 and 3.
	 */
	public LruCache<String, ArrayList<MediaItem>> mMediaItemClusterCache = new LruCache<String, ArrayList<MediaItem>>(
			64);

	public LruCache<String, Texture> mThumbTextureCache = new LruCache<String, Texture>(128);

	public LruCache<String, Texture> mInfoTextureCache = new LruCache<String, Texture>(128);

	public LruCache<String, Texture> mMicroIconTexCache = new LruCache<String, Texture>(64);

	public LruCache<String, Texture> mStringTextureCache = new LruCache<String, Texture>(64);

	/**
	 * One play icon texture, created with the context and shared by every user of it.
	 */
	public ResourceTexture mPlayIconTexture = new ResourceTexture(R.drawable.video_play, false);

	public LruCache<Integer, VertexDrawer> mThrmbVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mThrmbRefVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mPlayLandVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mPlayPortVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mTapeVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mInfoVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mSelVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mDefaultInfoVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<Integer, VertexDrawer> mDefaultThrmbVertexDrawerCache = new LruCache<Integer, VertexDrawer>(16);

	public LruCache<String, FolderTexture> mFolderTextureCache = new LruCache<String, FolderTexture>(64);

	public LruCache<String, Texture> mTitleCache = new LruCache<String, Texture>(64);

	/**
	 * Pairs a folder's video icon texture with its title texture so both are cached together in
	 * mFolderTextureCache under one string key.
	 */
	static public class FolderTexture {
		public FolderTexture(Texture video, Texture title) {
			mTitleTexture = title;
			mVideoTexture = video;
		}

		// Title text of video .
		public Texture mTitleTexture;

		// The video icon of video.
		public Texture mVideoTexture;
	}

	public float mHorScale;

	public DataManager mDataManager;

	public SceneManager mSceneManager;

	public VideoActionBar mVideoActionBar;

	/**
	 * Created once by the activity's initSyncDBProgressSpinner. onDestroy checks it for null
	 * before unregistering its receiver.
	 */
	public MediaSyncManager mMediaSyncManager;

	/**
	 * Null until the first GL idle callback after onCreate creates the spinner.
	 */
	public ProgressSpinner mLoadingSpinner;

}
