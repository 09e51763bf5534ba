/*
 * Composes a folder tile on a canvas of VIDEO_THUM_OUT size. The item's thumbnail is cropped to
 * its middle, scaled to VIDEO_THUM_IN size and centred. The video_folder frame is then stretched
 * over the whole canvas on top of it. Without usable thumbnail data, the default_folder drawable
 * takes the thumbnail's place. Any exception is printed, and load returns whatever bmp holds at
 * that point, which may be null or partly drawn.
 */
package com.gartalin.video.texture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.opengl.AnimationTexture;
import com.gartalin.util.Utils;
import com.gartalin.video.Config;
import com.gartalin.video.R;
import com.gartalin.video.WorkContext;
import com.gartalin.video.tool.VideoSetting;

public class VideoFolderTexture extends AnimationTexture {
	private static String TAG = "VideoFolderTexture";
	private MediaItem mMediaItem = null;
	private Bitmap mIconCover = null;
	private WorkContext mWorkContext = null;

	public VideoFolderTexture(MediaItem item, WorkContext workContext) {
		mMediaItem = item;
		mWorkContext = workContext;
	}

	@Override
	protected Bitmap load(Context context) {
		Canvas c;
		Bitmap cover = null;
		Bitmap bmp = null;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Src
		Rect src;
		// Dst
		RectF dst;
		try {
			// The frame bitmap is fetched from resources on the first load and kept in the field
			// for later loads.
			if (mIconCover == null) {
				Resources r = context.getResources();
				mIconCover = ((BitmapDrawable) r
						.getDrawable(R.drawable.video_folder)).getBitmap();
			}
			bmp = Bitmap.createBitmap(Config.VIDEO_THUM_OUT_WIDTH,
					Config.VIDEO_THUM_OUT_HEIGHT, Bitmap.Config.ARGB_8888);
			c = new Canvas(bmp);
			byte data[] = mMediaItem.getThumbData();
			if (data != null && data.length > 0) {
				Bitmap bmpVideoCover = ImageMan.loadMem(data, 0, data.length,
						Config.VIDEO_THUM_IN_WIDTH,
						Config.VIDEO_THUM_IN_WIDTH, 262422);
				if (bmpVideoCover != null) {
					// Crop away the top and bottom eighths of the thumbnail
					int offx = 0;
					// For a decoded height of 160, offy is 20 and cropH is 120, keeping rows 20 to
					// 139.
					int offy = bmpVideoCover.getHeight() / 8;
					int cropW = bmpVideoCover.getWidth();
					int cropH = bmpVideoCover.getHeight() * 6 / 8;
					cover = Bitmap.createBitmap(bmpVideoCover, offx, offy, cropW, cropH);
				}
			}
			if (cover == null) {
				// This fallback reads resources through the work context's activity, not through
				// the context passed to load.
				cover = BitmapFactory.decodeResource(mWorkContext.mActivity.getResources(), R.drawable.default_folder);
			}
			// Offsets centre the inner image; an outer width of 200 and an inner width of 180 give
			// 10 pixels on each side.
			int loff = (Config.VIDEO_THUM_OUT_WIDTH - Config.VIDEO_THUM_IN_WIDTH)/2;
			int toff = (Config.VIDEO_THUM_OUT_HEIGHT - Config.VIDEO_THUM_IN_HEIGHT)/2;
			c.drawBitmap(VideoSetting.imageScale(cover, Config.VIDEO_THUM_IN_WIDTH, Config.VIDEO_THUM_IN_HEIGHT), loff, toff, paint);
			// The cropped or default cover is recycled once drawn and is not kept between loads.
			cover.recycle();
			src = new Rect(0, 0, mIconCover.getWidth(), mIconCover.getHeight());
			dst = new RectF(0, 0, Config.VIDEO_THUM_OUT_WIDTH, Config.VIDEO_THUM_OUT_HEIGHT);
			// Drawn last so the frame lies over the thumbnail, scaled from its own size to the
			// full output rectangle.
			c.drawBitmap(mIconCover, src, dst, paint);
			// Detaches the canvas from bmp before bmp is returned.
			c.setBitmap(Utils.s_nullBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
}
