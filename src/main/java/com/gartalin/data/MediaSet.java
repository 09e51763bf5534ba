package com.gartalin.data;

import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of videos read from the media table: a device's folders or days (sub sets), one folder or
 * one day. It loads on first use and on reload(); a change in the table makes a set without sub sets
 * stale so the next use reads it again, while a set of sets keeps them until reload(), as the grids
 * count its tiles from them. Used from the work, GL and UI threads.
 */
public abstract class MediaSet {
	final DataManager mDataManager;
	private final Path mPath;
	private final String mName;
	private final CopyOnWriteArrayList<ContentListener> mListeners = new CopyOnWriteArrayList<ContentListener>();

	private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
	private ArrayList<MediaSet> mSubSets = new ArrayList<MediaSet>();
	private int mFilterSize = 0;
	private volatile boolean mLoaded = false;

	MediaSet(DataManager manager, String path, String name) {
		mDataManager = manager;
		mPath = new Path(path);
		mName = name;
	}

	/** Whether a video belongs to this set. */
	abstract boolean contains(MediaItem item);

	/** Path of the sub set a video of this set falls in, or null for a set without sub sets. */
	String getSubSetPath(MediaItem item) {
		return null;
	}

	/** Order the table is read in; it is also the order of the items and of the sub sets. */
	String getSortOrder() {
		return MediaStore.Video.Media.DATA;
	}

	public Path getPath() {
		return mPath;
	}

	public String getName() {
		return mName;
	}

	/** Hides videos smaller than this many bytes, here and in the sub sets, from the next load on. */
	public synchronized void setFilterSize(int bytes) {
		if (mFilterSize != bytes) {
			mFilterSize = bytes;
			mLoaded = false;
		}
	}

	/** Re-reads the media table. */
	public synchronized void reload() {
		setItems(mDataManager.queryVideos(mFilterSize, getSortOrder()), mFilterSize);
	}

	/** Keeps the videos of the list that belong here and hands each sub set its share. */
	synchronized void setItems(ArrayList<MediaItem> videos, int filterSize) {
		mFilterSize = filterSize;
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		LinkedHashMap<String, ArrayList<MediaItem>> groups = new LinkedHashMap<String, ArrayList<MediaItem>>();
		for (MediaItem item : videos) {
			if (contains(item)) {
				items.add(item);
				String sub = getSubSetPath(item);
				if (sub != null) {
					if (!groups.containsKey(sub)) {
						groups.put(sub, new ArrayList<MediaItem>());
					}
					groups.get(sub).add(item);
				}
			}
		}
		ArrayList<MediaSet> subSets = new ArrayList<MediaSet>();
		for (Map.Entry<String, ArrayList<MediaItem>> group : groups.entrySet()) {
			MediaSet set = mDataManager.getMediaSet(group.getKey());
			set.setItems(group.getValue(), filterSize);
			subSets.add(set);
		}
		mItems = items;
		mSubSets = subSets;
		mLoaded = true;
	}

	private void ensureLoaded() {
		if (!mLoaded) {
			reload();
		}
	}

	public synchronized int getSubMediaSetCount() {
		ensureLoaded();
		return mSubSets.size();
	}

	/** The sub set at the index, or null out of range. */
	public synchronized MediaSet getSubMediaSet(int index) {
		ensureLoaded();
		return index >= 0 && index < mSubSets.size() ? mSubSets.get(index) : null;
	}

	public synchronized int getMediaItemCount() {
		ensureLoaded();
		return mItems.size();
	}

	/** A new list of up to count videos from start on. */
	public synchronized ArrayList<MediaItem> getMediaItem(int start, int count) {
		ensureLoaded();
		int end = Math.min(mItems.size(), start + count);
		return start < end ? new ArrayList<MediaItem>(mItems.subList(start, end)) : new ArrayList<MediaItem>();
	}

	/** Adding a listener twice keeps it once. */
	public void addContentListener(ContentListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeContentListener(ContentListener listener) {
		mListeners.remove(listener);
	}

	/** The media table changed: a set without sub sets goes stale; the listeners hear of it. */
	void notifyContentDirty() {
		if (mSubSets.isEmpty()) {
			mLoaded = false;
		}
		for (ContentListener listener : mListeners) {
			listener.onContentDirty();
		}
	}
}
