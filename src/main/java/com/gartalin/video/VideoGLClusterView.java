/*
 * Hosts the cluster grid: a full-size GL view that holds one GLGridView fed by a
 * VideoClusterGridAdapter. createSubViews must run before the first layout, because onLayout uses
 * both the grid and the adapter.
 */
package com.gartalin.video;

import android.app.ActionBar;

import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;
import com.gartalin.video.tool.VideoSetting;

@SuppressWarnings("unused")
public class VideoGLClusterView extends GLView {
    public GLGridView mGridView;

    public VideoClusterGridAdapter mVideoAdapter;

    private WorkContext mWorkContext;

    public Scene mScene;

    public VideoGLClusterView(WorkContext context, Scene scene) {
        super(context.mGlContext, 7);
        mWorkContext = context;
        mScene = scene;
    }

    /**
     * Places the grid below the action bar and sizes items from the height that is left. Example:
     * a 1280×800 surface with a 56-pixel bar gets horizontal spacing 60, items sized for height
     * 744, and a grid at y 56 measuring 1280 by 744.
     */
    protected void onLayout(boolean changeSize) {
        ActionBar actionBar = mWorkContext.mActivity.getActionBar();

        int actionbarHeight = actionBar.getHeight();
        int nWidth = glContext().glCanvas().getSurfaceWidth();
        int nHeight = glContext().glCanvas().getSurfaceHeight();

        // set horizotal space for landscape/portrait
        int hS = nWidth > nHeight ? 60 : 6;
        mGridView.setHorizontalSpace(hS);
        int[] wh = VideoSetting.getItmeWH(nHeight - actionbarHeight,
                Config.VIDEO_WIDTH, Config.VIDEO_HEIGHT);
        mVideoAdapter.setItemWH(wh[0], wh[1]);

        mGridView.layoutWH(0, actionbarHeight, nWidth, nHeight
                - actionbarHeight);
        mWorkContext.mGlContext.glRootView().invalidate();
    }

    protected void onGetLayoutParam(LayoutParam lp) {
        lp.setFullSize();
    }

    /**
     * Creates the adapter and the grid, then registers the adapter as the grid's data source and
     * as its click and long-click listener.
     */
    public void createSubViews() {
        GLContext glContext = glContext();
        mVideoAdapter = new VideoClusterGridAdapter(mWorkContext, mScene);

        mGridView = new GLGridView(glContext);

        mGridView.setScrollMode(0);

        mGridView.setHorizontalScrollBarRes(R.drawable.track_h,
                R.drawable.thumb_h);
        mGridView.setVerticalScrollBarRes(R.drawable.track_v, R.drawable.thumb_v);
        mGridView.setGridAdapter(mVideoAdapter);
        mGridView.setOnItemClickListener(mVideoAdapter);
        mGridView.setItemLongClickListener(mVideoAdapter);
        mGridView.setVerticalSpace(2);
        mGridView.setSlideMode(0);
        mGridView.setScrollBarSize(3);
        addView(mGridView);
    }
}
