/*
 * setup creates the games client only when its bit is requested; beginUserInitiatedSignIn then
 * connects it, and the client answers through onConnected or onConnectionFailed. A failed
 * user-started connection that offers a resolution opens the sign-in screen, whose answer either
 * connects again or reports failure. Two flags carry state across these calls: userInitiated lets
 * the screen open once, and reconnectOnStart remembers a success until a failure clears it.
 */
package com.talnera.ggengine.googleservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;
import com.talnera.ggengine.GGActivity;
import com.talnera.ggengine.GGLog;

/**
 * Signs the player in to the games service. Connection answers arrive on the main looper. Once
 * signed in, the client is disconnected on stop and connected again on start.
 */
public class GSHelper implements GamesClient.ConnectionListener
{
	public interface GSHelperListener
	{
		void onSignInSucceeded();
		void onSignInFailed();
	}

	public static final int CLIENT_GAMES = 1;
	/**
	 * Request code of the sign-in screen; its answer comes back through onActivityResult.
	 */
	private static final int RC_SIGN_IN = 9001;

	private Activity activity;
	private GSHelperListener listener = null;
	private GamesClient gamesClient = null;
	private boolean debugLog = false;
	private String debugTag = "GSHelper";
	/**
	 * Set while a sign-in the user asked for may still show the sign-in screen.
	 */
	private boolean userInitiated = false;
	private boolean reconnectOnStart = false;

	public GSHelper(Activity activity)
	{
		this.activity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag)
	{
		debugLog = enabled;
		debugTag = tag;
	}

	private void debugLog(String message)
	{
		if (debugLog) {
			GGLog.Debug(debugTag, message);
		}
	}

	public void setup(GSHelperListener listener, int clients, String... scopes)
	{
		this.listener = listener;
		// clients is a bit set; without CLIENT_GAMES the client stays null and isSignedIn returns
		// false.
		if ((clients & CLIENT_GAMES) != 0) {
			gamesClient = new GamesClient(this);
		}
	}

	public GamesClient getGamesClient()
	{
		return gamesClient;
	}

	public boolean isSignedIn()
	{
		return gamesClient != null && gamesClient.isConnected();
	}

	public void beginUserInitiatedSignIn()
	{
		debugLog("beginUserInitiatedSignIn()");
		if (isSignedIn()) {
			listener.onSignInSucceeded();
			return;
		}
		userInitiated = true;
		gamesClient.connect();
	}

	public void onStart(Activity activity)
	{
		this.activity = activity;
		// Set only after a successful connection, so a player who never signed in is not connected
		// on start.
		if (reconnectOnStart) {
			debugLog("onStart: reconnecting");
			gamesClient.connect();
		}
	}

	public void onStop()
	{
		if (gamesClient != null) {
			gamesClient.disconnect();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode != RC_SIGN_IN) {
			return;
		}
		debugLog(String.format("sign-in screen answered %d", resultCode));
		// A second connect follows RESULT_OK; userInitiated is already false, so if it fails too
		// the screen does not reopen.
		if (resultCode == Activity.RESULT_OK) {
			gamesClient.connect();
		} else {
			signInFailed();
		}
	}

	@Override
	public void onConnected()
	{
		debugLog("connected");
		userInitiated = false;
		reconnectOnStart = true;
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(Intent resolution)
	{
		// Only the first failure of a user-started sign-in opens the screen, and the flag is
		// cleared before starting it.
		if (userInitiated && resolution != null) {
			debugLog("connection failed, starting the sign-in screen");
			userInitiated = false;
			activity.startActivityForResult(resolution, RC_SIGN_IN);
			return;
		}
		debugLog("connection failed");
		signInFailed();
	}

	private void signInFailed()
	{
		userInitiated = false;
		reconnectOnStart = false;
		listener.onSignInFailed();
	}

	public String getStringResource(Context ctx, String name)
	{
		return GGActivity.getStringResource(ctx, name);
	}
}
