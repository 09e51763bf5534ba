package com.gartalin.data;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One video row of the media table. DataManager fills the fields; the thumbnail is made from the
 * file the first time it is asked for and then kept.
 */
public class MediaItem {
	/** Longest side of a thumbnail, in pixels. */
	private static final int THUMB_MAX_SIDE = 512;

	final String mFilePath;
	final String mDisplayName;
	final int mWidth;
	final int mHeight;
	final long mDurationMs;
	final long mSize;
	final long mDateModified;
	/** Device 0, 1 or 2 the file is on, its folder and its day (yyyy-MM-dd), from DataManager. */
	final int mDevice;
	final String mFolder;
	final String mDay;
	private final Path mPath;
	private final Uri mContentUri;

	private byte[] mThumbData;
	private boolean mThumbFetched = false;

	MediaItem(long id, Uri contentUri, String filePath, String displayName, int width, int height, long durationMs,
			long size, long dateModified, int device, String folder, String day) {
		mPath = new Path(DataManager.ITEM + id);
		mContentUri = contentUri;
		mFilePath = filePath;
		mDisplayName = displayName;
		mWidth = width;
		mHeight = height;
		mDurationMs = durationMs;
		mSize = size;
		mDateModified = dateModified;
		mDevice = device;
		mFolder = folder;
		mDay = day;
	}

	public Path getPath() {
		return mPath;
	}

	public Uri getContentUri() {
		return mContentUri;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public long getDurationInSec() {
		return mDurationMs / 1000;
	}

	/** Size of the file in bytes. */
	public long getSize() {
		return mSize;
	}

	/** Last change of the file, in seconds since the epoch; the sort by time uses it. */
	public long getDateModified() {
		return mDateModified;
	}

	/**
	 * The JPEG bytes of the video's first frame, scaled down, or null when no frame can be had.
	 * Fetched on the first call only, since the GL thread asks every frame.
	 */
	public synchronized byte[] getThumbData() {
		if (!mThumbFetched) {
			mThumbFetched = true;
			mThumbData = loadThumb(mFilePath);
		}
		return mThumbData;
	}

	private static byte[] loadThumb(String file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file);
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame == null) {
				return null;
			}
			float scale = Math.min(1f, (float) THUMB_MAX_SIDE / Math.max(frame.getWidth(), frame.getHeight()));
			Bitmap thumb = scale < 1f ? Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
					Math.round(frame.getHeight() * scale), true) : frame;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			thumb.recycle();
			frame.recycle();
			return out.toByteArray();
		} catch (RuntimeException e) {
			// Unreadable or missing file: no thumbnail.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}
}
