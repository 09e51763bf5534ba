/*
 * Tests DataManager against a stub media provider and two shadowed storage volumes. setUp mounts
 * both volumes, then inserts four videos with set sizes and modified times: three on primary
 * storage in Movies and Camera, and one on the SD card. Only then does it build the manager, so
 * every test starts from the same rows. The tests cover folder and day clustering, item order,
 * sorting, thumbnails, the size filter with content listeners, finding folders from a file path or
 * a URI, and device state as volumes change.
 */
package com.gartalin.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore.Video.Media;

import com.gartalin.stubs.MediaStoreProvider;
import com.gartalin.video.MediaItemSortManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
	/** Noon UTC of 2023-11-14 and 2023-11-15, the same days in any usual time zone. */
	private static final long DAY1 = 1699963200L, DAY2 = DAY1 + 86400;
	/**
	 * The primary volume is rooted here, and three of the videos are placed under it.
	 */
	private final String mRoot = Environment.getExternalStorageDirectory().getPath();
	private ContentResolver mResolver;
	private DataManager mManager;
	private Uri mMovieA;

	@Before
	public void setUp() {
		// Registers the stub under the "media" authority, so resolver calls on
		// Media.EXTERNAL_CONTENT_URI reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		mountVolumes(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
		// b.mp4 is inserted before a.mp4, so the a-then-b order asserted later is not just
		// insertion order.
		addVideo(mRoot + "/Movies/b.mp4", 5000, DAY2);
		// Kept for the URI checks, the deletion and the folder lookup below.
		mMovieA = addVideo(mRoot + "/Movies/a.mp4", 100, DAY1);
		addVideo(mRoot + "/Camera/c.mp4", 3000, DAY2);
		// The only video on the SD card, so device 1 shows "Clips:1".
		addVideo("/mnt/sdcard/Clips/d.mp4", 4000, DAY1);
		// Built after the volumes and rows exist.
		mManager = new DataManager(RuntimeEnvironment.getApplication());
		mManager.initializeSourceMap();
	}

	private Uri addVideo(String file, long size, long date) {
		ContentValues v = new ContentValues();
		v.put(Media.DATA, file);
		v.put(Media.SIZE, size);
		v.put(Media.DATE_MODIFIED, date);
		return mResolver.insert(Media.EXTERNAL_CONTENT_URI, v);
	}

	/** Primary storage plus an SD card at /mnt/sdcard, in the given states. */
	private void mountVolumes(String primary, String sdcard) {
		StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(volume(mRoot, true, primary));
		shadowOf(sm).addStorageVolume(volume("/mnt/sdcard", false, sdcard));
	}

	private static StorageVolume volume(String dir, boolean primary, String state) {
		return new StorageVolume(dir, new File(dir), new File(dir), dir, primary, !primary, false, false, false, 0,
				UserHandle.CURRENT, null, null, state);
	}

	/**
	 * Gives "Name:count" for each sub-set, joined by spaces, e.g. "Camera:1 Movies:2".
	 */
	private static String names(MediaSet set) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < set.getSubMediaSetCount(); i++) {
			sb.append(set.getSubMediaSet(i).getName()).append(':').append(set.getSubMediaSet(i).getMediaItemCount())
					.append(' ');
		}
		return sb.toString().trim();
	}

	private static String items(ArrayList<MediaItem> list) {
		StringBuilder sb = new StringBuilder();
		for (MediaItem item : list) {
			sb.append(item.getDisplayName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void foldersTimesAndFolderListTheirVideos() {
		// 66, 130 and 258 are the top set codes of devices 0, 1 and 2, as VideoWidgetService lists
		// them.
		MediaSet folders = mManager.getMediaSet(mManager.getTopSetPath(66));
		assertEquals("Camera:1 Movies:2", names(folders));
		// The total of 3 counts only the primary volume's videos, since d.mp4 is on device 1.
		assertEquals(3, folders.getMediaItemCount());
		// An index past the last folder gives null rather than throwing.
		assertNull(folders.getSubMediaSet(2));
		assertEquals("Clips:1", names(mManager.getMediaSet(mManager.getTopSetPath(130))));
		// setUp mounts no third volume, so device 2 has no folders.
		assertEquals(0, mManager.getMediaSet(mManager.getTopSetPath(258)).getSubMediaSetCount());

		String top = mManager.getTopSetPath(66);
		// Cluster 0 leaves the path unchanged. Cluster 1 groups by modified day, newest first:
		// DAY2 holds b and c, DAY1 holds a.
		assertEquals(top, DataManager.switchClusterPath(top, 0));
		MediaSet times = mManager.getMediaSet(DataManager.switchClusterPath(top, 1));
		assertEquals("2023-11-15:2 2023-11-14:1", names(times));

		MediaSet movies = folders.getSubMediaSet(1);
		// Looking the set up again by its path returns the same instance.
		assertSame(movies, mManager.getMediaSet(movies.getPath().toString()));
		ArrayList<MediaItem> list = movies.getMediaItem(0, 10);
		assertEquals("a.mp4 b.mp4", items(list));
		// A count of 1 limits the result to the first item.
		assertEquals("a.mp4", items(movies.getMediaItem(0, 1)));
		assertEquals(mMovieA, list.get(0).getContentUri());

		// Sort by time puts the newest first; by name goes back to a, b.
		MediaItemSortManager.sortMediaItem(list, 1);
		assertEquals("b.mp4 a.mp4", items(list));
		MediaItemSortManager.sortMediaItem(list, 0);
		assertEquals("a.mp4 b.mp4", items(list));

		// A video with a frame gets JPEG bytes, one without gets none.
		ShadowMediaMetadataRetriever.addFrame(mRoot + "/Movies/b.mp4", 0,
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		byte[] thumb = list.get(1).getThumbData();
		assertEquals((byte) 0xFF, thumb[0]);
		assertEquals((byte) 0xD8, thumb[1]);
		// a.mp4 has no registered frame, so it gets no bytes. 0xFF 0xD8 above is the JPEG
		// start-of-image marker.
		assertNull(list.get(0).getThumbData());
	}

	@Test
	public void filterHidesSmallVideosAndChangesReachListeners() {
		MediaSet folders = mManager.getMediaSet(mManager.getTopSetPath(66));
		// A 1000-byte floor drops a.mp4 (100 bytes) from Movies, leaving 2 of 3 videos.
		folders.setFilterSize(1000);
		folders.reload();
		assertEquals("Camera:1 Movies:1", names(folders));
		assertEquals(2, folders.getMediaItemCount());
		assertEquals("b.mp4", items(folders.getSubMediaSet(1).getMediaItem(0, 10)));

		final int[] heard = new int[1];
		ContentListener listener = new ContentListener() {
			public void onContentDirty() {
				heard[0]++;
			}
		};
		folders.addContentListener(listener);
		// The same listener is added twice, yet one insert must produce exactly one call.
		folders.addContentListener(listener);
		addVideo(mRoot + "/Camera/e.mp4", 2000, DAY1);
		// Idling the main looper delivers the pending change notification.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard[0]);
		folders.reload();
		assertEquals("Camera:2 Movies:1", names(folders));

		folders.removeContentListener(listener);
		mResolver.delete(mMovieA, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A removed listener hears nothing of the deletion.
		assertEquals(1, heard[0]);
		// The stale set reads the table again on its next use.
		folders.setFilterSize(0);
		// Movies still holds one video: a.mp4 is now deleted rather than filtered out.
		assertEquals("Camera:2 Movies:1", names(folders));
	}

	@Test
	public void reviewAndHelpPathsOpenTheFileFolder() {
		// a.mp4's default set is its folder, and a path built from b.mp4's file path gives that
		// same folder.
		Path review = mManager.getDefaultSetOf(mManager.findPathByUri(mMovieA));
		assertEquals(review, mManager.getBucketPathFromFilePath(mRoot + "/Movies/b.mp4", 0, 4));
		MediaSet folder = mManager.getMediaSet(review.toString());
		assertEquals("Movies", folder.getName());
		assertEquals("a.mp4 b.mp4", items(folder.getMediaItem(0, 10)));
		assertEquals(1, mManager.getMediaSet(mManager.getBucketPathFromFilePath("/mnt/sdcard/Clips/d.mp4", 0, 4)
				.toString()).getMediaItemCount());
	}

	@Test
	public void deviceStateFollowsMountAndEject() {
		// 1 is reported for a mounted volume; 3 for device 2, which has no volume, and below for
		// an unmounted SD card.
		assertEquals(1, DataManager.getDeviceState(0));
		assertEquals(1, DataManager.getDeviceState(1));
		assertEquals(3, DataManager.getDeviceState(2));
		mountVolumes(Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED);
		assertEquals(3, DataManager.getDeviceState(1));
		StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		// Adding a third, mounted volume makes device 2 report 1, so device numbers follow volume
		// order.
		shadowOf(sm).addStorageVolume(volume("/mnt/usbdisk", false, Environment.MEDIA_MOUNTED));
		assertEquals(1, DataManager.getDeviceState(2));
		assertEquals(3, DataManager.getDeviceState(1));
	}
}
