/*
 * Drives VideoMainActivity end to end through the Host stub. Each test scans three videos into the
 * media store, starts the launcher activity and attaches a 1280x720 GL view. It then feeds raw
 * touches, menu items and action-bar clicks, letting the host run after each so scenes, loads and
 * dialogs settle. Assertions read the action-bar title for the selection count, the latest alert,
 * progress dialog and toast, the started intents, the media row count and the files on disk. The
 * tap points only hold for the layout in the class comment and the settings fixed in setUp.
 */
package com.gartalin.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalin.opengl.GLMainView;
import com.gartalin.stubs.Host;
import com.gartalin.video.tool.VideoSetting;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Selecting, deleting and sending videos and folders, and the settings dialog, from the launcher
 * start. At 1280x720 the folder screen's first column holds the tiles All, Camera, Movies (217 px,
 * from y 48); the curved grid one row of 364x415 cells from (5, 97).
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    Host mHost;
    VideoMainActivity mAct;
    GLMainView mView;
    Uri mA, mB;

    @Before
    public void setUp() {
        // VideoSetting's fields are static, so every test sets filter size, radius, device and
        // sort type, and the sort and order modes, here; settings() changes two of them through
        // the dialog.
        VideoSetting.mVideoFilterSize = 50;
        VideoSetting.mGridviewRadiusNum = 10;
        VideoSetting.mStgDeviceType = VideoSetting.mSortType = 0;
        VideoSetting.sSortMode = VideoSetting.sOrderMode = 1;
        mHost = new Host();
        long now = System.currentTimeMillis() / 1000;
        // mA and mB are kept to compare against the URIs that are played and sent.
        mA = mHost.scan(Host.root() + "/Movies/a.mp4", 120000, 1280, 720, 95000, now);
        mB = mHost.scan(Host.root() + "/Movies/b.mp4", 300000, 1280, 720, 5000, now - 10);
        mHost.scan(Host.root() + "/Camera/c.mp4", 80000, 640, 480, 12000, now);
        mAct = Robolectric.buildActivity(VideoMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        mView = mHost.surface(mAct, 1280, 720);
        run();
    }

    void run() {
        mHost.run(mAct, 1000);
    }

    void touch(int action, float x, float y) {
        // Both event times are 0, and tap sends down and up with no run between them, so the grid
        // sees a short tap.
        mView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        run();
    }

    void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Running between down and up lets the press last long enough to count as a long press,
        // which the Selected(1) and Selected(3) titles after it depend on.
        run();
        touch(MotionEvent.ACTION_UP, x, y);
        run();
    }

    void menu(int id) {
        // Calls onOptionsItemSelected directly with a fake item carrying only the id, so no real
        // menu is needed.
        mAct.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** Taps an action view of the action bar. */
    void action(int id) {
        mAct.getWindow().getDecorView().findViewById(id).performClick();
        run();
    }

    String title() {
        return mAct.getActionBar().getTitle().toString();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    int rows() {
        // try-with-resources closes the cursor once its count is read.
        try (Cursor c = mAct.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** OK on the delete dialog; runs until the progress dialog is gone. */
    void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        // A confirmed delete must put up a ProgressDialog; the loop then runs up to 100 more host
        // rounds until it hides, and one last run lets the work that follows settle.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) run();
        run();
    }

    void openMovies() {
        // (108, 594) is the third tile of the first column, Movies.
        tap(108, 594);
        assertEquals("Movies", title());
    }

    @Test
    public void selectAndDeleteVideos() {
        openMovies();
        // x 156 lies in the first curved cell (5 to 369) and y 321 within 97 to 512, so the long
        // press enters selection mode with that video selected; x 468 falls in the second cell,
        // which taps toggle.
        longPress(156, 321);
        assertEquals("Selected(1)", title());
        tap(468, 321);
        assertEquals("Selected(2)", title());
        tap(468, 321);
        assertEquals("Selected(1)", title());
        // Select all selects both videos and relabels itself Unselect all; pressing it again
        // clears them.
        action(R.id.menu_selectall);
        assertEquals("Selected(2)", title());
        assertEquals("Unselect all", ((TextView) mAct.getWindow().getDecorView().findViewById(R.id.menu_sel_label)).getText());
        action(R.id.menu_selectall);
        assertEquals("Selected(0)", title());
        action(R.id.menu_delete);
        // Delete with nothing selected only warns, and Cancel closes the warning.
        assertEquals("No video selected", shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(156, 321);
        action(R.id.menu_delete);
        assertEquals("Delete the selected items?", shadowOf(dialog()).getMessage());
        confirm();
        // a.mp4 was the one selected, so its file and row go, leaving b and c.
        assertFalse(new File(Host.root() + "/Movies/a.mp4").exists());
        assertEquals(2, rows());
        assertEquals("Selected(0)", title());
        // Back leaves selection mode and returns to the plain Movies grid.
        mAct.onBackPressed();
        run();
        assertEquals("Movies", title());
        tap(156, 321); // the grid holds b alone now
        Intent play = shadowOf(mAct).getNextStartedActivity();
        assertEquals(mB, play.getData());
        // The play intent lists every video of the folder, here only one.
        assertEquals(1, play.getStringArrayListExtra("android.intent.wmt_extra.video_list").size());
        // later changes reach the grid again
        mHost.scan(Host.root() + "/Movies/d.mp4", 90000, 640, 480, 1000, 1);
        // The longer run gives the media change time to reach the grid, whose list then holds b
        // and d.
        mHost.run(mAct, 2500);
        tap(156, 321);
        assertEquals(2, shadowOf(mAct).getNextStartedActivity().getStringArrayListExtra("android.intent.wmt_extra.video_list").size());
    }

    Intent send() {
        // The options action opens a list dialog whose first item is Send; clicking it starts a
        // chooser wrapping the send intent, which is returned for checks.
        action(R.id.menu_options);
        ListView list = (ListView) shadowOf(dialog()).getView();
        assertEquals("Send", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        run();
        Intent chooser = shadowOf(mAct).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        return send;
    }

    @Test
    public void sendVideos() {
        openMovies();
        // This menu entry enters selection mode with nothing selected.
        menu(R.id.action_select_video);
        assertEquals("Selected(0)", title());
        tap(156, 321);
        Intent one = send();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        // One selected video gives a plain SEND with its URI as the stream.
        assertEquals(mA, one.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(468, 321);
        Intent two = send();
        // A second selection switches the action to SEND_MULTIPLE, with the URIs in selection
        // order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        assertEquals(Arrays.asList(mA, mB), two.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectAndDeleteFolders() {
        menu(R.id.action_select_album);
        assertEquals("Selected(0)", title());
        // In folder selection mode a long press on Camera selects it and a tap on Movies adds it.
        longPress(108, 375);
        assertEquals("Selected(1)", title());
        tap(108, 594);
        assertEquals("Selected(2)", title());
        action(R.id.menu_selectall);
        // Select all counts all three tiles: All, Camera and Movies.
        assertEquals("Selected(3)", title());
        action(R.id.menu_selectall);
        assertEquals("Selected(0)", title());
        action(R.id.menu_delete);
        assertEquals("No folder selected", shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(108, 156); // the "all" tile selects every folder
        assertEquals("Selected(3)", title());
        action(R.id.menu_delete);
        confirm();
        // Every row and file goes, and with no videos left a No video toast shows.
        assertEquals(0, rows());
        assertFalse(new File(Host.root() + "/Camera/c.mp4").exists() || new File(Host.root() + "/Movies/b.mp4").exists());
        assertEquals("Selected(0)", title());
        assertEquals("No video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allVideosKeepsTheOtherFoldersWhenTheFirstEmpties() {
        // Opens the All videos grid.
        tap(108, 156);
        longPress(156, 321); // c.mp4, all of Camera
        action(R.id.menu_delete);
        confirm();
        // Two states stay on the stack: the All videos grid remains open though Camera was
        // emptied.
        assertEquals(2, mAct.getWorkContext().mSceneManager.getStateCount());
    }

    @Test
    public void longPressOnAllTileSelectsEveryFolderAndDeleteFollowsTheTicks() {
        // A long press on the All tile selects all three tiles at once.
        longPress(108, 156);
        assertEquals("Selected(3)", title());
        tap(108, 375); // Camera unticked
        action(R.id.menu_delete);
        confirm();
        // Only the two Movies videos are deleted; Camera's row and file remain.
        assertEquals(1, rows());
        assertTrue(new File(Host.root() + "/Camera/c.mp4").exists());
    }

    /** Settings: one step up on the filter size, the radius down to 0, then the given button. */
    void settings(int button) {
        menu(R.id.action_settings);
        AlertDialog d = dialog();
        ListView list = d.findViewById(R.id.list);
        // The two seek bars are found by the view ids 0 and 1 inside the dialog's list.
        SeekBar size = list.findViewById(0), radius = list.findViewById(1);
        // One DPAD_RIGHT step raises the filter size from 50 to the value shown as 92 KB; the
        // twenty DPAD_LEFT presses are more than the 10 the radius starts at.
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int i = 0; i < 20; i++) radius.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // a redrawn row keeps its edit
        TextView value = list.getAdapter().getView(0, list.getChildAt(0), list).findViewById(R.id.right_text);
        // getView is handed the existing row as convertView, so the text is rebuilt from the
        // adapter's state rather than read from the old row.
        assertEquals("92 KB", value.getText().toString());
        d.getButton(button).performClick();
        run();
    }

    @Test
    public void settingsDialogSavesOnOkOnly() {
        settings(AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves the static settings exactly as setUp set them.
        assertTrue(VideoSetting.mVideoFilterSize == 50 && VideoSetting.mGridviewRadiusNum == 10);
        openMovies(); // Camera (78 KB) still shown before it
        tap(10, 120); // off the curved cell's shrunk edge
        // The point misses the curved cell, so nothing is started.
        assertNull(shadowOf(mAct).getNextStartedActivity());
        mAct.onBackPressed();
        run();
        settings(AlertDialog.BUTTON_POSITIVE);
        // OK writes both values to the app's preferences: the filter size as 92.16 and the radius
        // as 0.
        SharedPreferences p = mAct.getSharedPreferences("com.gartalin.myvideo.preferences", 0);
        assertEquals(92.16f, p.getFloat("mPhotoFilterSize", 0), 0.01);
        assertEquals(0, p.getInt("mGridviewRadiusNum", -1));
        tap(108, 375); // Camera is hidden: Movies is the first folder now
        assertEquals("Movies", title());
        tap(10, 120); // the flat grid's cell 0
        // With radius 0 the grid is flat, so the same point now hits cell 0, a.mp4, the newer of
        // the two under the time sort.
        assertEquals(mA, shadowOf(mAct).getNextStartedActivity().getData());
    }
}
