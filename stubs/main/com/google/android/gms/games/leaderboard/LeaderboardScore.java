package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/** Stand-in for a Play games leaderboard entry: its holder, rank and raw score. */
public class LeaderboardScore
{
	private final Player mScoreHolder;
	private final long mRank;
	private final long mRawScore;

	public LeaderboardScore(Player ScoreHolder, long Rank, long RawScore)
	{
		mScoreHolder = ScoreHolder;
		mRank = Rank;
		mRawScore = RawScore;
	}

	public Player getScoreHolder()
	{
		return mScoreHolder;
	}

	public String getScoreHolderDisplayName()
	{
		return mScoreHolder.getDisplayName();
	}

	public long getRank()
	{
		return mRank;
	}

	public long getRawScore()
	{
		return mRawScore;
	}
}
