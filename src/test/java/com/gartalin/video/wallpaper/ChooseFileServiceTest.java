/*
 * Checks that ChooseFileService, started with a video_file extra, stores the path in the
 * selected_file preferences and makes MovieWallpaperService the live wallpaper. It also checks
 * that a start lacking the extra, or lacking the intent altogether, changes nothing.
 * ShadowWallpaperHost backs WallpaperManager here, and SET_WALLPAPER_COMPONENT is granted first
 * because the platform demands it for changing the live wallpaper component.
 */
package com.gartalin.video.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.gartalin.stubs.ShadowWallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperHost.class)
public class ChooseFileServiceTest {

    @Test
    public void storesFileAndMakesOwnLiveWallpaperCurrent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        Robolectric.buildService(ChooseFileService.class, new Intent().putExtra("video_file", "/sdcard/a.mp4"))
                .create().startCommand(0, 1);
        assertEquals("/sdcard/a.mp4",
                app.getSharedPreferences("selected_file", 0).getString("current_selected_file", null));
        assertEquals(new ComponentName(app, MovieWallpaperService.class),
                WallpaperManager.getInstance(app).getWallpaperInfo().getComponent());
        // a start without the file, or a sticky restart without its intent, sets nothing
        Robolectric.buildService(ChooseFileService.class).create().startCommand(0, 2);
        // onStartCommand is called directly so that the intent it receives is null.
        Robolectric.buildService(ChooseFileService.class, null).create().get().onStartCommand(null, 0, 3);
        assertEquals("/sdcard/a.mp4",
                app.getSharedPreferences("selected_file", 0).getString("current_selected_file", null));
    }
}
