/*
 * Builds and shows a list dialog whose rows depend on the option type given to the constructor,
 * and reports the tapped row to a listener set by the caller. showPopuMenu fills the list from
 * getData, which also rebuilds mItem so that each row index has a matching code. A click sends
 * that row's code and the option type to the listener, then closes the dialog.
 */
package com.gartalin.video.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartalin.video.R;

import java.util.ArrayList;
import java.util.List;

public class OptionsMenu {
    private Context mContext;
    private int mOptionType;
    private int mCurrentClusterType;
    /**
     * Kept in step with the strings from getData: entry i holds the code reported when row i is
     * clicked. It is replaced on each getData call.
     */
    private ArrayList<ItemData> mItem;

    private AlertDialog mDialog;
    private IOnOptionMenuClickListener mOnClickListener;
    
    /**
     * Holds the value passed as `which` to the listener for one row.
     */
    static class ItemData {
        
        int index;
        ItemData(int index) {
            this.index = index;
        }
    }
    
    public OptionsMenu(Context context, int optionsType) {
        mContext = context;
        mOptionType = optionsType;
    }
    
    /**
     * Returns the row labels and rebuilds mItem so both lists share indices. Type 2 gives one row
     * with code 0. Type 1 gives one row with code 1, or no rows when mCurrentClusterType is 1. Any
     * other type gives no rows.
     */
    private List<String> getData() {
        
        List<String> data = new ArrayList<String>();
        mItem = new ArrayList<ItemData>();
        
        if (mOptionType == 2) {
            data.add(mContext.getResources().getString(R.string.options_send));
            mItem.add(new ItemData(0));
        } else if (mOptionType == 1) {
            // mCurrentClusterType is never assigned in this class, so it keeps its default 0 and
            // the row is added.
            if (mCurrentClusterType != 1) {
                data.add(mContext.getResources().getString(R.string.group_by_time));
                mItem.add(new ItemData(1));
            }     
        } else {
            return data;
        }
        
        return data;

    }
    
    public void showPopuMenu(IOnOptionMenuClickListener onClickListener) {
        mOnClickListener = onClickListener;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        
        // Type 2 uses the options title; every other type uses the group-by title.
        if  (mOptionType == 2)
            builder.setTitle(R.string.menu_options);
        else 
            builder.setTitle(R.string.action_menu_groupby);

        ListView listView = new ListView(mContext);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ArrayAdapter adapter = new ArrayAdapter<String>(
                mContext,
                android.R.layout.simple_expandable_list_item_1, getData());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (mOnClickListener != null) {
                    int index = position;
                    // Maps the row to its code, e.g. type 1 position 0 gives 1. When mItem has no
                    // entry at that index, the raw position is reported.
                    if (mItem.size() > position)
                        index = mItem.get(position).index;
                    mOnClickListener.onOptionMenuClick(index, mOptionType);
                }
                // mDialog is assigned before show(), so it is set by the time a click arrives.
                mDialog.dismiss();
                
            }
            
        });
        
        builder.setView(listView);
        listView.setSelected(true);
        mDialog = builder.create();

        mDialog.show();
    }
    
    public interface IOnOptionMenuClickListener {
        void onOptionMenuClick(int which, int type);
        
    }
}
