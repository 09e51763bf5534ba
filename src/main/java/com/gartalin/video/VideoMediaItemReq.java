/*
 * Loads the media items of one MediaSet on the work thread and hands the results to the GL thread
 * through postRunnable. There they go into a WorkContext cache and the listener is notified. Cache
 * type 3 walks every sub-set: it first posts their total item count tagged as type 4, then posts a
 * growing copy of the combined list after each sub-set. Other types load one range of the set,
 * sort it only for type 1, and cache it in the list cache (type 1) or the cluster cache (type 2).
 * The range and listener are read during execute and in the posted runnables, so they should be
 * set before the request runs.
 */
package com.gartalin.video;

import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;
import com.gartalin.video.tool.VideoSetting;

import java.util.ArrayList;

public class VideoMediaItemReq implements Match4Req, WorkReq {
	private MediaSet mMediaSet;
	private int mStart = 0;
	/**
	 * The constructor overwrites this with 0, and any count of 0 or less means the whole set.
	 */
	private int mCount = -1;

	private ArrayList<MediaItem> mList;
	private WorkContext mWorkContext;

	private IOnMediaItemDoneListener mMediaItemDone;
	/**
	 * Set by cancel and checked only by the type-3 loop, before each sub-set.
	 */
	private boolean mIsCancel = false;
	private int mCacheType;
	private int mTotalCounts = 0;

	public interface IOnMediaItemDoneListener {
		public void onMediaItemLoadDone(VideoMediaItemReq req, MediaSet mediaset, int count, int cachetype);
	}

	public VideoMediaItemReq(WorkContext workContext, MediaSet mediaSet, int cacheType) {
		mMediaSet = mediaSet;
		mWorkContext = workContext;
		mStart = 0;
		mCount = 0;
		mCacheType = cacheType;
	}

	public void cancel() {
		mIsCancel = true;
	}

	/**
	 * A request of another class fails the cast, and the swallowed exception leaves the result
	 * false. All fields, the listener included, are compared by reference.
	 */
	public boolean matchs(WorkReq req) {
		VideoMediaItemReq mediaItemReq = null;
		try {
			mediaItemReq = (VideoMediaItemReq) req;
		} catch (Exception e) {
		}
		return mediaItemReq != null && mMediaSet == mediaItemReq.mMediaSet && mCacheType == mediaItemReq.mCacheType
				&& mWorkContext == mediaItemReq.mWorkContext && mStart == mediaItemReq.mStart
				&& mCount == mediaItemReq.mCount && mMediaItemDone == mediaItemReq.mMediaItemDone;
	}

	public void execute() {
		if (mCacheType == 3) {
			// The sub sets are read again, as a change may have emptied or added folders.
			mMediaSet.reload();
			MediaSet mediaSet = null;
			// Both loops use this one count, read after the reload.
			int counts = mMediaSet.getSubMediaSetCount();
			mTotalCounts = 0;
			for (int i = 0; i < counts; i++) {
				mediaSet = mMediaSet.getSubMediaSet(i);
				mTotalCounts += mediaSet.getMediaItemCount();
			}
			// Report the total item count of all sub sets first.
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				public void run() {
					if (mMediaItemDone != null) {
						// Tagged with type 4 instead of mCacheType, so the listener can tell the
						// total count apart from list updates. For sub-sets of 3, 0 and 5 items it
						// receives 8.
						mMediaItemDone.onMediaItemLoadDone(VideoMediaItemReq.this, mMediaSet, mTotalCounts, 4);
					}
				}
			}, 0l);

			mList = new ArrayList();
			for (int i = 0; i < counts; i++) {
				if (!mIsCancel) {
					mediaSet = mMediaSet.getSubMediaSet(i);
					if (mediaSet != null) {
						// Reset for each sub-set, so each fetch covers that whole sub-set from
						// mStart; afterwards mCount holds the last sub-set's count.
						mCount = mediaSet.getMediaItemCount();
						String path = mediaSet.getPath().toString();
						// Each sub-set's own list is cached under its own path, while the combined
						// copy is cached under the parent path on the GL thread.
						mWorkContext.mMediaItemListCache.remove(path);
						ArrayList<MediaItem> mediaItemList = mediaSet.getMediaItem(mStart, mCount);
						mWorkContext.mMediaItemListCache.put(path, mediaItemList);
						if (mediaItemList.size() > 0) {
							MediaItemSortManager.sortMediaItem(mediaItemList, VideoSetting.sSortMode);
						}

						int length = mediaItemList.size();
						for (int j = 0; j < length; j++) {
							mList.add(mediaItemList.get(j));
						}

						// Publish a copy of the items collected so far on the GL thread, as this
						// thread goes on adding to mList.
						final ArrayList<MediaItem> list = new ArrayList<MediaItem>(mList);
						mWorkContext.mGlContext.postRunnable(new Runnable() {
							public void run() {
								String path = mMediaSet.getPath().toString();
								mWorkContext.mMediaItemListCache.remove(path);
								mWorkContext.mMediaItemListCache.put(path, list);
								if (mMediaItemDone != null) {
									// For sub-sets of 3 and 5 items the listener sees sizes 3 and
									// then 8.
									mMediaItemDone.onMediaItemLoadDone(VideoMediaItemReq.this, mMediaSet,
											list.size(), mCacheType);
								}
							}
						}, 0l);

					}
				} else {
					// Cancelling stops further sub-sets, but runnables already posted still run.
					return;
				}
			}
		} else {
			mMediaSet.reload();
			// A count of 0 or less means the whole set. For example, setMediaItemRange(10, 0)
			// loads from index 10 with a count equal to the set's item count.
			if (mCount <= 0) {
				mCount = mMediaSet.getMediaItemCount();
			}
			if (mCount <= 0) {
				Log.d("VideoMediaItemReq", "Error : --------------- mCount=" + mCount);
			}

			mList = mMediaSet.getMediaItem(mStart, mCount);

			if (mList.size() > 0 && mCacheType == 1) {
				MediaItemSortManager.sortMediaItem(mList, VideoSetting.sSortMode);
			}

			mWorkContext.mGlContext.postRunnable(new Runnable() {
				public void run() {
					// Types other than 1 and 2 are not cached but still notify the listener. The
					// count reported is mCount, not the list size.
					if (mCacheType == 1) {
						mWorkContext.mMediaItemListCache.put(mMediaSet.getPath().toString(), mList);
					} else if (mCacheType == 2) {
						mWorkContext.mMediaItemClusterCache.put(mMediaSet.getPath().toString(), mList);
					}

					if (mMediaItemDone != null) {
						mMediaItemDone.onMediaItemLoadDone(VideoMediaItemReq.this, mMediaSet, mCount, mCacheType);
					}
				}
			}, 0l);
		}
	}

	public void setMediaItemRange(int start, int count) {
		mStart = start;
		mCount = count;
	}

	public void setCallMediaItemDone(IOnMediaItemDoneListener mediaitemDone) {
		mMediaItemDone = mediaitemDone;
	}
}
