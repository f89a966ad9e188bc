/*
 * Checks the Play Games side. Each test starts signed in, feeds in engine lines and activity
 * results, and compares the native callback lines recorded by ShadowUE3JavaApp. Achievements,
 * players, friends and scores are seeded into PlayGamesService before the calls. The expectations
 * fix the id mapping: engine achievement index n is reported as n + 1, a service achievement the
 * app does not know is reported as 0, and leaderboard 1 maps to LEADERBOARD_01 while 9 fails.
 */
package com.synorex.ue3game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.games.PlayGamesService;
import com.synorex.engine.EngineRunner;
import com.synorex.engine.ShadowUE3JavaApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
	static final String LOGGED_IN = "NativeCallback_GPSOnLoginChanged true player@example.com player";
	static final String LOGGED_OUT = "NativeCallback_GPSOnLoginChanged false  ";
	static final String SCORES_FAILED = "NativeCallback_GPSOnLeaderboardScoresRead -1 null null null";
	static final String ACHIEVEMENT_01 = "CgkI0achievement01", ACHIEVEMENT_02 = "CgkI0achievement02", LEADERBOARD_01 = "CgkI0leaderboard01";
	final EngineRunner Engine = new EngineRunner();
	final List<String> Lines = ShadowUE3JavaApp.Lines;

	@Before
	public void startSignedIn() throws Exception
	{
		EngineRunner.addAccount(EngineRunner.ACCOUNT);
		Engine.start(null);
		Engine.run("PlayServicesSupport.Initialize true true false");
		Engine.run("PlayServicesSupport.Login");
	}

	void run(String... EngineLines) throws Exception
	{
		for (String Line : EngineLines)
			Engine.run(Line);
	}

	String last()
	{
		return Lines.get(Lines.size() - 1);
	}

	@Test
	public void loginConnectsEachClientAndReportsThePlayer()
	{
		assertEquals(Arrays.asList(LOGGED_IN), Lines);
	}

	@Test
	public void logoutThenLoginGoesThroughSignInWhichRetriesRunningQueuedLoadsOrGivesUp() throws Exception
	{
		PlayGamesService.addAchievement(ACHIEVEMENT_01, "First", "", false);
		// First round: Logout then Login opens the sign-in screen with request code 9001.
		// ReadAchievements waits in the queue, and the OK result signs in and then runs it.
		run("PlayServicesSupport.Logout", "PlayServicesSupport.Login", "PlayServicesSupport.ReadAchievements", "result 9001 OK");
		// Second round: a cancelled sign-in reports a logout and then shows the error dialog.
		run("PlayServicesSupport.Logout", "PlayServicesSupport.Login", "result 9001 CANCELED");
		assertEquals(Arrays.asList(LOGGED_IN, LOGGED_OUT, "activity com.google.android.gms.common.SIGN_IN 9001", LOGGED_IN,
			"NativeCallback_GPSOnAchievementsRead [1] [First] [] [false] [false]",
			LOGGED_OUT, "activity com.google.android.gms.common.SIGN_IN 9001", LOGGED_OUT, "dialog Google Play services has a problem. Please try again."), Lines);
	}

	@Test
	public void logoutCancelsLoadsQueuedWhileSigningIn() throws Exception
	{
		run("PlayServicesSupport.Logout", "PlayServicesSupport.Login", "PlayServicesSupport.ReadAchievements", "PlayServicesSupport.ReadLeaderboardLocalScores 1 5");
		Lines.clear();
		run("PlayServicesSupport.Logout");
		// Queued loads are answered as failures after the logout line: null arrays for
		// achievements, and leaderboard id -1 for scores.
		assertEquals(Arrays.asList(LOGGED_OUT, "NativeCallback_GPSOnAchievementsRead null null null null null", SCORES_FAILED), Lines);
	}

	@Test
	public void onStartSignsInAgainAfterLoginButNotAfterLogout() throws Exception
	{
		run("stop", "start", "PlayServicesSupport.Logout", "stop", "start");
		// The first stop and start reconnects. After Logout, start stays signed out and adds no
		// line.
		assertEquals(Arrays.asList(LOGGED_IN, LOGGED_IN, LOGGED_OUT), Lines);
	}

	@Test
	public void unlockIsReportedAndCachedThenResubmittedUntilTheServiceHasIt() throws Exception
	{
		PlayGamesService.addAchievement(ACHIEVEMENT_01, "First", "", false);
		PlayGamesService.addAchievement(ACHIEVEMENT_02, "Second", "", false);
		SharedPreferences Cache = Engine.App.get().getSharedPreferences("CachedAchievements", 0);
		// Unlock 0 is sent while connected and is reported. Unlock 1 comes after stop, so it is
		// only cached, and start reconnects without reporting it.
		run("PlayServicesSupport.UnlockAchievement 0 100", "stop", "PlayServicesSupport.UnlockAchievement 1 100", "start");
		assertEquals(Arrays.asList(LOGGED_IN, "NativeCallback_GPSOnAchievementUpdated true 1", LOGGED_IN), Lines);
		assertTrue(Cache.getBoolean(ACHIEVEMENT_01, false) && Cache.getBoolean(ACHIEVEMENT_02, false));

		run("PlayServicesSupport.ReadAchievements");
		// The read resubmits the cached ACHIEVEMENT_02 and clears ACHIEVEMENT_01, which the
		// service already had. ACHIEVEMENT_02 stays cached until a later read confirms it.
		assertEquals("NativeCallback_GPSOnAchievementUpdated true 2", last());
		assertFalse(Cache.getBoolean(ACHIEVEMENT_01, true));
		assertTrue(Cache.getBoolean(ACHIEVEMENT_02, false));
		run("PlayServicesSupport.ReadAchievements");
		assertFalse(Cache.getBoolean(ACHIEVEMENT_02, true));
		assertTrue(last().startsWith("NativeCallback_GPSOnAchievementsRead"));
	}

	@Test
	public void achievementsReadMapsIdsBothWays() throws Exception
	{
		PlayGamesService.addAchievement(ACHIEVEMENT_02, "Second", "Do two", false);
		PlayGamesService.addAchievement("unknown", "Secret", "Hidden one", true);
		run("PlayServicesSupport.ReadAchievements", "PlayServicesSupport.ReadLeaderboardPlayerScore 9", "PlayServicesSupport.UnlockAchievement 99 100");
		// ACHIEVEMENT_02 comes back as 2 and the unknown one as 0. Leaderboard 9 fails, and unlock
		// 99 produces no line at all.
		assertEquals(Arrays.asList(LOGGED_IN, "NativeCallback_GPSOnAchievementsRead [2, 0] [Second, Secret] [Do two, Hidden one] [false, false] [false, true]", SCORES_FAILED), Lines);
	}

	@Test
	public void showCallsStartTheGamesScreens() throws Exception
	{
		run("PlayServicesSupport.ShowAchievements", "PlayServicesSupport.ShowLeaderboard 1", "PlayServicesSupport.ShowLeaderboards");
		// Each screen is started with its own request code, 9002 to 9004.
		assertEquals(Arrays.asList(LOGGED_IN, "activity com.google.android.gms.games.VIEW_ACHIEVEMENTS 9002",
			"activity com.google.android.gms.games.VIEW_LEADERBOARD_SCORES 9003", "activity com.google.android.gms.games.VIEW_LEADERBOARDS 9004"), Lines);
	}

	@Test
	public void leaderboardReadsAnswerFromTheSubmittedScores() throws Exception
	{
		String[] Others = { "ann", "bob", "cid" };
		long[] Scores = { 900, 700, 100 };
		for (int Index = 0; Index < Others.length; Index++)
		{
			PlayGamesService.addPlayer(Others[Index], Others[Index]);
			PlayGamesService.submitScore(LEADERBOARD_01, Others[Index], Scores[Index]);
		}
		PlayGamesService.addFriend("ann");
		run("PlayServicesSupport.SubmitLeaderboardScore 1 500", "PlayServicesSupport.ReadLeaderboardPlayerScore 1", "PlayServicesSupport.ReadLeaderboardFriendsScores 1",
			"PlayServicesSupport.ReadLeaderboardGlobalScores 1 2 2", "PlayServicesSupport.ReadLeaderboardLocalScores 1 3");
		// Worked through: the scores 900, 700, 500 (the player) and 100 rank ann 1, bob 2, player
		// 3 and cid 4. The friends read gives ann and the player ranked among friends, global 2 2
		// gives two entries starting at rank 2, and local 3 gives three entries centred on the
		// player.
		assertEquals(Arrays.asList(LOGGED_IN, "NativeCallback_GPSOnLeaderboardScoresRead 1 [player] [3] [500]",
			"NativeCallback_GPSOnLeaderboardScoresRead 1 [ann, player] [1, 2] [900, 500]", "NativeCallback_GPSOnLeaderboardScoresRead 1 [bob, player] [2, 3] [700, 500]",
			"NativeCallback_GPSOnLeaderboardScoresRead 1 [bob, player, cid] [2, 3, 4] [700, 500, 100]"), Lines);
	}

	@Test
	public void globalAndFriendsReadsPageOnPastTwentyFive() throws Exception
	{
		StringBuilder Friends = new StringBuilder(), Range = new StringBuilder();
		for (int Rank = 1; Rank <= 60; Rank++)
		{
			PlayGamesService.addPlayer("p" + Rank, "p" + Rank);
			PlayGamesService.submitScore(LEADERBOARD_01, "p" + Rank, 1000 - Rank);
			if (Rank <= 30)
			{
				PlayGamesService.addFriend("p" + Rank);
				Friends.append(Rank == 1 ? "" : ", ").append(Rank);
			}
			if (30 <= Rank && Rank < 40)
				Range.append(Rank == 30 ? "" : ", ").append(Rank);
		}
		// Scores 999 down to 940 fill ranks 1 to 60, and 30 of those players are friends. The
		// player's score of 1 is therefore 31st among friends, more than one page of 25.
		run("PlayServicesSupport.SubmitLeaderboardScore 1 1", "PlayServicesSupport.ReadLeaderboardFriendsScores 1");
		assertTrue(last().contains(" [" + Friends + ", 31] "));
		// Ten entries starting at rank 30 give ranks 30 to 39, crossing the 25-entry page
		// boundary.
		run("PlayServicesSupport.ReadLeaderboardGlobalScores 1 30 10");
		assertTrue(last().contains(" [" + Range + "] "));
	}

	@Test
	public void playerScoreFailsWhenTheCentredEntryIsAnotherPlayers() throws Exception
	{
		PlayGamesService.addPlayer("ann", "ann");
		PlayGamesService.submitScore(LEADERBOARD_01, "ann", 10);
		// ann holds the only score and the player has none, so the entry centred on the player is
		// ann's and the read fails.
		run("PlayServicesSupport.ReadLeaderboardPlayerScore 1");
		assertEquals(SCORES_FAILED, last());
	}
}
