/*
 * Stand-in for the Play Games services client: Achievement, one achievement as the service holds
 * it. totalSteps and currentSteps matter only for TYPE_INCREMENTAL.
 */
package com.google.android.gms.games.achievement;

public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String id;
	private final int type;
	private final int totalSteps;
	private final int currentSteps;
	private final int state;

	public Achievement(String id, int type, int totalSteps, int currentSteps, int state)
	{
		this.id = id;
		this.type = type;
		this.totalSteps = totalSteps;
		this.currentSteps = currentSteps;
		this.state = state;
	}

	public String getAchievementId() { return id; }
	public int getType() { return type; }
	public int getTotalSteps() { return totalSteps; }
	public int getCurrentSteps() { return currentSteps; }
	public int getState() { return state; }
}
