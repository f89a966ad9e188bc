package com.google.android.gms.games;

/** Stand-in for a Play games player: an id and a display name. */
public class Player
{
	private final String mPlayerId;
	private final String mDisplayName;

	public Player(String PlayerId, String DisplayName)
	{
		mPlayerId = PlayerId;
		mDisplayName = DisplayName;
	}

	public String getPlayerId()
	{
		return mPlayerId;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}
}
