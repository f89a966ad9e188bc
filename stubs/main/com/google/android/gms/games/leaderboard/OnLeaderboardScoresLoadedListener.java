package com.google.android.gms.games.leaderboard;

/** Stand-in for Play games' leaderboard scores load listener. */
public interface OnLeaderboardScoresLoadedListener
{
	void onLeaderboardScoresLoaded(int StatusCode, LeaderboardBuffer Leaderboard, LeaderboardScoreBuffer Scores);
}
