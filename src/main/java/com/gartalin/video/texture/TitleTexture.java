/*
 * Renders a title string into a transparent bitmap whose size is set by setItemWH, centred
 * horizontally and drawn with a dark shadow copy beneath it. The text comes either from a
 * MediaSet, whose item count is read again on every load and appended as "name (count)", or from a
 * fixed title and count given at construction. setItemWH must be called before load, because width
 * and height start at zero and Bitmap.createBitmap rejects a zero size.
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

import com.gartalin.data.MediaSet;
import com.gartalin.opengl.AnimationTexture;
import com.gartalin.util.Utils;
import com.gartalin.video.Config;
import com.gartalin.video.WorkContext;

public class TitleTexture extends AnimationTexture {
	private static String TAG = "TitleTexture";
	private String mTitle = null;
	private String mLongTitle = null;
	private int mItemWidth = 0;
	private int mItemHeight = 0;
	private static Typeface sSolidType = null;
	private Paint mPaintTextBlack;
	private TextPaint mPaintTextWhite;
	private boolean mbShadow = true;
	private MediaSet mSet = null;

	/**
	 * Only the plain name is fixed here; the count suffix is added in load from the set's current
	 * item count.
	 */
	public TitleTexture(WorkContext workConext, MediaSet set) {

		mTitle = set.getName();
		mLongTitle = mTitle;
		mSet = set;
	}

	public TitleTexture(String title, int counts) {

		mTitle = title;
		if (counts > 0) {
			// A positive count gives, for example, "Clips (12)"; a count of zero or less leaves
			// the plain title.
			mLongTitle = String.format("%s (%d)", title,
					counts);
		} else {
			mLongTitle = mTitle;
		}
		mSet = null;
	}

	public void setItemWH(int w, int h) {
		mItemWidth = w;
		mItemHeight = h;
	}

	protected Bitmap load(Context context) {
		// Recomputed on each load so the drawn count follows the set's contents at that moment
		// rather than at construction.
		if (mSet != null) {
			int counts = mSet.getMediaItemCount();
			if (counts > 0) {
				mLongTitle = String.format("%s (%d)", mTitle,
						counts);
			} else {
				mLongTitle = mTitle;
			}
		}

		Bitmap bmp = Bitmap.createBitmap(mItemWidth, mItemHeight,
				Bitmap.Config.ARGB_8888);
		// Both paints are built once and kept for later loads; the text size is applied again on
		// every load below.
		if (mPaintTextBlack == null) {
			mPaintTextBlack = new Paint();
			mPaintTextBlack.setColor(Color.BLACK);
			mPaintTextBlack.setAntiAlias(true);
			mPaintTextBlack.setSubpixelText(true);
			mPaintTextBlack.setTextAlign(Align.LEFT);
			mPaintTextBlack.setTypeface(Config.sSolidType);
			// The shadow uses a blur radius of 4 and an offset of 2 pixels downward, in black at
			// alpha 204 of 255.
			mPaintTextBlack.setShadowLayer(4, 0, 2, Color.argb(204, 0, 0, 0));
		}

		if (mPaintTextWhite == null) {
			mPaintTextWhite = new TextPaint();
			mPaintTextWhite.setTypeface(Typeface.SANS_SERIF);
			mPaintTextWhite.setAntiAlias(true);
			mPaintTextWhite.setSubpixelText(true);
			mPaintTextWhite.setDither(true);
			mPaintTextWhite.setTextAlign(Align.LEFT);
			mPaintTextWhite.setTypeface(Config.sSolidType);
		}
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.TRANSPARENT);
		mPaintTextWhite.setColor(Color.WHITE);
		mPaintTextWhite.setTextSize(Config.TITLE_SIZE);
		mPaintTextBlack.setTextSize(Config.TITLE_SIZE);
		int loffset = 0;
		// Centres the text when it fits: with a width of 300 and a text width of 200, loffset is
		// 50; text wider than the bitmap keeps loffset at 0.
		if ((mItemWidth - mPaintTextWhite.measureText(mLongTitle)) > 0) {
			loffset = (int) ((mItemWidth - mPaintTextWhite
					.measureText(mLongTitle)) / 2);
		}
		// The baseline sits five sixths of the way down, so a height of 60 puts it at 50.
		int toffset = mItemHeight * 5 / 6;
		Rect fontRect = new Rect();
		mPaintTextWhite.getTextBounds(mLongTitle, 0, mLongTitle.length(),
				fontRect);
		// The allowed width is the bitmap width minus both margins, which equals the measured
		// width when centred; text that is too wide gets the full width and is cut in the middle.
		CharSequence str = TextUtils.ellipsize(mLongTitle, mPaintTextWhite,
				mItemWidth - loffset * 2, TextUtils.TruncateAt.MIDDLE);

		if (mbShadow) {
			c.drawText(str.toString(), loffset, toffset, mPaintTextBlack);
		}
		// The white copy goes one pixel up and left of the black one, so the black text shows as
		// an edge below and to the right.
		c.drawText(str.toString(), loffset - 1, toffset - 1, mPaintTextWhite);
		// Points the canvas at the shared bitmap so the returned bitmap is no longer its drawing
		// target.
		c.setBitmap(Utils.s_nullBitmap);
		return bmp;

	}
}
