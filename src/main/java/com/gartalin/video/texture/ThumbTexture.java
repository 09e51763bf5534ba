/*
 * Builds the bitmap for a media item's thumbnail texture. load decodes the item's stored thumbnail
 * bytes through ImageMan. When there is no item or no thumbnail data, it decodes one of three
 * drawable resources chosen by the stored height. The stored width is never read by load.
 */
package com.gartalin.video.texture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.opengl.Texture;
import com.gartalin.video.R;

public class ThumbTexture extends Texture {

	private MediaItem mMediaItem = null;
	private int mItemWidth = 200;
	private int mItemHeight = 200;
	
	public ThumbTexture(int width, int height) {
		mItemWidth = width;
		mItemHeight = height;
	}

	public ThumbTexture(MediaItem mediaItem, int width, int height) {
		mMediaItem = mediaItem;
		mItemWidth = width;
		mItemHeight = height;
	}

	protected Bitmap load(Context context) {
		Bitmap bitmap = null;
		Resources res = context.getResources();
		if (mMediaItem != null) {
			byte[] tmp = mMediaItem.getThumbData();
			if (tmp != null) {
				bitmap = ImageMan.loadMem(tmp, 0, tmp.length, 0, 0, 1);
			}
		}
		// Fall back to a default picture chosen by the item height
		if (mMediaItem == null || mMediaItem.getThumbData() == null) {
			// Heights below 150 pick default_micro, 150 to 249 pick default_port, and 250 or more
			// pick default_land; a height of 200, for example, takes the middle branch.
			if (mItemHeight < 150) {
				bitmap = BitmapFactory.decodeResource(res,
						R.drawable.default_micro);
			} else if (mItemHeight >= 150 && mItemHeight < 250) {
				bitmap = BitmapFactory.decodeResource(res,
						R.drawable.default_port);
			} else if (mItemHeight >= 250) {
				bitmap = BitmapFactory.decodeResource(res,
						R.drawable.default_land);
			}

		}
		return bitmap;
	}
}
