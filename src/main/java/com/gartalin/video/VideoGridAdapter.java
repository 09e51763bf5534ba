/*
 * Draws each cell of an OpenGL video gallery and turns taps and long presses into playback,
 * content picking or multi-selection. VideoSetting.sOrderMode picks the layout: 1 gives a curved
 * grid whose cells follow the arc vertices supplied by the grid, and any other value gives a
 * striped list. Thumbnail and text textures live in the WorkContext caches, keyed by the item path
 * string. They are built lazily while drawing, and an idle listener primes the ones just past
 * mLastIndex, the last grid cell drawn. setItemWH must run before drawing, because it sets the
 * cell size and creates the icon textures both draw paths bind; setSelectedManager must run before
 * any selection, and setMediaItem supplies the data and restarts the priming.
 */
package com.gartalin.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLBuffer;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.Utils;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.scene.Scene;
import com.gartalin.video.texture.ThumbTexture;
import com.gartalin.video.texture.VideoInfoTexture;
import com.gartalin.video.texture.VideoListInfoTexture;
import com.gartalin.video.tool.VideoSetting;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * Acts as both the grid's adapter and its click, long-click and focus listener; focus changes are
 * ignored.
 */
public class VideoGridAdapter implements GLGridView.IOnItemClickListener, GLGridView.IOnItemFocusChangeListener,
        GLGridView.IOnItemLongClickListener, IGLGridAdapter {
    private static float[] sReflectionColors = null;

    static {
        // There are 11 columns with two vertices each, and 4 RGBA floats per vertex: the upper
        // vertex of each pair is grey at half alpha (0.5) and the lower one is fully transparent,
        // so the modulated reflection fades out downward.
        sReflectionColors = new float[8 * 11];

        for (int i = 0; i < 11; i++) {
            sReflectionColors[8 * i + 0] = sReflectionColors[8 * i + 1] = sReflectionColors[8 * i + 2] = sReflectionColors[8 * i + 3] = 0.5f;
            sReflectionColors[8 * i + 4] = sReflectionColors[8 * i + 5] = sReflectionColors[8 * i + 6] = sReflectionColors[8 * i + 7] = 0.0f;
        }
    }

    /**
     * Java runs static initializers in textual order, so the colour array above is already filled
     * when this buffer is allocated from it.
     */
    public static final FloatBuffer sReflectionBuffer = Utils.allocFloatBuffer(sReflectionColors);

    private WorkContext mWorkContext;
    private VideoGridScene mScene;
    private MediaSet mMediaSet;
    private ArrayList<MediaItem> mList;
    private int mSelectMode = 0;
    /**
     * mLastIndex is overwritten with the index of each grid cell drawn, and the idle listener
     * primes the items after it; mTotalCount is the list size, or the count given to setMediaItem
     * when the list is null.
     */
    private int mTotalCount = 0, mFirstIndex = 0, mLastIndex = 0;

    private SelectedManager mSelectedManager;
    private int mItemWidth = 0;
    private int mItemHeight = 0;


    private GLBuffer.FloatBuffer mThumBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mThumCoordBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mRefBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mRefCoordBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mPlayBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mPlayCoordBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mTapeBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mTapeCoordBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mInfoBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mInfoCoordBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mSelBuffer = new GLBuffer.FloatBuffer();
    private GLBuffer.FloatBuffer mSelCoordBuffer = new GLBuffer.FloatBuffer();
    
    /**
     * Orientation (width greater than height) seen at the end of the last grid cell draw; a
     * mismatch with the current surface marks a rotation.
     */
    private boolean mOldIsLand;  

    private Texture mLoadingTexture = null;
    private Texture mFocusTexture;
    private Texture mDefaultThrmbTexture;
    private Texture mCoverTapeLandTexture;
    private Texture mCoverTapePortTexture;
    private Texture mCoverTapeMicroTexture;
    private Texture mCoverPlayTexture;
    private Texture mSelNormalTexture;
    private Texture mSeledTexture;

    private int mClickItemIndex = -1;
    private final FloatAnim mReturnWidthAnim = new FloatAnim();
    private final FloatAnim mReturnHeightAnim = new FloatAnim();
    private final FloatAnim mReturnCenterXAnim = new FloatAnim();
    private final FloatAnim mReturnCenterYAnim = new FloatAnim();
    private final FloatAnim mReturnAlphaAnim = new FloatAnim();

    private int mItemPartCount = 10;

    /**
     * On each GL idle pass, uploads up to ten thumbnails that follow mLastIndex, so rows just
     * below the visible range are ready before they scroll in.
     */
    GLContext.GLIdleListener mIdleListener = new GLContext.GLIdleListener() {
        @Override
        public boolean onGLIdle(GLContext context, GLCanvas canvas) {
            boolean needRegister = false;
            if (mList != null) {
                // Example: mLastIndex 5 and mTotalCount 12 primes items 6 to 11, six in all;
                // negative indices are skipped instead of read.
                TextureManager tm = canvas.getTextureManager();
                // prime textures
                for (int i = 1; i <= 10 && (mLastIndex + i) < mTotalCount; i++) {
                    if ((mLastIndex + i) < 0) continue;
                    MediaItem mediaItem = mList.get(mLastIndex + i);
                    Texture thumbTex = getThumbTexture(mediaItem, canvas);
                    if (thumbTex != null && !thumbTex.isUploaded()) {
                        tm.prime(thumbTex, false);
                        needRegister = true;
                    }
                }
            }
            // The listener is re-added through mRunnable after a delay of 300 only when something
            // was primed, so an idle pass that finds every texture uploaded posts nothing.
            if (needRegister) context.postRunnable(mRunnable, 300);
            return false;
        }
    };

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            registerIdleListener();
        }
    };

    /**
     * The ratios split the cell height into 82 units measured down from the top edge: the
     * thumbnail takes units 14 to 58 and the reflection takes 60 to 82.
     */
    final float mThumbStartR = 14f / 82;
    final float mThumbEndR = 58f / 82;

    final float mRefStartR = 60f / 82;
    final float mRefEndR = 82f / 82;

    /**
     * The info band runs from 63/82 to 0.9 of the height, so it overlaps the upper part of the
     * reflection band; its z offset keeps it drawn in front.
     */
    final float mInfoStartR = 63f / 82;
    final float mInfoEndR = 0.9f;

    /**
     * Records the current orientation, registers the idle listener right away and builds the
     * texture coordinates; the scene must be a VideoGridScene or the cast throws
     * ClassCastException.
     */
    public VideoGridAdapter(WorkContext context, Scene scene, MediaSet set, int type) {
        mMediaSet = set;
        mWorkContext = context;
        mScene = (VideoGridScene)scene;
        mOldIsLand = mWorkContext.mGlContext.glCanvas().getSurfaceWidth()>
        mWorkContext.mGlContext.glCanvas().getSurfaceHeight();

        mWorkContext.mGlContext.addIdleListener(mIdleListener);
        initCoords();
    }

    /**
     * Builds the texture coordinates, which stay fixed, and allocates the vertex arrays that
     * prepareVertexFloats refills for every cell.
     */
    private void initCoords() {
        // video thumb icon coordinates
        float[] coord = new float[4 * 11];
        for (int i = 0; i < 11; i++) {
            // Each of the 11 columns gives two (u, v) pairs, top then bottom, with u stepping by
            // 0.1 so the texture spreads over 10 strips of the arc.
            coord[4 * i + 0] = i * 0.1f;
            // A v range of 1/8 to 7/8 crops the top and bottom eighths of the thumbnail.
            coord[4 * i + 1] = 1f / 8;
            coord[4 * i + 2] = coord[4 * i + 0];
            coord[4 * i + 3] = 7f / 8;
        }
        mThumCoordBuffer.put(coord);

        // video info icon coordinates
        for (int i = 0; i < 11; i++) {
            coord[4 * i + 0] = i * 0.1f;
            coord[4 * i + 1] = 0;
            coord[4 * i + 2] = coord[4 * i + 0];
            coord[4 * i + 3] = 1;
        }
        mInfoCoordBuffer.put(coord);

        // video ref icon coordinates
        for (int i = 0; i < 11; i++) {
            coord[4 * i + 0] = i * 0.1f;
            // v runs from 7/8 down to 0.5, so the reflection samples the lower part of the visible
            // thumbnail upside down.
            coord[4 * i + 1] = 7f / 8;
            coord[4 * i + 2] = coord[4 * i + 0];
            coord[4 * i + 3] = 0.5f;
        }
        mRefCoordBuffer.put(coord);

        // play icon coordinates
        float[] coordPlay = new float[4 * 3];
        for (int i = 0; i < 3; i++) {
            // The play icon spans 3 columns with u at 0, 0.5 and 1, giving 6 vertices.
            coordPlay[4 * i + 0] = i * 0.5f;
            coordPlay[4 * i + 1] = 0;
            coordPlay[4 * i + 2] = coordPlay[4 * i + 0];
            coordPlay[4 * i + 3] = 1;
        }
        mPlayCoordBuffer.put(coordPlay);

        // tap icon coordinates
        float[] coordTap = new float[8 * 1];
        for (int i = 0; i < 2; i++) {
            // Two columns with u at 0 and 1 map the whole texture onto a 4-vertex quad; the tape
            // and selection icons share these coordinates.
            coordTap[4 * i + 0] = i;
            coordTap[4 * i + 1] = 0;
            coordTap[4 * i + 2] = coordTap[4 * i + 0];
            coordTap[4 * i + 3] = 1;
        }
        mTapeCoordBuffer.put(coordTap);
        mSelCoordBuffer.put(coordTap);

        // create vertex data
        mThumbFloats = new float[3 * 11 * 2];
        // 11 columns, 2 vertices each, 3 floats per vertex gives 66 floats; the quads need 12
        // floats and the play strip needs 18.
        mRefFloats = new float[3 * 11 * 2];
        mInfoFloats = new float[3 * 11 * 2];
        mTapeFloats = new float[3 * 2 * 2];
        mPlayFloats = new float[3 * 2 * 3];
        mSelFloats = new float[3 * 2 * 2];
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////
    // Draw Items
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////
    @Override
    public boolean drawItem(GridDrawArgs args) {
        // Layout switch: order mode 1 draws the curved grid, and every other value draws list
        // rows.
        return (VideoSetting.sOrderMode == 1)? 
                drawGridItem(args) : drawListItem(args);
    }

    /**
     * Returns the cached thumbnail for an item, creating one with zero size if none is cached;
     * this path does not prime it, and the idle listener does that itself.
     */
    public Texture getThumbTexture(MediaItem mediaItem, GLCanvas canvas) {
        Texture thumbTex = null;
	    boolean isLand = canvas.getSurfaceWidth()>canvas.getSurfaceHeight();

        if (mediaItem != null) {
            String key = mediaItem.getPath().toString();
            // After a rotation, a cached placeholder (an item without thumb data) is dropped so it
            // is rebuilt; entries for items that have thumb data are kept.
            if (mediaItem.getThumbData() == null && mOldIsLand != isLand) {
                mWorkContext.mThumbTextureCache.remove(key);
            }
            thumbTex=mWorkContext.mThumbTextureCache.get(key);
            if (thumbTex == null) {
                thumbTex = new ThumbTexture(mediaItem, 0,0);
                mWorkContext.mThumbTextureCache.put(key, thumbTex);
            }
        }
        return thumbTex;
    }

    private float[] mThumbFloats, mRefFloats, mInfoFloats;

    private float[] mTapeFloats, mPlayFloats,mSelFloats;

    /**
     * verFloats holds 11 arc columns of 6 floats each: the top vertex (x, y, z), then the bottom
     * one. Each band keeps the arc's x and z and gets its own y range, and the icons are placed
     * relative to the thumbnail band.
     */
    public void prepareVertexFloats(float[] verFloats,boolean isLand) {
        // height is the full cell height in GL units (column 0 bottom y minus top y), and parGLW
        // is the width of one column, a tenth of the cell.
        final float height = Math.abs(verFloats[4] - verFloats[1]);
        final float parGLW = Math.abs(verFloats[0] - verFloats[6]);

        final float itemW = getItemWidth();
        final float itemH = getItemHeight();

        // item vertex data
        for (int i = 0; i < 11; i++) {
            // x,y,z
            mInfoFloats[6 * i + 0] = mRefFloats[6 * i + 0] = mThumbFloats[6 * i + 0] = verFloats[6 * i + 0];
            mInfoFloats[6 * i + 3] = mRefFloats[6 * i + 3] = mThumbFloats[6 * i + 3] = verFloats[6 * i + 3];
            mRefFloats[6 * i + 2] = mThumbFloats[6 * i + 2] = verFloats[6 * i + 2];
            mRefFloats[6 * i + 5] = mThumbFloats[6 * i + 5] = verFloats[6 * i + 5];
            // A tiny z offset puts the info band in front of the reflection it overlaps.
            mInfoFloats[6 * i + 2] = verFloats[6 * i + 2] + 0.0001f; // increase z order
            mInfoFloats[6 * i + 5] = verFloats[6 * i + 5] + 0.0001f;

            // y
            mThumbFloats[6 * i + 1] = verFloats[6 * i + 1] - mThumbStartR * height;
            mThumbFloats[6 * i + 4] = verFloats[6 * i + 1] - mThumbEndR * height;

            mRefFloats[6 * i + 1] = verFloats[6 * i + 1] - mRefStartR * height;
            mRefFloats[6 * i + 4] = verFloats[6 * i + 1] - mRefEndR * height;

            mInfoFloats[6 * i + 1] = verFloats[6 * i + 1] - mInfoStartR * height;
            mInfoFloats[6 * i + 4] = verFloats[6 * i + 1] - mInfoEndR * height;
        }

        // tape icon
        final float tapeWidthR = Config.TAPE_ICON_WIDTH / (itemW / 10);
        final float tapeWidth = tapeWidthR * parGLW;
        final float tapsZ = tapeWidthR * (verFloats[2] - verFloats[8]);
        // position
        for (int i = 0; i < 12; i++)
            mTapeFloats[i] = mThumbFloats[i];

        // The quad starts as columns 0 and 1 of the thumbnail band. Column 0 is then pulled to
        // column 1's x minus tapeWidth, and its z is interpolated along the arc slope by the same
        // ratio; the extra 0.001 lifts it above the thumbnail.
        mTapeFloats[0] = mTapeFloats[0 + 6] - tapeWidth;
        mTapeFloats[2] = mTapeFloats[2 + 6] + tapsZ + 0.001f;

        mTapeFloats[3] = mTapeFloats[3 + 6] - tapeWidth;
        mTapeFloats[5] = mTapeFloats[5 + 6] + tapsZ + 0.001f;

        mTapeFloats[8] += 0.001f;
        mTapeFloats[11] += 0.001f;

        // play icon
        final float playWidthR = Config.PLAY_ICON_WH / 2f / (itemW / 10);
        final float playWidth = playWidthR * parGLW;
        // playVOffset is the thumbnail band's height in pixels (44/82 of the item height), used to
        // turn the icon's pixel size into a share of the band.
        final float playVOffset = itemH * (44f / 82);
        // The trim taken from each of the top and bottom edges. Example: item height 164 gives an
        // offset of 88; a 44 px icon then trims a quarter from each edge, leaving half the band,
        // which is 44 px.
        final float playHigth = Math.abs(mThumbFloats[1] - mThumbFloats[4])
                * (playVOffset - Config.PLAY_ICON_WH) / playVOffset / 2;

        for (int i = 0; i < 18; i++) {
            // Copies thumbnail columns 4, 5 and 6 (floats 24 to 41) and lifts every z by 0.001.
            mPlayFloats[i] = mThumbFloats[i + 24];

            if (i % 3 == 2) mPlayFloats[i] += 0.001f;

            if (i % 3 == 1) {
                // Indices 1, 7 and 13 are the top y values, which move down; 4, 10 and 16 are the
                // bottom y values, which move up.
                if (i == 1 || i == 7 || i == 13) mPlayFloats[i] -= playHigth;
                else mPlayFloats[i] += playHigth;
            }
        }
        final float playZ = (mPlayFloats[2] - mPlayFloats[8]) * playWidthR;
        final float playZ2 = (mPlayFloats[14] - mPlayFloats[8]) * playWidthR;

        // Column 4 is moved to column 5's x minus playWidth and column 6 to column 5's x plus
        // playWidth, each with z interpolated toward its own neighbour.
        mPlayFloats[0] = mPlayFloats[0 + 6] - playWidth;
        mPlayFloats[2] = mPlayFloats[2 + 6] + playZ;
        mPlayFloats[3] = mPlayFloats[3 + 6] - playWidth;
        mPlayFloats[5] = mPlayFloats[5 + 6] + playZ;

        mPlayFloats[0 + 12] = mPlayFloats[0 + 6] + playWidth;
        mPlayFloats[2 + 12] = mPlayFloats[2 + 6] + playZ2;
        mPlayFloats[3 + 12] = mPlayFloats[3 + 6] + playWidth;
        mPlayFloats[5 + 12] = mPlayFloats[5 + 6] + playZ2;

        // sel box
        final float selfWidthR = Config.SEL_ICON_WH / (itemW / 10);
        final float selfWidth = selfWidthR * parGLW;
        final float selfHight = Math.abs(mThumbFloats[1] - mThumbFloats[4])
                * Config.SEL_ICON_WH / playVOffset;

        mSelFloats[0] = mSelFloats[3] = mThumbFloats[18 + 45] - selfWidth;
        mSelFloats[1] = mSelFloats[7] = mThumbFloats[18 + 46] + selfHight;

        // The left edge's z is interpolated toward column 9's bottom z (float 59) so the box
        // follows the arc curve.
        mSelFloats[2] = mSelFloats[5] = mThumbFloats[18 + 47] + (mThumbFloats[59] -mThumbFloats[18 + 47])*selfWidthR + 0.001f;

        mSelFloats[4] = mSelFloats[10] = mThumbFloats[18 + 46];

        mSelFloats[6] = mSelFloats[9] = mThumbFloats[18 + 45];

        mSelFloats[8] = mSelFloats[11] = mThumbFloats[18 + 47] + 0.001f;
    }

    /**
     * Draws one grid cell: thumbnail or placeholder, a reflection in landscape only, the focus
     * frame, the info or loading title, and, over a bound thumbnail only, the play, tape and
     * selection icons. It returns true only when there is no list and the count is not positive.
     */
    public boolean drawGridItem(GridDrawArgs args) {
        Texture thumbTex = null;
        Texture infoTex = null;
        GLCanvas canvas = args.canvas;
        GL11 gl = args.gl;
        TextureManager tm = args.tm;
        boolean isBind = false;

        // Recorded before anything else so the idle listener primes from the most recently drawn
        // cell.
        int index = (mLastIndex = args.itemIndex);
        
        boolean isLand = canvas.getSurfaceWidth() > canvas.getSurfaceHeight();
        // Landscape leaves a 40 px margin above and below. Example: item height 300 gives a fit
        // height of 220, a thumbnail height of 165 and an info height of 44 (5 parts); portrait
        // gives 300, 250 and 50 (6 parts).
        float distY = isLand ? 40 : 0;
        float fitItemH = args.itemHeight - distY * 2;
        int parts = isLand ? 5 : 6;
        float thumbH = isLand ? (fitItemH*3 / 4) :(fitItemH * (parts - 1) / parts);

        Texture tapeIconTex = isLand ? mCoverTapeLandTexture : mCoverTapePortTexture;
        // With no list but a positive count, the cell is still drawn, using the default thumbnail
        // and the loading title.
        if (mList == null) {
             if (mTotalCount <= 0){
            	return true;
             }
        } else {
            final MediaItem mediaItem = mList.get(index);
            if (mediaItem != null) {
                String key = mediaItem.getPath().toString();
                // Placeholder thumbs were built for the old orientation's size, so on the first cell
                // drawn after a rotation all of them are dropped and rebuilt.
                if (mOldIsLand != isLand) {
                    for (MediaItem item : mList) {
                        if (item != null && item.getThumbData() == null) {
                            mWorkContext.mThumbTextureCache.remove(item.getPath().toString());
                        }
                    }
                }
                // init first texture
                thumbTex = mWorkContext.mThumbTextureCache.get(key);
                if (thumbTex == null) {
                    // creat new thumb textures
                    thumbTex = new ThumbTexture(mediaItem,getItemWidth(),(int)thumbH);
                    // New thumbnails are primed at once, and they are built at the current cell
                    // width and orientation-dependent height, which is why a rotation purges
                    // placeholders.
                    tm.prime(thumbTex, true);
                    mWorkContext.mThumbTextureCache.put(key, thumbTex);
                }
                // init second texture
                infoTex = mWorkContext.mInfoTextureCache.get(key);
                // Info textures are never purged on rotation here, so they keep the size and font
                // size (25 in landscape, 20 in portrait) they were created with.
                if (infoTex == null) {
                    // creat new textures
                    infoTex = new VideoInfoTexture(mediaItem,getItemWidth(), (int)fitItemH/ parts,
                            isLand ? 25 : 20);
                    mWorkContext.mInfoTextureCache.put(key, infoTex);
                }
            } else {
                Log.v("VideoGridAdapter", "Error data!");
            }
        }

        // stop loading animation
        if (mWorkContext.mLoadingSpinner != null) {
            mWorkContext.mLoadingSpinner.stopAnimation();
        }

        // Returning here leaves mOldIsLand unchanged, so a pending rotation purge runs again on
        // the next cell.
        if (args.arcVertex == null) return false;

        // set vertext data
        prepareVertexFloats(args.arcVertex,isLand);

        // draw thumb
        if (thumbTex != null) isBind = tm.bind(thumbTex);
        // play, tape and select icons are only drawn over a bound thumbnail
        final boolean isThumbBind = isBind;
        if (isThumbBind) {
            mThumBuffer.put(mThumbFloats);
            mThumBuffer.glVertexPointer(3);
            mThumCoordBuffer.glTexturePointer();
            gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mThumbFloats.length / 3);

            // draw reflection
            if (isLand) {
                // MODULATE multiplies the thumbnail by the per-vertex colours from
                // sReflectionBuffer, producing the fading half-bright mirror.
                gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
                gl.glColorPointer(4, GL11.GL_FLOAT, 0, sReflectionBuffer);

                mRefBuffer.put(mRefFloats);
                mRefBuffer.glVertexPointer(3);
                mRefCoordBuffer.glTexturePointer();
                gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mRefFloats.length / 3);
                // The colour array is switched off again so later draws are not tinted by it.
                gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
            }

            // draw focused image
            if (args.isFocused) {
                if (mFocusTexture == null) {
                    mFocusTexture = new BitmapTexture(R.drawable.video_f, getItemWidth(), getItemHeight());
                }
                if (tm.bindForce(mFocusTexture)) {
                    mThumBuffer.put(mThumbFloats);
                    mThumBuffer.glVertexPointer(3);
                    mInfoCoordBuffer.glTexturePointer();
                    gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mThumbFloats.length / 3);
                }
            }
        } else {
            // The placeholder thumbnail is created once, at the size of the first cell that needs
            // it.
            if (mDefaultThrmbTexture == null) {
                mDefaultThrmbTexture = new ThumbTexture(getItemWidth(), (int) thumbH);
            }
            if (tm.bindForce(mDefaultThrmbTexture)) {
                mThumBuffer.put(mThumbFloats);
                mThumBuffer.glVertexPointer(3);
                mInfoCoordBuffer.glTexturePointer();
                gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mThumbFloats.length / 3);

            }
            // draw focused
            if (args.isFocused) {
                if (mFocusTexture == null) {
                    mFocusTexture = new BitmapTexture(R.drawable.video_f, getItemWidth(), getItemHeight());
                }
                if (tm.bindForce(mFocusTexture)) {
                    mThumBuffer.put(mThumbFloats);
                    mThumBuffer.glVertexPointer(3);
                    mThumCoordBuffer.glTexturePointer();
                    gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mThumbFloats.length / 3);
                }
            }

        }


		// draw info texture
	    if (infoTex != null) isBind = tm.bind(infoTex);
	    // infoTex is null only when thumbTex is null too, so isBind is then still false and the
	    // loading title below is drawn.
	    if (isBind) {
	        mInfoBuffer.put(mInfoFloats);
	        mInfoBuffer.glVertexPointer(3);
	        mInfoCoordBuffer.glTexturePointer();
	        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mInfoFloats.length / 3);
	    } else {
	        // draw default info texture
	        if (mLoadingTexture == null) {
	            // The loading title texture is created once from a string resource and reused for
	            // every cell without an info texture.
	            Resources r = mWorkContext.mGlContext.uiContext().getResources();
	            String defaultTitle = r.getString(R.string.video_loading_title);
	            mLoadingTexture = new VideoInfoTexture(defaultTitle, getItemWidth(), (int) fitItemH
	                    / parts, isLand ? 25 : 20);
	        }
	        if (tm.bindForce(mLoadingTexture)) {
	            mInfoBuffer.put(mInfoFloats);
	            mInfoBuffer.glVertexPointer(3);
	            mInfoCoordBuffer.glTexturePointer();
	            gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mInfoFloats.length / 3);
	        }
	    }

	    // isThumbBind implies a non-null thumbTex and therefore a non-null mList, which the
	    // selection lookup below relies on.
	    if (isThumbBind) {
			// draw play icon
		    if (tm.bindForce(mCoverPlayTexture)) {
		        mPlayBuffer.put(mPlayFloats);
		        mPlayBuffer.glVertexPointer(3);
		        mPlayCoordBuffer.glTexturePointer();
		        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mPlayFloats.length / 3);
		    }

			// draw tape icons
		    if (tm.bindForce(tapeIconTex)) {
		        mTapeBuffer.put(mTapeFloats);
		        mTapeBuffer.glVertexPointer(3);
		        mTapeCoordBuffer.glTexturePointer();
		        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mTapeFloats.length / 3);
		    }

		    // In scene mode 1 each cell shows the selected or unselected box, depending on whether
		    // its path is in the selection manager.
		    if (mScene.mGridSceneMode == 1) {
	            Path path = mList.get(index) .getPath();
		        Texture selTexture = mSelectedManager.isInSelectedList(path)?
		                mSeledTexture : mSelNormalTexture;
		        if (tm.bindForce(selTexture)) {
		            mSelBuffer.put(mSelFloats);
		            mSelBuffer.glVertexPointer(3);
		            mSelCoordBuffer.glTexturePointer();
		            gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, mSelFloats.length / 3);
		        }
		    }
	    }
        // Updated only after a full draw, so every later cell in the same pass sees no rotation.
        mOldIsLand = isLand;
		return false;
    }

	    
    private VertexDrawer mDrawerListBg;
    private VertexDrawer mDrawerListThum;
    private VertexDrawer mDrawerListInfo;
    private VertexDrawer mDrawerCoverMicroTape;
    private VertexDrawer mDrawerListSel;
    private VertexDrawer mDrawerListPlay;

    private Texture mEvenTexture;
    private Texture mOddTexture;
    private NinePatchTexture mPressedTexture;

    /**
     * Draws one list row: an even or odd background, the pressed highlight, the micro thumbnail
     * with its tape frame, the text block, and a play icon or selection box in the right-hand
     * column. The canvas alpha is faded for rows cut off at the screen edges.
     */
    public boolean drawListItem(GridDrawArgs args) {
        Texture thumbTex = null;
        Texture infoTex = null;
        GLCanvas canvas = args.canvas;
        TextureManager tm = args.tm;
        boolean isBind = false;
        int index = args.itemIndex;

        // The stripe textures are created once, at the size of the first row drawn; even indices
        // use style 2 and odd indices style 1.
        if (mEvenTexture==null) mEvenTexture = new VideoListInfoTexture(2,(int)args.itemWidth,(int)args.itemHeight);
        if (mOddTexture==null) mOddTexture = new VideoListInfoTexture(1,(int)args.itemWidth,(int)args.itemHeight);

        // As in grid mode, a null list with a positive count still draws the background and tape
        // frame, but no thumbnail or text.
        if (mList == null) {
        	if (mTotalCount <= 0){
            	return true;
             }
        } else {
            final MediaItem mediaItem = mList.get(index);
            if (mediaItem != null) {
                String key = mediaItem.getPath().toString();
                // init first texture
                infoTex = mWorkContext.mStringTextureCache.get(key);
                // Text textures are sized to the row width minus the thumbnail and play columns,
                // are primed as soon as they are created, and stay cached by path.
                if (infoTex == null) {
                    // creat new textures
                    infoTex = new VideoListInfoTexture(mediaItem,args.itemIndex,
                            (int)(args.itemWidth-Config.THUMBNAIL_WIDTH-Config.PLAY_ICON_WIDTH),
                            (int)args.itemHeight);
                    mWorkContext.mStringTextureCache.put(key, infoTex);
                    tm.prime(infoTex, true);
                }
                thumbTex = mWorkContext.mMicroIconTexCache.get(key);
                if (thumbTex == null) {
                    thumbTex = new ThumbTexture(mediaItem,Config.THUMBNAIL_WIDTH,Config.THUMBNAIL_HEIGHT);
                    mWorkContext.mMicroIconTexCache.put(key,thumbTex);
                    tm.prime(thumbTex, true);
                }
            } else {
                Log.v("VideoGridAdapter", "Error data!");
            }
        }

        // stop loading animation
        if (mWorkContext.mLoadingSpinner != null) {
            mWorkContext.mLoadingSpinner.stopAnimation();
        }

        // The matrix push is paired with the pop at the end, so the drawers' transforms do not
        // leak into the next row.
        args.gl.glPushMatrix();
        float w = args.itemWidth, h = args.itemHeight,x=args.itemLeft, y=args.itemTop;
        if (mDrawerListBg == null) {
            mDrawerListBg = new VertexDrawer(-2.0f,null);
        }
        if (index%2==0){
            if (tm.bind(mEvenTexture)) {
                mDrawerListBg.setTexture(mEvenTexture);
                mDrawerListBg.setDrawSize((int)w, (int)h);
                mDrawerListBg.draw(canvas, (int) x , (int) y, 0);
            }
        } else {
            if (tm.bind(mOddTexture)) {
                mDrawerListBg.setTexture(mOddTexture);
                mDrawerListBg.setDrawSize((int)w, (int)h);
                mDrawerListBg.draw(canvas, (int) x , (int) y, 0);
            }
        }

        float old = canvas.getAlpha();
    	// An alpha of zero or less is treated as 1, so the row is visible and the canvas is
    	// restored to 1 at the end.
    	if (old <=0) old =1f;
        // The row runs past the bottom edge: alpha is the visible fraction minus 0.2, clamped at
        // 0. Example: h 100 with 60 px visible and old 1 gives 0.4.
        if (canvas.getSurfaceHeight()-y<h) {
            float alpha = (args.canvas.getSurfaceHeight()-y)*old/h;
            alpha = alpha-0.2f;
            if (alpha<0) alpha =0;
        	canvas.setAlpha(alpha);
        } else if (y<h && y < mWorkContext.mVideoActionBar.getHeight()) {
        	// The row is near the top and above the bottom of the action bar: alpha is y/h.
        	// Example: y 30 and h 100 gives 0.3, clamped to the range 0 to 1.
        	float alpha = y*old/h;
            if (alpha<0) alpha =0;
            else if (alpha >1) alpha = 1;
            canvas.setAlpha(alpha);
        }
                   

        // The nine-patch is built once, for the first row's size, and is drawn over the stripe
        // when the row is pressed or focused.
        if (args.isTouchDowm || args.isFocused) {
            if (mPressedTexture==null) {
                mPressedTexture = new NinePatchTexture(R.drawable.list_pressed_holo_light,
                        new Rect(0, 0, (int)w,(int)h));
            }
            if (tm.bind(mPressedTexture)) {
                mDrawerListBg.setTexture(mPressedTexture);
                mDrawerListBg.setDrawSize((int)w,(int) h);
                mDrawerListBg.draw(canvas, (int) x , (int) y, 0);
            }
        }

        // The thumbnail inset is 13 horizontal-scale units in portrait and 27 in landscape, and
        // the thumbnail is vertically centred in the row.
        int xOffset = canvas.getSurfaceWidth()<canvas.getSurfaceHeight()?(int)(13*mWorkContext.mHorScale):(int)(27*mWorkContext.mHorScale);
        // draw thumb
        if (thumbTex != null) isBind = tm.bind(thumbTex);
        if (isBind) {
            if (mDrawerListThum == null) {
                mDrawerListThum= new VertexDrawer(-2.0f,null);
            }
            mDrawerListThum.setTexture(thumbTex);
            mDrawerListThum.setDrawSize(Config.THUMBNAIL_WIDTH, Config.THUMBNAIL_HEIGHT);
            mDrawerListThum.draw(canvas, (int) x + xOffset , (int) (y+(h-Config.THUMBNAIL_HEIGHT)/2), 0);
        }

    	// The tape frame is drawn whenever its texture binds, even without a thumbnail, and is
    	// lifted 0.001 in z over the row.
    	if (tm.bindForce(mCoverTapeMicroTexture)) {
    	    if (mDrawerCoverMicroTape == null) {
    	        mDrawerCoverMicroTape = new VertexDrawer(-2.0f,null);
    	    }
        	mDrawerCoverMicroTape.setTexture(mCoverTapeMicroTexture);
    	    mDrawerCoverMicroTape.setZ(args.z +0.001f);
    	    mDrawerCoverMicroTape.setDrawSize(Config.THUMBNAIL_WIDTH, Config.THUMBNAIL_HEIGHT);
    	    mDrawerCoverMicroTape.draw(canvas, (int) x + xOffset , (int) (y+(h-Config.THUMBNAIL_HEIGHT)/2), 0);
    	}
		
		
		
		// draw infoTex texture
	    if (infoTex != null) isBind = tm.bind(infoTex);
	    // infoTex is null only when thumbTex is null, so isBind is then false and neither the text
	    // nor the right-column icons are drawn.
	    if (isBind) {
		    if (mDrawerListInfo == null) {
		        mDrawerListInfo = new VertexDrawer(-2.0f,null);
		    }
		    mDrawerListInfo.setTexture(infoTex);
	        mDrawerListInfo.setDrawSize((int)(w-Config.THUMBNAIL_WIDTH-Config.PLAY_ICON_WIDTH),(int)h);
	        // The text starts at THUMBNAIL_WIDTH from the row's left edge, not at the thumbnail
	        // inset.
	        mDrawerListInfo.draw(canvas,(int)x+Config.THUMBNAIL_WIDTH, (int)(y), 0);

	        if (mScene.mGridSceneMode == 0) {
			    // draw play texture
			    if (tm.bindForce(mCoverPlayTexture)) {
			        if (mDrawerListPlay == null) {
			            mDrawerListPlay = new VertexDrawer(-2.0f,null);
			        }
			        mDrawerListPlay.setTexture(mWorkContext.mPlayIconTexture);
			        mDrawerListPlay.setDrawSize(Config.PLAY_ICON_WH, Config.PLAY_ICON_WH);
			        // Centres the icon in the PLAY_ICON_WIDTH column at the right edge: the column
			        // centre is x+w-PLAY_ICON_WIDTH/2, less half the icon.
			        mDrawerListPlay.draw(canvas, (int)(x+w-(Config.PLAY_ICON_WIDTH+Config.PLAY_ICON_WH)/2),
			            (int)(y+(h-Config.PLAY_ICON_WH)/2), 0);
			    }
			} else if (mScene.mGridSceneMode == 1) {
			    // In selection mode the right column shows a 32 px box centred the same way; its
			    // drawer's size is set only once, when the drawer is created.
			    Path path = mList.get(index).getPath();
			    Texture selTexture = mSelectedManager.isInSelectedList(path)?
			     		mSeledTexture : mSelNormalTexture;
			     	if (tm.bindForce(selTexture)) {
				    if (mDrawerListSel == null) {
				        mDrawerListSel = new VertexDrawer(-0.3f,null);
				        mDrawerListSel.setDrawSize(Config.SEL_ICON_WH, Config.SEL_ICON_WH);
				    }
				    mDrawerListSel.setZ(args.z +0.003f);
				    mDrawerListSel.setTexture(selTexture);
				    mDrawerListSel.draw(canvas,(int)(x+w-(Config.PLAY_ICON_WIDTH+32)/2), 
				                (int)(y+(h-32)/2), 0);
			    }
			}
		}
		
	    // Restores the alpha that the edge fading changed, so the next row starts from the
	    // original value.
	    canvas.setAlpha(old);
	    args.gl.glPopMatrix();
	    return false;
    }

    @Override
    public boolean dragItem(int from, int to) {
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////
    // Click Listener
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////
    @Override
    public void onItemFocusChange(int oldPosition, int newPosition) {

    }

    @Override
    public void onItemClick(int index, float x, float y) {
        // Behaviour depends on how the scene was opened: a GET_CONTENT request returns the item's
        // content URI and finishes the activity; otherwise, mode 0 plays and mode 1 selects.
        if (mList != null) {
        	if (mScene.getData() != null && (mScene.getData().getString(
        	        "action","def")).equals(Intent.ACTION_GET_CONTENT)) {
        		Intent result = new Intent().setData(mList.get(index).getContentUri());
                mWorkContext.mActivity.setResult(Activity.RESULT_OK, result);
                mWorkContext.mActivity.finish();
        	} else {
	            if (mScene.mGridSceneMode == 0) {
	                // In playback mode the whole list's content URIs go to the player as strings,
	                // with the clicked index, so it can step through the other videos.
	                mWorkContext.mGlContext.requestRenderDelay(0);
	                mClickItemIndex = index;
	                try {
	                    ArrayList<String> videoTempList = new ArrayList<String>();
	                    // mTotalCount equals mList.size() whenever mList is set (see
	                    // setMediaItem), so this loop stays in range.
	                    for (int i=0;i<mTotalCount;i++) {
				            videoTempList.add(mList.get(i).getContentUri().toString());
	                    }
	                    Intent intent = new Intent();
	                    intent.setAction(Intent.ACTION_VIEW);
	                    intent.setDataAndType(Uri.parse(videoTempList.get(index)), "video/*");
	                    intent.putStringArrayListExtra("android.intent.wmt_extra.video_list",videoTempList);
	                    intent.putExtra("com.gartalin.video", "com.gartalin.video");
	                    intent.putExtra("android.intent.wmt_extra.video_current", index);
	                    mWorkContext.mGlContext.uiContext().startActivity(intent);
	                } catch (ActivityNotFoundException e) {
	                    e.printStackTrace();
	                }
	            } else if (mScene.mGridSceneMode == 1) {
		            // Selection-mode clicks hand the item's path and index to the selection
		            // manager with mode 2, then refresh the selected-count title.
		            mSelectedManager.Add2SelectedList(2, index, mList.get(index).getPath());
		            updateActionBarTitle();
	            }
        	}
        }
    }

    @Override
    public void onLongItemClick(int index, float x, float y) {
        // A long press switches the scene into selection mode and starts a fresh selection holding
        // just the pressed item.
        if (mList == null) return;
        mScene.mGridSceneMode = 1;
        mSelectedManager.clear();
        // need update the actionBar
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // Rebuilds the options menu on the UI thread so it matches selection mode.
                mWorkContext.mActivity.invalidateOptionsMenu();
            }
        }, 0);
	    mSelectedManager.Add2SelectedList(2, index, mList.get(index).getPath());
		updateActionBarTitle();

    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////
    // Get or Set Method.
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////
    @Override
    public int getCount() {
        return mTotalCount;
    }

    /**
     * Mode 3 clears the selection and mode 2 adds every item; any other value is only stored. Mode
     * 2 with no list returns before the title is refreshed.
     */
    public void setSelectAll(int mode) {
        mSelectMode = mode;
        if (mSelectMode == 3) 
            mSelectedManager.clear();
        else if (mSelectMode == 2) {
            if (mList == null) {
                return;
            }
            for (int i = 0; i < mTotalCount; i++)
                mSelectedManager.Add2SelectedList(2,
                        i, mList.get(i).getPath(),true);
        }
        updateActionBarTitle();
    }

    private void updateActionBarTitle() {
        // The count is read when the posted runnable runs on the UI thread, after the delay of 10,
        // not when it is posted.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            public void run() {
                mScene.updateSelectedActionBarTitle(mSelectedManager.getCounts());
            }
        }, 10);
    }


    public void setSelectedManager(SelectedManager manager) {
    	mSelectedManager = manager;
    }

    @Override
    public int getItemHeight() {
        return mItemHeight;
    }

    @Override
    public int getItemWidth() {
        return mItemWidth;
    }

    /**
     * Stores the cell size used for vertex and texture sizing and recreates all icon textures, so
     * it must be called before the first draw.
     */
    public void setItemWH(int width, int height) {
        mItemWidth = width;
        mItemHeight = height;
        initTexture();
    }

    @Override
    public void initTexture() {
        // Each call replaces all six icon textures with new BitmapTextures sized from Config.
        mSelNormalTexture = new BitmapTexture(R.drawable.sel_normal, 
                Config.SEL_ICON_WH, Config.SEL_ICON_WH);
        mSeledTexture = new BitmapTexture(R.drawable.sel_selected,
                Config.SEL_ICON_WH, Config.SEL_ICON_WH);
        mCoverPlayTexture = new BitmapTexture(R.drawable.video_play,
                Config.PLAY_ICON_WH,Config.PLAY_ICON_WH);
        mCoverTapeLandTexture = new BitmapTexture(R.drawable.video_land_tape, 
                Config.TAPE_ICON_WIDTH,Config.TAPE_ICON_LAND_HEIGHT);
        mCoverTapePortTexture = new BitmapTexture(R.drawable.video_port_tape, 
                Config.TAPE_ICON_WIDTH, Config.TAPE_ICON_PORT_HEIGHT);
        mCoverTapeMicroTexture = new BitmapTexture(R.drawable.video_micro_tape, 
                Config.THUMBNAIL_WIDTH, Config.THUMBNAIL_HEIGHT);
    }

    @Override
    public int hitTest(HitTestArgs args) {
        // Always reports index 0, whatever the coordinates are.
        return 0;
    }
    
    /**
	 * Sets the data to show; when list is null, totalCount is used as the item count.
	 * @param list stands for all the data
	 * @param totalCount stands for the totalcount
	 */
    public void setMediaItem(ArrayList<MediaItem> list, int totalCount) {
        // Replaces the data, then clears thumbnail caches if the view flagged a change, redraws,
        // and restarts idle priming.
        mList = list;
        if (mList == null) {
            mTotalCount = totalCount;
        } else {
            mTotalCount = mList.size();
        }
        refreshData();
    }

    private void refreshData() {
        // Only the thumbnail and micro-thumbnail caches are cleared, and only once per change
        // flag; info and text textures stay cached by path.
        if (VideoGridView.sDataChange) {
            mWorkContext.mMicroIconTexCache.clear();
        	mWorkContext.mThumbTextureCache.clear();
        	VideoGridView.sDataChange = false;
        }

        // Invalidating the root view schedules a redraw with the new data, and re-registering lets
        // priming resume for the new list.
        mWorkContext.mGlContext.glRootView().invalidate();
        registerIdleListener();
    }

    public void registerIdleListener() {
        // Also called from mRunnable, so re-registration after a priming pass goes through this
        // null check.
        if (mWorkContext != null) {
            mWorkContext.mGlContext.addIdleListener(mIdleListener);
        }
    }
    

}
