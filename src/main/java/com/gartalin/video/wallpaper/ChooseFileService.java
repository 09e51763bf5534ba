/*
 * Takes a "video_file" path from the starting intent and stores it under "current_selected_file"
 * in the "selected_file" preferences, which MovieWallpaperService reads. It then makes that
 * wallpaper service the live wallpaper when no wallpaper from this package is active. All the work
 * happens in one onStartCommand call, after which the service stops itself.
 */
package com.gartalin.video.wallpaper;

import android.app.IWallpaperManager;
import android.app.Service;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;

public class ChooseFileService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ChooseFileService","onBind");
        // Returning null means clients cannot bind; the service runs only through start requests.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ChooseFileService","onStartCommand");
        
        String file = intent == null ? null : intent.getStringExtra("video_file");
        // When the intent or its extra is missing, the service stops without touching the stored
        // path or the wallpaper.
        if (file == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        File f = new File(file);
        // A missing file is only logged: the path is still stored and the wallpaper is still
        // switched.
        if (!f.exists()) {
            Log.e("ChooseFileService", "setVideoFileAsWallPaper ,file is:" + file);
        }
            
        //remember to save inputfile 
        SharedPreferences sp = getSharedPreferences("selected_file",0);
        sp.edit().putString("current_selected_file", file).commit();
        
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext()); 
        try { 
	        IWallpaperManager wallpaperService = wallpaperManager.getIWallpaperManager();
	        WallpaperInfo info = wallpaperService.getWallpaperInfo(UserHandle.myUserId());
	        String pkgName = getPackageName();
	        // When this package's wallpaper is already active, nothing is set here; its engines
	        // re-read the stored path on their next play attempt.
	        if (info == null || !info.getPackageName().equals(pkgName)) {  
                // The class name is built from the package name, so it resolves only while the
                // wallpaper class sits in the package's wallpaper subpackage.
                ComponentName componentName = new ComponentName(pkgName,pkgName + ".wallpaper.MovieWallpaperService");                        
                wallpaperService.setWallpaperComponent(componentName);
	        } 
        } catch (RemoteException e) {
            e.printStackTrace();
        }                
        // one-shot work: nothing keeps the service once the file is set
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
