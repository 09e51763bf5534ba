/*
 * Lets the user pick a video through ACTION_GET_CONTENT and resolves the returned URI to a file
 * path with a CursorLoader. It stores that path under "current_selected_file" in the
 * "selected_file" preferences, which MovieWallpaperService reads, and then finishes. The activity
 * shows no UI of its own; it finishes when the pick is cancelled or the load completes.
 */
package com.gartalin.video.wallpaper;

import android.app.Activity;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

public class MovieWallpaperSettingActivity extends Activity implements Loader.OnLoadCompleteListener<Cursor>{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		// Request code 1000 is matched in onActivityResult; a result with any other code is
		// ignored and leaves the activity open.
		startActivityForResult(intent, 1000);
		Log.d("MovieWallpaperSettingActivity","onCreate");
	}
	
	@Override   
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MovieWallpaperSettingActivity","onActivityResult");

		if (requestCode == 1000) {  
			// a picker may answer OK without the picked item: nothing is set then
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {  
				Uri uri = data.getData();
				Log.v("MovieWallpaperSettingActivity","uri=" + uri.toString());
				// A null projection and selection query every column of the single picked item.
				CursorLoader cl = new CursorLoader(this,uri,null,null,null,null);
				cl.registerListener(0,this);
				cl.startLoading();
			} else {
				finish();
			}
		}            
	} 

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		Log.d("MovieWallpaperSettingActivity","onLoadComplete cursor =" + cursor);
		// a provider that gives no file path (a document or cloud one) sets nothing
		if (cursor != null && cursor.getCount() > 0 && cursor.getColumnIndex(MediaColumns.DATA) >= 0) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
			// Only the first row is read; its DATA column holds the file path.
			cursor.moveToFirst(); 
			String path = cursor.getString(columnIndex);
			Log.d("MovieWallpaperSettingActivity","onLoadComplete path =" + path);			
			SharedPreferences sp = getSharedPreferences("selected_file",0);
			// The wallpaper engines read this key on each play attempt, so the new path is used on
			// their next playVideoSafely call.
			sp.edit().putString("current_selected_file", path).commit();            		
		}
		// the loader was started by hand: stop it, which closes its cursor
		loader.unregisterListener(this);
		loader.reset();
		finish();
	}      
}
