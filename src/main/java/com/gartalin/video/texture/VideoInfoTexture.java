/*
 * Draws a media item's info panel into a transparent bitmap. The display name goes on the first
 * line. Resolution, duration and file size follow on a second line in a smaller, dimmer font, with
 * duration and size formatted by VideoSetting. A texture built from a plain string draws only that
 * string. Every text is drawn twice, black with a shadow and then white one pixel up and to the
 * left.
 */
package com.gartalin.video.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.Animation;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;
import com.gartalin.video.Config;
import com.gartalin.video.tool.VideoSetting;

public class VideoInfoTexture extends Texture {
	private MediaItem mMediaItem = null;
	private int mItemWidth;
	private int mItemHeight;
	private String mStr;
	private int mTextSize = 18;
	private TextPaint mPaintTextWhite;
	private Paint mPaintTextBlack;
	public Animation mAnimation = null;
	public boolean mAnimationStart = false;
	private boolean mbShadow = true;

	public VideoInfoTexture(MediaItem item, int width, int height, int textSize) {
		mMediaItem = item;
		mItemHeight = height;
		mItemWidth = width;
		mTextSize = textSize;
	}

	/**
	 * The media item stays null here, so load takes the branch that draws only this string.
	 */
	public VideoInfoTexture(String res, int width, int height, int textSize) {
		mStr = res;
		mItemHeight = height;
		mItemWidth = width;
		mTextSize = textSize;
	}

	/**
	 * The paints are created once; size and alpha are set again on every load, as the second line
	 * changes them.
	 */
	protected Bitmap load(Context context) {
		Bitmap bmp = Bitmap.createBitmap(mItemWidth, mItemHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		if (mPaintTextBlack == null) {
			mPaintTextBlack = new Paint();
			mPaintTextBlack.setAntiAlias(true);
			mPaintTextBlack.setSubpixelText(true);
			mPaintTextBlack.setTextAlign(Align.LEFT);
			mPaintTextBlack.setTypeface(Config.sSolidType);
			mPaintTextBlack.setShadowLayer(4, 0, 2, Color.argb(204, 0, 0, 0));
			mPaintTextBlack.setColor(Color.BLACK);
			mPaintTextBlack.setTextSize(mTextSize);
		}

		if (mPaintTextWhite == null) {
			mPaintTextWhite = new TextPaint();
			mPaintTextWhite.setTypeface(Typeface.SANS_SERIF);
			mPaintTextWhite.setAntiAlias(true);
			mPaintTextWhite.setSubpixelText(true);
			mPaintTextWhite.setDither(true);
			mPaintTextWhite.setTextAlign(Align.LEFT);
			mPaintTextWhite.setTypeface(Config.sSolidType);
			mPaintTextWhite.setColor(Color.WHITE);
			mPaintTextWhite.setTextSize(mTextSize);
		}

		mPaintTextWhite.setTextSize(mTextSize);
		mPaintTextWhite.setAlpha(255);
		mPaintTextBlack.setTextSize(mTextSize);

		canvas.drawColor(Color.TRANSPARENT);
		Rect fontRect = new Rect();
		int left = 15;
		// The first baseline is at half the height and the second at twice that; a height of 80
		// gives 40 and 80.
		int top = mItemHeight / 2;
		if (mMediaItem != null) {
			String name = mMediaItem.getDisplayName();
			String d_width = String.valueOf(mMediaItem.getWidth());
			String d_height = String.valueOf(mMediaItem.getHeight());
			String resolution = d_width + "x" + d_height;
			String time = VideoSetting.getDecimalFormatTime(mMediaItem
					.getDurationInSec());
			String size = VideoSetting.getDecimalFormatSize(mMediaItem
					.getSize());
			if (name == null) {
				// A missing name is replaced so that measuring and ellipsizing always get a
				// string.
				name = "unknown";
			}
			mPaintTextWhite.getTextBounds(name, 0, name.length(), fontRect);
			// Subtracting 30 leaves a 15-pixel margin on each side, matching left.
			CharSequence temp = TextUtils.ellipsize(name, mPaintTextWhite, mItemWidth - 30,
					TextUtils.TruncateAt.MIDDLE);
			if (mbShadow) {
				canvas.drawText(temp.toString(), left, top, mPaintTextBlack);
			}
			canvas.drawText(temp.toString(), 14, top - 1, mPaintTextWhite);
			// A main size of 25 gives a second-line size of 20; any other main size gives 18.
			// Alpha 204 dims the white text to about 80 percent.
			mPaintTextWhite.setTextSize(mTextSize == 25 ? 20 : 18);

			mPaintTextWhite.setAlpha(204);
			mPaintTextBlack.setTextSize(mTextSize == 25 ? 20 : 18);
			// Places the duration between the resolution and the right-aligned size. With a width
			// of 400, a resolution of 80, a time of 60 and a size of 70, the offset is
			// (400+80-60-70-10)/2 = 170.
			float durationOff = (mItemWidth + mPaintTextWhite
					.measureText(resolution)
					- mPaintTextWhite.measureText(time)
					- mPaintTextWhite.measureText(size) - 10.f) / 2;
			// When the duration would overlap the resolution, it moves 5 pixels past the
			// resolution's end, and the size is cut at its end to fit. Width 200 with widths 90,
			// 60 and 70 gives 75 < 105, so the offset becomes 110 and size gets 25 pixels.
			if (durationOff < left + mPaintTextWhite.measureText(resolution)) {
				durationOff = left + mPaintTextWhite.measureText(resolution)
						+ 5.f;
				size = (String) TextUtils.ellipsize(size, mPaintTextWhite,
						mItemWidth - durationOff
								- mPaintTextWhite.measureText(time) - 5.f,
						TextUtils.TruncateAt.END);
			}
			// The size text is right-aligned, ending 10 pixels from the right edge.
			float sizeOff = mItemWidth - mPaintTextWhite.measureText(size)
					- 10.f;

			if (mbShadow) {
				canvas.drawText(resolution, left, top * 2, mPaintTextBlack);
				canvas.drawText(time, durationOff, top * 2, mPaintTextBlack);
				canvas.drawText(size, sizeOff, top * 2, mPaintTextBlack);
			}
			// The white copies use x = 14, one pixel left of the shadow copies at left = 15.
			canvas.drawText(resolution, 14, top * 2 - 1, mPaintTextWhite);
			canvas.drawText(time, durationOff - 1, top * 2 - 1, mPaintTextWhite);
			canvas.drawText(size, sizeOff - 1, top * 2 - 1, mPaintTextWhite);
		} else {
			if (mbShadow) {
				canvas.drawText(mStr, left, top, mPaintTextBlack);
			}
			canvas.drawText(mStr, 14, top - 1, mPaintTextWhite);
		}
		// Detaches the canvas from bmp before bmp is returned.
		canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
	}

}
