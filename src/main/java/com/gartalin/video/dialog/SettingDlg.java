/*
 * Shows a settings dialog with two seek-bar rows, one for a file-size filter and one for a grid
 * radius, and writes changed values into VideoSetting's static fields when OK is pressed. The
 * adapter fills each row from VideoSetting. The bar listener keeps moved values in
 * mVideoFilterSize and mGridviewRadius, which stay -1 until moved. On OK, only moved values that
 * differ from the stored ones are copied. A new filter size also clears the work context's media
 * caches and asks the scene to refresh, and any change is saved. Cancel drops the pending values
 * by only closing the dialog.
 */
package com.gartalin.video.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalin.scene.Scene;
import com.gartalin.video.R;
import com.gartalin.video.VideoClusterScene;
import com.gartalin.video.WorkContext;
import com.gartalin.video.tool.VideoSetting;

import java.util.ArrayList;

public class SettingDlg {
	/**
	 * Row positions in mSettingItem; also used as the seek bar id, so the listener can tell the
	 * rows apart.
	 */
	private static final int VIDEO_FILESIZE_TITLE = 0;
	private static final int GRIDVIEW_RADIOUS_TITLE = 1;

	private String TAG = "SettingsDialog";
	
	/**
	 * Order must match the row constants: index 0 is filter size, index 1 is radius.
	 */
	public ArrayList<SettingItem> mSettingItem; // 存储设置信息
	private VideoClusterScene mScene;
	private Context mContext;
	private WorkContext mWorkContext;
	private AlertDialog mDialog;
	public Resources mRes;
	
	private ListAdapter mAdapter = null;
	private ListView mListView = null;
	
	//新设置的值
    private int mGridviewRadius = -1;//-1等于未修改
	/**
	 * The OK handler checks for values >= 0, so -1 means the bar was not moved.
	 */
	private float mVideoFilterSize = -1;//-1等于未修改
	public static int MAX_RADIUS = 1000;

    public SettingDlg(WorkContext workContext, Scene scene){
    	mWorkContext = workContext;
    	// A scene that is not a VideoClusterScene makes this cast throw ClassCastException.
    	mScene = (VideoClusterScene)scene;
    	mContext = mWorkContext.mGlContext.uiContext();
    	mRes = mContext.getResources();

    	mSettingItem = new ArrayList<SettingItem>();
		// The right text is passed as null; the adapter sets the right-hand label from the setting
		// values.
		mSettingItem.add(new SettingItem(mRes.getString(R.string.setting_filter_title), mRes.getString(R.string.setting_filter_size), null));
		mSettingItem.add(new SettingItem(mRes.getString(R.string.setting_radius_title), mRes.getString(R.string.setting_show_radius), null));
	}
    
