package com.google.android.gms.games.leaderboard;

/** Stand-in for Play games' leaderboard buffer; the game reads nothing from it. */
public class LeaderboardBuffer
{
}
