/*
 * Builds and drives the action-bar custom view for the cluster scene: a location spinner listing
 * internal storage, the external SD card when one exists, and USB, next to a mode spinner with
 * folder and time entries. The constructor fills the label lists once. showClusterMenu inflates
 * the toolbar, binds both spinners through createClusterMenu and selects the given device and sort
 * type. Spinner changes reach the scene through the ClusterRunner callback, which must be set with
 * setClusterMenuCallback before any change can be forwarded. Device indices run 0, 1, 2 for
 * internal, SD and USB, while spinner positions shrink to 0, 1 when there is no SD card.
 */
package com.gartalin.video;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.gartalin.util.WmtSetting;

import java.util.ArrayList;

@SuppressWarnings({
        "unused", "rawtypes", "unchecked"
})
public class VideoActionBar implements ActionBar.OnNavigationListener {

    // Both flags are read once when the class loads, so a storage change after that is not seen
    // here.
    private static boolean mHasExtStorage = WmtSetting
            .hasExtStorage();
    private static boolean mHasExtSdcard = WmtSetting
            .hasExtSdcard();
    private VideoMainActivity mActivity;
    private ActionBar mActionBar;
    private LayoutInflater mInflater;
    private final String[] mModeString;
    private final ArrayList<String> mLocationString = new ArrayList<String>();
    private ArrayAdapter<String> mModeAdapter;
    private ArrayAdapter<String> mLocationAdapter;

    private View mCustomView;
    private Spinner mLocationSpinner;
    private Spinner mActionSpinner;
    private ClusterRunner mClusterRunner; // callback to the scene
    private int mCurrentIndex = -1; // sort index
    private int mCurrentDevIndex = -1; // current location index
    private boolean mIsCreateClusterMenu;

    public interface ClusterRunner {
        public void doCluster(int index);

        public void changedDevices(int index);
    }

    public VideoActionBar(VideoMainActivity activity) {
        mActivity = activity;
        mActionBar = mActivity.getActionBar();
        mInflater = mActivity.getLayoutInflater();
        // Both indices start at 0, so a selection event at position 0 matches the stored index and
        // forwards nothing.
        mCurrentIndex = 0;
        mCurrentDevIndex = 0;
        mIsCreateClusterMenu = false;

        Resources res = mActivity.getResources();

        // Picks the label for the first entry by checking the product model system property for
        // one specific model name.
        boolean isSmartfren = SystemProperties.get("ro.product.model", "")
                .contains("Smartfren");
        if (isSmartfren) {
            mLocationString.add(res.getString(R.string.dev_rom1));
        } else {
            mLocationString.add(res.getString(R.string.dev_rom));
        }

        // The SD entry is added only when an external SD card exists, which is why spinner
        // positions and device indices differ after index 0.
        if (mHasExtSdcard) {
            mLocationString.add(res.getString(R.string.dev_sd));
        }
        mLocationString.add(res.getString(R.string.dev_usb));

        mModeString = new String[2];
        mModeString[0] = res.getString(R.string.folders);
        mModeString[1] = res.getString(R.string.times);
    }

    public int getHeight() {
        return mActionBar != null ? mActionBar.getHeight() : 0;
    }

    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    // Inflates a fresh toolbar and rebinds the spinners on every call, but creates each adapter
    // only once and then reuses it, so the label lists are never rebuilt. Always returns true.
    private boolean createClusterMenu() {
        mCustomView = mActivity.getLayoutInflater().inflate(
                R.layout.grid_toobar, null);

        if (mLocationAdapter == null) {
            mLocationAdapter = new ArrayAdapter<String>(mActivity,
                    R.layout.simple_spinner_item, mLocationString);

            mLocationAdapter
                    .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        }

        if (mModeAdapter == null) {
            mModeAdapter = new ArrayAdapter<String>(mActivity,
                    R.layout.simple_spinner_item, mModeString);
            mModeAdapter
                    .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        }

        LinearLayout linearLayout = (LinearLayout) mCustomView
                .findViewById(R.id.spinner_layout);
        mLocationSpinner = (Spinner) linearLayout.findViewById(R.id.spinner1);
        mActionSpinner = (Spinner) linearLayout.findViewById(R.id.spinner2);

        mLocationSpinner.setAdapter(mLocationAdapter);
        // Without external storage the location spinner is hidden and held on the internal entry.
        if (!mHasExtStorage) {
            mLocationSpinner.setVisibility(View.GONE);
            if (mLocationSpinner.getSelectedItemPosition() != 0) {
                mLocationSpinner.setSelection(0);
            }
        }
        mActionSpinner.setAdapter(mModeAdapter);

        mLocationSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        parent.setVisibility(View.VISIBLE);
                        // if Sdcard1 is not exist change position 1=>2
                        int itemPosition = position;
                        // Example: with no SD card, position 1 is the USB entry, so device index 2
                        // is reported.
                        if (!mHasExtSdcard && itemPosition == 1) {
                            itemPosition = 2;
                        }
                        // Only a real change is forwarded, and while no callback is set the stored
                        // index stays unchanged.
                        if (itemPosition != mCurrentDevIndex
                                && mClusterRunner != null) {
                            mCurrentDevIndex = itemPosition;
                            mClusterRunner.changedDevices(mCurrentDevIndex);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        mActionSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        parent.setVisibility(View.VISIBLE);
                        if (position != mCurrentIndex
                                && mClusterRunner != null) {
                            mCurrentIndex = position;
                            mClusterRunner.doCluster(mCurrentIndex);
                        }

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Left-aligned at full action-bar height; this replaces any custom view set earlier,
        // including the progress view from addProgressBar.
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        return true;
    }


    // Hiding also resets the navigation mode to standard before it turns the custom view off.
    public void setShowCustomView(boolean isShow) {
        if (isShow) {
            mActionBar.setDisplayShowCustomEnabled(true);
        } else {
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    // Inflates the same toolbar layout and detaches its progress section from the root
    // RelativeLayout, so that section alone can be set as a right-aligned custom view; a view
    // still attached to a parent cannot be added elsewhere.
    public void addProgressBar() {
        View view = mActivity.getLayoutInflater()
                .inflate(R.layout.grid_toobar, null);
        View progress_layout = view.findViewById(R.id.progress_layout);
        ((RelativeLayout) view).removeView(progress_layout);
        mActionBar.setCustomView(progress_layout, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    // Rebuilds the toolbar on each call. Example: devIndex 2 with no SD card selects position 1,
    // the USB entry, and the spinner listener maps that position back to 2.
    public void showClusterMenu(int devIndex, int actionType) {
        mActionBar.setDisplayShowTitleEnabled(false);
		mIsCreateClusterMenu = createClusterMenu();
        //  if Sdcard1 is not exist change position 2=>1
        int menuItemPosition = devIndex;
        if (!mHasExtSdcard && devIndex == 2) {
            menuItemPosition = 1;
        }

        mLocationSpinner.setSelection(menuItemPosition);
        mActionSpinner.setSelection(actionType);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    public void setClusterMenuCallback(ClusterRunner runner) {
        mClusterRunner = runner;
    }

    // Needs showClusterMenu to have run first, because mActionSpinner is set only there.
    public void setSelectedAction(int actionType) {
        mActionSpinner.setSelection(actionType);
    }

}
