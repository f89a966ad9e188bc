package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.AccountClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play games' GamesClient, over the in-process PlayGamesService: it connects for the
 * device's Google account and answers each call through its listener on the main thread, later.
 */
public final class GamesClient extends AccountClient
{
	public static final int STATUS_OK = 0;
	/** The answer for an achievement id that the game does not define. */
	public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
	private static final int PAGE_DIRECTION_NEXT = 0;

	public static class Builder
	{
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context Context, ConnectionCallbacks Callbacks, OnConnectionFailedListener FailedListener)
		{
			mContext = Context;
			mCallbacks = Callbacks;
			mFailedListener = FailedListener;
		}

		/** The stand-in shows no popups. */
		public Builder setGravityForPopups(int Gravity)
		{
			return this;
		}

		/** Every scope is granted with the account. */
		public Builder setScopes(String... Scopes)
		{
			return this;
		}

		public GamesClient create()
		{
			return new GamesClient(mContext, mCallbacks, mFailedListener);
		}
	}

	private GamesClient(Context Context, ConnectionCallbacks Callbacks, OnConnectionFailedListener FailedListener)
	{
		super(Context, Callbacks, FailedListener);
	}

	/** Signs the device's account out: the next connect needs the sign-in screen. */
	public void signOut(OnSignOutCompleteListener Listener)
	{
		sSignedOut = true;
		answer(Listener::onSignOutComplete);
	}

	public String getCurrentAccountName()
	{
		return mAccountName;
	}

	public Player getCurrentPlayer()
	{
		if (!isConnected())
			throw new IllegalStateException("GamesClient must be connected.");
		return PlayGamesService.localPlayer(mAccountName);
	}

	public String getCurrentPlayerId()
	{
		return getCurrentPlayer().getPlayerId();
	}

	public void unlockAchievementImmediate(final OnAchievementUpdatedListener Listener, final String AchievementId)
	{
		final int Status = PlayGamesService.unlock(AchievementId) ? STATUS_OK : STATUS_ACHIEVEMENT_UNKNOWN;
		answer(() -> Listener.onAchievementUpdated(Status, AchievementId));
	}

	public void loadAchievements(final OnAchievementsLoadedListener Listener)
	{
		final AchievementBuffer Buffer = new AchievementBuffer(PlayGamesService.achievements());
		answer(() -> Listener.onAchievementsLoaded(STATUS_OK, Buffer));
	}

	public Intent getAchievementsIntent()
	{
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public Intent getLeaderboardIntent(String LeaderboardId)
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", LeaderboardId);
	}

	public Intent getAllLeaderboardsIntent()
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public void submitScore(String LeaderboardId, long Score)
	{
		PlayGamesService.submitScore(LeaderboardId, getCurrentPlayerId(), Score);
	}

	public void loadTopScores(OnLeaderboardScoresLoadedListener Listener, String LeaderboardId, int Span, int Collection, int MaxResults)
	{
		// Span is ignored in this stub, so every score counts for every time span, while Play
		// games keep separate daily, weekly and all-time tables.
		page(Listener, LeaderboardId, Collection, ranked(LeaderboardId, Collection), 0, MaxResults);
	}

	/** The page next to (or before) the one that the buffer holds. */
	public void loadMoreScores(OnLeaderboardScoresLoadedListener Listener, LeaderboardScoreBuffer Buffer, int MaxResults, int PageDirection)
	{
		int Start = PageDirection == PAGE_DIRECTION_NEXT ? Buffer.mOffset + Buffer.getCount() : Math.max(0, Buffer.mOffset - MaxResults);
		page(Listener, Buffer.mLeaderboardId, Buffer.mCollection, ranked(Buffer.mLeaderboardId, Buffer.mCollection), Start, MaxResults);
	}

	/** Up to MaxResults entries around the local player, or from the top when the player has no score. */
	public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener Listener, String LeaderboardId, int Span, int Collection, int MaxResults)
	{
		// Span is ignored here as well, so the page is cut from the one table that holds all of
		// the leaderboard's scores.
		List<LeaderboardScore> Ranked = ranked(LeaderboardId, Collection);
		String LocalPlayerId = getCurrentPlayerId();
		int Position = -1;
		for (int Index = 0; Index < Ranked.size(); Index++)
		{
			if (Ranked.get(Index).getScoreHolder().getPlayerId().equals(LocalPlayerId))
				Position = Index;
		}
		int Start = Position < 0 ? 0 : Math.max(0, Math.min(Position - MaxResults / 2, Ranked.size() - MaxResults));
		page(Listener, LeaderboardId, Collection, Ranked, Start, MaxResults);
	}

	private List<LeaderboardScore> ranked(String LeaderboardId, int Collection)
	{
		return PlayGamesService.ranked(LeaderboardId, Collection, getCurrentPlayerId());
	}

	private void page(final OnLeaderboardScoresLoadedListener Listener, String LeaderboardId, int Collection, List<LeaderboardScore> Ranked, int Start, int MaxResults)
	{
		List<LeaderboardScore> Page = new ArrayList<LeaderboardScore>(Ranked.subList(Math.min(Start, Ranked.size()), Math.min(Start + MaxResults, Ranked.size())));
		final LeaderboardScoreBuffer Buffer = new LeaderboardScoreBuffer(LeaderboardId, Collection, Start, Page);
		// The leaderboard buffer is always empty in this stub, while Play games fill it with the
		// leaderboard's own data, such as its name.
		answer(() -> Listener.onLeaderboardScoresLoaded(STATUS_OK, new LeaderboardBuffer(), Buffer));
	}
}
