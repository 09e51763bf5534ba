/*
 * Shows a spinner progress dialog that cannot be cancelled, and passes progress and completion
 * events through a Handler. As a result, the dialog and the ProgressListener callbacks run on the
 * thread that built this object. startAction closes any current dialog and opens a new one, while
 * onProgressUpdate and onProgressComplete only post messages. On completion the handler first
 * closes the dialog and drops queued messages, then calls the listener.
 */
package com.gartalin.video.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartalin.video.WorkContext;

public class WmtProgressDialog {
	private WorkContext mWorkContext;
	private final Handler mHandler;
	private ProgressDialog mDialog;
	
	/*
     * show Dialog.
     */
     private static ProgressDialog showProgressDialog(Context context,
             int titleId, int progressMax) {

         ProgressDialog dialog = new ProgressDialog(context);
         dialog.setMessage(context.getString(titleId));
         // The back key does not close it; only dismissDialog does.
         dialog.setCancelable(false);
         dialog.setIndeterminate(false);
         dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         dialog.show();
         return dialog;
     }
     
    /**
     * Does nothing to the dialog if none is shown. It also removes queued update and completion
     * messages, so listeners from posts not yet handled are not called.
     */
    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mHandler.removeMessages(MSG_PROGRESS_UPDATE);
        mHandler.removeMessages(MSG_PROGRESS_COMPLETE);
    }
    
	private static final int MSG_PROGRESS_COMPLETE = 1;
    private static final int MSG_PROGRESS_UPDATE = 2;
    public WmtProgressDialog(WorkContext workContext) {
		mWorkContext = workContext;
		
		// A Handler built with no Looper binds to the Looper of the constructing thread, so that
		// thread must have one.
		mHandler = new Handler() {
    		// UI updates are posted through this handler.
			@Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_PROGRESS_COMPLETE:
                    	// Closing first also drops any queued updates, so none reaches the
                    	// listener after completion.
                    	dismissDialog();
                        if (message.obj != null) {
                            ProgressListener listener = (ProgressListener) message.obj;
                            listener.onProgressComplete(message.arg1);
                        }
                        break;
                    case MSG_PROGRESS_UPDATE:
                    	if (mDialog != null) {
                    		mDialog.setProgress(message.arg1);
                    	}
                    	Log.d("WmtProgressDialog", "Dialog.setProgress(" + message.arg1 + ")");
                        if (message.obj != null) {
                            ProgressListener listener = (ProgressListener) message.obj;
                            listener.onProgressUpdate(message.arg1-1);
                        }
                        break;
                }
            }
        };
	}
	
	public void onProgressComplete(ProgressListener listener) {
		// arg1 is 0, so a listener reached through this method always gets result 0.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS_COMPLETE, 0, 0, listener));
	}

	// progress is the count of finished entries, so the listener gets the index progress-1.
	public void onProgressUpdate(ProgressListener listener, int progress) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS_UPDATE, progress, 0, listener));
	}
	
	public interface ProgressListener {
        void onProgressUpdate(int index);
        void onProgressComplete(int result);
    }
	
	/**
	 * Closes any previous dialog and its queued messages first, so only one dialog is tracked. The
	 * new one is shown in mWorkContext.mActivity.
	 */
	public void startAction(int titleId, int progressMax) {
		dismissDialog();
		mDialog = showProgressDialog(mWorkContext.mActivity, titleId, progressMax);
	}
}
