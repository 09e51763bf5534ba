package com.gartalin.video.widget;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.gartalin.stubs.MediaStoreProvider;
import com.gartalin.video.R;
import com.gartalin.widget.media.WidgetDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoWidgetServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final String mMovies = Environment.getExternalStorageDirectory().getPath() + "/Movies";

    private void addVideo(String file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, file);
        v.put(MediaStore.Video.Media.SIZE, 1000);
        v.put(MediaStore.Video.Media.DATE_MODIFIED, 1);
        mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Only a.mp4 and b.mp4 sit directly in Movies; c.mp4 is one folder deeper and d.mp4 is on
        // another volume.
        addVideo(mMovies + "/a.mp4");
        addVideo(mMovies + "/b.mp4");
        addVideo(mMovies + "/Other/c.mp4");
        addVideo("/mnt/sdcard/Movies/d.mp4");
    }

    /** Names on the factory's items, as the widget host shows them. */
    private String names(int type, String value) {
        Intent intent = new Intent().putExtra(VideoWidgetService.EXTRA_TYPE, type)
                .putExtra(VideoWidgetService.EXTRA_VALUE, value);
        RemoteViewsFactory f = Robolectric.setupService(VideoWidgetService.class).onGetViewFactory(intent);
        // onDataSetChanged must follow onCreate before getCount and getViewAt are read, as a host
        // calls them.
        f.onCreate();
        f.onDataSetChanged();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.getCount(); i++) {
            RemoteViews rv = f.getViewAt(i);
            // Applying each RemoteViews into a FrameLayout parent inflates the item layout, so the
            // text read is the text the host would show.
            s.append(((TextView) rv.apply(mContext, new FrameLayout(mContext))
                    .findViewById(R.id.widget_item_name)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void listsTheFolderOfAnAlbumWidget() {
        // The album value is "/video/folder" plus the folder path. Only the folder's direct files
        // are listed, so c.mp4 in Movies/Other is left out.
        assertEquals("a.mp4 b.mp4", names(WidgetDatabaseHelper.TYPE_ALBUM, "/video/folder" + mMovies));
    }

    @Test
    public void listsTheDeviceOfAShuffleWidget() {
        // With value "1", the list holds only d.mp4, the one video under /mnt/sdcard.
        assertEquals("d.mp4", names(WidgetDatabaseHelper.TYPE_DEVICE, "1"));
    }
}
