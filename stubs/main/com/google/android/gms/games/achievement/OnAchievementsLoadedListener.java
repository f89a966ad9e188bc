package com.google.android.gms.games.achievement;

/** Stand-in for Play games' achievements load listener. */
public interface OnAchievementsLoadedListener
{
	void onAchievementsLoaded(int StatusCode, AchievementBuffer Buffer);
}
