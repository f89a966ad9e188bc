package com.synorex.engine;

import com.synorex.ue3game.UE3JavaApp;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game's native engine library: a Robolectric shadow of UE3JavaApp that replaces
 * the library load and implements every NativeCallback_* by printing one line, its name and its
 * arguments (arrays spelled out, byte arrays as text, line breaks as \n). Each line printed, these
 * and the runner's, is kept in Lines for the tests.
 */
@Implements(UE3JavaApp.class)
public class ShadowUE3JavaApp extends ShadowActivity
{
	public static final List<String> Lines = new CopyOnWriteArrayList<String>();

	/**
	 * Robolectric runs this empty body in place of UE3JavaApp's whole static initializer, so
	 * nothing that initializer does on a device, including any static field it sets, happens here.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	static void call(String Name, Object... Args)
	{
		StringBuilder Line = new StringBuilder(Name);
		for (Object Arg : Args)
			Line.append(' ').append(spell(Arg));
		print(Line.toString().replace("\n", "\\n"));
	}

	public static void print(String Line)
	{
		Lines.add(Line);
		System.out.println(Line);
	}

	private static String spell(Object Arg)
	{
		if (Arg instanceof byte[])
			return "\"" + new String((byte[]) Arg, StandardCharsets.UTF_8) + "\"";
		if (Arg == null || !Arg.getClass().isArray())
			return String.valueOf(Arg);
		StringJoiner Items = new StringJoiner(", ", "[", "]");
		for (int Index = 0; Index < Array.getLength(Arg); Index++)
			Items.add(String.valueOf(Array.get(Arg, Index)));
		return Items.toString();
	}

	@Implementation
	protected void NativeCallback_BlackNetResponse(int Owner, String Response)
	{
		call("NativeCallback_BlackNetResponse", Owner, Response);
	}

	@Implementation
	protected static void NativeCallback_GPSOnLoginChanged(boolean bLoggedIn, String PlayerId, String PlayerName)
	{
		call("NativeCallback_GPSOnLoginChanged", bLoggedIn, PlayerId, PlayerName);
	}

	@Implementation
	protected static void NativeCallback_GPSOnAchievementUpdated(boolean bSuccess, int AchievementId)
	{
		call("NativeCallback_GPSOnAchievementUpdated", bSuccess, AchievementId);
	}

	@Implementation
	protected static void NativeCallback_GPSOnAchievementsRead(int[] Ids, String[] Names, String[] Descriptions, boolean[] bUnlocked, boolean[] bHidden)
	{
		call("NativeCallback_GPSOnAchievementsRead", Ids, Names, Descriptions, bUnlocked, bHidden);
	}

	@Implementation
	protected static void NativeCallback_GPSOnLeaderboardScoresRead(int LeaderboardId, String[] Players, int[] Ranks, long[] Scores)
	{
		call("NativeCallback_GPSOnLeaderboardScoresRead", LeaderboardId, Players, Ranks, Scores);
	}

	@Implementation
	protected static void NativeCallback_GPSOnListFiles(String[] FileIds, String[] FileNames)
	{
		call("NativeCallback_GPSOnListFiles", FileIds, FileNames);
	}

	@Implementation
	protected static void NativeCallback_GPSOnReadFile(int FileIndex, String FileId, byte[] FileData)
	{
		call("NativeCallback_GPSOnReadFile", FileIndex, FileId, FileData);
	}

	@Implementation
	protected static void NativeCallback_GPSOnCreateFile(int FileIndex, String FileId)
	{
		call("NativeCallback_GPSOnCreateFile", FileIndex, FileId);
	}

	@Implementation
	protected static void NativeCallback_GPSOnWriteFile(int FileIndex, String FileId)
	{
		call("NativeCallback_GPSOnWriteFile", FileIndex, FileId);
	}

	@Implementation
	protected static void NativeCallback_RemoteNotificationReceived(String Message, String[] Keys, String[] Values)
	{
		call("NativeCallback_RemoteNotificationReceived", Message, Keys, Values);
	}

	@Implementation
	protected static void NativeCallback_RemoteNotificationsRegistrationDone(boolean bSuccess, String RegistrationId)
	{
		call("NativeCallback_RemoteNotificationsRegistrationDone", bSuccess, RegistrationId);
	}
}
