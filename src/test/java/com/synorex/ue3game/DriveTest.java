/*
 * Exercises the Drive file calls through lines given to EngineRunner.run and compares the native
 * callback lines that ShadowUE3JavaApp records. Each test starts the app with one device account
 * and a loopback DriveServer that returns two files a page, so listing three files needs a second
 * page. Sign-in happens in one of three ways: directly, through the account picker answered with
 * request code 9005, or through a consent screen answered with 9006.
 */
package com.synorex.ue3game;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.synorex.engine.DriveServer;
import com.synorex.engine.EngineRunner;
import com.synorex.engine.ShadowUE3JavaApp;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveTest
{
	private static final String LOGGED_IN = "NativeCallback_GPSOnLoginChanged true player@example.com player";
	private static final String PICKER = "activity android.accounts.ChooseTypeAndAccountActivity 9005";

	private DriveServer mServer;
	private final EngineRunner mEngine = new EngineRunner();

	@Before
	public void setUp() throws Exception
	{
		// Two items a page: two files fit one page, three take two.
		mServer = new DriveServer(2);
		// The app is pointed at the loopback server through this property. tearDown clears it so
		// that no later test reaches the stopped server.
		System.setProperty("drive.rootUrl", mServer.url());
		EngineRunner.addAccount(EngineRunner.ACCOUNT);
		mEngine.start(null);
	}

	@After
	public void tearDown()
	{
		// Clears the one-time consent requirement that grantedConsentSignsIn sets, so it cannot
		// carry into another test.
		GoogleAuthUtil.requireConsentOnce(null);
		mServer.stop();
		System.clearProperty("drive.rootUrl");
	}

	private void run(String... Lines) throws Exception
	{
		for (String Line : Lines)
			mEngine.run(Line);
	}

	private void assertLines(String... Expected)
	{
		assertEquals(Arrays.asList(Expected), ShadowUE3JavaApp.Lines);
	}

	@Test
	public void signedInDriveCreatesListsReadsAndWritesFilesAndStopOnlyLogsOut() throws Exception
	{
		run("PlayServicesSupport.Initialize true false true", "PlayServicesSupport.Login",
			"PlayServicesSupport.CreateFile 0 a.sav first save", "PlayServicesSupport.CreateFile 1 b.sav other",
			"PlayServicesSupport.ListFiles", "PlayServicesSupport.ReadFile 0 file1",
			"PlayServicesSupport.WriteFile 0 file1 second save", "PlayServicesSupport.ReadFile 0 file1", "stop");
		// Ids come from the server's counter in creation order, file1 then file2. stop logs out
		// and reports an empty player id and name.
		assertLines(LOGGED_IN, "NativeCallback_GPSOnCreateFile 0 file1", "NativeCallback_GPSOnCreateFile 1 file2",
			"NativeCallback_GPSOnListFiles [file1, file2] [a.sav, b.sav]", "NativeCallback_GPSOnReadFile 0 file1 \"first save\"",
			"NativeCallback_GPSOnWriteFile 0 file1", "NativeCallback_GPSOnReadFile 0 file1 \"second save\"",
			"NativeCallback_GPSOnLoginChanged false  ");
	}

	@Test
	public void listingGathersEveryPage() throws Exception
	{
		run("PlayServicesSupport.Initialize true false true", "PlayServicesSupport.Login",
			"PlayServicesSupport.CreateFile 0 a x", "PlayServicesSupport.CreateFile 1 b y", "PlayServicesSupport.CreateFile 2 c z");
		ShadowUE3JavaApp.Lines.clear();
		run("PlayServicesSupport.ListFiles");
		assertLines("NativeCallback_GPSOnListFiles [file1, file2, file3] [a, b, c]");
	}

	@Test
	public void readAndWriteOfUnknownIdFail() throws Exception
	{
		run("PlayServicesSupport.Initialize true false true", "PlayServicesSupport.Login",
			"PlayServicesSupport.ReadFile 0 nope", "PlayServicesSupport.WriteFile 1 nope data");
		// An unknown id gives null data on a read but an empty id on a write, unlike the null id
		// that a signed-out write reports.
		assertLines(LOGGED_IN, "NativeCallback_GPSOnReadFile 0 nope null", "NativeCallback_GPSOnWriteFile 1 ");
	}

	@Test
	public void loadsWhileSignedOutAreCancelled() throws Exception
	{
		run("PlayServicesSupport.Initialize true false true", "PlayServicesSupport.ListFiles", "PlayServicesSupport.ReadFile 1 f",
			"PlayServicesSupport.CreateFile 2 c.sav x", "PlayServicesSupport.WriteFile 3 f x");
		// Without Login, each call is cancelled and answered at once with null results.
		assertLines("NativeCallback_GPSOnListFiles null null", "NativeCallback_GPSOnReadFile 1 f null",
			"NativeCallback_GPSOnCreateFile 2 null", "NativeCallback_GPSOnWriteFile 3 null");
	}

	@Test
	public void driveAloneSignsInWithThePickedAccount() throws Exception
	{
		run("PlayServicesSupport.Initialize false false true", "PlayServicesSupport.Login", "result 9005 OK authAccount=" + EngineRunner.ACCOUNT);
		// Sign-in with the picked account reports an empty player id and name, unlike the
		// LOGGED_IN line in the other tests.
		assertLines(PICKER, "NativeCallback_GPSOnLoginChanged true  ");
	}

	@Test
	public void cancelledPickerGivesUpAndLoginCanStartAgain() throws Exception
	{
		run("PlayServicesSupport.Initialize false false true", "PlayServicesSupport.Login", "result 9005 CANCELED", "PlayServicesSupport.Login");
		// Cancelling the picker reports a logout, and a later Login opens the picker again.
		assertLines(PICKER, "NativeCallback_GPSOnLoginChanged false  ", PICKER);
	}

	@Test
	public void grantedConsentSignsIn() throws Exception
	{
		GoogleAuthUtil.requireConsentOnce(new Intent("consent"));
		run("PlayServicesSupport.Initialize true false true", "PlayServicesSupport.Login", "result 9006 OK");
		// The consent intent is started with request code 9006, and its OK result completes the
		// sign-in.
		assertLines("activity consent 9006", LOGGED_IN);
	}
}
