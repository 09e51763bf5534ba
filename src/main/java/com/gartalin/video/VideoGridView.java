/*
 * A GL view that shows the videos of one media set as a grid or a list, filled from a shared cache
 * keyed by the set's path string or, on a miss, by a request queued on the work thread.
 * createSubViews builds the adapter, selection manager and grid and starts the first load.
 * onMediaItemLoadDone accepts results only from the latest request, feeds the adapter and finishes
 * the scene when nothing is left. onLayout configures the grid from VideoSetting.sOrderMode, and
 * setOrderMode switches modes on the GL thread with an overturn animation between snapshots taken
 * before and after. Content changes are debounced on the UI thread into reLoadMediaItem, and
 * deletion progress removes items from the shared list.
 */
package com.gartalin.video;

import android.app.ActionBar;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartalin.data.ContentListener;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.Utils;
import com.gartalin.opengl.ViewOverturnAnimation;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;
import com.gartalin.video.dialog.WmtProgressDialog;
import com.gartalin.video.tool.VideoSetting;

import java.util.ArrayList;

public class VideoGridView extends GLView implements VideoMediaItemReq.IOnMediaItemDoneListener, WmtProgressDialog.ProgressListener{
    private WorkContext mWorkContext;
    private VideoGridScene mScene;
    private MediaSet mMediaSet;
    /**
     * The only request whose results are accepted; it is replaced and compared under
     * synchronized(this).
     */
    private VideoMediaItemReq mLatestReq;
    private int mTotalCount;
    /**
     * Shared with mMediaItemListCache, so in-place sorting or removal changes the cached list too;
     * null after a count-only result.
     */
    private ArrayList<MediaItem> mList;
    public VideoGridAdapter mVideoAdapter;
    public GLGridView mGridView;
    private int mMediaType;
    private SelectedManager mSelectedManager;
    /**
     * Together with mDiffAnimatedOnce, keeps the entry animation from running more than once.
     */
    private boolean mFirstTime;
    private int mAnimationX;
    private int mAnimationY;
    /**
     * True when createSubViews found the list already cached, so no load callback will start the
     * entry animation and onLayout must.
     */
    private boolean mMediaItemAlreadyLoaded;



    private boolean mDiffAnimatedOnce;
    /**
     * Set to true by reLoadMediaItem and never reset in this class.
     */
    public static boolean sDataChange = false;
    private Handler mHandler;
    private ContentListener mContentListener;
    /**
     * Time of the last content-dirty notification, used to coalesce bursts.
     */
    private long mDelayTime = 0;
    /**
     * Created on the first order change and reused afterwards.
     */
    ViewOverturnAnimation mGridToListAnimation;
    public VideoGridView(WorkContext workContext, Scene scene, MediaSet mediaSet, int mediaType, int animationX, int animationY) {
        super(workContext.mGlContext, 7);

        mWorkContext = workContext;
        mScene = (VideoGridScene) scene;
        mMediaSet = mediaSet;
        mMediaType = mediaType;
        mAnimationX = animationX;
        mAnimationY = animationY;
        mFirstTime = true;
        mMediaItemAlreadyLoaded = false;
        mDiffAnimatedOnce = false;
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        super.onRender(canvas, left, top);
    }

    /**
     * Hides the grid while the overturn animation draws the two snapshots, and shows it again at
     * the end.
     */
    private ViewOverturnAnimation.AnimationListener mAnimationEndListener =
            new ViewOverturnAnimation.AnimationListener() {
                @Override
                public void onAnimationStart() {
                    mGridView.setVisibility(false);
                }
                @Override
                public void onAnimationEnd() {
                    mGridView.setVisibility(true);
                }
            };

