/*
 * Plays sounds for the engine through a fixed pool of 60 MediaPlayer wrappers, all held in static
 * fields so the static entry points work once the constructor has run. Create takes the wrapper at
 * the head of the pool, loads it from a plain path, an APK asset or an entry in a zip expansion
 * file, prepares it and moves it into a map keyed by its ID, which is the handle returned to
 * callers. The other static calls look the handle up in that map and do nothing or return a
 * default for unknown handles; Release resets the player and puts the wrapper back at the tail of
 * the pool. The activity forwards pause, resume and destroy, and a completion listener set by Play
 * reports finished sounds to the render thread.
 */
package com.talnera.ggengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

class GGAudio  {
    private static String TAG = "GGAudio";
	/**
	 * Upper bound on sounds loaded at once: handles run from 0 to 59, and once all 60 are in use
	 * without a Release, Create returns -1.
	 */
	private static final int MEDIA_POOL_SIZE = 60;
	
	private static final int kFileTypeRegular = 0;
	private static final int kFileTypeAPK = 1;
	private static final int kFileTypeZip = 2;
	/**
	 * Create strips these prefixes to pick the loader; a name carrying neither is handed to
	 * MediaPlayer as a path.
	 */
	private static String APK_PATH_PREFIX = "apk:assets/";
	private static String ZIP_PATH_PREFIX = "zip:";
	
	private static GLSurfaceView mainView = null;
    private static Context mainContext = null;
    private static Queue<MediaWrapper> mediaWrapperPool = null;
    private static Map<Integer, MediaWrapper> mediaWrappers = null;
    
	// Zip handling for APK Expansion files
	private static String zipResourceFilePath = null;
	/**
	 * Kept between calls so consecutive zip loads from the same expansion file reuse one opened
	 * ZipResourceFile; it is replaced when a different file path is requested.
	 */
	private static ZipResourceFile zipResourceFile = null;
    
    /**
     * Every field is static, so constructing again replaces the pool, the map, the context and the
     * view used by all static calls.
     */
    public GGAudio(Context ctx, GLSurfaceView view) {
    	GGLog.Verbose(TAG, "Constructing");
    	
    	mainContext = ctx;
    	mainView = view;
    	
    	// Create a pool of mediaplayers
    	mediaWrapperPool = new LinkedList<MediaWrapper>();
        
        // IDs equal the creation index, so each wrapper keeps one handle value for its whole life
        // and that value comes back into use whenever the wrapper is recycled.
        for(int i = 0; i < MEDIA_POOL_SIZE; i++) {
        	MediaWrapper mediaWrapper = new MediaWrapper();
        	mediaWrapper.player = new MediaPlayer();
        	mediaWrapper.ID = i;
        	mediaWrapperPool.add(mediaWrapper);
        }

        mediaWrappers = new HashMap<Integer,MediaWrapper>();
    }
    
    /**
     * Afterwards both collections are empty, so Create returns -1 until a new GGAudio is
     * constructed.
     */
    public void onDestroy() {
    	// Get rid of any mediaplayers in the pool
        for(MediaWrapper m : mediaWrapperPool) {
        	if (m != null && m.player != null) {
	            m.player.release();
	            m.player = null;
        	}
        }
        mediaWrapperPool.clear();
        
        // Release any media that is still being played
        for(MediaWrapper m : mediaWrappers.values()) {
        	if (m != null && m.player != null) {
        		if (m.player.isPlaying()) {
        			m.player.stop();
        		}
	            m.player.release();
	            m.player = null;
        	}
        }
        mediaWrappers.clear();
    }
    
    public void onPause() {
		for(MediaWrapper m : mediaWrappers.values()) {
			// Only sounds playing at pause time are marked, so onResume restarts those and leaves
			// sounds paused through SetPause still paused.
			if (m != null && m.player != null && m.player.isPlaying()) {
				m.player.pause();
				m.pausedByActivity = true;
			}
		}
    }
    
    public void onResume() {
		for(MediaWrapper m : mediaWrappers.values()) {
			if (m != null && m.player != null && m.pausedByActivity) {
				m.player.start(); 
				m.pausedByActivity = false;
			}
		}
    }
    
