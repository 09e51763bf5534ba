package com.gartalin.data;

/**
 * Hears that the media behind a set changed. Called on the UI thread.
 */
public interface ContentListener {
	public void onContentDirty();
}
