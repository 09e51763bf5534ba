/*
 * Tests adding the video widget end to end. WidgetConfigure is started with the widget id, and the
 * type chooser's result is handed back to it. The folder picker, VideoMainActivity, is then driven
 * through LaunchTest's start and tap helpers. Requests are read with asked(), which only peeks,
 * and answered with back(), which consumes them, so asked must come first. stack() follows the
 * host view's stack adapter to its service intent and reads the names the service lists.
 */
package com.gartalin.video.widget;

import static android.app.Activity.*;
import static android.appwidget.AppWidgetManager.*;
import static com.gartalin.video.LaunchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.gartalin.stubs.Host;
import com.gartalin.stubs.ShadowTextCanvas;
import com.gartalin.video.R;
import com.gartalin.video.VideoMainActivity;
import com.gartalin.video.tool.VideoSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Adding the video widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class WidgetSetupTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mManager = getInstance(mContext);
    private Host mHost;
    private int mId;
    private WidgetConfigure mConfigure;

    @Before
    public void setUp() {
        mHost = device();
        // film.mp4 is placed on the /mnt/sdcard volume, so it is the one video a device widget is
        // expected to list.
        mHost.scan(Host.SDCARD + "/Films/film.mp4", 90000, 0, 0, 0, 1);
        // A home screen makes the widget first, and applies updates in a host view.
        mId = shadowOf(mManager).createWidget(VideoAppWidgetProvider.class, R.layout.widget_stack);
        // Each updateAppWidget then rebuilds the host view from the RemoteViews just sent.
        // getViewFor therefore reflects the latest update, including the bare layout sent in the
        // restart test.
        shadowOf(mManager).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** What mConfigure asked to start: cls. */
    private Intent asked(Class<?> cls) {
        Intent i = shadowOf(mConfigure).peekNextStartedActivityForResult().intent;
        // Fails unless the pending request targets cls, which fixes the order of the setup steps.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Gives to's result to mConfigure, as the system would. */
    private void back(Activity to) {
        // Consumes the pending request, so each request is answered exactly once.
        shadowOf(mConfigure).receiveResult(shadowOf(mConfigure).getNextStartedActivityForResult().intent,
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Runs setup up to the folder picker. */
    private VideoMainActivity configure() {
        mConfigure = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(EXTRA_APPWIDGET_ID, mId)).setup().get();
        // The chooser is built from the exact intent WidgetConfigure sent, and its result goes
        // straight back.
        back(Robolectric.buildActivity(WidgetTypeChooser.class, asked(WidgetTypeChooser.class)).setup().get());
        // The picker request is only peeked here; back(pick) consumes it later.
        return start(mHost, asked(VideoMainActivity.class));
    }

    private void assertEnded(int code) {
        assertTrue(mConfigure.isFinishing());
        assertEquals(code, shadowOf(mConfigure).getResultCode());
        // A default of -1 makes a missing widget id in the result fail the check.
        assertEquals(mId, shadowOf(mConfigure).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
    }

    /** The names on the widget's stack, from the service it names. */
    private String stack() {
        // Reads the private mRemoteViewsAdapter field of the host's stack view. This gives the
        // service intent the provider set on it, so the test sees the widget's real type and
        // value.
        RemoteViewsAdapter a = ReflectionHelpers.getField(
                shadowOf(mManager).getViewFor(mId).findViewById(R.id.widget_stack), "mRemoteViewsAdapter");
        RemoteViewsFactory f = Robolectric.setupService(VideoWidgetService.class)
                .onGetViewFactory(a.getRemoteViewsServiceIntent());
        f.onCreate();
        f.onDataSetChanged();
        String s = "";
        for (int k = 0; k < f.getCount(); k++) {
            s += ((TextView) f.getViewAt(k).apply(mContext, null).findViewById(R.id.widget_item_name)).getText() + " ";
        }
        return s.trim();
    }

    @Test
    public void addsAFolderWidget() {
        VideoMainActivity pick = configure();
        tap(mHost, pick, 1); // Movies
        back(pick);
        assertEnded(RESULT_OK);
        assertEquals("party.mp4", stack());
    }

    @Test
    public void allTileMakesADeviceWidgetUpdatesRebuild() {
        // The device type is set before configuring, so tapping tile 0 below makes a device widget
        // for the device that holds film.mp4.
        VideoSetting.mStgDeviceType = 1;
        VideoMainActivity pick = configure();
        tap(mHost, pick, 0);
        back(pick);
        assertEnded(RESULT_OK);
        // A restarted home screen shows the bare layout until the system updates it.
        mManager.updateAppWidget(mId, new RemoteViews(mContext.getPackageName(), R.layout.widget_stack));
        // Sent only to this package with the widget's id, as the system's update would be. Idling
        // the main looper runs the provider, which must rebuild the stack from the stored entry.
        mContext.sendBroadcast(new Intent(ACTION_APPWIDGET_UPDATE).setPackage(mContext.getPackageName())
                .putExtra(EXTRA_APPWIDGET_IDS, new int[] {mId}));
        shadowOf(mContext.getMainLooper()).idle();
        assertEquals("film.mp4", stack());
    }

    @Test
    public void missingIdOrCancelledStepEndsSetup() {
        // Started without EXTRA_APPWIDGET_ID, the activity cancels and finishes at once.
        WidgetConfigure w = Robolectric.buildActivity(WidgetConfigure.class).setup().get();
        assertEquals(RESULT_CANCELED, shadowOf(w).getResultCode());
        assertTrue(w.isFinishing());
        VideoMainActivity pick = configure();
        // Backing out of the picker yields its cancelled result, which back() delivers.
        pick.onBackPressed();
        back(pick);
        assertEnded(RESULT_CANCELED);
        // a pick that gives no result intent chose nothing
        configure();
        // A RESULT_OK without a result intent must still cancel setup.
        shadowOf(mConfigure).receiveResult(shadowOf(mConfigure).getNextStartedActivityForResult().intent, RESULT_OK, null);
        assertEnded(RESULT_CANCELED);
    }
}