    /*
     * show dialog to set value
     */
    public AlertDialog showDialog() {
    	
    	// Each call builds a new list view and adapter and keeps the dialog in mDialog so the
    	// button handlers can close it.
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.setting_dialog_title));
        final LayoutInflater inflater = LayoutInflater.from(mContext);
    	final View view = inflater.inflate(R.layout.settings_layout, null);
    	mListView = (ListView) view.findViewById(R.id.list);
    	mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setCacheColorHint(0);
        mAdapter = new ListAdapter(mContext);
        mListView.setAdapter(mAdapter);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//存储设置的值，并且更新设置值
				boolean changeFlag = false;
				// The radius is copied only if its bar was moved and the value differs from the
				// stored one. The bar gives whole numbers 0 to 10.
				if(mGridviewRadius>=0){
				    if (mGridviewRadius != VideoSetting.mGridviewRadiusNum){
				        VideoSetting.mGridviewRadiusNum = mGridviewRadius;
				        Log.d(TAG, "save mGridviewRadiusNum=" + VideoSetting.mGridviewRadiusNum);
				        changeFlag = true;
				    }
				}
				// The two media caches are cleared before the scene refresh is requested.
				if(mVideoFilterSize>=0){
				    if(mVideoFilterSize != VideoSetting.mVideoFilterSize){
				        VideoSetting.mVideoFilterSize = mVideoFilterSize;
				        Log.d(TAG, "save  mVideoFilterSize=" + VideoSetting.mVideoFilterSize);
				        mWorkContext.mMediaItemListCache.clear();
				        mWorkContext.mMediaItemClusterCache.clear();
				        mScene.refreshMediaDate();
				        changeFlag = true;
				    }				
				}
				// Saving happens only when at least one value really changed.
				if (changeFlag) {
					VideoSetting.save(mContext);
				}
				mDialog.dismiss();
			}
		});
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialog.dismiss();				
			}
		});

        mListView.setSelected(true);
        mDialog = builder.create();
        // The inflated view is set on the created dialog, not on the builder.
        mDialog.setView(view);
		mDialog.show();

	    return mDialog;
      }

    /**
     * Shows one row per SettingItem. getItem and getItemId both return the position itself.
     */
    private final class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSettingItem.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // For a position outside the item list, convertView is returned unchanged.
            if(position < mSettingItem.size() && position >= 0) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.setting_adapterview, null);
                    holder = getViewHolder(position, convertView);
                   convertView.setTag(R.layout.setting_adapterview, holder);
                } else {
                    // The holder is stored under the layout id as tag key. A reused view without
                    // one is replaced by a newly inflated row.
                    holder = (ViewHolder) convertView.getTag(R.layout.setting_adapterview);
                    if (holder == null){
                        convertView = mInflater.inflate(R.layout.setting_adapterview, null);
                        holder = getViewHolder(position, convertView);
                      convertView.setTag(R.layout.setting_adapterview, holder);
                    }
                }

                holder.mTitle.setText(mSettingItem.get(position).mStrTitle);
                holder.mLeftText.setText(mSettingItem.get(position).mStrleftText);
                int progress;
                // Bar and right label are filled from VideoSetting only while the row's pending
                // value is -1. After a move, rebinding leaves the view as it is.
                switch(position) {
                	case VIDEO_FILESIZE_TITLE:
                		if (mVideoFilterSize < 0){
	            			float fval = VideoSetting.mVideoFilterSize;
	                		// Maps 0 to 1024 KB onto 0 to 100, e.g. 512 gives 50.
	                		progress = (int)((fval/1024f) * 100);
	                		holder.mSeekBar.setProgress(progress);
	                	    Log.i(TAG, "first set FILTER_FILESIZE=" + fval);
	                		// The cast cuts off the fraction, e.g. 300.7 shows "300 KB".
	                		String valStr = String.format("%d KB", (int)fval);
	                	    holder.mRightText.setText(valStr);
                		}
	                	break;
                	case GRIDVIEW_RADIOUS_TITLE:
                		if (mGridviewRadius < 0){
                			// Maps radius 0 to 10 onto 0 to 100, e.g. 3 gives 30.
                			progress = (int)((VideoSetting.mGridviewRadiusNum/10f) * 100);
                			holder.mSeekBar.setProgress(progress);
                	    	String valStr = String.format("%d", VideoSetting.mGridviewRadiusNum);
                	    	holder.mRightText.setText(valStr);
                		}
	                	break;
                }
            }

            return convertView;
        }

        /**
         * Builds the holder for a new row. The bar carries the holder as its tag and the row index
         * as its id, so one listener type serves both rows.
         */
        public ViewHolder getViewHolder(int position, View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.mTitle = (TextView) convertView.findViewById(R.id.adap_title);
            holder.mLeftText = (TextView) convertView.findViewById(R.id.left_text);
            holder.mRightText = (TextView) convertView.findViewById(R.id.right_text);
            holder.mSeekBar = (SeekBar) convertView.findViewById(R.id.seekbar);
            // Both rows use a percent scale that the listener converts back to the real value.
            holder.mSeekBar.setMax(100); //每一项进度都为百分数,最大为100  因此zhe MAX=100
            holder.mSeekBar.setFocusable(true);
            holder.mSeekBar.setClickable(true);
            holder.mTitle.setFocusable(false);
            holder.mLeftText.setFocusable(false);
            holder.mRightText.setFocusable(false);
            holder.mSeekBar.setTag(holder); //Binding View and ViewHolder,in order to help to remind which item it is. 
            holder.mSeekBar.setId(position);  //Binding View and position in listView,in order to help to remind which item it is. 
            holder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress,
                       boolean fromUser) {
                   // Skips the setProgress calls made in getView, so filling a row does not count
                   // as a user change.
                   if (fromUser) {
                       int position = seekBar.getId();
                       ViewHolder holder = (ViewHolder)seekBar.getTag();

                       switch(position) {
                       	case VIDEO_FILESIZE_TITLE: //Filter file size 
                       		// Percent of 1024 KB, e.g. progress 25 gives 256.0.
                       		mVideoFilterSize = (progress/100f)*1024f;
                       		String valStr = String.format("%d KB", (int)mVideoFilterSize);
                       		holder.mRightText.setText(valStr);
                       		break;
                       	case GRIDVIEW_RADIOUS_TITLE://Gridview radius
                       		// Percent of 10, cut to an int, e.g. progress 37 gives 3.7 and then 3.
                       		// The radius only changes at each multiple of 10.
                       		float fval = 10f * (progress/100f);
                   	    	mGridviewRadius = (int) fval;
                       		valStr = String.format("%d", mGridviewRadius);
                       		holder.mRightText.setText(valStr);
                       		break;
                       }
                   }
               }

            });
            return holder;
        }
    }

    /**
     * Cached views of one row, so getView does not look them up again.
     */
    public final static class ViewHolder {
        public TextView mTitle;
        public TextView mLeftText;
        public TextView mRightText;
        public SeekBar mSeekBar;        
    }

    //设置中的每一项都是SettingItem的形式
    public final static class SettingItem {
        public String mStrTitle;
        public String mStrleftText;
        public String mStrRightText;
        
        SettingItem(String title, String left, String right) {
            mStrTitle = title;
            mStrleftText = left;
            mStrRightText = right;
        }
    }
}
