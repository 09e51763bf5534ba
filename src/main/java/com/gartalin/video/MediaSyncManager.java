package com.gartalin.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;

/**
 * Follows the media scanner per storage device and shows the action bar's progress indicator
 * (the progress_layout view of the custom view) while the device on screen is being scanned.
 */
public class MediaSyncManager {
    private final WorkContext mWorkContext;
    // Scanning state of devices 0 internal, 1 SD card, 2 USB.
    private final boolean[] mScanning = new boolean[3];
    // Device on screen; SelectedManager reads it for the "all videos" entry.
    int mCurrentDev = -1;

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getData().getPath();
            // Same numbering as the mount receiver of VideoMainActivity.
            int dev;
            if ("/mnt/sdcard".equals(path)) {
                dev = 1;
            } else if (Environment.getExternalStorageDirectory().getPath().equals(path)) {
                dev = 0;
            } else {
                dev = 2;
            }
            mScanning[dev] = Intent.ACTION_MEDIA_SCANNER_STARTED.equals(intent.getAction());
            if (dev == mCurrentDev) {
                updateProgress();
            }
        }
    };

    public MediaSyncManager(WorkContext workContext) {
        mWorkContext = workContext;
    }

    public void registerReceiverSync() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        mWorkContext.mActivity.registerReceiver(mScanReceiver, filter);
    }

    public void unregisterReceiverSync() {
        mWorkContext.mActivity.unregisterReceiver(mScanReceiver);
    }

    // The user switched to another device.
    public void setCurrentDevice(int dev) {
        setCurrentProgress(dev);
    }

    /**
     * A scene was created or resumed on dev, possibly with a new action bar custom view: the
     * indicator is applied again.
     */
    public void setCurrentProgress(int dev) {
        mCurrentDev = dev;
        updateProgress();
    }

    private void updateProgress() {
        View custom = mWorkContext.mActivity.getActionBar().getCustomView();
        View progress = custom == null ? null : custom.findViewById(R.id.progress_layout);
        if (progress != null) {
            progress.setVisibility(mScanning[mCurrentDev] ? View.VISIBLE : View.GONE);
        }
    }
}
