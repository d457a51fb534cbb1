/*
 * Wraps the FlurryAgent analytics library for the engine. The constructor sets session
 * continuation, the version name and logging from the activity. onStart and onStop then open and
 * close a Flurry session for the application under the activity's Flurry ID. The static methods
 * send events with optional name/value parameters. Exceptions from FlurryAgent calls are caught
 * and logged, so analytics failures never reach the caller.
 */
package com.talnera.ggengine;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

class GGFlurry 
{
    private final static int FLURRY_LOG_LEVEL        = 2;
    /**
     * 1000 * 10 gives 10,000 ms: a restart within ten seconds of onStop continues the previous
     * session instead of starting a new one.
     */
    private final static long CONTINUE_SESSION_MS    = 1000 * 10;
    private static final String TAG                  = "GGFlurry";

    /**
     * Static and set only by the constructor, so onStart and onStop need a constructed instance
     * first; a later instance replaces the activity used by all of them.
     */
    private static GGActivity mainActivity           = null;
 
    public GGFlurry(GGActivity a) 
    {
        GGLog.Verbose(TAG, "Constructor");
        
        mainActivity = a;
        
        // These settings are applied in the constructor so they are in place before onStart opens
        // a session.
        FlurryAgent.setContinueSessionMillis(CONTINUE_SESSION_MS);
        FlurryAgent.setVersionName(mainActivity.getVersionName());
        // Flurry's own logging follows the engine's debug level.
        FlurryAgent.setLogEnabled(GGLog.isDebugLevel());
        FlurryAgent.setLogLevel(FLURRY_LOG_LEVEL);
        FlurryAgent.setLogEvents(true);
    }
    
    public void onDestroy() 
    {
    }

    public void onStop() 
    {
        try
        {
            GGLog.Verbose(TAG, "onStart() " + mainActivity.getFlurryID());
            // Closes the session opened in onStart for the same application object.
            FlurryAgent.onEndSession(mainActivity.getApplication());
        }
        catch (Exception ex)
        {
            GGLog.Error(TAG, "onEndSession threw an exception: " + ex.toString());	
        }
    }

    public void onStart() 
    {
        try
        {
            GGLog.Verbose(TAG, "onStart() " + mainActivity.getFlurryID());
            FlurryAgent.onStartSession(mainActivity.getApplication(), mainActivity.getFlurryID());
        }
        catch (Exception ex)
        {
            GGLog.Error(TAG, "onStartSession threw an exception: " + ex.toString());	
        }
    }

    public static void logEvent( String eventID, // Name of the event
            String[] parms,           // Parm names
            String[] values,          // Parm values
            boolean timed             // Should we time this event?
    )
    {
        GGLog.Verbose(TAG, "logEvent(" + eventID + ", " + timed + ") Begin");	

        // Parm maps are only for event logging
        Map<String, String> params = null;
        // Both arrays are required; if either is null the event is sent with no parameters. The
        // loop runs to parms.length, pairing parms[i] with values[i], so values must be at least
        // that long. A repeated name keeps its last value: parms {"a","a"} with values {"1","2"}
        // gives {a=2}.
        if (parms != null && values != null)
        {
            params = new HashMap<String, String>();

            // Place the parms into the map...
            int count = parms.length;
            for (int i = 0; i < count; i ++)
            {
                GGLog.Verbose(TAG, "logEvent(" + eventID + ") [" + parms[i] + ", " + values[i] + "]");	
                params.put(parms[i], values[i]);
            }	
        }

        try 
        {
            // Send the event to flurry...

            if (timed)
            {
                if (params != null)
                {
                    FlurryAgent.logEvent(eventID, params, timed);
                }
                else
                {
                    FlurryAgent.logEvent(eventID, timed);
                }
            }
            else
            {
                if (params != null)
                {
                    FlurryAgent.logEvent(eventID, params);
                }
                else
                {
                    FlurryAgent.logEvent(eventID);
                }    	
            }
        }
        catch (Exception ex)
        {
            GGLog.Error(TAG, "logEvent threw an exception: " + ex.toString());	
        }
        
        GGLog.Verbose(TAG, "logEvent(" + eventID + ", " + timed + ") End");	
        
        return;
    } // logEvent

    public static void endTimedEvent
    (
        String name,    // Name of the event
        String[] parms, // Parm names
        String[] values // Parm values
    )
    {
        GGLog.Verbose(TAG, "endTimedEvent(" + name + ") Begin");	

        // Parm maps are only for event logging
        Map<String, String> params = null;
        // Same pairing rules as logEvent: both arrays needed, values indexed by parms' length,
        // later duplicates overwrite earlier ones.
        if (parms != null && values != null)
        {
            params = new HashMap<String, String>();

            // Place the parms into the map...
            final int count = parms.length;
            for (int i = 0; i < count; i ++)
            {
                GGLog.Verbose(TAG, "endTimedEvent(" + name + ") [" + parms[i] + ", " + values[i] + "]");	
                params.put(parms[i], values[i]);
            }	
        }

        try
        {
            // Tell flurry to dump the event...
            if (params != null)
            {
            	FlurryAgent.endTimedEvent(name, params);
            }
            else
            {
            	FlurryAgent.endTimedEvent(name);
            }    		
        }
        catch (Exception ex)
        {
            GGLog.Error(TAG, "endTimedEvent threw an exception: " + ex.toString());	
        }

        GGLog.Verbose(TAG, "endTimedEvent(" + name + ") End");	

        return;
    } // endTimedEvent

    public static int getAgentVersion()
    {
        // Stays 0 if the agent throws, so a caller sees 0 whenever the version could not be read.
        int ver = 0;

        try
        {
            ver = FlurryAgent.getAgentVersion();
        }
        catch (Exception ex)
        {
            GGLog.Error(TAG, "getReleaseVersion threw an exception: " + ex.toString());	
        }
        
        return ver;
    }

} // com.talnera.ggengine.GGFlurry
