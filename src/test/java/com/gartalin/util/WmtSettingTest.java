/*
 * Shows how the list of storage volumes decides the results of WmtSetting.hasExtStorage and
 * hasExtSdcard.
 */
package com.gartalin.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The storage facts that decide which locations the action bar offers. */
@RunWith(RobolectricTestRunner.class)
public class WmtSettingTest {
    /**
     * Replaces the volume list with one mounted volume per path, the first flagged primary and the
     * rest removable, then joins both flags as two words.
     */
    private static String facts(String... dirs) {
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).resetStorageVolumeList();
        for (int i = 0; i < dirs.length; i++) {
            shadowOf(sm).addStorageVolume(new StorageVolume(dirs[i], new File(dirs[i]), new File(dirs[i]), dirs[i],
                    i == 0, i > 0, false, false, false, 0, UserHandle.CURRENT, null, null, Environment.MEDIA_MOUNTED));
        }
        return WmtSetting.hasExtStorage() + " " + WmtSetting.hasExtSdcard();
    }

    @Test
    public void externalStorageAndSdCardSlot() {
        // A primary volume alone gives neither flag; a second volume at /mnt/usb sets external
        // storage only; a third at /mnt/sdcard sets both.
        assertEquals("false false", facts("/storage/emulated/0"));
        assertEquals("true false", facts("/storage/emulated/0", "/mnt/usb"));
        assertEquals("true true", facts("/storage/emulated/0", "/mnt/usb", "/mnt/sdcard"));
    }
}
