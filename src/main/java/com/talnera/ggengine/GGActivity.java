/*
 * Hosts the engine on Android: onCreate builds the GL view and the helpers for preferences, text,
 * audio, network and the Google services and store, reads the store type from the manifest, and
 * creates two optional helpers only when their subclass hooks return non-empty IDs. Each lifecycle
 * callback then forwards to those helpers, and onActivityResult lets the store helper decide
 * whether the base class sees the result. A static reference to the live instance lets static
 * entry points such as quitApp and showActivityIndicator reach the UI. Subclasses configure the
 * app by overriding the hook methods that return defaults here.
 */
package com.talnera.ggengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class GGActivity extends Activity  {
    private final static String TAG = "GGActivity";
    
	/**
	 * Filled from the manifest meta-data key "store" in onCreate; it stays null when the key or
	 * the whole meta-data block is missing, and getGoogleConsumables then returns null.
	 */
	public static String storeType = null;
	
	protected GGView view;
	protected GGUserPrefs prefs;
	protected GGTextRender textRender;
	protected GGAudio audio;
	protected GGNetwork network;
	protected GGGoogleServices googleServices;
	protected GGGoogleStore googleStore;
	
	/**
	 * Starts null in this class; the lifecycle callbacks forward to it only once something assigns
	 * it.
	 */
	protected GGAPKExtension apkExtension = null;
	/**
	 * Created in onCreate only when the matching ID hooks are non-empty, so every use of these two
	 * fields checks for null first.
	 */
	protected GGFlurry flurry = null;
	protected GGTapjoy tapjoy = null;

	/**
	 * Set in onCreate and cleared in onDestroy; quitApp and the indicator code use it to reach the
	 * live activity and its UI thread.
	 */
	static GGActivity staticActivity = null;
	
	// Google Store Items
	protected ArrayList<String> googleConsumables = null;

	private static Handler handler = null;
	
	private static ProgressDialog activityIndicatorDialog = null;
	/**
	 * Any message hides the dialog; the message code is not examined.
	 */
	private static Handler activityIndicatorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(activityIndicatorDialog != null) {
                activityIndicatorDialog.hide();
            }
        }
    };
    		
    public int widthOverride() { return -1; }
    public int heightOverride() { return -1; }
	
    /**
     * Configuration hooks for subclasses. An empty getFlurryID makes onCreate skip that helper,
     * and the other helper is created only when both getTapjoyAppID and getTapjoySecretKey are
     * non-empty.
     */
    public String getGooglePublicKey() { return ""; }
    /**
     * Returns the subclass's consumable list only when the manifest store is exactly "google"; any
     * other value, or a missing store, gives null.
     */
    public ArrayList<String> getGoogleConsumables() { return ("google".equals(storeType)) ? googleConsumables : null; }
    
    public long getApkExpansionFileSize() { return 0; }
    
    public String getFlurryID() { return ""; }
    
    public String getTapjoyAppID() { return ""; }
    public String getTapjoySecretKey() { return ""; }
    	    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The view is built first because audio, network and both Google helpers receive it in
    	// their constructors.
    	super.onCreate(savedInstanceState);
    	
    	// Create the main instances
    	view = new GGView(getApplication(), this);
    	prefs = new GGUserPrefs(this);
        textRender = new GGTextRender(getApplication());
    	audio = new GGAudio(getApplication(), view);
    	network = new GGNetwork(getApplication(), view);
    	googleServices = new GGGoogleServices(this, view);
    	googleStore = new GGGoogleStore(this, view);
    	
    	// Published only after all helpers are built; quitApp and showActivityIndicator depend on
    	// it being set.
    	staticActivity = this;
    	
    	handler = new Handler(Looper.getMainLooper());
    	
    	// Created once per activity; showActivityIndicator returns immediately until this
    	// assignment has run.
    	activityIndicatorDialog = new ProgressDialog(this);
        
        try {
            PackageManager manager = getPackageManager();
            // GET_META_DATA is required for info.metaData to be filled; without it, or with no
            // meta-data in the manifest, metaData is null and the catch below logs the failure
            // while storeType keeps its previous value.
            ApplicationInfo info = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            GGActivity.storeType = info.metaData.getString("store");
            GGLog.Verbose(TAG, "store is " + GGActivity.storeType);
        } catch (Exception e) {
            GGLog.Error(TAG, "Failed to get store value from manifest file: " + e.toString());
        }
        
        if (!getFlurryID().isEmpty()) {
            flurry = new GGFlurry(this);
        }
        
        setContentView(view);
        
        if (!getTapjoyAppID().isEmpty() && !getTapjoySecretKey().isEmpty()) {
            tapjoy = new GGTapjoy(this, view, getTapjoyAppID(), getTapjoySecretKey());
        }
    }
    
    @Override
    protected void onStop() {
    	if (apkExtension != null) {
    		apkExtension.onStop();
    	}
    	
    	super.onStop();
    	view.onStop();
    	googleServices.onStop();
        if (flurry != null) {
            flurry.onStop();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        view.onStart();
        googleServices.onStart();
        if (flurry != null) {
            flurry.onStart();
        }
        if (tapjoy != null) {
            tapjoy.onStart();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
        audio.onPause();
        if (tapjoy != null) {
            tapjoy.onPause();
        }
    }
    
    @Override
    protected void onResume() {
    	if (apkExtension != null) {
    		apkExtension.onResume();
    	}
    	
        super.onResume();
        view.onResume();
        audio.onResume();
        if (tapjoy != null) {
            tapjoy.onResume();
        }
    }
    
    @Override
    protected void onDestroy() {
    	if (apkExtension != null) {
    		apkExtension.onDestroy();
    	}
    	
    	network.onDestroy();
    	view.onDestroy();
    	audio.onDestroy();
    	prefs.onDestroy();
    	textRender.onDestroy();
    	googleServices.onDestroy();
    	googleStore.onDestroy();
    	
    	// Cleared before the optional helpers are destroyed; from here on quitApp returns at once.
    	staticActivity = null;
    	
    	if (flurry != null) {
    		flurry.onDestroy();
    	}
        if (tapjoy != null) {
            tapjoy.onDestroy();
        }
    	
        if (activityIndicatorDialog != null) {
        	activityIndicatorDialog.dismiss();
        }
    	
    	super.onDestroy();
    	// Ends the process once the activity is destroyed, so static state such as storeType, the
    	// shared dialog and the static audio pools starts from scratch on the next launch.
    	System.exit(0);
    }
    
    @Override 
    public void onBackPressed() {
    	// The press goes only to the view and super is not called, so the default behaviour of
    	// finishing the activity does not happen here.
    	view.onBackPressed();
    }
    
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent result) {
    	googleServices.onActivityResult(requestCode, resultCode, result);
        // googleServices always sees the result; the store helper returns true when it consumed
        // it, and only otherwise does the base implementation receive it.
        boolean isActivity = googleStore.onActivityResult(requestCode, resultCode, result);
        if (!isActivity) {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }
    
    /**
     * Can be called from any thread, since the dialog is built inside runOnUiThread. The positive
     * button finishes the activity, which leads on to onDestroy and System.exit.
     */
    public static void quitApp() {
    	if (staticActivity == null) return;
    	
	    staticActivity.runOnUiThread(new Runnable() {
	        @Override
			public void run() {
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(staticActivity);
		        Context ctx = staticActivity.getApplication();
		        // Labels come from string resources looked up by name; a name with no matching
		        // resource yields null for that label.
		        dialog.setTitle(getStringResource(ctx, "quit_title"));
		        dialog.setMessage(getStringResource(ctx, "quit_message"));
		        dialog.setPositiveButton( getStringResource(ctx, "quit_yes"), new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int result) {
		                if (result == DialogInterface.BUTTON_POSITIVE) {
		                	staticActivity.finish();
		                }
		            }
		        } );
		        dialog.setNegativeButton(getStringResource(ctx, "quit_no"),null);
		        dialog.show();				
			}
		});
    }
    
    /**
     * Does nothing until onCreate has created the dialog. Showing posts to the indicator handler
     * and hiding sends message 0 to it, which hides the dialog but keeps it for reuse, so both
     * run on its thread in the order they were asked for.
     */
    public static void showActivityIndicator(boolean show) {
    	if (activityIndicatorDialog == null) return;
    	
    	if (show) {
	        if (staticActivity != null) {
    				activityIndicatorHandler.post(new Runnable() {
    		            @Override
    		            public void run() {
    		                String msg = getStringResource(staticActivity.getApplication(), "please_wait");
    		                activityIndicatorDialog.setMessage(msg);
    		            	activityIndicatorDialog.setCancelable(false);
    		                activityIndicatorDialog.show();
    		            }
    		        });
	    	}
    	} else {
    		activityIndicatorHandler.sendEmptyMessage(0);
    	}
    }
    

    /**
     * Resolves the name as a string resource of the context's own package; returns null when ctx
     * is null or getIdentifier returns 0, e.g. "quit_title" with no such resource gives null.
     */
    public static String getStringResource(Context ctx, String ID) {
    	String text = null;
    	if (ctx != null) {
	    	int rid = ctx.getResources().getIdentifier(ID, "string", ctx.getPackageName());
	    	if (rid != 0) {
	    		text = (String)ctx.getResources().getText(rid);
	    	}
    	}
    	return text;
    }
    
    /**
     * Returns 0 when the package lookup throws, and getAPKExpansionVersionCode passes that 0 on
     * unchanged by default.
     */
    public int getVersionCode() {
    	int versionCode = 0;
    	try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionCode = pInfo.versionCode;
    	} catch (Exception e) {
    		GGLog.Error(TAG, "Version code not found in page info! " + e.toString());
    	}
    	return versionCode;
    }
    
    /**
     * Falls back to the literal "ERROR" only when the lookup throws.
     */
    public String getVersionName() {
        String versionName = "ERROR";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            GGLog.Error(TAG, "Version code not found in page info! " + e.toString());
        }
        return versionName;
    }
    
    public boolean obbUseZip() { return true; }
    
    public int getAPKExpansionVersionCode() {
    	return getVersionCode(); // Default implementation uses the standard version code
    }
}
