/*
 * Filters Android log output through a bit mask: each level has its own bit, and a message is
 * written only when its bit is set in logLevel.
 */
package com.talnera.ggengine;

import android.util.Log;

public class GGLog
{
    /**
     * Defaults to errors and warnings, 2 | 16 = 18; setting kLogAll (-1) enables every level. It
     * is public and mutable, so any code can change it at run time.
     */
    public static int logLevel = GGLog.kLogError | GGLog.kLogWarning;
    
    public static final int kLogDebug      = 1;
    public static final int kLogError      = 2;
    public static final int kLogInfo       = 4;
    public static final int kLogVerbose    = 8;
    public static final int kLogWarning    = 16;
    public static final int kLogAll        = -1;
    
    /**
     * True if the debug, info or verbose bit is on; with the default 18, 18 & 13 is 0, so the
     * result is false. GGGoogleStore uses it to switch on billing helper logging.
     */
    public static boolean isDebugLevel() {
    	return (logLevel & (kLogDebug | kLogInfo | kLogVerbose)) != 0;
    }

    public static void Debug(String tag, String text)
    {
    	if ((logLevel & kLogDebug) != 0) Log.d(tag, text);
    }
    
    public static void Error(String tag, String text)
    {
    	if ((logLevel & kLogError) != 0) Log.e(tag, text);
    }
    
    public static void Info(String tag, String text)
    {
    	if ((logLevel & kLogInfo) != 0) Log.i(tag, text);
    }
    
    public static void Verbose(String tag, String text)
    {
    	if ((logLevel & kLogVerbose) != 0) Log.v(tag, text);
    }
    
    public static void Warning(String tag, String text)
    {
    	if ((logLevel & kLogWarning) != 0) Log.w(tag, text);
    }
}
