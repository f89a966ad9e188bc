/*
 * Keeps the service's state in static fields shared by the whole process, so it outlives each test
 * until reset is called; game code reads achievements, players and rankings from here, not from
 * servers.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.AccountClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play games service behind GamesClient, held in the process: the game's
 * achievements and their states, the players, the local player's friends and each player's best
 * score on each leaderboard. A test's own calls add achievements, players, friends and scores.
 */
public final class PlayGamesService
{
	private static final Map<String, Achievement> sAchievements = new LinkedHashMap<String, Achievement>();
	private static final Map<String, Player> sPlayers = new HashMap<String, Player>();
	private static final Set<String> sFriends = new HashSet<String>();
	private static final Map<String, Map<String, Long>> sScores = new HashMap<String, Map<String, Long>>();

	/** Forgets everything, as a new game on a new device. */
	public static void reset()
	{
		sAchievements.clear();
		sPlayers.clear();
		sFriends.clear();
		sScores.clear();
		AccountClient.reset();
	}

	public static void addAchievement(String Id, String Name, String Description, boolean bHidden)
	{
		sAchievements.put(Id, new Achievement(Id, Name, Description, bHidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED));
	}

	public static void addPlayer(String Id, String DisplayName)
	{
		sPlayers.put(Id, new Player(Id, DisplayName));
	}

	/** Makes a player a friend of the local player, so that the social collection holds them. */
	public static void addFriend(String PlayerId)
	{
		sFriends.add(PlayerId);
	}

	/** Records a score, keeping the player's best. */
	public static void submitScore(String LeaderboardId, String PlayerId, long Score)
	{
		Map<String, Long> Scores = sScores.get(LeaderboardId);
		if (Scores == null)
		{
			Scores = new HashMap<String, Long>();
			sScores.put(LeaderboardId, Scores);
		}
		Long Best = Scores.get(PlayerId);
		// Always keeps the higher score, unlike Play games, where a leaderboard can rank smaller
		// scores as better.
		Scores.put(PlayerId, Best == null ? Score : Math.max(Best, Score));
	}

	/** The player of a Google account: its name is the account name before the '@'. */
	static Player localPlayer(String AccountName)
	{
		if (!sPlayers.containsKey(AccountName))
			addPlayer(AccountName, AccountName.split("@")[0]);
		return sPlayers.get(AccountName);
	}

	/** Unlocks an achievement; false for an id that the game does not define. */
	static boolean unlock(String Id)
	{
		Achievement Item = sAchievements.get(Id);
		if (Item == null)
			return false;
		sAchievements.put(Id, new Achievement(Id, Item.getName(), Item.getDescription(), Achievement.STATE_UNLOCKED));
		return true;
	}

	static List<Achievement> achievements()
	{
		return new ArrayList<Achievement>(sAchievements.values());
	}

	/**
	 * A collection ranked by score, highest first: every player with a score in the public one (0),
	 * the local player and friends in the social one (1).
	 */
	static List<LeaderboardScore> ranked(String LeaderboardId, int Collection, String LocalPlayerId)
	{
		List<Map.Entry<String, Long>> Entries = new ArrayList<Map.Entry<String, Long>>();
		Map<String, Long> Scores = sScores.get(LeaderboardId);
		if (Scores != null)
		{
			for (Map.Entry<String, Long> Entry : Scores.entrySet())
			{
				if (Collection == 0 || Entry.getKey().equals(LocalPlayerId) || sFriends.contains(Entry.getKey()))
					Entries.add(Entry);
			}
		}
		// Sorts highest first for every leaderboard, even one that Play games would order lowest
		// first.
		Entries.sort((A, B) -> Long.compare(B.getValue(), A.getValue()));
		List<LeaderboardScore> Ranked = new ArrayList<LeaderboardScore>();
		for (Map.Entry<String, Long> Entry : Entries)
			Ranked.add(new LeaderboardScore(sPlayers.get(Entry.getKey()), Ranked.size() + 1, Entry.getValue()));
		return Ranked;
	}
}
