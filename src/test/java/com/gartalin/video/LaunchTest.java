/*
 * Starts VideoMainActivity with intents of the kinds other apps send and checks what it shows,
 * what it returns or how it finishes. device() and setUp give each test fresh settings and storage
 * with party.mp4 in Movies and clip.mp4 in Camera. start() runs the app for 2 s only if it did not
 * finish during setup; tap() and pick() press a folder tile and read back the result, and
 * helpDir() reads the help folder paths from the activity's static fields.
 */
package com.gartalin.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.gartalin.opengl.GLMainView;
import com.gartalin.stubs.Host;
import com.gartalin.stubs.ShadowTextCanvas;
import com.gartalin.video.tool.VideoSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The app started by others' intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class LaunchTest {
    /**
     * Action of intents that ask to show one captured item.
     */
    private static final String REVIEW = "com.android.camera.action.REVIEW";
    private Host mHost;
    private Uri mClip;

    /** Resets settings; makes a device with a video in Movies. */
    public static Host device() {
        VideoSetting.mStgDeviceType = VideoSetting.mSortType = 0;
        VideoSetting.mVideoFilterSize = 50;
        Host h = new Host();
        h.scan(Host.root() + "/Movies/party.mp4", 300000, 1920, 1080, 3725000, 1);
        return h;
    }

    @Before
    public void setUp() {
        mHost = device();
        // scan returns the clip's URI, used as the data of review intents.
        mClip = mHost.scan(Host.root() + "/Camera/clip.mp4", 80000, 640, 480, 12000, 1);
        ShadowTextCanvas.TEXT.clear();
    }

    /** Starts the app with intent and, unless it finished, runs it 2 s. */
    public static VideoMainActivity start(Host host, Intent intent) {
        VideoMainActivity a = Robolectric.buildActivity(VideoMainActivity.class, intent).setup().get();
        if (!a.isFinishing()) {
            host.surface(a, 1280, 720);
            host.run(a, 2000);
        }
        return a;
    }

    /** Taps folder tile i: at 1280x720 a column holds 4 tiles of 175 px (+2), 60 px apart. */
    public static void tap(Host host, VideoMainActivity a, int i) {
        // Worked example: tile 5 is column 1, row 1, so x is 87+235 = 322 and y the action bar
        // height plus 264, near the tile's centre.
        float x = 87 + i / 4 * 235, y = a.getActionBar().getHeight() + 87 + i % 4 * 177;
        GLMainView v = a.findViewById(R.id.glmainview);
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(a, 100);
    }

    /**
     * Asserts the activity finished and its last toast is the given string.
     */
    private static void finished(Activity a, int toast) {
        assertTrue(a.isFinishing());
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewOpensTheFolderOfTheVideo() {
        VideoMainActivity a = start(mHost, new Intent(REVIEW, mClip));
        assertEquals("Camera", a.getActionBar().getTitle());
        // 80000 bytes read as 78.1KB (80000/1024 = 78.125) and 12000 ms as 12s.
        assertTrue(ShadowTextCanvas.TEXT.containsAll(asList("clip.mp4", "640x480", "12s", "78.1KB")));
    }

    @Test
    public void reviewWithoutTypeOrUriFinishes() throws Exception {
        // no such video: no type, or a given type and no folder
        Uri gone = Uri.parse("content://media/external/video/media/99");
        finished(start(mHost, new Intent(REVIEW, gone)), R.string.no_such_item);
        finished(start(mHost, new Intent(REVIEW).setDataAndType(gone, "video/mp4")), R.string.no_such_item);
        finished(start(mHost, new Intent(REVIEW).setDataAndType(Uri.parse("file:///a.mp4"), "video/mp4")),
                R.string.no_such_item);
        // A type with no URI also finishes; its toast is not checked.
        assertTrue(start(mHost, new Intent(REVIEW).setType("video/mp4")).isFinishing());
        // destroyed after finishing early: nothing is left running
        ActivityController<VideoMainActivity> c = Robolectric.buildActivity(VideoMainActivity.class,
                new Intent(REVIEW)).setup().destroy();
        // The work thread started during setup ends within 2 s of destroy.
        Thread work = c.get().getWorkContext().mWorkThread;
        work.join(2000);
        assertFalse(work.isAlive());
    }

    @Test
    public void explicitStartWithoutActionShowsFolders() {
        // An intent with no action behaves as a normal start.
        assertFalse(start(mHost, new Intent()).isFinishing());
        assertTrue(ShadowTextCanvas.TEXT.contains("Camera (1)"));
    }

    /** Picks tile i; returns the path given back. */
    private String pick(int i) {
        VideoMainActivity a = start(mHost, new Intent("com.gartalin.video.intent.action.GET_ALBUM_PATH"));
        tap(mHost, a, i);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Prepending "" turns a missing extra into the text "null", so the asserts compare
        // strings.
        return "" + shadowOf(a).getResultIntent().getStringExtra("photo_grid_media_path_key");
    }

    @Test
    public void pickAFolderReturnsItsPath() {
        // Tile 1 is the Camera folder, tile 0 being all videos; the path is "/video/folder"
        // followed by the folder's path.
        assertEquals("/video/folder" + Host.root() + "/Camera", pick(1));
        VideoSetting.mSortType = 1; // by day: tile 0 is a day, not "all"
        assertTrue(pick(0).startsWith("/video/date/0/"));
    }

    /** Fixed as the app's class loads; each test has new storage. */
    private static String helpDir(String name) {
        return ReflectionHelpers.getStaticField(VideoMainActivity.class, name);
    }

    @Test
    public void helpOpensTheFolderOfItsFirstVideo() {
        // A video in the network guide folder lets that help intent open the folder, titled
        // HowToSurfVideos.
        mHost.scan(helpDir("WMT_NETWORK_GUIDE_PATH") + "/wifi.mp4", 60000, 640, 480, 30000, 1);
        VideoMainActivity a = start(mHost, new Intent("wmt.video.networkguide_helper"));
        assertEquals("HowToSurfVideos", a.getActionBar().getTitle());
        assertTrue(ShadowTextCanvas.TEXT.contains("wifi.mp4"));
    }

    @Test
    public void helpWithoutVideosFinishes() {
        // With no help folder the app reports no such item; once the folder exists but is empty,
        // it reports no video.
        finished(start(mHost, new Intent("wmt.video.helper")), R.string.no_such_item);
        new File(helpDir("WMT_VIDEO_HELPER_PATH")).mkdirs();
        finished(start(mHost, new Intent("wmt.video.helper")), R.string.none_video);
    }
}
