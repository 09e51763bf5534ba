package com.gartalin.video.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;

import com.gartalin.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieWallpaperSettingActivityTest {
    private static final String MEDIA = "content://media/external/video/media/";

    /** Opens the settings, answers its picker with resultCode and item uri, returns the stored file. */
    private String pick(int resultCode, String uri) throws Exception {
        // Each call registers a new provider instance on an empty in-memory table, so this row
        // always gets _id 1. MEDIA + 1 then names it, and MEDIA + 8 names no row.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").insert(
                Uri.parse("content://media/external/video/media"), values("/sdcard/Movies/a.mp4"));
        Activity a = Robolectric.buildActivity(MovieWallpaperSettingActivity.class).setup().get();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // A null uri sends back no result intent at all, rather than an intent without data.
        shadowOf(a).receiveResult(picker, resultCode,
                uri == null ? null : new Intent().setData(Uri.parse(uri)));
        // Polls up to 200 times at 10 ms, about 2 s. Each pass idles the main looper so work
        // posted to it can run and finish the activity; the assertion below fails if it never
        // does.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        // Gives null when the activity stored nothing under current_selected_file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("selected_file", 0)
                .getString("current_selected_file", null);
    }

    private static ContentValues values(String data) {
        ContentValues v = new ContentValues();
        v.put(MediaColumns.DATA, data);
        return v;
    }

    @Test
    public void storesPickedVideoPath() throws Exception {
        assertEquals("/sdcard/Movies/a.mp4", pick(Activity.RESULT_OK, MEDIA + 1));
    }

    @Test
    public void cancelOrUnknownItemStoresNothing() throws Exception {
        // Preferences persist between these calls within one test, so each null also shows that no
        // earlier call stored a path.
        assertNull(pick(Activity.RESULT_CANCELED, MEDIA + 1));
        assertNull(pick(Activity.RESULT_OK, MEDIA + 8));
        assertNull(pick(Activity.RESULT_OK, null));
        Robolectric.setupContentProvider(Documents.class, "docs");
        assertNull(pick(Activity.RESULT_OK, "content://docs/video/1"));
    }

    /** A document provider: its videos have a name, no file path. */
    public static class Documents extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every uri with the same single row, whatever the projection or selection.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"a.mp4"});
            return c;
        }

        public String getType(Uri uri) {
            return "video/mp4";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
