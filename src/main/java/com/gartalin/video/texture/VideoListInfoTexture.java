/*
 * Draws one row of a video list into a transparent bitmap. Each row gets a one-pixel edge line
 * from a nine-patch at its bottom, and row 0 also gets one at the top. A row holding a media item
 * shows the name, then resolution, duration and size in three columns below, plus an edge line on
 * the right. Rows without an item get a faint white fill on even indexes. The paint and nine-patch
 * are static, shared by all instances and created on the first load.
 */
package com.gartalin.video.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.Animation;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;
import com.gartalin.video.R;
import com.gartalin.video.tool.VideoSetting;

public class VideoListInfoTexture extends Texture {
	private MediaItem mMediaItem = null;
	private int mHeight;
	private int mWidth;
	private int mIndex = 0;
	private static TextPaint sPaint;
	private static NinePatchDrawable sNineDrawable;
	/**
	 * Private and only ever 1 in this class, so the multiplications by it below leave values
	 * unchanged.
	 */
	private float mScale = 1;
	public Animation mAnimation = null;
	public boolean mAnimationStart = false;

	public VideoListInfoTexture(int index, int width, int height) {
		mIndex = index;
		mHeight = height;
		mWidth = width;
	}

	public VideoListInfoTexture(MediaItem item, int index, int width, int height) {
		mMediaItem = item;
		mIndex = index;
		mHeight = height;
		mWidth = width;
	}

	protected Bitmap load(Context context) {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		if (mIndex % 2 == 0 && mMediaItem == null) {
			// Alpha 13 of 255 gives roughly a 5 percent white tint.
			canvas.drawARGB(13, 255, 255, 255);
		}
		if (sPaint == null) {
			sPaint = new TextPaint();
			sPaint.setTypeface(Typeface.SANS_SERIF);
		}
		// setColor also restores alpha 255 on the shared paint after the 153 that the second line
		// set on an earlier load.
		sPaint.setColor(Color.WHITE);
		Rect dst = new Rect(0, 0, mWidth, 1);
		if (sNineDrawable == null) {
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.edge);
			// Only a nine-patch is accepted; any other drawable type throws, and nothing is
			// cached.
			if (drawable instanceof NinePatchDrawable) {
				sNineDrawable = (NinePatchDrawable) drawable;
			} else {
				throw new IllegalArgumentException(
						"You must use a 9.png as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
			}
		}
		// Only row 0 draws a top line, while every row draws its bottom line, so each gap between
		// stacked rows gets exactly one line.
		if (mIndex == 0) {
			sNineDrawable.setBounds(0, 0, dst.width(), dst.height());
			sNineDrawable.draw(canvas);
		}
		dst.set(0, mHeight - 1, mWidth, mHeight);
		sNineDrawable.setBounds(0, mHeight - 1, mWidth, mHeight);
		sNineDrawable.draw(canvas);


		// For a width of 400, left is 50 and step is 350/4 = 87; since 87 - 50 < 58, step becomes
		// 108, putting the columns at 50, 158 and 266.
		int left = (int) (mWidth / 8 * mScale);
		int step =(int)((mWidth - mWidth/8) / 4 * mScale);
		if (step - left < 58){
			step = left +58;
		}
		// A height of 100 gives a first baseline of 42 and a second of 84.
		int top = (int) ((mHeight - 16) / 2 * mScale);
		Rect fontRect = new Rect();
		sPaint.setAntiAlias(true);
		if (mMediaItem != null) {
			String name = mMediaItem.getDisplayName();
			String d_width = String.valueOf(mMediaItem.getWidth());
			String d_height = String.valueOf(mMediaItem.getHeight());
			String resolution = d_width + "x" + d_height;
			String size = VideoSetting.getDecimalFormatSize(mMediaItem.getSize());
			String time = VideoSetting.getDecimalFormatTime(mMediaItem.getDurationInSec());
			if (name == null) {
				name = "unknown";
			}
			sPaint.setTextSize(20);
			sPaint.getTextBounds(name, 0, name.length(), fontRect);
			// The name may use the width minus the left margin on both sides and is cut in the
			// middle when longer.
			CharSequence temp = TextUtils.ellipsize(name, sPaint, mWidth - left * 2,
					TextUtils.TruncateAt.MIDDLE);
			canvas.drawText(temp.toString(), left, top, sPaint);
			sPaint.setTextSize(16);
			sPaint.setAlpha(153);
			canvas.drawText(resolution, left, top * 2, sPaint);
			canvas.drawText(time, left + step, top * 2, sPaint);
			canvas.drawText(size, left + step * 2, top * 2, sPaint);
			// The right-hand edge line is drawn only on rows that hold an item.
			dst.set(mWidth-1, 0, mWidth, mHeight);
			sNineDrawable.setBounds(dst);
			sNineDrawable.draw(canvas);
		}
		// Detaches the canvas from bmp before bmp is returned.
		canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
	}
}
