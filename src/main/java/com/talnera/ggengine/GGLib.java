/*
 * Declares the JNI bridge to the native "game" library. Java calls into it for lifecycle,
 * rendering, input and resource setup, and plugins call back into it with store, HTTP, audio and
 * achievement results. Every method is static and native, so the class holds no state.
 */
package com.talnera.ggengine;

import android.content.res.AssetManager;

public class GGLib 
{
	/**
	 * Loads the native library when the class is first used, before any native method can be
	 * bound; if the library cannot be loaded, class initialization fails.
	 */
	static 
	{
		System.loadLibrary("game");
	}
	
	public static native void init(
		AssetManager aAndroidAssets,
		String apk_path,
		String obb_path,
		int width,
		int height,
		int rotation,
		String sysLang,
		String sysCountry,
		String deviceModel,
		String externalPath);
		
	public static native void start();
	public static native void stop();
	public static native void pause();
	public static native void resume();
	public static native void update();
	public static native void shutdown();
	public static native void backButton();
	public static native void touchEvent(long aTime, int aAction, float aX, float aY, int aId);
	public static native void onSurfaceCreated();
	public static native void onSurfaceChanged(int width, int height, int worldRotation);
	public static native void addResourcePath(String path);
	public static native void setZipResourcePath(String zip);

	// Plugin specific jni calls
	// Ad functionality
	public static native void tapjoyEarnedPoints(int points);
	public static native void tapjoyUpdatePoints(String currencyName, int pointTotal);

	// Audio
	public static native void mediaCompleteCallback(int sourceHandle);
	
	// Game specific achievement framework functions
	public static native void achievementDataUpdate(String achievementName, float percentComplete);

	// Networking Callback
	public static native void httpCompleteCallback(String url, byte[] response, int code, String message);

	// Store Framework not derived from plugginLib
	public static native void onStoreSetup();
	/**
	 * code is one of GGGoogleStore's result codes: 0 success, 1 failed, 2 restored. GGGoogleStore
	 * calls these store callbacks on the GL thread.
	 */
	public static native void onStorePurchaseResponse(int code, String id);
	/**
	 * floatValue is the parsed price; it is 0 when parsing failed or the item is unknown.
	 */
	public static native void onStoreItemResponse(String id, String title, String desc, String price, float floatValue, String currency_sym);

	// // definitions for non-java plugins
	public static native void gameCenterSignInSuccess();
	public static native void gameCenterSignInFail();
}