    private static int CreateMediaWrapperInternal(String fileName, int fileType)
	{
        // Exit if the pool is exhausted
        if(mediaWrapperPool.isEmpty()) {
        	GGLog.Error(TAG, "Ran out of Media Wrappers! Increase the pool size from " + MEDIA_POOL_SIZE);
            return -1;
        }

        // Peeked, not removed: the wrapper leaves the pool only after loading succeeds, so a
        // failed attempt leaves it at the head for the next try.
        MediaWrapper mediaWrapper = mediaWrapperPool.peek();

        AssetFileDescriptor afd = null;
        try {
        	if (fileType == kFileTypeAPK) {
        		afd = mainContext.getResources().getAssets().openFd(fileName);
        	} else if (fileType == kFileTypeZip) {
        		// The rest of the name is "zipPath:entry", split at the first colon; e.g.
        		// "/data/main.obb:sfx/hit.ogg" gives the zip path "/data/main.obb" and the entry
        		// "sfx/hit.ogg".
        		String zipFilePath = fileName.substring(0, fileName.indexOf(':'));
        		String zipFileName = fileName.substring(fileName.indexOf(':') + 1);
        		
        		// Update the zip resource file if a different one needs to be used
        		if (zipResourceFile == null || zipResourceFilePath != null && !zipResourceFilePath.equals(zipFilePath)) {
        			zipResourceFilePath = zipFilePath;
	        		zipResourceFile = new ZipResourceFile(zipFilePath);
        		}
        		
        		afd = zipResourceFile.getAssetFileDescriptor(zipFileName);
	        }
			
			try {
				// A pooled player has normally been reset by Release already; the stop and reset
				// run only if it is still playing.
				if (mediaWrapper.player.isPlaying()) {
					mediaWrapper.player.stop();
        			mediaWrapper.player.reset();
				}
				
				if (fileType == kFileTypeAPK || fileType == kFileTypeZip) {
 	            	mediaWrapper.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
 	            } else {
 	            	mediaWrapper.player.setDataSource(fileName);
 	            }
 			} catch (IllegalStateException e) {
 	        	// setDataSource throws IllegalStateException when the player is not idle, so it is
 	        	// reset and the source set once more; a second failure falls through to the outer
 	        	// catch, which returns -1.
 	        	mediaWrapper.player.reset();
 	            if (fileType == kFileTypeAPK || fileType == kFileTypeZip) {
 	            	mediaWrapper.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
 	            } else {
 	            	mediaWrapper.player.setDataSource(fileName);
 	            }
 			}
        	
            // prepare is synchronous, so the sound can start as soon as Create returns; finished
            // is true until Play starts it, so IsFinished reports a freshly loaded sound as
            // finished.
            mediaWrapper.player.prepare();
            mediaWrapper.fileName = fileName;
            mediaWrapper.finished = true;
            mediaWrapper.volume = 1.0f;
            
            if (fileType == kFileTypeAPK || fileType == kFileTypeZip) {
            	afd.close();
            }
            
            // Remove from pool
        	mediaWrapperPool.remove();
        	
        	// Add to played list
        	mediaWrappers.put(mediaWrapper.ID, mediaWrapper);
        	
        	// The handle is the wrapper's fixed ID, not a fresh number per load.
        	return mediaWrapper.ID;
        } catch(Exception e) {
            GGLog.Verbose(TAG, "Audio File " + fileName + " caused exception:\n" + e);
            // A descriptor opened before the failure is closed here, so failed attempts leak none.
            if (afd != null) {
            	try { afd.close(); } catch(Exception closeException) { }
            }
            return -1;
        }
	}
    
    
    private static MediaWrapper GetMediaWrapper(int sourceHandle) {
    	// Gives null for handles never created or already released, which every public call turns
    	// into a no-op or a default value.
    	return (mediaWrappers.containsKey(sourceHandle)) ? mediaWrappers.get(sourceHandle) : null;
    }
    
