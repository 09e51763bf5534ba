package com.gartalin.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Hands out the media sets and items of the video table (MediaStore.Video.Media). Path strings:
 * "/video/dev/D" a device's folders, "/video/time/D" its days, "/video/folder" + folder path one
 * folder, "/video/date/D/yyyy-MM-dd" one day, "/video/item/ID" one video. Devices: 0 primary
 * storage, 1 the SD card at /mnt/sdcard, 2 USB storage (any other volume).
 */
public class DataManager {
	static final String DEV = "/video/dev/";
	static final String TIME = "/video/time/";
	static final String FOLDER = "/video/folder";
	static final String DATE = "/video/date/";
	static final String ITEM = "/video/item/";
	private static final String SDCARD = "/mnt/sdcard";
	private static final String[] DEVICE_NAMES = { "internal", "sdcard", "usb" };
	private static final String BY_TIME = Media.DATE_MODIFIED + " DESC, " + Media.DATA;
	private static final String[] PROJECTION = { Media._ID, Media.DATA, Media.DISPLAY_NAME, Media.WIDTH,
			Media.HEIGHT, Media.DURATION, Media.SIZE, Media.DATE_MODIFIED };

	/** Context for the static device state; set by the constructor. */
	private static Context sContext;

	private final ContentResolver mResolver;
	private final HashMap<String, MediaSet> mSets = new HashMap<String, MediaSet>();
	private final HashMap<Long, MediaItem> mItems = new HashMap<Long, MediaItem>();
	private final SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd");

	public DataManager(Context context) {
		sContext = context.getApplicationContext();
		mResolver = sContext.getContentResolver();
	}

	/** Starts watching the video table: a change makes every set stale and tells its listeners. */
	public void initializeSourceMap() {
		mResolver.registerContentObserver(Media.EXTERNAL_CONTENT_URI, true,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						ArrayList<MediaSet> sets;
						synchronized (DataManager.this) {
							sets = new ArrayList<MediaSet>(mSets.values());
						}
						for (MediaSet set : sets) {
							set.notifyContentDirty();
						}
					}
				});
	}

	/** The folder set of a device: type 66, 130 or 258 (video bit 2 with device bit 0x40, 0x80, 0x100). */
	public String getTopSetPath(int type) {
		return DEV + ((type & 0x100) != 0 ? 2 : (type & 0x80) != 0 ? 1 : 0);
	}

	/** Cluster type 1 groups the same device's videos by day; type 0 keeps the folders. */
	public static String switchClusterPath(String topPath, int clusterType) {
		return clusterType == 1 && topPath.startsWith(DEV) ? TIME + topPath.substring(DEV.length()) : topPath;
	}

	/** 1 while the device is mounted, 3 when it is not. */
	public static int getDeviceState(int dev) {
		StorageManager manager = sContext.getSystemService(StorageManager.class);
		for (StorageVolume volume : manager.getStorageVolumes()) {
			int volumeDev = volume.isPrimary() ? 0 : SDCARD.equals(volume.getPath()) ? 1 : 2;
			if (volumeDev == dev) {
				return Environment.MEDIA_MOUNTED.equals(volume.getState()) ? 1 : 3;
			}
		}
		return 3;
	}

	/** The set a path string names, one object per string; null for a string naming no set. */
	public synchronized MediaSet getMediaSet(String path) {
		MediaSet set = mSets.get(path);
		if (set == null) {
			set = createSet(path);
			if (set != null) {
				mSets.put(path, set);
			}
		}
		return set;
	}

	private MediaSet createSet(String path) {
		if (path.startsWith(DEV) || path.startsWith(TIME)) {
			final int dev = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			final boolean byTime = path.startsWith(TIME);
			return new MediaSet(this, path, DEVICE_NAMES[dev]) {
				boolean contains(MediaItem item) {
					return item.mDevice == dev;
				}

				String getSubSetPath(MediaItem item) {
					return byTime ? DATE + dev + "/" + item.mDay : FOLDER + item.mFolder;
				}

				String getSortOrder() {
					return byTime ? BY_TIME : super.getSortOrder();
				}
			};
		} else if (path.startsWith(FOLDER + "/")) {
			final String folder = path.substring(FOLDER.length());
			return new MediaSet(this, path, new File(folder).getName()) {
				boolean contains(MediaItem item) {
					return folder.equals(item.mFolder);
				}
			};
		} else if (path.startsWith(DATE)) {
			final String[] devDay = path.substring(DATE.length()).split("/");
			return new MediaSet(this, path, devDay[1]) {
				boolean contains(MediaItem item) {
					return item.mDevice == Integer.parseInt(devDay[0]) && devDay[1].equals(item.mDay);
				}

				String getSortOrder() {
					return BY_TIME;
				}
			};
		}
		return null;
	}

	/** The path of the video a content URI (…/video/media/ID) names; other URIs name none. */
	public Path findPathByUri(Uri uri) {
		return new Path(ITEM + uri.getLastPathSegment());
	}

	/** The video of an item path, read from the table; null when it is not there. */
	public MediaItem getMediaObject(Path path) {
		String id = path.toString().substring(ITEM.length());
		ArrayList<MediaItem> items = queryVideos(Media._ID + "=?", new String[] { id }, null);
		return items.isEmpty() ? null : items.get(0);
	}

	/** The folder set holding a video. */
	public Path getDefaultSetOf(Path itemPath) {
		MediaItem item = getMediaObject(itemPath);
		return item == null ? null : new Path(FOLDER + item.mFolder);
	}

	/** The folder set of a file; device and media type are implied by the folder. */
	public Path getBucketPathFromFilePath(String file, int dev, int mediaType) {
		return new Path(FOLDER + new File(file).getParent());
	}

	/** All videos of at least minSize bytes, in the given order. */
	ArrayList<MediaItem> queryVideos(int minSize, String sortOrder) {
		return queryVideos(Media.SIZE + ">=?", new String[] { String.valueOf(minSize) }, sortOrder);
	}

	private synchronized ArrayList<MediaItem> queryVideos(String selection, String[] args, String sortOrder) {
		ArrayList<MediaItem> list = new ArrayList<MediaItem>();
		Cursor c = mResolver.query(Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, args, sortOrder);
		if (c == null) {
			return list;
		}
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String file = c.getString(1);
				MediaItem item = mItems.get(id);
				// A video keeps its object, and with it its thumbnail, while its file is unchanged.
				if (item == null || !item.mFilePath.equals(file) || item.mSize != c.getLong(6)
						|| item.mDateModified != c.getLong(7)) {
					item = new MediaItem(id, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id), file,
							c.getString(2), c.getInt(3), c.getInt(4), c.getLong(5), c.getLong(6), c.getLong(7),
							deviceOf(file), new File(file).getParent(),
							mDayFormat.format(new Date(c.getLong(7) * 1000)));
					mItems.put(id, item);
				}
				list.add(item);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Device of a file: 1 under /mnt/sdcard, 0 under primary storage, 2 anywhere else. */
	private static int deviceOf(String file) {
		if (file.startsWith(SDCARD + "/")) {
			return 1;
		}
		return file.startsWith(Environment.getExternalStorageDirectory().getPath() + "/") ? 0 : 2;
	}
}
