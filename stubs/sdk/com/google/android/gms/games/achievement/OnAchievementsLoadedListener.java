/*
 * Stand-in for the Play Games services client: OnAchievementsLoadedListener, the answer to
 * GamesClient.loadAchievements.
 */
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener
{
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