	public static int Create(String fileName)
    {
    	int fileType = kFileTypeRegular;
    	
    	// E.g. "apk:assets/sfx/hit.ogg" loads the asset "sfx/hit.ogg", while "zip:" keeps the
    	// remainder for the zip split.
    	if (fileName.startsWith(APK_PATH_PREFIX)) {
    		fileType = kFileTypeAPK;
    		fileName = fileName.substring(APK_PATH_PREFIX.length());
    	} else if (fileName.startsWith(ZIP_PATH_PREFIX)) {
    		fileType = kFileTypeZip;
    		fileName = fileName.substring(ZIP_PATH_PREFIX.length());
    	}
    	
    	
        int sourceHandle = CreateMediaWrapperInternal(fileName, fileType);
        
        // On failure lets try some alternative file extensions
        if(sourceHandle == -1) {
        	String fileNamePart;
        	String extPart = null;
        	// Trace: if "music/theme.ogg" fails, the base is "music/theme" and the extension
        	// "ogg", so .ogg is skipped and .wav then .mp3 are tried; "sfx/hit" has no dot, so
        	// .ogg, .wav and .mp3 are all tried in that order, stopping at the first success.
        	int extPos = fileName.lastIndexOf('.');
        	if (extPos == -1) {
        		fileNamePart = fileName;
        	} else {
        		fileNamePart = fileName.substring(0, extPos);
        		extPart = fileName.substring(extPos + 1, fileName.length());
        	}
        	
        	if (extPart == null || extPart.compareTo("ogg") != 0) {
        		sourceHandle = CreateMediaWrapperInternal(fileNamePart + ".ogg", fileType);
        	}
        	if (sourceHandle == -1 && (extPart == null || extPart.compareTo("wav") != 0)) {
        		sourceHandle = CreateMediaWrapperInternal(fileNamePart + ".wav", fileType);
        	}
        	if (sourceHandle == -1 && (extPart == null || extPart.compareTo("mp3") != 0)) {
        		sourceHandle = CreateMediaWrapperInternal(fileNamePart + ".mp3", fileType);
        	}
        }

        return sourceHandle;
    }

	public static void Release(int sourceHandle)
    {
		// Unknown or already released handles are ignored, so a second Release does not add the
		// wrapper to the pool twice.
		if(mediaWrappers.containsKey(sourceHandle)) {
			// Release the mediaplayer
			MediaWrapper mediaWrapper = mediaWrappers.remove(sourceHandle);
			
			if(mediaWrapper != null) {
				if(mediaWrapper.player != null) {
					if(mediaWrapper.player.isPlaying()) {
						mediaWrapper.player.stop();
					}
					// Reset returns the player to idle so the loader can set a new data source on
					// it.
					mediaWrapper.player.reset();
				}

				// Add back to the pool of available mediaplayers
				mediaWrapperPool.add(mediaWrapper);
			}
		}
    }
	
