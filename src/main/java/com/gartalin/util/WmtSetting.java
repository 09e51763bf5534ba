package com.gartalin.util;

import android.app.ActivityThread;
import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;

/**
 * Storage facts of the device, from StorageManager's volumes: any non-primary volume is external
 * storage, and one mounted at /mnt/sdcard is the SD card slot.
 */
public final class WmtSetting {
    private static final File SDCARD_DIR = new File("/mnt/sdcard");

    private WmtSetting() {
    }

    public static boolean hasExtStorage() {
        for (StorageVolume v : volumes()) {
            if (!v.isPrimary()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasExtSdcard() {
        for (StorageVolume v : volumes()) {
            if (!v.isPrimary() && SDCARD_DIR.equals(v.getDirectory())) {
                return true;
            }
        }
        return false;
    }

    /** Callers have no Context at hand (a static initialiser), so the application's is used. */
    private static List<StorageVolume> volumes() {
        Context context = ActivityThread.currentApplication();
        return context.getSystemService(StorageManager.class).getStorageVolumes();
    }
}
