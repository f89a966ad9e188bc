package com.synorex.engine;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesService;
import com.synorex.ue3game.UE3JavaApp;
import com.synorex.ue3game.UE3JavaGooglePlayServices;
import com.synorex.ue3game.UE3JavaRemoteNotifications;
import com.synorex.ue3game.UE3JavaServerConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the game's native engine at run time: starts UE3JavaApp under Robolectric as Android
 * starts it, then reads standard input, one line a call, and after each line lets the main looper
 * and the background work settle. A line is an engine call, "Target.Method args" (targets
 * PlayServicesSupport, ServerConnection and RemoteNotifications; the last argument takes the rest
 * of the line; byte arrays are given as text; an empty last string or byte array may be left off),
 * or an event of the Android host: "stop", "start", "result <request code> <OK|CANCELED|code>
 * [key=value ...]", "push key=value ..." (a GCM message).
 * The app's clock moves on a second before each line, as time passes between them on a device.
 * It prints the engine's callbacks, and what the app puts before the user: each activity it starts,
 * each notification and each dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRunner
{
	public static final String ACCOUNT = "player@example.com";

	public ActivityController<UE3JavaApp> App;
	private final Set<Thread> mIdleThreads = new HashSet<Thread>();
	private final Set<Notification> mNotifications = new HashSet<Notification>();
	private Dialog mDialog = null;

	/** The start command: Drive and the game's server on loopback, the device's Google account, then the input. */
	@Test
	public void run() throws Exception
	{
		DriveServer Drive = new DriveServer(100);
		System.setProperty("drive.rootUrl", Drive.url());
		GameServer Game = new GameServer(Integer.getInteger("gameserver.port", 8000));
		addAccount(ACCOUNT);
		start(null);
		// The game's achievements, as configured on the games service: one for each achievement_NN id.
		Resources Res = App.get().getResources();
		for (int Id = 1; Res.getIdentifier(String.format("achievement_%02d", Id), "string", App.get().getPackageName()) != 0; Id++)
		{
			String Name = String.format("achievement_%02d", Id);
			PlayGamesService.addAchievement(Res.getString(Res.getIdentifier(Name, "string", App.get().getPackageName())), Name, "", false);
		}
		System.out.println("ready: Drive at " + Drive.url() + ", game server at " + Game.url());
		BufferedReader In = new BufferedReader(new InputStreamReader(System.in));
		for (String Line; (Line = In.readLine()) != null; )
		{
			if (!Line.trim().isEmpty())
				run(Line.trim());
		}
		Drive.stop();
		Game.stop();
	}

	public static void addAccount(String Name)
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(Name, "com.google"));
	}

	/** Starts UE3JavaApp as Android does (create, start, resume), with the launch intent's extras if any. */
	public void start(Bundle LaunchExtras) throws Exception
	{
		PlayGamesService.reset();
		ShadowUE3JavaApp.Lines.clear();
		mIdleThreads.addAll(Thread.getAllStackTraces().keySet());
		Intent Launch = new Intent(RuntimeEnvironment.getApplication(), UE3JavaApp.class);
		App = Robolectric.buildActivity(UE3JavaApp.class, LaunchExtras == null ? Launch : Launch.putExtras(LaunchExtras)).setup();
		settle();
	}

	public void run(String Line) throws Exception
	{
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		String[] Words = Line.split(" ", 2);
		String Args = Words.length > 1 ? Words[1] : "";
		if (Words[0].equals("stop"))
			App.pause().stop();
		else if (Words[0].equals("start"))
			App.restart().resume();
		else if (Words[0].equals("result"))
		{
			String[] Result = Args.split(" ", 3);
			int Code = Result[1].equals("OK") ? Activity.RESULT_OK : Result[1].equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(Result[1]);
			shadowOf(App.get()).callOnActivityResult(Integer.parseInt(Result[0]), Code, Result.length > 2 ? new Intent().putExtras(bundle(Result[2])) : null);
		}
		else if (Words[0].equals("push"))
		{
			String Package = App.get().getPackageName();
			App.get().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(Package).setPackage(Package).putExtras(bundle(Args)));
		}
		else
			call(Words[0], Args);
		settle();
	}

	/** "key=value key=value": a word without '=' belongs to the value before it. */
	public static Bundle bundle(String Pairs)
	{
		Bundle Values = new Bundle();
		String Key = null;
		for (String Word : Pairs.split(" "))
		{
			if (Word.contains("="))
			{
				Key = Word.substring(0, Word.indexOf('='));
				Values.putString(Key, Word.substring(Word.indexOf('=') + 1));
			}
			else if (Key != null)
				Values.putString(Key, Values.getString(Key) + " " + Word);
		}
		return Values;
	}

	private void call(String Name, String Args) throws Exception
	{
		String Target = Name.substring(0, Name.indexOf('.'));
		Object Instance = Target.equals("PlayServicesSupport") ? UE3JavaGooglePlayServices.PlayServicesSupport
			: Target.equals("ServerConnection") ? UE3JavaServerConnection.ServerConnection
			: Target.equals("RemoteNotifications") ? UE3JavaRemoteNotifications.Instance : null;
		for (Method Candidate : Instance == null ? new Method[0] : Instance.getClass().getMethods())
		{
			Class<?>[] Types = Candidate.getParameterTypes();
			String[] Words = Args.isEmpty() ? new String[0] : Args.split(" ", Types.length);
			boolean EmptyLast = Words.length == Types.length - 1 && (Types[Words.length] == String.class || Types[Words.length] == byte[].class);
			if (!Candidate.getName().equals(Name.substring(Name.indexOf('.') + 1)) || (Words.length != Types.length && !EmptyLast))
				continue;
			Object[] Values = new Object[Types.length];
			for (int Index = 0; Index < Types.length; Index++)
			{
				String Word = Index < Words.length ? Words[Index] : "";
				Values[Index] = Types[Index] == int.class ? (Object) Integer.valueOf(Word) : Types[Index] == long.class ? (Object) Long.valueOf(Word)
					: Types[Index] == float.class ? (Object) Float.valueOf(Word) : Types[Index] == boolean.class ? (Object) Boolean.valueOf(Word)
					: Types[Index] == byte[].class ? (Object) Word.getBytes("UTF-8") : Word;
			}
			Object Returned = Candidate.invoke(Instance, Values);
			if (Returned instanceof String)
				ShadowUE3JavaApp.print(Name + " returned " + Returned);
			return;
		}
		ShadowUE3JavaApp.print("unknown call: " + Name + " " + Args);
	}

	/**
	 * Runs the main looper, the other loopers and the services started, until neither they nor
	 * AsyncTask's pool nor a worker thread started since the app did has anything left to do.
	 */
	public void settle() throws Exception
	{
		for (int Quiet = 0; Quiet < 3; Thread.sleep(10))
		{
			for (Looper Each : ShadowLooper.getAllLoopers())
				shadowOf(Each).idle();
			Intent Started;
			while ((Started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				Robolectric.buildService(Class.forName(Started.getComponent().getClassName()).asSubclass(Service.class), Started).create().startCommand(0, 1);
			boolean Busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			for (Thread Worker : Thread.getAllStackTraces().keySet())
				Busy |= Worker.getName().startsWith("Thread-") && !mIdleThreads.contains(Worker);
			Quiet = Busy ? 0 : Quiet + 1;
		}
		report();
	}

	private void report()
	{
		IntentForResult Started;
		while ((Started = shadowOf(App.get()).getNextStartedActivityForResult()) != null)
		{
			Intent Shown = Started.intent;
			ShadowUE3JavaApp.print("activity " + (Shown.getAction() != null ? Shown.getAction() : Shown.getComponent().getClassName()) + " " + Started.requestCode);
		}
		for (Notification Posted : shadowOf((NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			if (mNotifications.add(Posted))
				ShadowUE3JavaApp.print("notification " + shadowOf(Posted).getContentTitle() + " | " + shadowOf(Posted).getContentText());
		}
		Dialog Latest = ShadowDialog.getLatestDialog();
		if (Latest != mDialog && Latest != null && Latest.isShowing())
			ShadowUE3JavaApp.print("dialog " + (Latest instanceof AlertDialog ? shadowOf((AlertDialog) Latest).getMessage() : Latest));
		mDialog = Latest;
	}
}