    @Override
    public void onMediaItemLoadDone(VideoMediaItemReq req, MediaSet set, int counts, int result){
        synchronized(this){
            // Identity check: a request that loadMediaItem has since cancelled and replaced, or
            // that onClose detached, is ignored.
            if(req != mLatestReq){
                return;
            }
        }
        // Result 4 carries only a count: mList is cleared and, after the first load, the method
        // returns early, so the adapter keeps the items it already had.
        if(4 == result){
            Log.d("VideoGridView", "onMediaItemLoadDone() return only mTotalCount=" + counts + "---mFirstTime=" + mFirstTime);
            mTotalCount=counts;
            mList = null;
            // Finishing the scene is posted to the UI thread; execution still continues here, so
            // the adapter is updated with the empty state.
            if(mTotalCount==0){
                finishScene();
            }
            if(!mFirstTime){
                return;
            }
        }else{
            // Any other result is read back from the shared cache under the set's path string; a
            // missing entry counts as zero and finishes the scene.
            mList = mWorkContext.mMediaItemListCache.get(set.getPath().toString());
            if(mList != null){
                mTotalCount=mList.size();
                Log.d("VideoGridView", "onMediaItemLoadDone() Path="+set.getPath().toString()+",mTotalCount=" + mTotalCount);
            }else{
                mTotalCount = 0;
            }

            if(mTotalCount==0){
                finishScene();
            }
        }
        mVideoAdapter.setMediaItem(mList,mTotalCount);
        startDiffAnimation();
    }

    @Override
    protected void onGetLayoutParam(LayoutParam lp) {
        lp.setFullSize();
    }

    /**
     * Requires createSubViews to have run, since mGridView and mVideoAdapter are used directly.
     */
    protected void onLayout(boolean changed){

        ActionBar actionBar = mWorkContext.mActivity.getActionBar();
        int actionBarHeight = actionBar.getHeight();
        int max = glContext().glCanvas().getSurfaceWidth();
        int maxh = glContext().glCanvas().getSurfaceHeight();

        // Mode 1 is a horizontally scrolling grid of sized cells; mode 0 is a vertically scrolling
        // list of full-width rows.
        if(VideoSetting.sOrderMode == 1){
            mGridView.setScrollMode(0);
            mGridView.setSlideMode(1);
            mGridView.setRadius(VideoSetting.mGridviewRadiusNum);
            mGridView.setHorizontalScrollBarRes(R.drawable.track_h, R.drawable.thumb_h);
            mGridView.setHorizontalSpace(10);
            mGridView.setVerticalSpace(5);
            int[] buf;
            if (getWidth() > getHeight()) {
                buf = VideoSetting.getItmeWH(max, 330, 370);
                // Centres one and a half item heights vertically: with maxh 800 and buf[1] 305,
                // (800 - 300*3/2)/2 = 175; when the result is not positive, for example maxh 720
                // and buf[1] 505 giving -15, a padding of 5 is used.
                int paddingVer = (maxh - (buf[1] - 5) * 3 / 2)/2;
                mGridView.setPadding(5, (paddingVer>0)?(paddingVer):5, 5, 5);
            }else{
                buf = VideoSetting.getItmeWH(maxh - actionBarHeight, 270, 250);
                mGridView.setPadding(5, 5, 5, 5);
            }
            // The cell size is reduced by the 10 and 5 spacing set above, so cells plus spacing
            // fill the slot getItmeWH computed.
            mVideoAdapter.setItemWH(buf[0]-10,buf[1]-5);
            // The grid fills the surface below the action bar.
            mGridView.layoutWH(0,actionBarHeight,max ,maxh-actionBarHeight);

            // startDiffAnimation plays only once, so repeated layouts do not restart it.
            if(mMediaItemAlreadyLoaded){
                startDiffAnimation();
            }

        } else if(VideoSetting.sOrderMode == 0){
            mGridView.setScrollMode(1);
            mGridView.setSlideMode(0);
            mGridView.setVerticalScrollBarRes(R.drawable.track_v, R.drawable.thumb_v);
            mGridView.setHorizontalSpace(1);
            mGridView.setVerticalSpace(1);
            if(getWidth() > getHeight()){
                // Scales against a reference width of 800 in landscape and 480 in portrait: a
                // 1280-pixel-wide landscape surface gives 1.6.
                mWorkContext.mHorScale = 1F*max/800;
            }else{
                mWorkContext.mHorScale = 1F*max/480;
            }
            mGridView.setPadding(5, 5, 5, 5);
            mVideoAdapter.setItemWH(max,80);
            mGridView.layoutWH(0, actionBarHeight, max, maxh - actionBarHeight);

            if(mMediaItemAlreadyLoaded){
                startDiffAnimation();
            }

        }

        if(changed) {
            /* 清除缓存TEXTURE */
            mWorkContext.mStringTextureCache.clear();
            // setOrderMode calls onLayout(false), so switching modes keeps these texture caches.
            mWorkContext.mInfoTextureCache.clear();
        }

        mWorkContext.mGlContext.glRootView().invalidate();
    }

