/*
 * Holds the video browser's settings in static fields and saves them in a private
 * SharedPreferences file. It also offers helpers that format sizes and durations, size grid items
 * and scale bitmaps. load binds mPerferences and copies the stored values over the defaults. save
 * writes all six fields back, and calls load first when mPerferences is still null. Every member
 * is static, so the whole process shares one copy of the settings.
 */
package com.gartalin.video.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class VideoSetting {  
	
	//common setting
	public static SharedPreferences mPerferences = null;
 
	/* video ui */
	public static float mVideoFilterSize = 50f;
	public static int mGridviewRadiusNum = 10;
	
	public static int mStgDeviceType = 0;
	public static int mSortType = 0;
	
	public static int sSortMode = 1;
	
	public static int sOrderMode = 1;	
	

	   /**
	    * load settings 
	    * @param context
	    * @return true if the settings were read
	    */
		public static boolean load(Context context) {
			boolean rc = false;
			
			// mPerferences stays null until this line runs, and save uses that to decide whether
			// it must load first.
			mPerferences = context.getSharedPreferences("com.gartalin.myvideo.preferences", Context.MODE_PRIVATE) ;
		  
			try {
				// The key is "mPhotoFilterSize" while the field is mVideoFilterSize; save writes
				// under the same key, so the two must change together.
				mVideoFilterSize = mPerferences.getFloat("mPhotoFilterSize", mVideoFilterSize);
				// A stored value outside its range falls back to the default: a stored 2000 or any
				// negative value becomes 50.
				if (mVideoFilterSize < 0 || mVideoFilterSize > 1024) {
					mVideoFilterSize = 50;
				}
				
				mGridviewRadiusNum = mPerferences.getInt("mGridviewRadiusNum", mGridviewRadiusNum);
				if (mGridviewRadiusNum < 0 || mGridviewRadiusNum > 10) {
					mGridviewRadiusNum = 10;
				}
				
				mStgDeviceType = mPerferences.getInt("mStgDeviceType", mStgDeviceType);
				
				mSortType = mPerferences.getInt("mSortType", mSortType);
				sSortMode = mPerferences.getInt("Media_SortMode", sSortMode);
				sOrderMode = mPerferences.getInt("Media_OrderMode", sOrderMode);
				rc = true;
			} catch(java.lang.ClassCastException cce) {
				Log.i("VideoSetting", "ClassCastException");
			} catch(Exception e) {
				Log.i("VideoSetting", "Exception");
			}

			return rc;

		}

		/**
		 * save settings
		 * @param context
		 * @return result of the commit
		 */
		public static boolean save(Context context) {
			boolean rc = false;
			// load reads every field from storage, so values assigned before the first load are
			// replaced by the stored ones before being written.
			if (mPerferences == null)
				load(context);

			SharedPreferences.Editor editor = mPerferences.edit();
			editor.putFloat("mPhotoFilterSize", mVideoFilterSize);
			editor.putInt("mGridviewRadiusNum", mGridviewRadiusNum);
			editor.putInt("mStgDeviceType", mStgDeviceType);
			editor.putInt("mSortType", mSortType);
			editor.putInt("Media_SortMode", sSortMode);
			editor.putInt("Media_OrderMode", sOrderMode);
			
			rc = editor.commit();
			return rc;
		}
		
	    /* Change file size */
		public static  String getDecimalFormatSize(long value) {

			final int TEST_MB = 1024*1024;
			String size = null;

			DecimalFormat df = new DecimalFormat("###.#");


			// Values under 1 MiB print in KB and the rest in MB, with at most one decimal: 1536
			// gives "1.5KB" and 3670016 gives "3.5MB".
			if (value < TEST_MB) {
				float y = (float)value / 1024;
				size = df.format(y) + "KB";
			} else {
				float y = (float)value / TEST_MB;
				size = df.format(y) + "MB";
			}
			return size;
		}	
	
		/* Change time */
		public static String getDecimalFormatTime(long value){
			
			SimpleDateFormat sdf = null;
			String timeSuffix = "s";
			// The value is in seconds, and the pattern grows with it before "s" is appended: 45
			// gives "45s", 125 gives "02:05s" and 3725 gives "01:02:05s".
			if(value >= 3600 ){
				sdf = new SimpleDateFormat("HH:mm:ss"); 
				
			}else if ( value >= 60 && value < 3600) {
				sdf = new SimpleDateFormat("mm:ss");
				
			}else{
				sdf = new SimpleDateFormat("s");
			}
			

			Date d = new Date(value * 1000L); 
			// Formatting in GMT makes the epoch-based Date read as a plain duration, with no zone
			// offset added to the hour.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
			String time = sdf.format(d);
			time += timeSuffix;

			return time;
			
		}  
		
		/* GridView Item Width and height */
		public static int[] getItmeWH(int height, int thumbnailWidth,int thumbnailHeight){
			
			int[] itemWH = new int[2];
			
			// Rows are the usable height (height minus 20) divided by the thumbnail height,
			// rounded to the nearest whole number. Items then fill that height exactly and keep
			// the thumbnail's aspect. For height 420 and a 160x90 thumbnail, 400/90 rounds to 4
			// rows, so items are 100 high and 160*100/90 = 177 wide.
			float frow = (float)(height-20)/thumbnailHeight;
			int row = Math.round(frow);
            
			int itemHeight = (height-20) / row;
			int itemWidth = thumbnailWidth * itemHeight/thumbnailHeight;
			
			itemWH[0] = itemWidth;
			itemWH[1] = itemHeight;
			
			return itemWH;
		}
		
		
		/* image scale */
		public static Bitmap imageScale(Bitmap bitmap, int dst_w, int dst_h) {
			
			int src_w = bitmap.getWidth();
			int src_h = bitmap.getHeight();
			// Each axis is scaled on its own, so the aspect ratio is not kept: a 200x100 bitmap
			// scaled to 100x100 uses factors 0.5 and 1.0.
			float scale_w = ((float) dst_w) / src_w;
			float scale_h = ((float) dst_h) / src_h;
			Matrix matrix = new Matrix();
			matrix.postScale(scale_w, scale_h);
			Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h,
					matrix, true);
			return dstbmp;
		} 
	
}
