/*
 * Covers the folder grid of VideoMainActivity: opening a folder's curved grid from the tile
 * screen, the texts and textures its cells draw, reloads after media changes, the load order of
 * all videos, sort and order modes, playing and picking. Each test scans three videos through
 * Host, starts the activity with a chosen intent and drives it with touches and menu items, while
 * ShadowTextCanvas collects the drawn texts. Internal state such as the scene stack, the grid
 * view, its adapter and pending request is reached by reflection or package access.
 */
package com.gartalin.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;

import com.gartalin.data.MediaSet;
import com.gartalin.opengl.GLMainView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.scene.SceneManager;
import com.gartalin.stubs.Host;
import com.gartalin.stubs.ShadowTextCanvas;
import com.gartalin.video.tool.VideoSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Open a folder, sort and order its grid, play a video, pick a video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class VideoGridTest {
    // Folder tiles at 1280x720 (action bar 48, 217 px cells, 3 a column): All videos, Camera, Movies.
    private static final int ALL = 156, CAMERA = 375, MOVIES = 594;
    private Host mHost;
    private VideoMainActivity mActivity;
    private GLMainView mView;
    private Uri mHoliday, mParty, mClip;

    @Before
    public void setUp() {
        VideoSetting.mStgDeviceType = VideoSetting.mSortType = 0;
        VideoSetting.sSortMode = VideoSetting.sOrderMode = 1;
        VideoSetting.mVideoFilterSize = 50;
        VideoSetting.mGridviewRadiusNum = 10;
        // TEXT is static, so it is cleared before each test to hold only that test's drawn texts.
        ShadowTextCanvas.TEXT.clear();
        mHost = new Host();
        long now = System.currentTimeMillis() / 1000;
        // holiday is a day older than party and clip, which the time sort and the day tiles depend
        // on.
        mHoliday = mHost.scan(Host.root() + "/Movies/holiday.mp4", 120000, 1280, 720, 95000, now - 86400);
        mParty = mHost.scan(Host.root() + "/Movies/party.mp4", 300000, 1920, 1080, 3725000, now);
        mClip = mHost.scan(Host.root() + "/Camera/clip.mp4", 80000, 640, 480, 12000, now);
    }

    private void start(Intent intent) {
        mActivity = Robolectric.buildActivity(VideoMainActivity.class, intent).setup().get();
        mView = mHost.surface(mActivity, 1280, 720);
        // The run lets the tile screen load before any touch arrives.
        mHost.run(mActivity, 1000);
    }

    private void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the down time t, with the up 50 ms later, so the grid sees a short
        // tap.
        mView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(x, y);
        mHost.run(mActivity, 1500);
    }

    /** Taps video cell i of the curved grid (364x415 cells from x 5, 10 apart, top 97). */
    private void tapVideo(int i) {
        // Cells are 364 wide with 10 between, so cell i's centre is 5 + 374i + 182: 187 for cell 0
        // and 561 for cell 1; 304 is 97 + 415/2 with the half dropped.
        tap(5 + i * 374 + 182, 304);
    }

    private VideoGridView grid() throws Exception {
        // The top of SceneManager's private mStack is taken to be the open VideoGridScene, and its
        // mGlView is the grid; with any other scene on top the field read fails.
        Field f = SceneManager.class.getDeclaredField("mStack");
        f.setAccessible(true);
        List<?> stack = (List<?>) f.get(mActivity.getWorkContext().mSceneManager);
        f = VideoGridScene.class.getDeclaredField("mGlView");
        f.setAccessible(true);
        return (VideoGridView) f.get(stack.get(stack.size() - 1));
    }

    private Intent played() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private List<String> list(Intent i) {
        return i.getStringArrayListExtra("android.intent.wmt_extra.video_list");
    }

    private Menu menu() {
        return shadowOf(mActivity).getOptionsMenu();
    }

    @Test
    public void openFolder() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // Only touched, not yet run, so the proxy is in place before the opening animation draws
        // its frames.
        touch(108, ALL);
        // Records where the grid puts each cell's centre, frame by frame.
        final List<String> centres = new ArrayList<String>();
        final VideoGridView grid = grid();
        // A dynamic proxy replaces the adapter: it records the cell centre of each drawItem call
        // from GridDrawArgs and forwards every call to the real mVideoAdapter.
        grid.mGridView.setGridAdapter((IGLGridAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IGLGridAdapter.class}, (p, m, a) -> {
                    if (m.getName().equals("drawItem")) {
                        GridDrawArgs g = (GridDrawArgs) a[0];
                        centres.add((int) (g.itemLeft + g.itemWidth / 2) + "," + (int) (g.itemTop + g.itemHeight / 2));
                    }
                    return m.invoke(grid.mVideoAdapter, a);
                }));
        mHost.run(mActivity, 1500);
        // The first frame draws cell 0 at the tapped tile's centre (108, 156), and the animation
        // ends with it at its grid place, 5 + 182 and 97 + 207; the last frame draws three cells,
        // hence size minus 3.
        assertEquals("108," + ALL, centres.get(0));
        assertEquals("187,304", centres.get(centres.size() - 3));
        assertEquals("All videos", mActivity.getActionBar().getTitle());
        assertEquals(3, grid.mVideoAdapter.getCount());
        // The texts follow the scan arguments: party's 300000 shows as 293KB (300000/1024 rounded)
        // and 3725000 as 01:02:05s, clip's 80000 as 78.1KB (80000/1024).
        assertTrue(ShadowTextCanvas.TEXT.containsAll(Arrays.asList("holiday.mp4", "party.mp4", "clip.mp4",
                "640x480", "12s", "78.1KB", "1920x1080", "01:02:05s", "293KB")));
        // A lost GL context reloads the cells' textures as they were.
        Float size = ShadowTextCanvas.SIZE.get("party.mp4");
        // Calling onSurfaceCreated again acts as a new GL context; the reloaded party.mp4 label
        // must be drawn at the same text size.
        mView.onSurfaceCreated(mHost.mGL.gl, null);
        mHost.run(mActivity, 100);
        assertEquals(size, ShadowTextCanvas.SIZE.get("party.mp4"));
        // An emptied folder closes its grid.
        mActivity.onBackPressed();
        tap(108, CAMERA);
        assertEquals("Camera", mActivity.getActionBar().getTitle());
        // Two states: the tile screen and the Camera grid; deleting clip's row empties Camera, and
        // after the run only the tile screen remains.
        assertEquals(2, mActivity.getWorkContext().mSceneManager.getStateCount());
        RuntimeEnvironment.getApplication().getContentResolver().delete(mClip, null, null);
        mHost.run(mActivity, 2500);
        assertEquals(1, mActivity.getWorkContext().mSceneManager.getStateCount());
        // A folder opened again after a change shows it (Movies is the second tile now).
        mHost.scan(Host.root() + "/Movies/new.mp4", 90000, 640, 480, 1000, 1);
        mHost.run(mActivity, 2500);
        tap(108, CAMERA);
        // With Camera gone, Movies sits at the second tile, and its grid shows new.mp4 with
        // holiday and party.
        assertEquals(3, grid().mVideoAdapter.getCount());
    }

    @Test
    public void allVideosCountComesBeforeTheList() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        tap(108, ALL);
        VideoGridView grid = grid();
        // Each result of a type 3 load holds the videos of the folders read so far.
        final List<Integer> counts = new ArrayList<Integer>();
        // A fresh type 3 request on the grid's own MediaSet reports each count through the
        // callback; execute runs here on the test thread.
        VideoMediaItemReq req = new VideoMediaItemReq(mActivity.getWorkContext(),
                ReflectionHelpers.<MediaSet>getField(grid, "mMediaSet"), 3);
        req.setCallMediaItemDone((r, set, count, type) -> counts.add(count));
        req.execute(); // as the work thread does, ahead of the GL thread
        mHost.run(mActivity, 20);
        // The count 3 comes first, before any list, then 1 and 3 as the folders are read.
        assertEquals(Arrays.asList(3, 1, 3), counts);
        // A grid closed before the results come leaves them no listener.
        req.execute();
        // The listener is dropped after execute but before the results run, so the pass rests only
        // on no exception being thrown.
        req.setCallMediaItemDone(null);
        mHost.run(mActivity, 20);
        // A reload's count-only result leaves no list until the list comes: sort, delete and
        // long press wait for it.
        grid.onMediaItemLoadDone(ReflectionHelpers.getField(grid, "mLatestReq"), null, 3, 4);
        mActivity.onOptionsItemSelected(menu().findItem(R.id.action_sort_by_name));
        mHost.run(mActivity, 20);
        // A long press and a progress update made while the grid waits must not act on the absent
        // list.
        grid.mVideoAdapter.onLongItemClick(0, 0, 0);
        grid.onProgressUpdate(0);
        mHost.run(mActivity, 20);
        grid.mVideoAdapter.setMediaItem(null, 3);
        grid.mVideoAdapter.onLongItemClick(1, 0, 0);
        // After setMediaItem the long press on cell 1 is taken, and the selection holds exactly
        // one entry.
        assertEquals(1, grid.getSelectedManager().getCounts());
    }

    @Test
    public void timesTileOpensItsDay() {
        // Sort type 1 groups the tiles by day instead of by folder.
        VideoSetting.mSortType = 1;
        start(new Intent(Intent.ACTION_MAIN));
        // Cleared after start, so only texts drawn once the day's grid opens are checked.
        ShadowTextCanvas.TEXT.clear();
        // No "all videos" tile here: the second tile is the second (older) day.
        tap(108, CAMERA);
        assertTrue(ShadowTextCanvas.TEXT.contains("holiday.mp4"));
        assertFalse(ShadowTextCanvas.TEXT.contains("party.mp4"));
    }

    @Test
    public void sortAndOrder() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        tap(108, MOVIES);
        // With the modes from setUp, the time sort is checked and puts the newer party before
        // holiday.
        assertTrue(menu().findItem(R.id.action_sort_by_time).isChecked());
        tapVideo(0);
        assertEquals(Arrays.asList(mParty.toString(), mHoliday.toString()), list(played()));
        // Sorting by name puts holiday first.
        mActivity.onOptionsItemSelected(menu().findItem(R.id.action_sort_by_name));
        mHost.run(mActivity, 200);
        tapVideo(0);
        assertEquals(Arrays.asList(mHoliday.toString(), mParty.toString()), list(played()));
        // Order: the curved grid overturns into the flat list (80 px rows from y 53).
        mActivity.onOptionsItemSelected(menu().findItem(R.id.action_order));
        mHost.run(mActivity, 40);
        // After a short run the animation is still going; after 2000 more it has finished.
        assertTrue(grid().mGridToListAnimation.isAnimationing());
        mHost.run(mActivity, 2000);
        assertFalse(grid().mGridToListAnimation.isAnimationing());
        // The rebuilt menu checks the item of the sort mode and offers the grid back.
        assertTrue(menu().findItem(R.id.action_sort_by_name).isChecked());
        assertEquals(R.drawable.order_grid, shadowOf(menu().findItem(R.id.action_order).getIcon()).getCreatedFromResId());
        // 53 + 81 skips the first flat row and 40 lands mid-row, so this taps the second row,
        // party under the name sort.
        tap(640, 53 + 81 + 40);
        assertEquals(mParty, played().getData());
    }

    @Test
    public void play() {
        start(new Intent(Intent.ACTION_MAIN));
        tap(108, MOVIES);
        // With activity checking on, no installed activity handles the view intent, so the tap
        // starts nothing; once it is off the intent is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapVideo(1);
        assertNull(played());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        tapVideo(1);
        Intent i = played();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("video/*", i.getType());
        assertEquals(mHoliday, i.getData());
        // The extras carry every video of the folder in grid order and the tapped index, 1 for
        // holiday.
        assertEquals(Arrays.asList(mParty.toString(), mHoliday.toString()), list(i));
        assertEquals(1, i.getIntExtra("android.intent.wmt_extra.video_current", -1));
    }

    @Test
    public void pickVideo() {
        // GET_CONTENT with a video type starts in pick mode: a tapped video becomes the result and
        // the activity finishes instead of playing it.
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"));
        tap(108, CAMERA);
        tapVideo(0);
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(mClip, shadowOf(mActivity).getResultIntent().getData());
        assertTrue(mActivity.isFinishing());
    }
}
