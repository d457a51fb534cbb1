package com.talnera.ggengine;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.talnera.ggengine.googleservices.GSHelper;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges GSHelper sign-in and achievement loading to the engine. Calls into GGLib run on the GL
 * thread through mainView.queueEvent. The sign-in start runs on the main looper through handler.
 * All state is static and belongs to the most recently constructed instance.
 */
class GGGoogleServices implements 
                GSHelper.GSHelperListener,
                OnAchievementsLoadedListener   
{
    private static final String TAG                             = "GGGoogleServices";
    /**
     * Request code for the achievements screen. Its result comes back through onActivityResult and
     * is passed on to the helper.
     */
    private final static int RC_UNUSED 					        = 5001;

    // The class we use for help with connecting
    // to google's games solution.
    private static GSHelper gsHelper                            = null;
    /**
     * Lets the static methods hand this instance to GSHelper and GamesClient as the listener.
     */
    private static GGGoogleServices staticGoogleServices        = null; 
    private static GLSurfaceView mainView                       = null;
    private static Activity mainActivity                        = null;
    private static Handler handler								= null;
    
    // This class is used to keep track of achievement data...
    private static Map<String, AchievementData> achievementDataBuffer = null;

    public GGGoogleServices(Activity parent, GLSurfaceView view)
    {
        GGLog.Verbose(TAG, "Constructor");
        
        // Remember who our parent and  our GLView are...
        mainView = view;
        mainActivity = parent;
        
        // Keyed by the app-side ID read from the string table. Each entry keeps the Google key.
        // Constructing again discards any achievements already loaded.
        achievementDataBuffer = new HashMap<String, AchievementData>();
        
        // Remember this for when we need it...
        staticGoogleServices = this;
        
        // Used to post work onto the UI thread
        handler = new Handler(Looper.getMainLooper());
    }
    
    public void onDestroy() 
    {
    }
    
    /**
     * gsHelper stays null until signIn runs, so before that this and onStart do nothing.
     */
    public void onStop() 
    {
        // Let the helper know we've stopped...
        if (gsHelper != null) {
            gsHelper.onStop();
        }
    }
    
    public void onStart() 
    {
        // Let the helper know we've started...
        if (gsHelper != null) {
            gsHelper.onStart(mainActivity);
        }
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Pass any activity results to the helper...
        if (gsHelper != null) {
            gsHelper.onActivityResult(requestCode, resultCode, intent);            
        }
    }

    /**
     * Called by GSHelper. The engine is notified on the GL thread, not on the caller's thread.
     */
    @Override
    public void onSignInFailed() 
    {
        // GSHelper wants us to know that the
        // user isn't signed in yet...
        
        GGLog.Verbose(TAG, "onSignInFailed()");    
        
        // Call the engine...
        mainView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GGLog.Verbose(TAG, "calling gameCenterSignInFail.");    
                GGLib.gameCenterSignInFail();
                GGLog.Verbose(TAG, "done calling gameCenterSignInFail.");    
           }
        });
        
        return;
    }

    @Override
    public void onSignInSucceeded() 
    {
        // GSHelper is telling us that we've successfully
        // signed the user in to google play gameservices.
        
        GGLog.Verbose(TAG, "onSignInSucceeded()");    
        
        // Call the engine...
        mainView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GGLog.Verbose(TAG, "calling gameCenterSignInSuccess.");    
                GGLib.gameCenterSignInSuccess();
                GGLog.Verbose(TAG, "done calling gameCenterSignInSuccess.");    
           }
        });
        
        return;
    }

    // This provides an object to store info in when we download achievments
    private class AchievementData
    {
        /**
         * The Google achievement ID used for unlock and step calls. totalSteps is set only for
         * incremental achievements and is 0 otherwise.
         */
        String key      = null;
        int type        = 0;
        int totalSteps  = 0;
    }  

    /**
     * Only STATUS_OK is processed; any other status closes the buffer at once. An OK buffer is read
     * later, inside the queued runnable, so it is closed there once the loop ends or throws.
     */
    @Override
	public void onAchievementsLoaded
    (
		int statusCode, 
		final AchievementBuffer buffer
    )
    {
    	
    	GGLog.Verbose(TAG, String.format("onAchievementsLoaded(%d)", statusCode));
    	
		// Did we get any data?
		if (statusCode == GamesClient.STATUS_OK)
		{
		    mainView.queueEvent(new Runnable() {
			    @Override
			    public void run() {
			    	
		    		// Walk all of the available achievments
		    		// and match them to the IDs in the app.
		    		try {
					final int bufferCount = buffer.getCount();
	                for (int i = 0; i < bufferCount; i ++)
	    			{
	                	// Get the achievemnt...
	                	final Achievement achievement = buffer.get(i);
	                	
	                	// Get the acievement's id	                	
	                	final String googleId = achievement.getAchievementId();
	    				
	                	// Is that id is in our strings table?
	                	final String achievementID = gsHelper.getStringResource(mainActivity.getApplication(), googleId); 
	    				// Achievements with no string-table entry are not stored. A later
	    				// setAchievement for them logs an error and sends nothing.
	    				if (achievementID == null || achievementID.isEmpty())
	    				{
	    					GGLog.Error(TAG, String.format("Failed to find ID for [%s] in string table!", googleId));
	    					continue;
	    				}
	    				           	
	    				// Get the percent complete
	    				float percentComplete = 0.0f;
	    				
	    				// Save this off...
	    				final AchievementData data = new AchievementData();
	    				data.key = googleId;
	    				data.type = achievement.getType();
	    				if (data.type == Achievement.TYPE_INCREMENTAL) {
	    					data.totalSteps = achievement.getTotalSteps();
	                    	// Gives a 0..1 fraction; for example, 3 of 10 steps gives 0.3.
	                    	percentComplete = (float)achievement.getCurrentSteps() / (float)data.totalSteps;
	    				} else {
	    					// Standard achievements report 1.0 when unlocked and 0.0 otherwise.
	    					int state = achievement.getState();
	    					if (state == Achievement.STATE_UNLOCKED) {
	    						percentComplete = 1.0f;
	    					}
	    				}
	    				
	    				// Ok, now we have the ACHIEVEMENT ID listed under the achievement_id
	    				// key.  I can add this to a generic string hash, but I need
	    				// the achievement type and the # of steps to it's actual
	    				// value...
	    				achievementDataBuffer.put(achievementID, data);
	    				
	    				// Call down into the game so they know the current state
	    				// of the acheivement
	                    GGLib.achievementDataUpdate(achievementID, percentComplete);
	    			}
		    		} finally {
	                // Gotta make sure we close this buffer when we're done...
	                buffer.close();
		    		}
			    }
		    });
		}
		else
		{
			buffer.close();
		}
	}

    // Start the process to sign into google play...
    public static void signIn()
    {
        GGLog.Verbose(TAG, "signIn()");

        // Setup the GS sign in helper...
        gsHelper = new GSHelper(mainActivity);
        gsHelper.enableDebugLog(GGLog.isDebugLevel(), "GSHelper");

        gsHelper.setup(staticGoogleServices, GSHelper.CLIENT_GAMES, (String[]) null); // Nullifying scope list
        
        
        // Posted to the main looper, so the sign-in flow starts on the main thread whatever thread
        // calls signIn.
        handler.post(new Runnable()
		{
            @Override
			public void run()
			{
                gsHelper.beginUserInitiatedSignIn();
            }
		});
        
        return;
    }

    public static void downloadAchievements()
    {
        GGLog.Verbose(TAG, "downloadAchievements()");

        // Do we have a connection to google play?
        if (gsHelper != null && gsHelper.isSignedIn())
        {
        	// Results arrive in onAchievementsLoaded. false lets the client answer from cached
        	// data.
        	gsHelper.getGamesClient().loadAchievements(staticGoogleServices, false);
        }

        return;
    }

	/**
	 * idString is the app-side ID and is known only after downloadAchievements has loaded data. A
	 * standard achievement unlocks whatever percentComplete is. An incremental one gets totalSteps
	 * * percentComplete, truncated; for example, 10 steps at 0.35 gives 3.
	 */
	public static void setAchievement(String idString, float percentComplete)
	{
		GGLog.Verbose(TAG, String.format("setAchievement(%s, %f)", idString, percentComplete));
		
		try { 
		    // Does the user have an established connection to google play?
		    if (gsHelper != null && gsHelper.isSignedIn()) {
		        
		        // Do we know about this achievement?
		        final AchievementData achievement = achievementDataBuffer.get(idString);
		        if (achievement != null)
		        {
		        	// Alright! It's an achievement... we know what type of 
		        	// achievement it is, so all we have to do is figure out 
		        	// how many steps to report out to google play...
		        	if (achievement.type == Achievement.TYPE_STANDARD)
	                {
		        	    // Standard achievements are unlocked outright,
		        	    // using the google achievement ID stored in the key.
		        	    gsHelper.getGamesClient().unlockAchievement(achievement.key);	
	                }
	                else
	                {
	                	// Calulate the number of steps to tell google about
		        		final int numSteps = (int)(achievement.totalSteps * percentComplete);
		        		// A fraction that truncates to 0 steps, such as 0.05 of 10, sends nothing.
		        		if (numSteps > 0) {
			                gsHelper.getGamesClient().setAchievementSteps(achievement.key, numSteps);
		        		}
	                }
		        }
		        else 
		        {
                    GGLog.Error(TAG, String.format("Failed to find achievement ID [%s] in achievementData!", idString));
		        }
		    }
		}
		catch (Exception e) 
		{ 
		    // No exception leaves this method.
		    GGLog.Error(TAG, "Problem setting achievement " + idString + " with value " + percentComplete + ": " + e.toString()); 
		}
		
		return;
	}
    
    public static void displayAchievementDialog() {
        // Check the state.
        if (gsHelper != null && gsHelper.isSignedIn()) {
        	// The result returns through onActivityResult carrying RC_UNUSED.
        	mainActivity.startActivityForResult(gsHelper.getGamesClient().getAchievementsIntent(), GGGoogleServices.RC_UNUSED);
        }
        else {
            GGLog.Error(TAG, "Achievements not available");
        }
    }

    // Returns user's sign-in status.
    public static boolean isSignedIn()
    {
        
        // If the gsHelper object exists, simply ask it.
        if (gsHelper != null) {
            // When signIn has never been called, this falls through to false.
            return gsHelper.isSignedIn();
        }
        
        // Ok, if we get here, and gsHelper doesn't exist, then
        // we'll return false
        return false;
    }

}
