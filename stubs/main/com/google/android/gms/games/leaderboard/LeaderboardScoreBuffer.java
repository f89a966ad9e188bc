package com.google.android.gms.games.leaderboard;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Play games' score buffer: one page of a leaderboard collection, which remembers
 * where it stands so that the next page can follow it.
 */
public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore>
{
	/**
	 * These public fields are not on the Play games buffer; the stub adds them so the next page
	 * can follow.
	 */
	public final String mLeaderboardId;
	public final int mCollection;
	/** Position, from 0, of the page's first entry in the ranked collection. */
	public final int mOffset;
	private final List<LeaderboardScore> mItems;

	public LeaderboardScoreBuffer(String LeaderboardId, int Collection, int Offset, List<LeaderboardScore> Items)
	{
		mLeaderboardId = LeaderboardId;
		mCollection = Collection;
		mOffset = Offset;
		mItems = Items;
	}

	public int getCount()
	{
		return mItems.size();
	}

	public LeaderboardScore get(int Index)
	{
		return mItems.get(Index);
	}

	public Iterator<LeaderboardScore> iterator()
	{
		return mItems.iterator();
	}
}
