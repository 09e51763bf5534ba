package com.gartalin.stubs;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.gartalin.opengl.GLMainView;
import com.gartalin.video.R;
import com.gartalin.video.VideoMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;

/**
 * The app's start on this machine, the host's part only: indexes the video files of the folder given
 * as -Dvideos=DIR (copied into primary storage, as if put on the device) or a few it makes, launches
 * VideoMainActivity as the launcher does, drives its GL view as the GL thread would, prints what the
 * folder screen shows, then opens the first folder with the remote's keys and prints its videos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String dir = System.getProperty("videos");
        long now = System.currentTimeMillis() / 1000;
        if (dir != null) {
            for (File f : new File(dir).listFiles()) {
                File copy = new File(Host.root() + "/" + new File(dir).getName(), f.getName());
                copy.getParentFile().mkdirs();
                Files.copy(f.toPath(), copy.toPath());
                host.scan(copy.getPath(), 0, 0, 0, 0, f.lastModified() / 1000);
            }
        } else {
            host.scan(Host.root() + "/Movies/holiday.mp4", 120000, 1280, 720, 95000, now - 86400);
            host.scan(Host.root() + "/Movies/party.mp4", 300000, 1920, 1080, 3725000, now);
            host.scan(Host.root() + "/Camera/clip.mp4", 80000, 640, 480, 12000, now);
            host.scan(Host.SDCARD + "/Films/film.mp4", 900000, 720, 576, 5400000, now);
        }
        VideoMainActivity activity = Robolectric.buildActivity(VideoMainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        GLMainView view = host.surface(activity, 1280, 720);
        host.run(activity, 2000);
        Spinner storage = activity.getActionBar().getCustomView().findViewById(R.id.spinner1);
        Spinner grouping = activity.getActionBar().getCustomView().findViewById(R.id.spinner2);
        System.out.println("Storage: " + entries(storage) + "  Grouping: " + entries(grouping));
        System.out.println("Folder screen: " + shown());
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.run(activity, 2000);
        System.out.println("Folder " + activity.getActionBar().getTitle() + ": " + shown());
    }

    private static String entries(Spinner s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.getCount(); i++) {
            sb.append(i == s.getSelectedItemPosition() ? "[" + s.getItemAtPosition(i) + "]" : s.getItemAtPosition(i))
                    .append(' ');
        }
        return sb.toString().trim();
    }

    /** The text the screen's textures show since the last call, each once. */
    private static String shown() {
        LinkedHashSet<String> text = new LinkedHashSet<String>(ShadowTextCanvas.TEXT);
        ShadowTextCanvas.TEXT.clear();
        return String.join(" | ", text);
    }
}
