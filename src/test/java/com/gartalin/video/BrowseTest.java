/*
 * Launches VideoMainActivity through Robolectric and reads the text drawn on the GL surface to
 * check folder browsing. setUp resets the static VideoSetting fields, which outlive a single test,
 * and registers three videos: a and b in Movies, c in Camera, with b and c dated T and a one day
 * earlier. Each helper that advances time clears the captured text first, so a returned string
 * holds only what was drawn during that run. Tests steer the screens through the action bar
 * spinners, menu items, DPAD keys and storage broadcasts.
 */
package com.gartalin.video;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import com.gartalin.opengl.GLMainView;
import com.gartalin.stubs.Host;
import com.gartalin.stubs.ShadowTextCanvas;
import com.gartalin.video.tool.VideoSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Browsing the folder screen, run from VideoMainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class BrowseTest {
    /**
     * Times in seconds since the epoch; DAY is one day in seconds.
     */
    private static final long T = 1700000000, DAY = 86400;
    private final Host mHost = new Host();
    private ActivityController<VideoMainActivity> mCtl;
    private VideoMainActivity mAct;
    private GLMainView mView;

    @Before
    public void setUp() {
        VideoSetting.mStgDeviceType = VideoSetting.mSortType = 0;
        VideoSetting.mVideoFilterSize = 50;
        VideoSetting.mGridviewRadiusNum = 10;
        VideoSetting.sSortMode = VideoSetting.sOrderMode = 1;
        // After the path come size in bytes, width, height, duration in ms and date in seconds, as
        // LaunchTest's clip shows.
        mHost.scan(Host.root() + "/Movies/a.mp4", 60000, 1280, 720, 95000, T - DAY);
        mHost.scan(Host.root() + "/Movies/b.mp4", 60000, 1280, 720, 5000, T);
        mHost.scan(Host.root() + "/Camera/c.mp4", 60000, 640, 480, 12000, T);
    }

    private String launch() {
        mCtl = Robolectric.buildActivity(VideoMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return started();
    }

    /**
     * Reads the controller's current activity, so after a recreate it picks up the new instance
     * and gives it a fresh 1280x720 surface.
     */
    private String started() {
        mAct = mCtl.get();
        mView = mHost.surface(mAct, 1280, 720);
        return run(2000);
    }

    private String run(int ms) {
        ShadowTextCanvas.TEXT.clear();
        mHost.run(mAct, ms);
        return ShadowTextCanvas.TEXT.toString();
    }

    private Spinner spinner(int id) {
        return mAct.getActionBar().getCustomView().findViewById(id);
    }

    private String pick(int id, int pos) {
        spinner(id).setSelection(pos);
        return run(2000);
    }

    private String openAll() {
        // DPAD down then Enter open the all-videos grid, as the title checked after a recreate
        // shows.
        mView.onKeyDown(KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_DOWN));
        mView.onKeyDown(KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_ENTER));
        return run(2000);
    }

    private void send(String action, String path) {
        mAct.sendBroadcast(new Intent(action, Uri.parse("file://" + path)));
    }

    private int progress() {
        return mAct.getActionBar().getCustomView().findViewById(R.id.progress_layout).getVisibility();
    }

    @Test
    public void foldersShownAndSettingsKeptAcrossLaunches() {
        // an app built for 7.0 or later may not open world-readable preferences
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
        String shown = launch();
        assertTrue(shown, shown.contains("All videos") && shown.contains("Camera (1)") && shown.contains("Movies (2)"));
        // Spinner 1 position 1 is the SD card, which holds no video in this test.
        pick(R.id.spinner1, 1);
        assertEquals("No video", ShadowToast.getTextOfLatestToast());
        VideoSetting.mVideoFilterSize = 100; // as the settings dialog sets it
        mCtl.pause().stop().destroy();
        VideoSetting.mStgDeviceType = 0; // a new process starts from the defaults
        VideoSetting.mVideoFilterSize = 50;
        ShadowToast.reset();
        // The statics were reset above, so the SD card choice and filter 100 can only come back
        // from what the app saved.
        launch();
        assertEquals("SD card", spinner(R.id.spinner1).getSelectedItem());
        assertEquals("No video", ShadowToast.getTextOfLatestToast());
        assertEquals(100, VideoSetting.mVideoFilterSize, 0);
    }

    @Test
    public void storageAndTimesGrouping() {
        mHost.scan(Host.SDCARD + "/Films/film.mp4", 900000, 720, 576, 54000, T);
        launch();
        // The film on the SD card shows once the storage spinner moves to it.
        assertTrue(pick(R.id.spinner1, 1).contains("Films (1)"));
        pick(R.id.spinner1, 0);
        // Spinner 2 position 1 groups by day: T holds b and c, the day before holds a, and the
        // all-videos tile is gone.
        String shown = pick(R.id.spinner2, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertTrue(shown, shown.contains(day.format(new Date(T * 1000)) + " (2)")
                && shown.contains(day.format(new Date((T - DAY) * 1000)) + " (1)") && !shown.contains("All videos"));
    }

    @Test
    public void refreshAndAbout() {
        launch();
        mHost.scan(Host.root() + "/New/n.mp4", 60000, 640, 480, 1000, T);
        // The refresh item rescans, and the new folder appears within 400 ms.
        mAct.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(run(400).contains("New (1)"));
        mAct.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Video", about.getTitle());
        assertEquals("Video 1.0", about.getMessage());
    }

    @Test
    public void mountReloadsChangesReloadBothScreensEjectFallsBack() {
        mHost.scan(Host.SDCARD + "/Films/film.mp4", 900000, 720, 576, 54000, T);
        // Internal storage mounted and SD card not; with the SD card chosen, the film stays
        // hidden.
        mHost.mount(Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED);
        VideoSetting.mStgDeviceType = 1;
        assertFalse(launch().contains("Films")); // on the SD card, not mounted yet
        mHost.mount(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
        // The mount broadcast reloads the folders within 500 ms.
        send(Intent.ACTION_MEDIA_MOUNTED, Host.SDCARD);
        assertTrue(run(500).contains("Films (1)"));
        mHost.scan(Host.SDCARD + "/Films/more.mp4", 60000, 720, 576, 1000, T);
        // A new file is missing from the folder list after 600 ms but present after 1200 ms.
        assertFalse(run(600).contains("Films (2)"));
        assertTrue(run(600).contains("Films (2)"));
        assertTrue(openAll().contains("more.mp4"));
        // a second change within 1 s puts the grid's reload off to 1 s after it
        mHost.scan(Host.SDCARD + "/Films/last.mp4", 60000, 720, 576, 1000, T);
        assertFalse(run(600).contains("last.mp4"));
        mHost.scan(Host.SDCARD + "/Films/late.mp4", 60000, 720, 576, 1000, T);
        assertFalse(run(600).contains("last.mp4"));
        // late.mp4 came 600 ms after last.mp4, so the reload waited until 1 s after late.mp4 and
        // then shows it.
        assertTrue(run(600).contains("late.mp4"));
        mHost.mount(Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED);
        // Ejecting the SD card on screen pops the grid to one scene, switches the spinner to
        // internal storage and shows its folders.
        send(Intent.ACTION_MEDIA_EJECT, Host.SDCARD);
        String shown = run(1500);
        assertEquals(1, mAct.getWorkContext().mSceneManager.getStateCount());
        assertEquals("Internal storage", spinner(R.id.spinner1).getSelectedItem());
        assertTrue(shown, shown.contains("Movies (2)"));
    }

    @Test
    public void syncIndicatorFollowsScanOfDeviceOnScreen() {
        launch();
        // A scan of the device on screen shows the progress bar; it stays shown over the grid and
        // hides once the scan finishes.
        send(Intent.ACTION_MEDIA_SCANNER_STARTED, Host.root());
        run(100);
        assertEquals(View.VISIBLE, progress());
        openAll();
        assertEquals(View.VISIBLE, progress());
        send(Intent.ACTION_MEDIA_SCANNER_FINISHED, Host.root());
        run(100);
        assertEquals(View.GONE, progress());
    }

    @Test
    public void ejectOfAnotherDeviceLeavesScreensAlone() {
        launch();
        openAll();
        mHost.mount(Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED);
        // The SD card is not the device shown, so both scenes stay.
        send(Intent.ACTION_MEDIA_EJECT, Host.SDCARD);
        run(500);
        assertEquals(2, mAct.getWorkContext().mSceneManager.getStateCount());
    }

    @Test
    public void savedSettingsOutOfRangeFallBackToDefaults() {
        // Stored filter size 2000 and radius 11 lie outside the accepted ranges; the app still
        // shows folders and the radius stays 10.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.gartalin.myvideo.preferences", 0).edit()
                .putFloat("mPhotoFilterSize", 2000).putInt("mGridviewRadiusNum", 11).commit();
        assertTrue(launch().contains("Movies (2)"));
        assertEquals(10, VideoSetting.mGridviewRadiusNum);
    }

    @Test
    public void gridSurvivesRecreation() {
        launch();
        openAll();
        // Recreate replaces the activity; started() then binds the new one.
        mCtl.recreate();
        String shown = started();
        assertEquals("All videos", mAct.getActionBar().getTitle());
        assertTrue(shown, shown.contains("c.mp4") && shown.contains("b.mp4"));
        // Back from the restored grid returns to the folder list.
        mAct.onBackPressed();
        assertTrue(run(1500).contains("Movies (2)"));
    }
}