	public static void Play(int sourceHandle)
    {
       MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
       
       if(mediaWrapper == null || mediaWrapper.player == null) return;
       
       // The listener is bound again at each play, so completion of this player reports this
       // handle.
       mediaWrapper.player.setOnCompletionListener(new MediaCompletionListenerCallback(sourceHandle));
       
       try {
    	   mediaWrapper.player.start();
    	   mediaWrapper.finished = false;
    	   mediaWrapper.volume = 1.0f;

       } catch(Exception e) {
           GGLog.Verbose(TAG, "MediaPlay: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
       }
    }
	
	public static void SetPitch(int sourceHandle, float pitch)
	{
		MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
	    
	    if(mediaWrapper == null || mediaWrapper.player == null) return;
	    
	    // Not yet supported in android.
	}
	
	public static void SetPan(int sourceHandle, float pan)
	{
		MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
	    
	    if(mediaWrapper == null || mediaWrapper.player == null) return;
	    
	    // Not yet supported in android.
	}
	
	public static void SetVolume(int sourceHandle, float volume)
    {
		MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return;

        try {
			mediaWrapper.volume = volume;
			mediaWrapper.player.setVolume(volume, volume);
		} catch(Exception e) {
			GGLog.Verbose(TAG, "MediaSetVolume: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
		}
    }
    
	public static void SetPosition(int sourceHandle, float seconds)
    {
		MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return;
        
        try {
            // Seconds become whole milliseconds by truncation: 1.2345 s seeks to 1234 ms.
            mediaWrapper.player.seekTo((int)(seconds * 1000));
        } catch(Exception e) {
            GGLog.Verbose(TAG, "MediaSetPosition: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
        }
    }
    
	public static void SetPause(int sourceHandle, boolean pause)
    {
		MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return;
        
        try {
	        if(pause) {
	            // Pausing here leaves pausedByActivity false, so onResume will not restart this
	            // sound.
	            mediaWrapper.player.pause();
	        } else {
	            mediaWrapper.player.start();
	        }
        } catch(Exception e) {
            GGLog.Verbose(TAG, "MediaSetPause: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
        }
    }
    
    public static void SetLoop(int sourceHandle, boolean loop)
    {
    	MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return;
        
        try {
            mediaWrapper.player.setLooping(loop);
        } catch(Exception e) {
            GGLog.Verbose(TAG, "MediaSetLoop: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
        }
    }
    
    public static float GetLength(int sourceHandle)
    {
    	MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return 0.0f;
        
        try {
            // getDuration is in milliseconds, e.g. 2500 ms gives 2.5 s.
            return (float)mediaWrapper.player.getDuration()/1000.0f;
        } catch(Exception e) {
            GGLog.Verbose(TAG, "MediaGetLength: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
            return 0.0f;
        }
    }
    
    public static float GetPitch(int sourceHandle)
    {
    	MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
    	
	    if(mediaWrapper == null || mediaWrapper.player == null) return 1.0f;
		
		// Not supported in android, so always use default Pitch
		return 1.0f;
    }
    
    public static float GetPosition(int sourceHandle)
    {
    	MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return 0.0f;

        try {
            return (float)mediaWrapper.player.getCurrentPosition()/1000.0f;
        } catch(Exception e) {
            GGLog.Verbose(TAG, "MediaGetPosition: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
            return 0.0f;
        }
    }
    
	public static float GetVolume(int sourceHandle)
    {
		MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return 1.0f;
        
            // Returns the value last stored by Create, Play or SetVolume, not one read back from
            // the player.
            return mediaWrapper.volume;
    }
	
	public static boolean IsFinished(int sourceHandle)
    {
		MediaWrapper mediaWrapper = GetMediaWrapper(sourceHandle);
        
        if(mediaWrapper == null || mediaWrapper.player == null) return true;
        
        // True after Create, false once Play starts the player, and true again when the completion
        // listener runs.
        return mediaWrapper.finished;
    }
    
    // Callback handler for MediaPlayer completion
    public static class MediaCompletionListenerCallback implements MediaPlayer.OnCompletionListener {
    	int mSourceHandle;
    	
    	public MediaCompletionListenerCallback(int sourceHandle) {
    		mSourceHandle = sourceHandle;
    	}
    	
        @Override
        public void onCompletion(MediaPlayer mp) {
    		// Looked up again by handle rather than captured, so a sound released before
    		// completion only skips the flag update.
    		MediaWrapper mediaWrapper = GetMediaWrapper(mSourceHandle);
    		
    		if (mediaWrapper != null) {
    			mediaWrapper.finished = true;
    		}
    		
            // The engine callback goes through the GL view's event queue instead of being called
            // on this listener's thread.
            mainView.queueEvent(new Runnable() {
                // This method will be called on the rendering thread
                @Override
				public void run() {
                	GGLib.mediaCompleteCallback(mSourceHandle);
                }
            });
            
            // Stopped, prepared and rewound, so that Play on the same handle starts it from the beginning.
            try {
            	mp.stop();
            	mp.prepare();
            	mp.seekTo(0);
            } catch(Exception e) {
                GGLog.Verbose(TAG, "MediaCompletionListenerCallback:onCompletion: Audio File " + mediaWrapper.fileName + " caused exception:\n" + e);
            }
        }
      }
    
    /**
     * Pool entry pairing a MediaPlayer with its fixed handle ID and the state the static calls
     * read: the finished flag, the last set volume, the loaded file name and whether onPause
     * paused it.
     */
    public class MediaWrapper {
        public int ID = -1;
        public boolean finished = false;
        public boolean pausedByActivity = false;
        public float volume = 1.0f;
        public MediaPlayer player = null;
        public String fileName = null;
    }
    
	/**
	 * Writes the file name of every loaded, unreleased sound to the verbose log.
	 */
	public static void Log() {
		GGLog.Verbose(TAG, "LogMediaWrappers");
		Iterator<Map.Entry<Integer,MediaWrapper>> it = mediaWrappers.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<Integer, MediaWrapper> pairs = it.next();
	        GGLog.Verbose(TAG, "- " + pairs.getValue().fileName);
	    }
	}
    
}
