/*
 * Checks that MediaSyncManager's receiver, registered on a bare activity, shows the action bar's
 * progress layout only for the scan the test treats as belonging to the device on screen. The
 * progress view comes from grid_toobar, set as the action bar's custom view. Each scanner
 * broadcast is sent and the main looper idled, so the receiver updates the view before its
 * visibility is read.
 */
package com.gartalin.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSyncManagerTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private View mProgress;

    // null action: no broadcast
    private int scan(String action, String path) {
        if (action != null) {
            // The path becomes a file URI, the form the scanner intents carry, and idling the main
            // looper delivers the broadcast to the registered receiver before the visibility is
            // read.
            mActivity.sendBroadcast(new Intent(action, Uri.parse("file://" + path)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mProgress.getVisibility();
    }

    @Test
    public void indicatorShowsOnlyWhileDeviceOnScreenIsScanned() {
        View bar = mActivity.getLayoutInflater().inflate(R.layout.grid_toobar, null);
        mActivity.getActionBar().setCustomView(bar);
        // scan() reads this view, so it must be set before the first call.
        mProgress = bar.findViewById(R.id.progress_layout);
        WorkContext wc = new WorkContext();
        wc.mActivity = mActivity;
        MediaSyncManager sync = new MediaSyncManager(wc);
        sync.registerReceiverSync();
        String primary = Environment.getExternalStorageDirectory().getPath();
        sync.setCurrentProgress(1);
        // With progress set to 1, a scanner start on /storage/usb1 leaves the indicator hidden
        // while one on /mnt/sdcard shows it.
        assertEquals(View.GONE, scan(Intent.ACTION_MEDIA_SCANNER_STARTED, "/storage/usb1"));
        assertEquals(View.VISIBLE, scan(Intent.ACTION_MEDIA_SCANNER_STARTED, "/mnt/sdcard"));
        sync.setCurrentDevice(0);
        // Switching to device 0 hides the indicator without any broadcast.
        assertEquals(View.GONE, scan(null, null));
        assertEquals(View.VISIBLE, scan(Intent.ACTION_MEDIA_SCANNER_STARTED, primary));
        // A finish broadcast for the primary storage path hides it again while device 0 is
        // current.
        assertEquals(View.GONE, scan(Intent.ACTION_MEDIA_SCANNER_FINISHED, primary));
        sync.setCurrentDevice(2);
        // No finish ever followed the /mnt/sdcard start, and switching to device 2 shows the
        // indicator again with no new broadcast.
        assertEquals(View.VISIBLE, scan(null, null));
        sync.unregisterReceiverSync();
    }
}
