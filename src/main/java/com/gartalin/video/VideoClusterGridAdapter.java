/*
 * Feeds a GL grid with one tile per video folder of the chosen storage device and cluster type,
 * and handles taps, long presses, multi-selection and deletion progress for those tiles.
 * changeMediaSet queues a VideoMediaSetReq on the work thread. Its execute loads the media set and
 * posts setResult back to the GL thread, which keeps only the newest request's result and sets the
 * item count. drawItem then builds each tile from shared caches in WorkContext and queues
 * VideoMediaItemReq loads whose completion invalidates the view, so the next draw finds the data.
 * When the cluster type is 0, grid position 0 is an extra "all videos" tile and folder i sits at
 * position i+1, and content changes on the set are debounced through a UI-thread Handler into a
 * forced reload.
 */
package com.gartalin.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gartalin.data.ContentListener;
import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.scene.Scene;
import com.gartalin.util.WorkReq;
import com.gartalin.video.dialog.WmtProgressDialog;
import com.gartalin.video.texture.TitleTexture;
import com.gartalin.video.texture.VideoFolderTexture;
import com.gartalin.video.tool.VideoSetting;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as the grid's adapter and as its click, long-click and focus listener at once, and also
 * receives per-folder load results and deletion progress.
 */
public class VideoClusterGridAdapter implements
        GLGridView.IOnItemClickListener,
        GLGridView.IOnItemFocusChangeListener,
        GLGridView.IOnItemLongClickListener,
        IGLGridAdapter,
        VideoMediaItemReq.IOnMediaItemDoneListener,
        WmtProgressDialog.ProgressListener  {
	
	/**
	 * Last mode passed to setSelectAll; 2 selects every tile and 3 clears the selection.
	 */
	private int mSelectMode = 0;
    private WorkContext mWorkContext;
    private VideoClusterScene mScene;
    private MediaSet mMediaSet = null;
    /**
     * Starts at -1 so that a first changeMediaSet with a real device is never skipped as
     * unchanged.
     */
    private int mDev = -1; // device type
    /**
     * Starts at -1 for the same reason as mDev.
     */
    private int mClusterType = -1; // cluster type
    /**
     * Grid item count: the sub-set count, plus one for the all tile when the cluster type is 0 and
     * there is at least one folder; 0 while a load is pending.
     */
    private int mTotalCount = 0;
    private Texture mDefaultTexture;
    private TitleTexture mLoadingTexture;
    /**
     * Newest queued set request; setResult ignores results from any other, and the field is read
     * and written under the adapter's lock.
     */
    private VideoMediaSetReq mLatestReq;
	/**
	 * Time of the last content-dirty event, used to debounce reloads.
	 */
	private long mDelayTime = 0;
	/**
	 * Assigned by a runnable posted to the UI thread, so it stays null until that runnable runs.
	 */
	private Handler mHandler;
	private ContentListener mClusterContentListener;
	private Bundle mData;
    /**
     * Most recent per-folder item request, kept so onClose can cancel it and detach the callback.
     */
    private VideoMediaItemReq mReq;
    private Texture mFocusTexture;
	/**
	 * Cell and thumbnail sizes start from the configured defaults and are rescaled in setItemWH.
	 */
	private int mItemHeight = 0;
	private int mItemWidth = 0;
	private int mThumWidth = Config.VIDEO_THUM_IN_WIDTH;
	private int mThumHeight = Config.VIDEO_THUM_IN_HEIGHT;
	private int mInfoHeight = Config.VIDEO_INFO_HEIGHT;
	private SelectedManager mSelectedManager;
	private Texture mSelNormalTexture;
	private Texture mSeledTexture;
	
	/**
	 * Drawers are created on first use and reused for every tile; each draw resets z, size and
	 * texture before drawing.
	 */
	private VertexDrawer mThumDrawer;
	private VertexDrawer mDrawerTitle;
	private VertexDrawer mDrawerSel;
	private VertexDrawer mDrawerDef;
	
    /**
     * Loads the fixed textures and wires the debounced reload: a content-dirty event posts message
     * 1002 to mHandler, whose handler posts a forced changeMediaSet with the current device and
     * cluster type to the GL thread.
     */
    public VideoClusterGridAdapter(WorkContext workContext, Scene scene) {
        mWorkContext = workContext;
        mScene = (VideoClusterScene) scene;
        mData = mScene.getData();
        mDefaultTexture = new ResourceTexture(R.drawable.default_video_folder, true);
        mSelNormalTexture = new ResourceTexture(R.drawable.sel_normal, true);
        mSeledTexture = new ResourceTexture(R.drawable.sel_selected, true);
        mSelectedManager = new SelectedManager(mWorkContext, this);
        mFocusTexture = new ResourceTexture(R.drawable.video_dir_f, true);
        mClusterContentListener = new ContentListener() {
			public void onContentDirty() {
				Log.d("VideoClusterGridAdapter", "onContentDirty() delay=" + (System.currentTimeMillis()-mDelayTime)/1000);
				// Events under a second apart cancel the pending reload and schedule a new one, so
				// a burst collapses into one reload a second after its last event; events at 0,
				// 400 and 900 ms give a single reload at about 1900 ms.
				if (System.currentTimeMillis()- mDelayTime < 1000) {
					mHandler.removeMessages(1002);
				}			
				mHandler.sendMessageDelayed(mHandler.obtainMessage(1002), 1000);
				mDelayTime = System.currentTimeMillis();
			}
        };
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			public void run() {
				// Built inside the UI-thread runnable so the no-argument Handler attaches to that
				// thread's looper.
				mHandler = new Handler() {
					public void handleMessage(Message msg) {
						if (msg.what == 1002) {
							// The reload itself runs on the GL thread, where drawItem uses the
							// caches and mMediaSet.
							mWorkContext.mGlContext.postRunnable(new Runnable() {
								public void run() {
									changeMediaSet(mDev, mClusterType, true);
								}
							}, 0);
						}
					}
				};
			}
        }, 0);
    }

    /**
     * Draws one tile: thumbnail or default folder art, then title or loading label, a selection
     * badge in selection mode, and a focus frame. It always returns false.
     */
    public boolean drawItem(GridDrawArgs args) {
    	GLCanvas canvas = args.canvas;
        TextureManager tm = args.tm;
        boolean isBind = false;
        Random random = new Random();
        // Nothing is drawn while a set is loading; the first draw with a set also stops the
        // loading spinner.
        if (mMediaSet == null) return false;
        if (mWorkContext.mLoadingSpinner != null && mWorkContext.mLoadingSpinner.isDoAnimation()) {
        	mWorkContext.mLoadingSpinner.stopAnimation();
        }
        
        Texture vTexture = null;
        TitleTexture titleTexture = null;
        int itemIndex = args.itemIndex;
        String key = null;
        Path path = null;
        // Maps grid position to cache key: with cluster type 0, position 0 is keyed by the parent
        // set's path and position p by sub-set p-1 (position 3 gives sub-set 2); otherwise
        // position equals sub-set index. path stays null for the all tile.
        if (mClusterType == 0) {
            if (itemIndex == 0) {
            	key = mMediaSet.getPath().toString();
            } else {
                MediaSet mediaSet = mMediaSet.getSubMediaSet(itemIndex - 1);
                if (mediaSet != null) {
                	key = mediaSet.getPath().toString();
                	path = mediaSet.getPath();
                }
            }
        } else {
                MediaSet mediaSet = mMediaSet.getSubMediaSet(itemIndex);
                if (mediaSet != null) {
                	key = mediaSet.getPath().toString();
                	path = mediaSet.getPath();
                }
        }
        
        // A cached folder texture pins the randomly chosen thumbnail, so a tile keeps the same
        // picture on every redraw until the caches are cleared.
        WorkContext.FolderTexture ft = mWorkContext.mFolderTextureCache.get(key);
		if (ft != null) {
			titleTexture = (TitleTexture)ft.mTitleTexture;
			vTexture = ft.mVideoTexture;
		}   
        
        if (vTexture == null) {
            // All tile: picks a random folder and a random already-loaded item of it. If that
            // folder's items are not loaded yet, nothing is cached and another random folder is
            // tried on the next draw.
            if (mClusterType == 0 && itemIndex == 0) {
                MediaSet mediaSet = null;
                // show all video
                    mediaSet = mMediaSet.getSubMediaSet(random.nextInt(mMediaSet.getSubMediaSetCount()));
                	ArrayList<MediaItem> itemList = mWorkContext.mMediaItemClusterCache.get(mediaSet.getPath().toString());
                	if (itemList != null && itemList.size() > 0) {
                		MediaItem mediaItem = itemList.get(random.nextInt(itemList.size()));
                    	vTexture = new VideoFolderTexture(mediaItem, mWorkContext);
                    	String allVideo = mWorkContext.mGlContext.uiContext().getResources().getString(R.string.video_albums_all);
                    	titleTexture = new TitleTexture(allVideo, 0);
                    	titleTexture.setItemWH(mThumWidth, mInfoHeight);
                    	WorkContext.FolderTexture newFt = new WorkContext.FolderTexture(vTexture, titleTexture);
                    	mWorkContext.mFolderTextureCache.put(key, newFt);
                	}            		
            } else {
                MediaSet mediaSet = null;
                if (mClusterType == 0) {
                    mediaSet = mMediaSet.getSubMediaSet(itemIndex - 1);
                } else {
                        mediaSet = mMediaSet.getSubMediaSet(itemIndex);
                }
                
        		// The title texture is cached apart from the folder texture so the folder name can
        		// show while its items are still loading.
        		titleTexture = (TitleTexture)mWorkContext.mTitleCache.get(key);
        		if (titleTexture == null) {
        			titleTexture = new TitleTexture(mWorkContext, mediaSet);
                	titleTexture.setItemWH(mThumWidth, mInfoHeight);
                	mWorkContext.mTitleCache.put(key, titleTexture);
        		}
                
        		if (mediaSet != null) {
        			ArrayList<MediaItem> itemList = mWorkContext.mMediaItemClusterCache.get(mediaSet.getPath().toString()); 
        			// No items cached yet: a request for this folder is queued, added only when
        			// isDuplicateWorking reports false for it. onMediaItemLoadDone then
        			// invalidates the view so a later draw takes the else branch.
        			if (itemList == null) {
        				mReq = new VideoMediaItemReq(mWorkContext, mediaSet, 2);
        				mReq.setMediaItemRange(0, 3);
        				mReq.setCallMediaItemDone(this);
        				if (!mWorkContext.mWorkThread.isDuplicateWorking(mReq)) {
        					mWorkContext.mWorkThread.addReq(mReq);
        				}
        			} else if (itemList.size() > 0) {
						vTexture = new VideoFolderTexture(itemList.get(random.nextInt(itemList.size())), mWorkContext);
                        WorkContext.FolderTexture newFt = new WorkContext.FolderTexture(vTexture, titleTexture);
                        mWorkContext.mFolderTextureCache.put(key, newFt);
					}
        		}
        	}
        	
        }
        
        float h = args.itemHeight;
        float w = args.itemWidth;
        float x = args.itemLeft;
        float y = args.itemTop;
        float xOff;
        float yOff;

        // isBind stays false when there is no texture or binding fails, which sends the tile to
        // the default-art branch.
        if (vTexture != null){
        	isBind = tm.bindForce(vTexture);
        }
        if (isBind) {
        	if(mThumDrawer == null){
         		mThumDrawer = new VertexDrawer(-0.3F, null);
         	}
        	xOff = x;
        	yOff = y;
        	mThumDrawer.setZ(args.z);
        	mThumDrawer.setDrawSize(mThumWidth, mThumHeight);
        	mThumDrawer.setTexture(vTexture);
        	
        	// Centres the thumbnail horizontally in the cell: a 200-wide cell with a 160-wide
        	// thumbnail starts 20 to the right of itemLeft.
        	xOff = xOff + (w - mThumWidth)/2;
			mThumDrawer.draw(canvas, (int)xOff, (int)yOff, 0);
			
            if (tm.bind(titleTexture)) {
            	if(mDrawerTitle == null){
            		mDrawerTitle = new VertexDrawer(-0.3F, null);
             	}
            	mDrawerTitle.setZ(args.z);
            	mDrawerTitle.setDrawSize(mThumWidth, mInfoHeight);
            	mDrawerTitle.setTexture(titleTexture);
            	
            	// The title strip starts 15 above the thumbnail's bottom edge, so it overlaps the
            	// picture.
            	yOff = y + mThumHeight;
            	yOff -= 15;
    			mDrawerTitle.draw(canvas, (int)xOff, (int)yOff, 0);
			}      
            
            // In mode 0 focus needs nothing here; the focus frame is drawn after both branches.
            if (mScene.mClusterSceneMode == 0) {
                if (args.isFocused) {
                }
            } else if (mScene.mClusterSceneMode == 1) {
            	Texture selTexture = null;
               	// The badge shows the selected or unselected state by looking up this tile's
               	// folder path.
               	if (mSelectedManager.isInSelectedList(path)) {
                    selTexture = mSeledTexture;
                } else {
                    selTexture = mSelNormalTexture;
                }
               	
                if (tm.bindForce(selTexture)) {
                	// Places the badge 40 in from the cell's right and bottom edges.
                	int offsetX = (int)x;
            		int offsetY = (int)y;
            		offsetX += (int)w - 40;
            		offsetY += (int)h - 40;
            		if(mDrawerSel == null){
            			mDrawerSel = new VertexDrawer(-0.3F, null);
            		}
            		mDrawerSel.setZ(args.z);
            		mDrawerSel.setDrawSize(Config.SEL_ICON_WH, Config.SEL_ICON_WH);
            		mDrawerSel.setTexture(selTexture);
            		mDrawerSel.draw(canvas, offsetX, offsetY, 0);
                }
            }         
		} else {
			// Default art while the thumbnail is missing or unbound, centred the same way as a
			// thumbnail.
			if (tm.bindForce(mDefaultTexture)) {
	        	if(mDrawerDef == null){
	        		mDrawerDef = new VertexDrawer(-0.3F, null);
	         	}
	        	mDrawerDef.setZ(args.z);
	        	mDrawerDef.setDrawSize(mThumWidth, mThumHeight);
	        	mDrawerDef.setTexture(mDefaultTexture);
	        	
	        	xOff = x;
            	xOff = xOff + ((w - mThumWidth))/2;
				yOff = y;
				mDrawerDef.draw(canvas, (int)xOff, (int)yOff, 0);
	        }
			
			
			// Without a title texture, or if it fails to bind, the shared loading label is shown
			// instead. It is built once, reused by every tile and drawn as wide as the whole cell.
			if(titleTexture != null && tm.bind(titleTexture)){
				if (mDrawerTitle == null) {
					mDrawerTitle = new VertexDrawer(-0.3F,null);
				}
				mDrawerTitle.setZ(args.z);
				mDrawerTitle.setDrawSize(mThumWidth, mInfoHeight);
				mDrawerTitle.setTexture(titleTexture);

				yOff = y + mThumHeight;
				yOff -= 15;
				xOff = x;
				xOff = xOff + ((w - mThumWidth)) / 2;
				yOff = y + mThumHeight;
				yOff -= 15;
				mDrawerTitle.draw(canvas, (int) xOff, (int) yOff, 0);
			} else{
				if (mLoadingTexture == null) {
					Resources res = mWorkContext.mGlContext.uiContext().getResources();
					String loading = res.getString(R.string.video_loading_title);
					mLoadingTexture = new TitleTexture(loading, 0);
					mLoadingTexture.setItemWH(mThumWidth, mInfoHeight);
				}
				if (tm.bindForce(mLoadingTexture)) {
					if (mDrawerTitle == null) {
						mDrawerTitle = new VertexDrawer(-0.3F, null);
					}
					mDrawerTitle.setZ(args.z);
					mDrawerTitle.setDrawSize(w, mInfoHeight);
					mDrawerTitle.setTexture(mLoadingTexture);
					xOff = x + ((w - mThumWidth)) / 2;
					yOff = y + mThumHeight - 15;
					mDrawerTitle.draw(canvas, (int) xOff, (int) yOff, 0);
				}
			}
		}
        
        // The focus frame is drawn last, over the thumbnail area, reusing the default-art drawer.
        if(args.isFocused){
        	if(tm.bindForce(mFocusTexture)){
        		if(mDrawerDef == null){
        			mDrawerDef = new VertexDrawer(-0.3F, null);
        		}
            	mDrawerDef.setZ(args.z);
            	mDrawerDef.setDrawSize(mThumWidth, mThumHeight);
            	mDrawerDef.setTexture(mFocusTexture);
            	xOff = x;
            	xOff = xOff + ((w - mThumWidth))/2;
				yOff = y;
				mDrawerDef.draw(canvas, (int)xOff, (int)yOff, 0);
            }
        }
        
        return false;
    }

	public void onItemFocusChange(int oldPos, int newPos) {
	}

    /**
     * Called when a folder's item request finishes; it only invalidates the view, since drawItem
     * rereads the cache on the next pass.
     */
    public void onMediaItemLoadDone(VideoMediaItemReq req,
			MediaSet mediaSet, int counts, int cacheType) {
    	refreshData();
	}
    
    public void onItemClick(int position, float x, float y) {
        if (mMediaSet == null) return;
        if (mScene.mClusterSceneMode == 1) {
            // In selection mode the all tile toggles everything. If it is not selected, the
            // selection is replaced by the all tile (path null) plus folder i-1 at position i for
            // every folder; otherwise the selection is cleared.
            if (mClusterType == 0 && position == 0) {
                if (!mSelectedManager.isInSelectedList(0)) {
                	mSelectedManager.clear();
                    int iCount = mMediaSet.getSubMediaSetCount();
                    mSelectedManager.Add2SelectedList(1, 0, null);
                    
                    for (int i = 1; i <= iCount; i++) {
                        Path path = mMediaSet.getSubMediaSet(i - 1).getPath();
                        mSelectedManager.Add2SelectedList(1, i, path);
                    }
                } else {
                	mSelectedManager.clear();
                }
            } else {
                // Folder tile: with cluster type 0 the grid position is one past the sub-set
                // index, and the selection list is keyed by grid position and folder path.
                int index = position;
                if (mClusterType == 0) {
                    index -= 1;
                }
                Path p = mMediaSet.getSubMediaSet(index).getPath();
                mSelectedManager.Add2SelectedList(1, position, p);
            }
            
            updateActionBarTitle();
        } else {
        	// Root key 1 marks the all-videos choice, whose path is the device's top set, and 2
        	// marks a single folder. An all tile on an unknown device does nothing.
        	int rootPathKey = 2;
            String selectedPath = "";
            if (mClusterType == 0) {
                if (position == 0) {
                    rootPathKey = 1;
                    switch (mDev) {
                        case 0:
                            selectedPath = mWorkContext.mDataManager
                                    .getTopSetPath(66);
                            break;
                        case 1:
                            selectedPath = mWorkContext.mDataManager
                            		.getTopSetPath(130);
                            break;
                        case 2:
                            selectedPath = mWorkContext.mDataManager
                            			.getTopSetPath(258);
                            break;
                        default:
                            return;
                    }
                } else {
                    MediaSet mediaSet = mMediaSet.getSubMediaSet(position - 1);
                        selectedPath = mediaSet.getPath().toString();
                }
            } else {
                MediaSet mediaSet = mMediaSet.getSubMediaSet(position);
                    selectedPath = mediaSet.getPath().toString();
            }

            // When started with the album-picking action, the choice is returned to the caller and
            // the activity finishes; the all choice is returned as a flag plus the device rather
            // than a path.
            if (mData != null
                    && mData.getString("action", "def").equals("com.gartalin.video.intent.action.GET_ALBUM_PATH")) {
            	Intent intent = new Intent();
            	if(rootPathKey == 1) {
            		intent.putExtra("get-all-video", "get-all-video");
            		intent.putExtra("storage_device", mDev);
            	}else {
            		intent.putExtra("photo_grid_media_path_key", selectedPath);
            	}
                mWorkContext.mActivity.setResult(Activity.RESULT_OK, intent);
                mWorkContext.mActivity.finish();
            } else {
                // Otherwise opens the video grid scene for the chosen path, passing the tap point
                // for its opening animation and the original action along.
                Bundle data = new Bundle();
                data.putString("photo_grid_media_path_key", selectedPath);
                data.putInt("photo_grid_media_root_path_key", rootPathKey);
                data.putInt("photo_grid_media_device_key", mDev);
                data.putInt("photo_grid_animation_x", (int)x);
                data.putInt("photo_grid_animation_y", (int)y);
                data.putInt("photo_grid_media_cluseter_type", mClusterType);
                data.putInt("photo_grid_start_from", 4);
                if (mData != null) {
                	data.putString("action", mData.getString("action", "def"));
                }
                mWorkContext.mSceneManager.startSceneForResult(VideoGridScene.class,
                		1, data);
            }
        }
    }

    /**
     * Switches the scene into selection mode with an empty selection and refreshes the options
     * menu on the UI thread, then selects the pressed tile.
     */
    public void onLongItemClick(int pos, float x, float y) {
        if (mMediaSet == null) return;
        mScene.mClusterSceneMode = 1;
        mSelectedManager.clear();
		
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			public void run() {
				mWorkContext.mActivity.invalidateOptionsMenu();
			}
		}, 0);
        
        // index is the sub-set index of the pressed folder, one less than pos for cluster type 0.
        int index = pos;
        if (mClusterType == 0 && pos > 0) {
            index -= 1;
        }
        // The "all" tile selects itself and every folder, as a tap on it in selection mode does.
        if (mClusterType == 0 && pos == 0) {
            onItemClick(pos, x, y);
            return;
        }
        Path p = mMediaSet.getSubMediaSet(index).getPath();
        mSelectedManager.Add2SelectedList(1, pos, p);
        updateActionBarTitle();
    }

    public boolean dragItem(int from, int to) {
        return false;
    }

    public int getCount() {
        return mTotalCount;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int hitTest(HitTestArgs args) {
        return 0;
    }
    
    /**
     * Work-thread job that loads the set for one device and cluster type, then hands it to the
     * adapter on the GL thread. When the device state is not 1 it still posts, with a null set,
     * while an unknown device returns without posting.
     */
    final class VideoMediaSetReq implements WorkReq {
        private MediaSet mMediaSet = null;
		private VideoClusterGridAdapter mAdapter;
        private int mClusterType;
        private WorkContext mWorkContext;
        private int mDev;
        public VideoMediaSetReq(WorkContext context,
                VideoClusterGridAdapter mediaAdapter, int dev, int clusterType) {
            mAdapter = mediaAdapter;
            mClusterType = clusterType;
            mWorkContext = context;
            mDev = dev;
        }

        public void cancel() {
        }

        public void execute() {
            if (DataManager.getDeviceState(mDev) == 1) {
                String topSetPath = "";
                switch (mDev) {
                    case 0:
                        topSetPath = mWorkContext.mDataManager
                                .getTopSetPath(66);
                        break;
                    case 1:
                    	topSetPath = mWorkContext.mDataManager
                    			.getTopSetPath(130);
                        break;
                    case 2:
                    	topSetPath = mWorkContext.mDataManager
                    			.getTopSetPath(258);
                        break;
                    default:
                        return;
                }
                // Cluster type 0 uses the device's top-set path directly; other types derive their
                // path from it through switchClusterPath.
                String temp = topSetPath;
                if (mClusterType != 0) {
                	temp = DataManager.switchClusterPath(topSetPath, mClusterType);
                }
                mMediaSet = mWorkContext.mDataManager.getMediaSet(temp);
                // The filter size passed is the setting times 1024, so 50 becomes 51200; it is set
                // before reload so the reload uses it.
                mMediaSet.setFilterSize((int) (VideoSetting.mVideoFilterSize * 1024f));
                mMediaSet.reload();
            }
            mWorkContext.mGlContext.postRunnable(new Runnable(){
            	public void run(){
            		// Passes this request so setResult can tell whether a newer one has replaced
            		// it.
            		mAdapter.setResult(VideoMediaSetReq.this, mMediaSet, mDev, mClusterType);
            	}
            }, 0);
        }

    }
    
	public void setResult(VideoMediaSetReq req, MediaSet mediaSet, int dev, int clustertype) {
		synchronized (this) {
			// A result from any request other than the newest is dropped, so switching device or
			// cluster type twice in a row never shows the first set.
			if (req != mLatestReq) return;
			mLatestReq = null;
		}
		// With no items drawItem never draws a tile to stop the spinner, so it is stopped here.
		if (mTotalCount <= 0 && mWorkContext.mLoadingSpinner != null 
				&& mWorkContext.mLoadingSpinner.isDoAnimation()) {
			mWorkContext.mLoadingSpinner.stopAnimation();
        }
		if (mediaSet != null) {
		    mDev = dev;
		    mClusterType = clustertype;
		    mMediaSet = mediaSet;
		    mMediaSet.addContentListener(mClusterContentListener);
		    mTotalCount = mMediaSet.getSubMediaSetCount();
		    // The all tile is added only for cluster type 0 with at least one folder: 4 folders
		    // give 5 items, 0 folders give 0.
		    if (mTotalCount > 0 && mClusterType == 0) {
		        mTotalCount += 1;
		    }
		    refreshData();
		    Log.d("VideoClusterGridAdapter", "setResult() Path=" + mMediaSet.getPath().toString()
		            +" ,mTotalCount=" + mTotalCount + ", mClusterType=" + mClusterType);
		}
		// No items, including a null set from an unready device, shows a short no-video toast on
		// the UI thread.
		if (mTotalCount <= 0) {
			mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
				public void run() {
					Toast.makeText(mWorkContext.mActivity, R.string.none_video, Toast.LENGTH_SHORT).show();
				}
			}, 0);
		}
	}

	/**
	 * Non-forced switch, skipped when device and cluster type are unchanged.
	 */
	public void changeMediaSet(int dev, int clustertype) {
	    changeMediaSet(dev, clustertype, false);
	}
	
	/**
	 * Forced calls always reload; both paths reset the set and count and queue a new
	 * VideoMediaSetReq.
	 */
	public void changeMediaSet(int dev, int clustertype, boolean isForce) {
		if (isForce) {
			// clear caches before reloading
			mWorkContext.mFolderTextureCache.clear();
			mWorkContext.mTitleCache.clear();
			mWorkContext.mMediaItemClusterCache.clear();
			mWorkContext.mMediaItemListCache.clear();
			String path = null;
			switch (dev) {
			case 0:
				path = mWorkContext.mDataManager
						.getTopSetPath(66);
				break;
			case 1:
				path = mWorkContext.mDataManager
						.getTopSetPath(130);
				break;
			case 2:
				path = mWorkContext.mDataManager
						.getTopSetPath(258);
				break;
			default:
				break;
			}
    		mWorkContext.mMediaItemListCache.remove(path);
		} else {
			if (mDev == dev && mClusterType == clustertype) {
				return;
			}
		}
        mClusterType = clustertype;
        mDev = dev;
        // The spinner runs until setResult or the first drawn tile stops it.
        if (mWorkContext.mLoadingSpinner != null) {
        	mWorkContext.mLoadingSpinner.startAnimation();
        }
        // Clearing the set makes drawItem return early and the grid show no items until setResult
        // delivers the new set, which gets the content listener that the old one gives up.
        if (mMediaSet != null) {
        	mMediaSet.removeContentListener(mClusterContentListener);
        }
        mMediaSet = null;
        mTotalCount = 0;
        requestLoadMedia(dev, clustertype);
        refreshData();
        Log.d("VideoClusterGridAdapter", "changeMediaSet() dev=" + dev + ", mClusterType=" + mClusterType);
	}
	
	/**
	 * Replaces the newest request under the lock shared with setResult, so whichever result
	 * arrives, only this request's is accepted.
	 */
	private void requestLoadMedia(int dev, int clustertype) {
		synchronized (this) {
			if (mLatestReq != null) {
				mLatestReq.cancel();
			}
			mLatestReq = new VideoMediaSetReq(mWorkContext, this, dev, clustertype);
			mWorkContext.mWorkThread.addReq(mLatestReq);
		}
	}
	
	/**
	 * Only schedules a redraw of the GL root view; data is reread in drawItem.
	 */
	private void refreshData() {
		mWorkContext.mGlContext.glRootView().invalidate();
	}

	/**
	 * Mode 3 clears and mode 2 selects every tile; any other mode leaves the selection as it is.
	 * Either way the action bar count is refreshed.
	 */
	public void setSelectAll(int selMode) {
		mSelectMode = selMode;
		if (mSelectMode == 3) {
			mSelectedManager.clear();
		} else if (mSelectMode == 2) {
			mSelectedManager.clear();
			
			if(mMediaSet == null) {
				return;
			}
			
			int counts = mMediaSet.getSubMediaSetCount();
			// Positions match the grid: for cluster type 0 the all tile is position 0 and folder
			// i-1 is position i, otherwise position equals sub-set index. The all tile is skipped
			// when there are no folders.
			if (mClusterType == 0) {
				if (counts > 0) {
					mSelectedManager.Add2SelectedList(1, 0, null, true); // add All folder
				}
				for (int i = 1; i <= counts; i++) {
						Path p = mMediaSet.getSubMediaSet(i - 1).getPath();
						mSelectedManager.Add2SelectedList(1, i, p, true);
				}
			} else {
				for (int i = 0; i < counts; i++) {
						Path p = mMediaSet.getSubMediaSet(i).getPath();
						mSelectedManager.Add2SelectedList(1, i, p, true);
				}
			}
		}
		updateActionBarTitle();
	}
	
	/**
	 * The title is updated on the UI thread with the selection count read when the runnable runs.
	 */
	private void updateActionBarTitle() {
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			public void run() {
				mScene.updateSelectedActionBarTitle(mSelectedManager.getCounts());
			}
		}, 10); // delay 10 ms
	}

	/**
	 * Delegates the deletion to the selection manager and always reports true; progress arrives
	 * through onProgressUpdate and onProgressComplete.
	 */
	public boolean deleteSelectedAlbums() {
		mSelectedManager.deleteSelectedVideo();
		return true;
	}
	
	/**
	 * After deletion finishes, a forced reload and a selection clear run on the GL thread, while
	 * the action bar count is reset to 0 at once on the calling thread.
	 */
	public void onProgressComplete(int result) {
		Log.d("VideoClusterGridAdapter", "onProgressComplete() ");
		mWorkContext.mGlContext.postRunnable(new Runnable() {
			public void run() {
				changeMediaSet(mDev, mClusterType, true);
				mSelectedManager.clear();
			}
		}, 0);
		
		mScene.updateSelectedActionBarTitle(0);
	}
	
	/**
	 * For each deleted item the path is read now, before posting. Then, on the GL thread, its
	 * cached folder texture is dropped and the count shrinks by one, so the grid redraws without
	 * waiting for the reload.
	 */
	public void onProgressUpdate(final int index) {
		Log.d("VideoClusterGridAdapter", "onProgressUpdate()" + index);
		final Path path = mSelectedManager.getSelectedPath(index);
		mWorkContext.mGlContext.postRunnable(new Runnable() {
			public void run() {
				String key = path.toString();
				mWorkContext.mFolderTextureCache.remove(key);
				mTotalCount--;
				Log.d("VideoClusterGridAdapter", "onProgressUpdate() remove: " + key);
				refreshData();
			}
		}, 0);
	}

	/**
	 * Scales thumbnail and info sizes by the ratio of the actual cell to the configured cell: if
	 * VIDEO_THUM_IN_HEIGHT is three quarters of VIDEO_HEIGHT, a 240-high cell gives a 180-high
	 * thumbnail. Results are truncated to int.
	 */
	public void setItemWH(int width, int height) {
		mItemWidth = width;
        mItemHeight = height;
        mThumHeight = (int)(Config.VIDEO_THUM_IN_HEIGHT / (float)(Config.VIDEO_HEIGHT) * height);
        mThumWidth = (int)(Config.VIDEO_THUM_IN_WIDTH / (float)(Config.VIDEO_WIDTH) * width);
        mInfoHeight = (int)(Config.VIDEO_INFO_HEIGHT / (float)(Config.VIDEO_HEIGHT) * height);
        Log.d("VideoClusterGridAdapter", "setItemWH() width="+width+",height="+height);
	}

    /**
     * Re-registers the content listener on the current set, the counterpart of the removal in
     * onClose.
     */
    public void addContentListener() {
    	if (mMediaSet != null) {
    		mMediaSet.addContentListener(mClusterContentListener);
    	}
    }
    
	/**
	 * Detaches from the set, the handler, both pending requests and the selection manager.
	 */
	public void onClose() {
        if (mMediaSet != null) {
        	mMediaSet.removeContentListener(mClusterContentListener);
        }
        // A reload still pending from a content change must not run after close.
        if (mHandler != null) {
        	mHandler.removeMessages(1002);
        }
		if (mReq != null) {
			mReq.cancel();
			// Clearing the callback keeps a late item result from calling back into a closed
			// adapter.
			mReq.setCallMediaItemDone(null);
			mReq = null;
		}
		if (mLatestReq != null) {
			mLatestReq.cancel();
			mLatestReq = null;
		}
		mSelectedManager.close();
	}
	
}
