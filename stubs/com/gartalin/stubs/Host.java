package com.gartalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore.Video.Media;

import com.gartalin.opengl.GLMainView;
import com.gartalin.opengl.StubGL11;
import com.gartalin.video.R;
import com.gartalin.video.VideoMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Stand-in for the device around the app under Robolectric: its storage volumes (primary storage
 * and an SD card at /mnt/sdcard), the media scanner that indexes video files into the stand-in
 * MediaStore, and the GL thread that drives GLMainView's renderer callbacks with the stand-in GL11.
 */
public final class Host {
    public static final String SDCARD = "/mnt/sdcard";
    public final StubGL11 mGL = new StubGL11();
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Registers the stand-in media provider and mounts primary storage and the SD card. */
    public Host() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        mount(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
    }

    public static String root() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Sets the state of primary storage and of the SD card. */
    public void mount(String primary, String sdcard) {
        StorageManager sm = mContext.getSystemService(StorageManager.class);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(volume(root(), true, primary));
        shadowOf(sm).addStorageVolume(volume(SDCARD, false, sdcard));
    }

    private static StorageVolume volume(String dir, boolean primary, String state) {
        return new StorageVolume(dir, new File(dir), new File(dir), dir, primary, !primary, false, false, false, 0,
                UserHandle.CURRENT, null, null, state);
    }

    /** Writes a file of the given size (unless it exists) and indexes it as the media scanner would. */
    public Uri scan(String path, long size, int width, int height, long durationMs, long dateSec) {
        File file = new File(path);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[(int) size]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        ContentValues v = new ContentValues();
        v.put(Media.DATA, path);
        v.put(Media.SIZE, file.length());
        v.put(Media.WIDTH, width);
        v.put(Media.HEIGHT, height);
        v.put(Media.DURATION, durationMs);
        v.put(Media.DATE_MODIFIED, dateSec);
        return mContext.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Gives the activity's GL view a surface of the given size, as the GL thread would. */
    public GLMainView surface(VideoMainActivity activity, int width, int height) {
        GLMainView view = activity.findViewById(R.id.glmainview);
        view.onSurfaceCreated(mGL.gl, null);
        view.onSurfaceChanged(mGL.gl, width, height);
        return view;
    }

    /**
     * Runs the app for a while: each step lets the UI thread's due work run, lets the work thread
     * finish its queue, advances the clock and draws a frame on the GL view.
     */
    public void run(VideoMainActivity activity, int millis) {
        GLMainView view = activity.findViewById(R.id.glmainview);
        for (int t = 0; t <= millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            waitWork(activity);
            view.onDrawFrame(mGL.gl);
            waitWork(activity);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitWork(VideoMainActivity activity) {
        Thread work = activity.getWorkContext().mWorkThread;
        for (int i = 0; i < 500 && work.getState() != Thread.State.WAITING
                && work.getState() != Thread.State.TERMINATED; i++) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
