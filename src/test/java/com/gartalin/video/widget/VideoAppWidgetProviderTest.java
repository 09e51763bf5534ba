/*
 * Tests the widget provider's update and delete handling against the widget database. Two widgets
 * are created but only the first is given a database entry. onUpdate runs over both and must
 * complete, and onDeleted must then remove the first widget's entry.
 */
package com.gartalin.video.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.gartalin.video.R;
import com.gartalin.widget.media.WidgetDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoAppWidgetProviderTest {
    @Test
    public void updatesFromTheStoreAndForgetsDeletedWidgets() {
        Context c = RuntimeEnvironment.getApplication();
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // The first widget is configured, the second not yet: onUpdate must skip it, not fail.
        int[] ids = shadowOf(m).createWidgets(VideoAppWidgetProvider.class, R.layout.widget_stack, 2);
        WidgetDatabaseHelper h = new WidgetDatabaseHelper(c);
        // Only ids[0] gets an entry, stored under KIND_VIDEO, which is the kind getEntry reads
        // back below.
        h.setWidget(ids[0], WidgetDatabaseHelper.TYPE_ALBUM, "/video/folder/x",
                VideoAppWidgetProvider.KIND_VIDEO);
        new VideoAppWidgetProvider().onUpdate(c, m, ids);
        // Deletes only ids[0]; the null from getEntry shows its row was removed.
        new VideoAppWidgetProvider().onDeleted(c, new int[] {ids[0]});
        assertNull(h.getEntry(ids[0], VideoAppWidgetProvider.KIND_VIDEO));
        h.close();
    }
}
