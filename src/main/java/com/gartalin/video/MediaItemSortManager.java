package com.gartalin.video;

import com.gartalin.data.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts media item lists in place for the grid: mode 0 by name, any other mode by time.
 */
public final class MediaItemSortManager {
	/** By display name, ignoring case; a missing name sorts first. */
	private static final Comparator<MediaItem> BY_NAME = new Comparator<MediaItem>() {
		public int compare(MediaItem a, MediaItem b) {
			String nameA = a.getDisplayName() == null ? "" : a.getDisplayName();
			return nameA.compareToIgnoreCase(b.getDisplayName() == null ? "" : b.getDisplayName());
		}
	};

	/** Newest first. */
	private static final Comparator<MediaItem> BY_TIME = new Comparator<MediaItem>() {
		public int compare(MediaItem a, MediaItem b) {
			return Long.compare(b.getDateModified(), a.getDateModified());
		}
	};

	private MediaItemSortManager() {
	}

	public static void sortMediaItem(ArrayList<MediaItem> list, int sortMode) {
		Collections.sort(list, sortMode == 0 ? BY_NAME : BY_TIME);
	}
}
