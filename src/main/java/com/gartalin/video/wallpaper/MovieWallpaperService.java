/*
 * Runs a live wallpaper in which each engine plays, in a looping MediaPlayer, the video whose path
 * is stored under "current_selected_file" in the "selected_file" preferences, falling back to a
 * default file. Every MovieEngine registers in the static sMovieEngineList, which the media mount
 * receiver and a socket listener thread walk to stop or restart playback. Playback is requested
 * through playVideoSafely when the surface is created or the wallpaper turns visible. It starts
 * only after both onPrepared and a nonzero onVideoSizeChanged have arrived. Positions are saved
 * per path in the "bookmark" preferences and restored on prepare.
 */
package com.gartalin.video.wallpaper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class MovieWallpaperService extends WallpaperService {

    private static final String TAG = "MovieWallpaperService";
    private static final String DEFAULT_VIDEO_FILE = "/system/wmtapp/launcher-res/wallpaper/default.mp4";

    // handler messages
    private static final int MSG_RESTART = 1000;
    /**
     * Sent by the socket listener for any state other than 1, to replay 5000 ms later; MSG_RESTART
     * instead kills the process.
     */
    private static final int MSG_PLAYVIDEO = 1001;

    // vendor specific MediaPlayer parameter keys
    private static final int KEY_CHANGE_VIDEO_RATIO = -65535;
    private static final int KEY_APP_REQUEST_PLAYBACK = -65534;
    private static final int KEY_DISPLAY_RATE = -65533;

    // vendor specific error extra
    private static final int MEDIA_FREEZE = -131071;

    public static MovieWallpaperService sInstance;
    /**
     * Static, so the listener thread's posted work can reach every engine without a service
     * instance.
     */
    static ArrayList<MovieEngine> sMovieEngineList = new ArrayList<MovieEngine>();

    // storage mounted/ejected: replay or drop the chosen file
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only MEDIA_MOUNTED counts as mounted; the other registered action, MEDIA_EJECT,
            // passes false.
            notifyMediaMountOrEject(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()));
        }
    };

    @Override
    public Engine onCreateEngine() {        
        return new MovieEngine();
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        startSocketListener();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Mount and eject broadcasts carry a file: data URI, and a filter without a matching data
        // scheme would not receive them.
        filter.addDataScheme("file");
        registerReceiver(mMediaReceiver, filter);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        stopSocketListener();
        unregisterReceiver(mMediaReceiver);
    }
    	
   private void registerEngine(MovieEngine e) {
        sMovieEngineList.add(e);
    }
    
    private void unregisterEngine(MovieEngine e) {
        sMovieEngineList.remove(e);
    }
    
    public void notifyMediaMountOrEject(boolean mounted) {
        // On eject, players are released only when the stored path (or the default, when none is
        // stored) no longer exists, so ejecting other storage leaves playback running.
        if (!mounted) {
            String videoFile = getSharedPreferences("selected_file", 0).getString("current_selected_file", DEFAULT_VIDEO_FILE);
            File f = new File(videoFile);
            if (!f.exists()) {
                for (MovieEngine e : sMovieEngineList) {
                    e.releaseMediaPlayer();
                }                
            }
        } else {
            // On mount, playback is restarted only when at most one engine exists; with two or
            // more engines, none is restarted here.
            boolean isMuti = (sMovieEngineList.size() > 1);
            for (MovieEngine e : sMovieEngineList) {
                if (!isMuti) {
                    e.playVideoSafely();
                }
            }
        }
    }
    
    
    public class MovieEngine extends Engine implements MediaPlayer.OnBufferingUpdateListener,
	    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	    MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
	
	/**
	 * Path the engine wants to play; it is set in onCreate so that playVideo can compare it
	 * without a null check.
	 */
	private String mVideoFile;
	/**
	 * Path last handed to setDataSource; when it equals mVideoFile and a player exists, nothing is
	 * reloaded.
	 */
	private String mOldVideoFile;
	private SurfaceHolder mSurfaceHolder = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Playback starts once both this flag and mIsVideoReadyToBePlayed are true, in whichever of
	 * onPrepared or onVideoSizeChanged comes second.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private boolean mIsWallpaperVisible;
	

	// handler
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {

		switch (msg.what) {
		case MSG_RESTART:
		    android.os.Process.killProcess(android.os.Process.myPid()); 
		    
		    break;

		case MSG_PLAYVIDEO:
		    playVideoSafely();
		    break;

		default:
		    break;
		}
	    }        	
	};
	
	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
	    super.onCreate(surfaceHolder);
	    mSurfaceHolder = surfaceHolder;
	    mVideoFile = getSharedPreferences("selected_file",0).getString("current_selected_file", DEFAULT_VIDEO_FILE);         
            registerEngine(this);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    releaseMediaPlayer();
	    // Cancelling a pending MSG_RESTART keeps a destroyed engine from killing the process
	    // later.
	    mHandler.removeMessages(MSG_RESTART);
            unregisterEngine(this);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	    super.onVisibilityChanged(visible);       
            mIsWallpaperVisible = visible;     
            if (visible) {
                // With a player, playVideoSafely returns at once if it still holds the stored
                // file, and the start below resumes a paused, prepared player. If the file
                // changed, the player is reset and preparing, the ready flag is false, and
                // onPrepared starts it later.
                if (mMediaPlayer != null) {
                    playVideoSafely();    
                                      
                    if (!mMediaPlayer.isPlaying() && mIsVideoReadyToBePlayed) {
                        mMediaPlayer.start(); 
                    }
                } else {
                    playVideoSafely();
                }
            } else {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                
                // screen is off: remember the position and free the player
                boolean screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
                if (!screenOn) {
                          // The bookmark must be written before the release, because writeBookmark
                          // reads the position from the player.
                          writeBookmark();
                          
                          releaseMediaPlayer();
                }
            }

	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
		int height) {
	    super.onSurfaceChanged(holder, format, width, height);	    
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
	    super.onSurfaceCreated(holder);
	    // playVideo hands the holder's surface to the player, so playback can only be attempted
	    // once the surface exists.
	    playVideoSafely();
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
	    super.onSurfaceDestroyed(holder);
	}	
	
	
	/**
	 * True when a path other than the default is stored.
	 */
	boolean isSettingAvailable() {
	    return !getSharedPreferences("selected_file",0).getString("current_selected_file", 
            DEFAULT_VIDEO_FILE).equals(DEFAULT_VIDEO_FILE);
	}
	
	private void playVideoSafely() {
	    if (mIsWallpaperVisible) {                    
             // On failure, the player is released and one more attempt is made with a fresh one;
             // the second result is not checked.
             if (!playVideo()) {
                 releaseMediaPlayer();
                 playVideo();
             }               
	    }
	}
	
	private boolean playVideo() {
	    boolean result = false;
	    try {	        
	        // The stored path is read on every call, so a newly chosen file takes effect on the
	        // next attempt.
	        String videoFile = getSharedPreferences("selected_file",0).getString("current_selected_file", DEFAULT_VIDEO_FILE);
	        
	        File f = new File(videoFile);
	        if (f.exists()) {
	            Log.w(TAG,"isPreview:" + isPreview() + " " + videoFile +"exists");
	            // A changed path clears both readiness flags, so the new file must report both
	            // prepare and size before it starts.
	            if (!mVideoFile.equals(videoFile)){
	                mVideoFile = videoFile;
	                mIsVideoSizeKnown = false;
	                mIsVideoReadyToBePlayed = false;
	            }	                                    
	        } else {
	            // This runs before mVideoFile is replaced, so it zeros the bookmark of the
	            // previous path as well as that of the default.
	            resetBookmark();
	            Log.w(TAG,"isPreview:" + isPreview() + " " + f.getAbsolutePath() +" not exit!!!!!!!!, ues default");	            
	            mVideoFile = DEFAULT_VIDEO_FILE;
	        }
	        
	        if (mMediaPlayer != null) {                
		        // For the same path on a live player, nothing is reloaded, and the caller decides
		        // whether to start it.
		        if (mVideoFile.equals(mOldVideoFile)) {
		            // already playing this file
		            return true;
		        } else {
		            mMediaPlayer.reset();
		        }
	        } else {
	          mMediaPlayer = new MediaPlayer();
	        }

	        mMediaPlayer.setScreenOnWhilePlaying(false);
	        mOldVideoFile = mVideoFile ;
	        mIsVideoReadyToBePlayed = false;
	        mMediaPlayer.setDataSource(mOldVideoFile);
	        
                mMediaPlayer.setSurface(getSurfaceHolder().getSurface());
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepareAsync returns at once and onPrepared or onError reports later, so true
                // here only means preparation began.
                mMediaPlayer.prepareAsync();                
	         
                result = true;
	    } catch (Exception e) {
	        result = false;
	        Log.e(TAG,"isPreview:" + isPreview() + " error: " + e.getMessage(), e);
	    }
	    
	    return result;
	}

	
	private void releaseMediaPlayer() {
	    if (mMediaPlayer != null) {
		mMediaPlayer.release();
		mMediaPlayer = null;
		// mIsVideoSizeKnown and mOldVideoFile are kept, so replaying the same file in a new player
		// can start from onPrepared alone.
		mIsVideoReadyToBePlayed = false;
	    }
	}
	
	
	private void startVideoPlayback() {
	    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
	}

	private int readBookmark() {
	     int ret = 0;
	     SharedPreferences sp = getSharedPreferences("bookmark",0);
         // Keyed by the current path; a missing entry reads 0 and a negative one is clamped to 0.
         ret = sp.getInt(mVideoFile,0);
         if (ret <0) {
             ret = 0;
         }
         
         return ret;
	}
	
	private boolean resetBookmark() {
	     SharedPreferences sp = getSharedPreferences("bookmark",0);
	     return sp.edit().putInt(mVideoFile,0).putInt(DEFAULT_VIDEO_FILE,0).commit();
	}
	
	private boolean writeBookmark() {
	    boolean result = false;
	    if (mMediaPlayer != null) {
	        // The position is in milliseconds, the unit onPrepared passes to seekTo.
	        int pos = mMediaPlayer.getCurrentPosition();        
	        SharedPreferences sp = getSharedPreferences("bookmark",0);
	        result = sp.edit().putInt(mVideoFile,pos).commit();
	   }
        
	    return result;
	}

	 public void onBufferingUpdate(MediaPlayer mp, int percent) {
	        
	 }


	 public void onCompletion(MediaPlayer mp) {
	        // Nothing replays here; playback resumes on the next playVideoSafely call from
	        // visibility, surface creation, a mount or a socket message.
	        releaseMediaPlayer();
	}

	 public boolean onError(MediaPlayer mp, int what, int extra) {
	     boolean result = true;
	        // true marks the error as handled; the default case returns false, which lets
	        // MediaPlayer go on to call onCompletion, and that releases the player.
	        switch (what)  {
	            case MediaPlayer.MEDIA_ERROR_UNKNOWN :
	                if (extra == MEDIA_FREEZE ) {
	                    writeBookmark();
	                    
	                    releaseMediaPlayer();
	                    break;
	                } 
	                Log.w(TAG,"isPreview:" + isPreview() + "  error when play wallpaper");
                        File f = new File(mVideoFile);
                        // Only a vanished file is replayed, so playVideo falls back to the
                        // default; an error on an existing file leaves the player untouched.
                        if (!f.exists()) {
                            playVideoSafely();
                        }	                
	                        
	                break;
	            case MediaPlayer.MEDIA_ERROR_SERVER_DIED :
	                releaseMediaPlayer();	 	
                    	// The media server died, so the player is dropped and MSG_RESTART kills
                    	// the process 2000 ms later.
                    	mHandler.sendEmptyMessageDelayed(MSG_RESTART,2000);
	                break;
	            default :
	                result = false;
	                break;
	        }
	        
	        return result;
	 }

	 public void onPrepared(MediaPlayer mp) {
	         mIsVideoReadyToBePlayed = true;	  
	         int pos = readBookmark();
	         // A preview always starts at 0, whatever bookmark is stored.
	         if (isPreview()) {
                     pos = 0;
                 }
                 
                 if (pos >= 0) {
                      mMediaPlayer.seekTo(pos);
                 }	         
	         
                 // The ready flag was just set, so this starts only if the size already arrived;
                 // otherwise onVideoSizeChanged starts playback.
                 if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
                     startVideoPlayback();
    	     }
	}

	 public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	        if (width == 0 || height == 0) {
	            Log.e(TAG,"isPreview:" + isPreview() + " invalid video width(" + width + ") or height(" + height + ")");
	            return;
	        }
	        mIsVideoSizeKnown = true;
	        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
	            startVideoPlayback();
	        }
	}
    }

    
    /**
     * Keeps a client connection to a reserved-namespace local socket and turns each message into
     * work on every engine. When the stream ends or reading fails, it closes the socket and
     * reconnects, until stop is set.
     */
    static public class ListenSocketThread extends Thread {
        private LocalSocket socket;
        private boolean stop = false;
        ListenSocketThread() {
            super("MovieWallPaer:ListenSocketThread");
        }
        
        private void initSocket() {
            // Retries every 500 ms until a connect succeeds or stop is set; an interrupt cuts the
            // sleep short, and the loop checks stop again.
            while(!stop) {
                try {
                    socket = new LocalSocket();
                    LocalSocketAddress  localSocketAddress = new LocalSocketAddress( "wmtplayer",LocalSocketAddress.Namespace.RESERVED);
                    socket.connect(localSocketAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    continue;
                } 
                break;
            }
        }
        
        private void readMsg() {
            try {
                // Each read returns up to 512 bytes and is parsed as one message.
                byte[] buff = new byte[512];
                InputStream inputStream = socket.getInputStream();
                while(!stop) {                                
                    int count = inputStream.read(buff);
                    if(count <= 0) {                                    
                        return;
                    } else {
                        // For "abc:1" the state is 1; text without ':' is parsed whole, since
                        // indexOf gives -1, and a non-integer throws, which ends readMsg and
                        // forces a reconnect.
                        String msg = new String(buff,0,count); 
                        // message carries the state after ':'
                        final int state = Integer.valueOf(msg.substring(msg.indexOf(':') + 1));
                        // the engine list and the players belong to the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                for (MovieEngine e : sMovieEngineList) {
                            
                                    // State 1 saves each engine's position and frees its player at
                                    // once.
                                    if (state == 1) {
                                        if (e != null && e.mMediaPlayer != null) {
                                            e.writeBookmark();
                                    
                                            e.mMediaPlayer.release();
                                            e.mMediaPlayer = null;
                                        }
                                    } else {
                                        // Removing the pending message first means a burst of
                                        // messages leads to a single replay.
                                        e.mHandler.removeMessages(MSG_PLAYVIDEO);
                                        e.mHandler.sendEmptyMessageDelayed(MSG_PLAYVIDEO,5000);
                                    }
                            
                                }
                            }
                        });
                    }
                }               
                
            } catch (Exception e) {
                // Once stop is set, failures caused by stopSocketListener closing the socket are
                // expected and not logged.
                if (!stop) {
                    Log.e(TAG, "[ListenSocketThread]",e);
                }
            }            
        }
        
        public void run() {
            while(true) {
                initSocket();
                readMsg(); 
                try {
                    if(socket.getInputStream() != null)
                        socket.getInputStream().close();
                    if(socket.getOutputStream() != null)
                        socket.getOutputStream().close();
                    if(socket != null)
                        socket.close();
                } catch(Exception e) {
                    Log.e(TAG, "Close and remove the outputstream error");
                }
                
                // This lock is the thread object, the same one stopSocketListener holds while
                // setting stop and closing the socket.
                synchronized (this) {
                    if(stop) return;
                }
            }
        }
    }
    
    private static ListenSocketThread sListenThread = null;
    private static boolean startSocketListener()
    {
        boolean rlt = false;
        try {
            // Only one listener thread runs per process; a call while it runs just returns true.
            if(sListenThread == null) {
                sListenThread = new ListenSocketThread();
                sListenThread.start();
            }
            rlt = true;
        } catch(Exception e) {
            Log.e("MovieWallpaperService","[startSocketListener]",e);
        }        
        
        return rlt;
    }
    
    private static boolean stopSocketListener()
    {
        synchronized (sListenThread) {
            sListenThread.stop = true;
            sListenThread.interrupt();
            // an interrupt does not end a blocking read: closing the socket does
            try {
                // Closing the socket makes the blocked read in readMsg fail, so run reaches its
                // stop check.
                if (sListenThread.socket != null) sListenThread.socket.close();
            } catch (Exception e) {
                Log.e("MovieWallpaperService","[stopSocketListener]",e);
            }
            // Clearing the static lets the next onCreate start a new thread.
            sListenThread = null;
        }
        
        return true;
    } 
}
