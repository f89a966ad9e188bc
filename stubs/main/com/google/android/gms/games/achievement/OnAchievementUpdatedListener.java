package com.google.android.gms.games.achievement;

/** Stand-in for Play games' achievement update listener. */
public interface OnAchievementUpdatedListener
{
	void onAchievementUpdated(int StatusCode, String AchievementId);
}
