/*
 * Runs MovieWallpaperService's MovieEngine with no wallpaper host, against ShadowMediaPlayer and a
 * stub local socket, to check when it plays, pauses, releases and replays the video. setUp stores
 * a temporary file as the chosen video, registers media info for it and for the default file, then
 * builds the service and engine and creates the surface; tearDown destroys both. The player is
 * read from the engine's mMediaPlayer field, and bookmarks from the bookmark preferences keyed by
 * file path. Time moves only as the tests idle the main looper.
 */
package com.gartalin.video.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import com.gartalin.stubs.ShadowLocalSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalSocket.class)
public class MovieWallpaperServiceTest {
    /**
     * The file the engine plays when the chosen one is missing.
     */
    private static final String DEFAULT = "/system/wmtapp/launcher-res/wallpaper/default.mp4";
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<MovieWallpaperService> mService;
    private MovieWallpaperService.MovieEngine mEngine;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        mFile = mTmp.newFile("a.mp4");
        for (String p : new String[] {mFile.getPath(), DEFAULT}) {
            // ShadowMediaPlayer only opens sources it holds MediaInfo for; each is 60 s long and
            // takes 100 ms to prepare, which show() idles through.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new MediaInfo(60000, 100));
        }
        prefs("selected_file").edit().putString("current_selected_file", mFile.getPath()).commit();
        mService = Robolectric.buildService(MovieWallpaperService.class).create();
        mEngine = (MovieWallpaperService.MovieEngine) mService.get().onCreateEngine();
        // no wallpaper host attaches the engine: give it the host's (non-preview) record that isPreview() reads
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // allocateInstance builds the wrapper without running any constructor, so all its fields
        // keep default values.
        ReflectionHelpers.setField(mEngine, "mIWallpaperEngine", ((sun.misc.Unsafe) f.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
        // Created first, then given its surface, in the order a host would use.
        mEngine.onCreate(mEngine.getSurfaceHolder());
        mEngine.onSurfaceCreated(mEngine.getSurfaceHolder());
    }

    @After
    public void tearDown() {
        mEngine.onDestroy();
        mService.destroy();
    }

    private SharedPreferences prefs(String name) {
        return mApp.getSharedPreferences(name, 0);
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(mEngine, "mMediaPlayer");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Shows the wallpaper and lets the player prepare and report its video size. */
    private MediaPlayer show() {
        mEngine.onVisibilityChanged(true);
        // The 100 ms covers preparation; the size callback is then invoked directly.
        idle(100);
        mEngine.onVideoSizeChanged(player(), 640, 360);
        return player();
    }

    private void screen(boolean on) {
        // Sets what PowerManager reports as the interactive state.
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(on);
    }

    private void storage(String action) {
        // Storage broadcasts carry the /mnt/sdcard mount point, and idle(0) runs the receiver.
        mApp.sendBroadcast(new Intent(action, Uri.parse("file:///mnt/sdcard")));
        idle(0);
    }

    @Test
    public void playsChosenFileLoopingFromBookmarkAndPausesWhenHidden() {
        // A bookmark of 1500 for the chosen path becomes the start position.
        prefs("bookmark").edit().putInt(mFile.getPath(), 1500).commit();
        MediaPlayer mp = show();
        assertEquals(DataSource.toDataSource(mFile.getPath()), shadowOf(mp).getDataSource());
        assertTrue(mp.isLooping());
        assertEquals(State.STARTED, shadowOf(mp).getState());
        assertEquals(1500, mp.getCurrentPosition());
        mEngine.onVisibilityChanged(false);
        assertEquals(State.PAUSED, shadowOf(mp).getState());
        // Hiding pauses but keeps the very same player.
        assertSame(mp, player());
    }

    @Test
    public void screenOffSavesBookmarkAndReleasesThenResumesFromIt() {
        MediaPlayer mp = show();
        // The 2000 ms idled while playing advance the position to 2000.
        idle(2000);
        screen(false);
        // Hidden with the screen off, the engine saves the position as a bookmark and releases the
        // player (END) instead of pausing.
        mEngine.onVisibilityChanged(false);
        assertEquals(2000, prefs("bookmark").getInt(mFile.getPath(), -1));
        assertEquals(State.END, shadowOf(mp).getState());
        screen(true);
        // A new player resumes from the saved 2000.
        assertEquals(2000, show().getCurrentPosition());
    }

    @Test
    public void missingFileFallsBackToDefaultAndResetsBookmark() {
        prefs("bookmark").edit().putInt(mFile.getPath(), 900).commit();
        mFile.delete();
        // With the file gone the default plays, and the bookmark for the chosen path is reset to
        // 0.
        assertEquals(DataSource.toDataSource(DEFAULT), shadowOf(show()).getDataSource());
        assertEquals(0, prefs("bookmark").getInt(mFile.getPath(), -1));
    }

    @Test
    public void ejectReleasesOnlyWhenFileIsGoneAndMountPlaysAgain() throws Exception {
        MediaPlayer mp = show();
        storage(Intent.ACTION_MEDIA_EJECT);
        // An eject while the file still exists keeps the same player.
        assertSame(mp, player());
        mFile.delete();
        storage(Intent.ACTION_MEDIA_EJECT);
        assertNull(player());
        mFile.createNewFile();
        storage(Intent.ACTION_MEDIA_MOUNTED);
        // Mounting again builds a new player on the chosen file.
        assertEquals(DataSource.toDataSource(mFile.getPath()), shadowOf(player()).getDataSource());
    }

    @Test
    public void playerStateOneReleasesWithBookmarkOtherStatesReplayAfterFiveSeconds() throws Exception {
        // Messages sent to wmtplayer reach the engine through the stub socket.
        ShadowLocalSocket.listen("wmtplayer");
        show();
        idle(1000);
        MediaPlayer mp = player();
        ShadowLocalSocket.send("wmtplayer", "player:1", 3000);
        // Waits up to 100 rounds of 20 ms until the socket's thread has posted work to the main
        // looper.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        // the socket's thread hands the message to the main thread, which alone touches the player
        assertSame(mp, player());
        idle(0);
        assertNull(player());
        // State 1 releases the player and bookmarks the 1000 ms position.
        assertEquals(1000, prefs("bookmark").getInt(mFile.getPath(), -1));
        ShadowLocalSocket.send("wmtplayer", "player:2", 3000);
        // Waits for the engine's handler to hold message 1001, idling between checks.
        for (int i = 0; i < 100 && !mEngine.mHandler.hasMessages(1001); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // The replay comes at 5000 ms: still no player after 4900, a player again 100 ms later.
        idle(4900);
        assertNull(player());
        idle(100);
        assertNotNull(player());
    }
}
