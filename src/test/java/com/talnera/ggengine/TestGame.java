/*
 * A GGActivity whose settings come from static fields that a test sets before building it; each
 * override returns its field. reset puts every field back to its starting value and clears
 * ShadowGGLib's recorded calls. onCreate runs GGActivity's setup first, then hands over the
 * consumables list and, only when expansion is set, creates a GGAPKExtension bound to Downloader.
 */
package com.talnera.ggengine;

import java.util.ArrayList;

/** A game's activity, with the settings each test gives it. */
public class TestGame extends GGActivity {
	static int width = -1;
	static int height = -1;
	static String flurryID = "";
	static String tapjoyAppID = "";
	static String tapjoySecretKey = "";
	static String publicKey = "";
	static ArrayList<String> consumables = null;
	static boolean expansion = false;
	static boolean useZip = true;
	static long expansionSize = 0;

	/** The game's expansion file downloader service. */
	public static class Downloader extends android.app.Service {
		@Override
		public android.os.IBinder onBind(android.content.Intent intent) { return null; }
	}

	static void reset() {
		width = height = -1;
		flurryID = tapjoyAppID = tapjoySecretKey = publicKey = "";
		consumables = null;
		expansion = false;
		useZip = true;
		expansionSize = 0;
		// Clearing here means a test that resets before building the activity reads only that
		// activity's native calls.
		ShadowGGLib.clear();
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		googleConsumables = consumables;
		if (expansion) apkExtension = new GGAPKExtension(this, view, Downloader.class);
	}

	@Override public int widthOverride() { return width; }
	@Override public int heightOverride() { return height; }
	@Override public String getFlurryID() { return flurryID; }
	@Override public String getTapjoyAppID() { return tapjoyAppID; }
	@Override public String getTapjoySecretKey() { return tapjoySecretKey; }
	@Override public String getGooglePublicKey() { return publicKey; }
	@Override public long getApkExpansionFileSize() { return expansionSize; }
	@Override public boolean obbUseZip() { return useZip; }
}
