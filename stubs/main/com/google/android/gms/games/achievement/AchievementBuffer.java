package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.List;

/** Stand-in for Play games' achievement buffer: the achievements of one load. */
public class AchievementBuffer
{
	private List<Achievement> mItems;

	public AchievementBuffer(List<Achievement> Items)
	{
		mItems = Items;
	}

	public int getCount()
	{
		return mItems.size();
	}

	public Achievement get(int Index)
	{
		return mItems.get(Index);
	}

	/** Releases the achievements; the buffer is empty after it. */
	public void close()
	{
		// Only swaps in an empty list, unlike the library, where close releases the buffer's data
		// holder.
		mItems = Collections.emptyList();
	}
}
