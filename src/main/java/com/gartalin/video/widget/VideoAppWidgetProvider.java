package com.gartalin.video.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.gartalin.video.R;
import com.gartalin.widget.media.WidgetDatabaseHelper;

/**
 * The home-screen video widget: a stack of the videos the user picked in WidgetConfigure, one
 * folder or all videos of a storage device. Tapping a video plays it.
 */
public class VideoAppWidgetProvider extends AppWidgetProvider {
    /** The entry kind WidgetConfigure stores for video widgets. */
    static final int KIND_VIDEO = 2;

    /**
     * Builds the widget's views for entry. The stack's items come from VideoWidgetService, which
     * is handed the entry's type and value.
     */
    public static RemoteViews buildStackWidget(Context context, int appWidgetId,
            WidgetDatabaseHelper.Entry entry) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stack);
        Intent intent = new Intent(context, VideoWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(VideoWidgetService.EXTRA_TYPE, entry.type);
        intent.putExtra(VideoWidgetService.EXTRA_VALUE, entry.value);
        // Intents that differ only in extras are equal; the data keeps one factory per widget.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_stack, intent);
        views.setEmptyView(R.id.widget_stack, R.id.widget_empty);
        // Each item fills in its video's URI and type.
        PendingIntent play = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.widget_stack, play);
        return views;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetDatabaseHelper helper = new WidgetDatabaseHelper(context);
        try {
            for (int id : appWidgetIds) {
                // A widget still being configured has no entry yet.
                WidgetDatabaseHelper.Entry entry = helper.getEntry(id, KIND_VIDEO);
                if (entry != null) {
                    appWidgetManager.updateAppWidget(id, buildStackWidget(context, id, entry));
                    appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widget_stack);
                }
            }
        } finally {
            helper.close();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetDatabaseHelper helper = new WidgetDatabaseHelper(context);
        try {
            for (int id : appWidgetIds) {
                helper.deleteEntry(id);
            }
        } finally {
            helper.close();
        }
    }
}
