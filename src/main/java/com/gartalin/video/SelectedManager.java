package com.gartalin.video;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.video.dialog.WmtProgressDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The selection of a grid, keyed by grid position: folders (type 1) on the folder screen, where
 * position 0 with a null path is the "all videos" entry, or videos (type 2) in a video grid. It
 * also deletes or shares what is selected.
 */
public class SelectedManager {
    private final WorkContext mWorkContext;
    private final WmtProgressDialog.ProgressListener mListener;
    private final ArrayList<Entry> mList = new ArrayList<Entry>();
    private WmtProgressDialog mDialog;
    // Set by close() so a running deletion stops and reports nothing more.
    private volatile boolean mClosed;

    private static final class Entry {
        final int mType;
        final int mPosition;
        final Path mPath;

        Entry(int type, int position, Path path) {
            mType = type;
            mPosition = position;
            mPath = path;
        }
    }

    public SelectedManager(WorkContext workContext, WmtProgressDialog.ProgressListener listener) {
        mWorkContext = workContext;
        mListener = listener;
    }

    // A tap: selects the position, or unselects it when it is selected already.
    public void Add2SelectedList(int type, int position, Path path) {
        Add2SelectedList(type, position, path, false);
    }

    // With onlyAdd an already selected position stays selected (select all).
    public synchronized void Add2SelectedList(int type, int position, Path path, boolean onlyAdd) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).mPosition == position) {
                if (!onlyAdd) {
                    mList.remove(i);
                }
                return;
            }
        }
        mList.add(new Entry(type, position, path));
    }

    // A null path asks for the "all videos" entry.
    public synchronized boolean isInSelectedList(Path path) {
        for (Entry e : mList) {
            if (path == null ? e.mPath == null : path.equals(e.mPath)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isInSelectedList(int position) {
        for (Entry e : mList) {
            if (e.mPosition == position) {
                return true;
            }
        }
        return false;
    }

    public synchronized int getCounts() {
        return mList.size();
    }

    // index as reported by onProgressUpdate: the entry's index in the selection.
    public synchronized Path getSelectedPath(int index) {
        return mList.get(index).mPath;
    }

    public synchronized void clear() {
        mList.clear();
    }

    public void close() {
        mClosed = true;
        if (mDialog != null) {
            mDialog.dismissDialog();
        }
    }

    /**
     * Deletes the selected videos, or every video of the selected folders, files and media rows,
     * behind a progress dialog. The listener hears one update per deleted entry, then completion.
     */
    public void deleteSelectedVideo() {
        final ArrayList<Entry> entries;
        synchronized (this) {
            entries = new ArrayList<Entry>(mList);
        }
        mClosed = false;
        // The dialog and its Handler belong to the UI thread; the deletion runs beside it.
        mWorkContext.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mDialog == null) {
                    mDialog = new WmtProgressDialog(mWorkContext);
                }
                mDialog.startAction(R.string.menu_delete, entries.size());
                final WmtProgressDialog dialog = mDialog;
                new Thread("SelectedManager-delete") {
                    public void run() {
                        delete(entries, dialog);
                    }
                }.start();
            }
        });
    }

    private void delete(ArrayList<Entry> entries, WmtProgressDialog dialog) {
        DataManager dm = mWorkContext.mDataManager;
        for (int i = 0; i < entries.size() && !mClosed; i++) {
            Path path = entries.get(i).mPath;
            if (path == null) {
                // the "all" entry only marks its tile: the folders it selected are entries of their own
                continue;
            }
            if (entries.get(i).mType == 2) {
                // null when the video is gone already
                MediaItem item = dm.getMediaObject(path);
                if (item != null) {
                    deleteItem(item);
                }
            } else {
                deleteSet(dm.getMediaSet(path.toString()));
            }
            if (!mClosed) {
                dialog.onProgressUpdate(mListener, i + 1);
            }
        }
        if (!mClosed) {
            dialog.onProgressComplete(mListener);
        }
    }

    private void deleteSet(MediaSet set) {
        if (set == null) {
            return;
        }
        set.reload();
        for (MediaItem item : set.getMediaItem(0, set.getMediaItemCount())) {
            deleteItem(item);
        }
    }

    // Deletes the file named by the item's media row, then the row.
    private void deleteItem(MediaItem item) {
        ContentResolver cr = mWorkContext.mActivity.getContentResolver();
        Uri uri = item.getContentUri();
        Cursor c = cr.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            } finally {
                c.close();
            }
        }
        cr.delete(uri, null, null);
    }

    /**
     * Shares the selected videos: ACTION_SEND for one, ACTION_SEND_MULTIPLE for more.
     */
    public void sendSelectedVideo() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        synchronized (this) {
            for (Entry e : mList) {
                if (e.mType == 2) {
                    uris.add(mWorkContext.mDataManager.getMediaObject(e.mPath).getContentUri());
                }
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("video/*");
        mWorkContext.mActivity.startActivity(Intent.createChooser(intent, null));
    }
}
