/*
 * Stand-in for the Play Games services client: AchievementBuffer, the achievements as they were
 * when loaded. After close it holds nothing.
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer
{
	private List<Achievement> achievements;

	public AchievementBuffer(List<Achievement> achievements)
	{
		this.achievements = achievements;
	}

	public int getCount() { return achievements.size(); }
	public Achievement get(int i) { return achievements.get(i); }

	public void close()
	{
		achievements = null;
	}
}
