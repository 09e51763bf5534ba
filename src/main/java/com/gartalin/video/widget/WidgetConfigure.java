/*
 * Configures a newly placed home-screen widget as a video widget. onCreate reads the widget id and
 * opens WidgetTypeChooser, whose result leads to VideoMainActivity being asked for an album path.
 * That answer stores either an album or a storage-device shuffle in WidgetDatabaseHelper under the
 * video kind. Each storing path reads the saved entry back, builds the stack widget's RemoteViews,
 * pushes them to AppWidgetManager and finishes with RESULT_OK carrying the id. Any non-OK result
 * finishes with that result code instead.
 */
package com.gartalin.video.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.gartalin.video.VideoMainActivity;
import com.gartalin.widget.media.WidgetDatabaseHelper;

public class WidgetConfigure extends Activity {
    /**
     * -1 marks "no widget id"; it is also the default when reading the launching intent, so a
     * missing extra looks the same as an invalid id.
     */
    private int mAppWidgetId = -1;
    private static final int WIDGET_TYPE_REQUST_CODE = 1;
    private static final int LOCAL_VIDEO_ALBUM_REQUEST_CODE = 2;
    private int mWidgetType = 0;
    private static final int PHOTO_WIDGET_REQUEST_CODE = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // Without an id nothing can be stored or updated, so the host is told to cancel before any
        // chooser is started.
        if (mAppWidgetId == -1) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if(mWidgetType == 0){
            Intent choose = new Intent(this, WidgetTypeChooser.class);
            startActivityForResult(choose, WIDGET_TYPE_REQUST_CODE);
        }

    }

    /**
     * The entry must already be written for this id, because buildStackWidget renders from it; the
     * result intent echoes the id back to the widget host.
     */
    private void updateWidgetAndFinish(WidgetDatabaseHelper.Entry entry) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews view = VideoAppWidgetProvider.buildStackWidget(this, mAppWidgetId, entry);
        appWidgetManager.updateAppWidget(mAppWidgetId, view);
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode,
                int resultCode, Intent data) {
        // A canceled or failed step ends the whole configuration, passing the same result code
        // back together with the id.
        if (resultCode != RESULT_OK) {
            setResult(resultCode, new Intent().putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
            finish();
        } else {
            if (requestCode == WIDGET_TYPE_REQUST_CODE) {
                setWidgetType(data);
            } else if (requestCode == LOCAL_VIDEO_ALBUM_REQUEST_CODE) {
                // A "get-all-video" extra asks to shuffle a storage device instead of one album;
                // storage device 0 is the default. A result without an intent chose nothing.
                if (data == null) {
                    setResult(RESULT_CANCELED, new Intent().putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
                    finish();
                } else if (data.getStringExtra("get-all-video") == null) {
                    setChoosenAlbum(data);
                } else {
                    updateShuffle(data.getIntExtra("storage_device", 0));
                }
            } else if (requestCode == PHOTO_WIDGET_REQUEST_CODE) {
                setChoosenPhoto(data);
            } else {
                // Any other request code falls back to asking for an album path again.
                setWidgetType(data);
            }
        }
    }
private void setPhotoWidget(Intent data) {
        final WidgetDatabaseHelper helper =  new WidgetDatabaseHelper(this);
        try {
            // The URI string comes from the "single-image-url" extra of the returned intent.
            Uri uri = Uri.parse(data.getStringExtra("single-image-url"));
            helper.setPhoto(mAppWidgetId, uri, null, VideoAppWidgetProvider.KIND_VIDEO);
            WidgetDatabaseHelper.Entry entry = helper.getEntry(mAppWidgetId, VideoAppWidgetProvider.KIND_VIDEO);
            updateWidgetAndFinish(entry);
        } finally {
            // The helper is closed even if building or pushing the widget views throws.
            helper.close();
        }
    }

    private void setChoosenPhoto(Intent data) {
        setPhotoWidget(data);
    }

    private void setChoosenAlbum(Intent data) {
        // The album is kept as the path string returned under "photo_grid_media_path_key" and
        // saved with TYPE_ALBUM.
        final String album = data.getStringExtra("photo_grid_media_path_key");
        final WidgetDatabaseHelper helper =  new WidgetDatabaseHelper(this);
        try {
            helper.setWidget(mAppWidgetId, WidgetDatabaseHelper.TYPE_ALBUM, album,
                    VideoAppWidgetProvider.KIND_VIDEO);
            WidgetDatabaseHelper.Entry entry = helper.getEntry(mAppWidgetId, VideoAppWidgetProvider.KIND_VIDEO);
            updateWidgetAndFinish(entry);
        } finally {
            helper.close();
        }
    }

    private void setWidgetType(Intent intent) {
        Intent localIntent = new Intent(this,VideoMainActivity.class);
        localIntent.setAction("com.gartalin.video.intent.action.GET_ALBUM_PATH");
        startActivityForResult(localIntent, LOCAL_VIDEO_ALBUM_REQUEST_CODE);
    }

    /**
     * which is the storage device index, stored as its decimal string; for example, device 0 is
     * saved as "0" with TYPE_DEVICE.
     */
    private void updateShuffle(int which) {
        final WidgetDatabaseHelper helper =  new WidgetDatabaseHelper(this);
        try {
            // shuffle over a storage device
            helper.setWidget(mAppWidgetId, WidgetDatabaseHelper.TYPE_DEVICE,
                    String.valueOf(which), VideoAppWidgetProvider.KIND_VIDEO);
            WidgetDatabaseHelper.Entry entry = helper.getEntry(mAppWidgetId, VideoAppWidgetProvider.KIND_VIDEO);
            updateWidgetAndFinish(entry);
        } finally {
            helper.close();
        }
    }
}
