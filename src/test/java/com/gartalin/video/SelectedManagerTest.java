/*
 * Exercises SelectedManager directly, with the test itself as its progress listener. Each progress
 * update records the selected path at the reported index and completion records "done", so the
 * event list shows the order in which a delete walks the selection. One test checks how plain adds
 * toggle and how the select-all form only adds. The other fills a stub MediaStore provider and
 * real files, deletes a mix of entries and polls until completion.
 */
package com.gartalin.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;

import com.gartalin.data.DataManager;
import com.gartalin.data.Path;
import com.gartalin.stubs.MediaStoreProvider;
import com.gartalin.video.dialog.WmtProgressDialog;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectedManagerTest implements WmtProgressDialog.ProgressListener {
    private final ArrayList<Object> mEvents = new ArrayList<Object>();
    private final WorkContext mWc = new WorkContext();
    /**
     * mSel is built on mWc before the activity and DataManager are set on it; the delete test sets
     * both before deleting.
     */
    private final SelectedManager mSel = new SelectedManager(mWc, this);

    public void onProgressUpdate(int index) {
        mEvents.add(mSel.getSelectedPath(index));
    }

    public void onProgressComplete(int result) {
        mEvents.add("done");
    }

    private static Uri insert(String file) {
        ContentValues v = new ContentValues();
        v.put(Media.DATA, file);
        v.put(Media.SIZE, 10);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void tapsToggleSelectAllOnlyAdds() {
        Path p = new DataManager(RuntimeEnvironment.getApplication()).getBucketPathFromFilePath("/x/a.mp4", 0, 4);
        // Plain adds toggle: this null entry, the all tile's mark, is removed by the same call
        // further down.
        mSel.Add2SelectedList(1, 0, null);
        mSel.Add2SelectedList(1, 1, p);
        // The form with true only adds, so p is still selected after being added twice.
        mSel.Add2SelectedList(1, 1, p, true);
        assertTrue(mSel.isInSelectedList((Path) null) && mSel.isInSelectedList(p) && mSel.isInSelectedList(0));
        mSel.Add2SelectedList(1, 0, null);
        assertFalse(mSel.isInSelectedList((Path) null));
        // Only p is left after the null entry is toggled off, so the count is 1.
        assertEquals(1, mSel.getCounts());
    }

    @Test
    public void deleteReportsEachEntryThenCompletes() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Environment.getExternalStorageDirectory();
        File a = new File(root, "A/1.mp4"), b = new File(root, "B/2.mp4");
        for (File f : new File[] {a, b}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
            insert(f.getPath());
        }
        // The /mnt/sdcard rows have no files behind them; 3.mp4 is selected below by its URI and
        // 4.mp4 is left alone.
        Uri sd = insert("/mnt/sdcard/C/3.mp4");
        insert("/mnt/sdcard/C/4.mp4");
        mWc.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWc.mDataManager = new DataManager(mWc.mActivity);
        Path folderA = mWc.mDataManager.getBucketPathFromFilePath(a.getPath(), 0, 4);
        Path video = mWc.mDataManager.findPathByUri(sd);
        mSel.Add2SelectedList(1, 0, null); // the "all" tile's mark: deletes nothing itself
        mSel.Add2SelectedList(1, 1, folderA);
        mSel.Add2SelectedList(2, 2, video);
        mSel.deleteSelectedVideo();
        // The delete completes asynchronously: each round sleeps 10 ms and idles the main looper
        // so posted callbacks run, for up to 500 rounds (about 5 s), until "done" is recorded.
        for (int i = 0; i < 500 && !mEvents.contains("done"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The null entry reports no progress, so only folderA and the video appear, in selection
        // order, before done.
        assertEquals("[" + folderA + ", " + video + ", done]", mEvents.toString());
        assertFalse(a.exists());
        assertTrue(b.exists());
        // Four rows drop to two: the rows of 1.mp4 and 3.mp4 go, while 2.mp4 and 4.mp4 remain.
        assertEquals(2, mWc.mActivity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)
                .getCount());
    }
}