    public void setSortMode(int sortMode){
        // The static setting changes immediately; the list itself is re-sorted later on the GL
        // thread, and an unchanged mode does nothing.
        if(VideoSetting.sSortMode != sortMode){
            VideoSetting.sSortMode = sortMode;
            mWorkContext.mGlContext.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Sorts the shared list in place on the GL thread and stores it back under the
                    // same path key. A count-only result leaves no list to sort.
                    if (mList == null) return;
                    MediaItemSortManager.sortMediaItem(mList,VideoSetting.sSortMode);
                    mVideoAdapter.setMediaItem(mList,mList.size());
                    mGridView.invalidate();
                    mWorkContext.mMediaItemListCache.put(mMediaSet.getPath().toString(),mList);
                }
            },0);
        }
    }


    @Override
    protected boolean onVisibilityChanged(boolean visibility){
        // A running overturn animation is ended before the visibility change is passed on.
        if(mGridToListAnimation!=null){
            if(mGridToListAnimation.isAnimationing()){
                mGridToListAnimation.endAnimation(glContext().glCanvas());
            }
        }
        return super.onVisibilityChanged(visibility);
    }

    /**
     * Always returns false; the switch happens later on the GL thread while holding the render
     * lock.
     */
    public boolean setOrderMode(int orderMode){
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                mWorkContext.mGlContext.lockRenderThread();
                // The comparison runs at execution time, so a queued call for the mode already in
                // effect does nothing.
                boolean changeLayout = (VideoSetting.sOrderMode != orderMode);
                if(changeLayout){
                    // Made visible before the first snapshot, because an earlier animation's start
                    // listener may have hidden it.
                    mGridView.setVisibility(true);
                    if(mGridToListAnimation!=null){
                        if(mGridToListAnimation.isAnimationing()){
                            mGridToListAnimation.endAnimation(glContext().glCanvas());
                        }
                    }
                    // capture the view before and after the layout change for the overturn animation
                    TextureManager textureManager = mWorkContext.mGlContext.glCanvas().getTextureManager();
                    // Forced binding brackets both snapshots and is released only after the second
                    // one.
                    textureManager.bindForceAllTexture();
                    int startTextureID = glContext().glRootView().getViewAsTexture();
                    Utils.checkGLError(mWorkContext.mGlContext.glCanvas().getGL());
                    // The setting, menu and layout must change between the two snapshots, so the
                    // end texture shows the new mode.
                    VideoSetting.sOrderMode = orderMode;
                    mScene.updateOptionsMenu();
                    onLayout(false);
                    int endTextureID = glContext().glRootView().getViewAsTexture();
                    Utils.checkGLError(mWorkContext.mGlContext.glCanvas().getGL());
                    textureManager.unBindForceAllTexture();
                    Log.i(this.toString(), "start : "+startTextureID + " end : "+ endTextureID);
                    startOrderChangeAnimation(startTextureID, endTextureID);
                }
                mWorkContext.mGlContext.unlockRenderThread();
            }
        },0);

        return false;
    }

    private void startOrderChangeAnimation(int startTextureID, int endTextureID){
        GLCanvas canvas = mWorkContext.mGlContext.glCanvas();
        // Fraction of the surface the root view covers, used as the texture extent: a root 1280
        // wide on a 2048-wide surface gives 0.625.
        float textureWidth = 1F * glContext().glRootView().getWidth()/canvas.getSurfaceWidth();
        float textureHeight = 1F * glContext().glRootView().getHeight()/canvas.getSurfaceHeight();
        if(mGridToListAnimation==null){
            mGridToListAnimation  = new ViewOverturnAnimation(mWorkContext.mGlContext, 7);
            addView(mGridToListAnimation);
        }
        // Repositioned over the root view on every switch, since the layout may have changed since
        // it was created.
        mGridToListAnimation.layoutWH(
                glContext().glRootView().getPositionX(),
                glContext().glRootView().getPositionY(),
                glContext().glRootView().getWidth(),
                glContext().glRootView().getHeight()
        );
        mGridToListAnimation.setTextureIDs(
                startTextureID,endTextureID,textureWidth,textureHeight
        );
        mGridToListAnimation.setAnimationEndListener(mAnimationEndListener);
        mGridToListAnimation.startAnimation(canvas);
    }

    /**
     * The adapter must exist before loadMediaItem, whose cache path calls
     * mVideoAdapter.setMediaItem; the grid is created afterwards.
     */
    public void createSubViews() {
        GLContext context = glContext();

        mVideoAdapter = new VideoGridAdapter(mWorkContext, mScene,mMediaSet,mMediaType);
        mSelectedManager = new SelectedManager(mWorkContext, this);
        mVideoAdapter.setSelectedManager(mSelectedManager);
        mMediaItemAlreadyLoaded = loadMediaItem();
        mGridView = new GLGridView(context);
        mGridView.setGridAdapter(mVideoAdapter);
        mGridView.setOnItemClickListener(mVideoAdapter);
        mGridView.setItemLongClickListener(mVideoAdapter);
        mGridView.setItemChangeListener(mVideoAdapter);
        mGridView.setScrollBarSize(3);
        addView(mGridView);
        if(mWorkContext.mLoadingSpinner != null)
            mWorkContext.mLoadingSpinner.startAnimation();
        // Created here but registered only through addContentListener.
        mContentListener = new ContentListener(){
            @Override
            public void onContentDirty(){
                // Notifications that arrive before the UI-thread handler exists are dropped.
                if (null == mHandler) {
                    return;
                }
                // coalesce change notifications arriving within one second into a single reload
                if(System.currentTimeMillis() - mDelayTime < 1000){
                    mHandler.removeMessages(1001);
                }
                // Each notification within a second of the previous one replaces the pending
                // reload: notifications at 0, 0.5 and 1.2 seconds give a single reload at about
                // 2.2 seconds.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(1001), 1000);
                mDelayTime = System.currentTimeMillis();
            }
        };
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            @Override
            public void run() {
                // Built inside a UI-thread runnable, so the handler uses the UI thread's looper
                // and handles message 1001 there.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1001:
                                // reLoadMediaItem moves the work back onto the GL thread.
                                reLoadMediaItem();
                                break;
                        }
                    }
                };
            }}, 0);
    }

    /**
     * Removing the cache entry makes loadMediaItem always miss and queue a fresh request.
     */
    public void reLoadMediaItem() {
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                sDataChange = true;
                mWorkContext.mMediaItemListCache.remove(mMediaSet.getPath().toString());
                loadMediaItem();
            }
        },0);
    }

    /**
     * Returns true when the list was served from the cache, in which case it is sorted and handed
     * to the adapter at once; returns false when a request was queued, whose result arrives in
     * onMediaItemLoadDone.
     */
    public boolean loadMediaItem(){
        ArrayList<MediaItem> list = mWorkContext.mMediaItemListCache.get(mMediaSet.getPath().toString());
        boolean ret = true;
        if(list == null){
            ret = false;
            synchronized(this){
                // Cancelling and replacing under the lock makes onMediaItemLoadDone reject any
                // result from the old request.
                if(mLatestReq!=null){
                    mLatestReq.cancel();
                }
                if(mMediaType == 1){
                    mLatestReq = new VideoMediaItemReq(mWorkContext, mMediaSet, 3);
                }else{
                    mLatestReq = new VideoMediaItemReq(mWorkContext, mMediaSet, 1);
                }
                mLatestReq.setCallMediaItemDone(this);
                mWorkContext.mWorkThread.addReq(mLatestReq);
            }
        }else{
            mList = list;
            mTotalCount = list.size();
            // Sorts the cached list in place with the current sort mode, so the cache stays sorted
            // too.
            MediaItemSortManager.sortMediaItem(mList, VideoSetting.sSortMode);
            mVideoAdapter.setMediaItem(mList,mTotalCount);
        }
        return ret;
    }

    /**
     * Synchronized because it is reached both from load callbacks and from onLayout.
     */
    private synchronized void startDiffAnimation(){
        if(!mDiffAnimatedOnce ){
            if(mFirstTime){
                mFirstTime = false;
                mGridView.startDiffAnimation(
                        mAnimationX,mAnimationY,new float[]{0.0F, 10.0F}
                );
                mDiffAnimatedOnce = true;
            }
        }
    }

    public boolean deleteSelectedVideo(){
        // Detaches the content listener first so the deletions do not schedule reloads while in
        // progress. onProgressComplete reloads afterwards and attaches it again.
        removeContentListener();
        // Returns true whatever the deletion does; progress arrives through onProgressUpdate and
        // onProgressComplete.
        mSelectedManager.deleteSelectedVideo();
        return true;
    }

    public SelectedManager getSelectedManager(){
        return mSelectedManager;
    }

    @Override
    public void onProgressUpdate(int index) {
        Log.d("VideoGridView", "onProgressUpdate() "+index);
        // The index is turned into a path on the calling thread; the list is changed on the GL
        // thread.
        final Path path = mSelectedManager.getSelectedPath(index);
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Removes at most one item with that path; mTotalCount is recomputed right after
                // removal and the loop stops, so the bound never exceeds the list size.
                for(int i = 0; mList != null && i < mTotalCount;i++){
                    MediaItem item = mList.get(i);
                    if(item!=null){
                        if((item.getPath()).equals(path)){
                            mList.remove(i);
                            mTotalCount = mList.size();
                            mVideoAdapter.setMediaItem(mList,mTotalCount);
                            break;
                        }
                    }
                }
            }
        },0);
    }

    @Override
    public void onProgressComplete(int result) {
        Log.d("VideoGridView", "onProgressComplete() ");
        // Both title updates run on the calling thread; the second, to 0, does not wait for the
        // posted clear and reload.
        mScene.updateSelectedActionBarTitle(mSelectedManager.getCounts());
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                mSelectedManager.clear();
                reLoadMediaItem();
                // the deletion is over: changes count again
                addContentListener();
            }
        },0);
        mScene.updateSelectedActionBarTitle(0);
    }
    public void finishScene(){
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            @Override
            public void run() {
                // The scene result code is 2 with no data, and finishing runs on the UI thread.
                mScene.setSceneResult(2, null);
                mWorkContext.mSceneManager.finishScene(mScene);
            }
        },0);
    }

    /**
     * Both methods do nothing when there is no media set.
     */
    public void removeContentListener(){
        if(mMediaSet != null)
            mMediaSet.removeContentListener(mContentListener);
    }

    public void addContentListener(){
        if(mMediaSet != null)
            mMediaSet.addContentListener(mContentListener);
    }

    /**
     * Unregisters the listener, then cancels and detaches the current request; with mLatestReq
     * null, any late callback fails the identity check in onMediaItemLoadDone.
     */
    public void onClose(){
        if(mMediaSet != null){
            mMediaSet.removeContentListener(mContentListener);
        }
        if(mLatestReq != null){
            mLatestReq.cancel();
            mLatestReq.setCallMediaItemDone(null);
            mLatestReq = null;
        }
        // Requires createSubViews to have run, since mSelectedManager is created there.
        mSelectedManager.close();
    }
}
