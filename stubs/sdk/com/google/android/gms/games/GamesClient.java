/*
 * Stand-in for the Play Games services client: GamesClient. Whether the player is signed in to the
 * service (signedIn) and the game's achievements (achievements, keyed by ID) are service-side state
 * that a run sets and reads back. Answers are posted on the main looper.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GamesClient
{
	public static final int STATUS_OK = 0;
	public static final String ACTION_SIGN_IN = "games.stand-in.SIGN_IN";
	public static final String ACTION_ACHIEVEMENTS = "games.stand-in.ACHIEVEMENTS";

	public static boolean signedIn = false;
	public static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

	/**
	 * onConnectionFailed gets the sign-in screen intent to start for result, or null when there is
	 * no resolution.
	 */
	public interface ConnectionListener
	{
		void onConnected();
		void onConnectionFailed(Intent resolution);
	}

	private final ConnectionListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected = false;

	public GamesClient(ConnectionListener listener)
	{
		this.listener = listener;
	}

	public void connect()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (signedIn) {
					connected = true;
					listener.onConnected();
				} else {
					listener.onConnectionFailed(new Intent(ACTION_SIGN_IN));
				}
			}
		});
	}

	public void disconnect()
	{
		connected = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void loadAchievements(final OnAchievementsLoadedListener loadedListener, boolean forceReload)
	{
		final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(achievements.values()));
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadedListener.onAchievementsLoaded(STATUS_OK, buffer);
			}
		});
	}

	public void unlockAchievement(String id)
	{
		Achievement a = achievements.get(id);
		if (a != null) {
			achievements.put(id, new Achievement(id, a.getType(), a.getTotalSteps(), a.getCurrentSteps(), Achievement.STATE_UNLOCKED));
		}
	}

	/**
	 * Steps never go down and stop at the total; reaching the total unlocks the achievement.
	 */
	public void setAchievementSteps(String id, int numSteps)
	{
		Achievement a = achievements.get(id);
		if (a != null) {
			int steps = Math.max(a.getCurrentSteps(), Math.min(numSteps, a.getTotalSteps()));
			int state = (steps >= a.getTotalSteps()) ? Achievement.STATE_UNLOCKED : a.getState();
			achievements.put(id, new Achievement(id, a.getType(), a.getTotalSteps(), steps, state));
		}
	}

	public Intent getAchievementsIntent()
	{
		return new Intent(ACTION_ACHIEVEMENTS);
	}
}
