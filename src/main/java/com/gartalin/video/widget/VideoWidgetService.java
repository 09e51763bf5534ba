/*
 * Serves the items of the video widget's stack. The host asks onGetViewFactory for a factory per
 * bound intent, and the factory takes the widget's type and value from that intent's extras.
 * onCreate opens a DataManager, and onDataSetChanged fills the item list from a folder path or
 * from a storage device's top set. getViewAt then builds one view per item from its thumbnail, its
 * name and a fill-in intent with the video's content URI.
 */
package com.gartalin.video.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.media.ImageMan;
import com.gartalin.video.R;
import com.gartalin.widget.media.WidgetDatabaseHelper;

import java.util.ArrayList;

/** Feeds the video widget's stack: the videos of its folder or of its storage device. */
public class VideoWidgetService extends RemoteViewsService {
    /**
     * VideoAppWidgetProvider.buildStackWidget puts the entry's type and value under these two
     * keys.
     */
    static final String EXTRA_TYPE = "widget_type";
    static final String EXTRA_VALUE = "widget_value";

    /** Top set codes of storage devices 0, 1 and 2 (video filter bit 2 plus the device bit). */
    private static final int[] DEVICE_TOP_SETS = {66, 130, 258};
    /** Thumbnails are decoded down to about this size; RemoteViews carry whole bitmaps. */
    private static final int THUMB_SIZE = 256;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing type extra becomes 0, which is neither TYPE_ALBUM nor TYPE_DEVICE, so the
        // stack stays empty.
        return new VideoStackFactory(getApplicationContext(),
                intent.getIntExtra(EXTRA_TYPE, 0), intent.getStringExtra(EXTRA_VALUE));
    }

    static class VideoStackFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final int mType;
        private final String mValue;
        /**
         * Set in onCreate, which the host calls before onDataSetChanged.
         */
        private DataManager mDataManager;
        /**
         * Each reload replaces the list rather than changing it, and it starts empty, so getCount
         * is 0 before the first reload.
         */
        private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

        VideoStackFactory(Context context, int type, String value) {
            mContext = context;
            mType = type;
            mValue = value;
        }

        @Override
        public void onCreate() {
            mDataManager = new DataManager(mContext);
            mDataManager.initializeSourceMap();
        }

        /** Reloads the list; the host calls this on a binder thread, so the query may block. */
        @Override
        public void onDataSetChanged() {
            MediaSet set = null;
            if (mType == WidgetDatabaseHelper.TYPE_ALBUM) {
                // For an album the stored value is the folder's set path itself.
                set = mDataManager.getMediaSet(mValue);
            } else if (mType == WidgetDatabaseHelper.TYPE_DEVICE) {
                // For a device the value is the device number as text: "1" picks index 1, code
                // 130. A value other than "0", "1" or "2" throws here.
                set = mDataManager.getMediaSet(mDataManager.getTopSetPath(
                        DEVICE_TOP_SETS[Integer.parseInt(mValue)]));
            }
            if (set == null) {
                mItems = new ArrayList<MediaItem>();
            } else {
                // Reloads first, so the count and the items are read from the current media rows.
                set.reload();
                // Takes every item, from index 0 up to the set's count.
                mItems = set.getMediaItem(0, set.getMediaItemCount());
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            MediaItem item = mItems.get(position);
            RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
            byte[] data = item.getThumbData();
            // getThumbData can return null when there is no frame, and loadMem returns null for
            // bytes it cannot decode.
            Bitmap thumb = data == null ? null
                    : ImageMan.loadMem(data, 0, data.length, THUMB_SIZE, THUMB_SIZE, 0);
            if (thumb != null) {
                views.setImageViewBitmap(R.id.widget_item_image, thumb);
            } else {
                // Shows the bundled placeholder when there are no bytes or decoding failed.
                views.setImageViewResource(R.id.widget_item_image, R.drawable.default_micro);
            }
            views.setTextViewText(R.id.widget_item_name, item.getDisplayName());
            // Filled into the provider's ACTION_VIEW template.
            Intent fillIn = new Intent();
            fillIn.setDataAndType(item.getContentUri(), "video/*");
            views.setOnClickFillInIntent(R.id.widget_item, fillIn);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, and each reload can move items to other positions, so they are
            // declared unstable.
            return false;
        }

        @Override
        public void onDestroy() {
        }
    }
}
