package com.drarolix.ctl.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.drarolix.ctl.AWApplication;
import com.drarolix.ctl.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AWToolsTest
{
	@After
	public void tearDown()
	{
		GameHost.finish();
	}

	@Test
	public void screenAssetIsUnpackedUnlessUpToDate() throws Exception
	{
		AWApplication app = GameHost.launch();
		File copy = new File(app.getFilesDir(), "Common.zip");
		copy.delete();
		assertTrue(AWTools.unpackScreenAssets());
		assertArrayEquals(AWTools.openAsset("/Common.zip").readAllBytes(), Files.readAllBytes(copy.toPath()));
		assertFalse(new File(app.getFilesDir(), "default480x854.png").exists());
		Files.write(copy.toPath(), new byte[] { 1 });
		copy.setLastModified(new File(app.getPackageCodePath()).lastModified());
		assertTrue(AWTools.unpackScreenAssets());
		assertEquals(1, copy.length());
		assertNull(AWTools.openAsset("missing.zip"));
	}

	static void install(ShadowPackageManager pm, String action)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = info.activityInfo.name = action + ".app";
		pm.addResolveInfoForIntent(new Intent(action), info);
	}

	@Test
	public void browserMusicPlayerAndNookIntents()
	{
		AWApplication app = GameHost.launch();
		ShadowActivity activity = shadowOf(app);
		AWTools.launchBrowserURL("http://example.com/a");
		Intent view = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());

		shadowOf(app.getApplication()).checkActivities(true);
		assertFalse(AWTools.AWHasMusicForm());
		AWTools.AWShowMusicForm();
		assertEquals("There are no music player clients installed.", ShadowToast.getTextOfLatestToast());
		AWTools.AWShowRateAppNook("978");
		assertEquals("Failed to find NOOK App Shop", ShadowToast.getTextOfLatestToast());

		install(shadowOf(app.getPackageManager()), MediaStore.INTENT_ACTION_MUSIC_PLAYER);
		install(shadowOf(app.getPackageManager()), "com.encore.intent.action.share.rate");
		assertTrue(AWTools.AWHasMusicForm());
		AWTools.AWShowMusicForm();
		assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, activity.getNextStartedActivity().getAction());
		AWTools.AWShowRateAppNook("978");
		assertEquals("978", activity.getNextStartedActivity().getStringExtra("product_details_ean"));
	}

	@Test
	@Config(qualifiers = "+fr-rFR")
	public void deviceAndAppFacts()
	{
		AWApplication app = GameHost.launch();
		ShadowBuild.setModel("sdk");
		assertEquals("Android Simulator", AWTools.GetDeviceModel());
		ShadowBuild.setModel("BNTV250");
		assertEquals("BNTV250", AWTools.GetDeviceModel());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", AWTools.getDeviceUniqueID());
		assertEquals("1.0", AWTools.getApplicationVersion());
		assertEquals("fr_FR", AWTools.getSystemLanguage());
		assertTrue(AWTools.isNetworkAvailable());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(AWTools.isNetworkAvailable());
		int ticks = AWTools.getElapsedTicks();
		GameHost.idle(200);
		assertEquals(ticks + 20, AWTools.getElapsedTicks());
	}

	static AlertDialog click(AlertDialog previous, String message)
	{
		GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		GameHost.await(() -> !dialog.isShowing());
		return dialog;
	}

	@Test
	public void messageAlertOkStaysErrorAlertOkFinishes()
	{
		AWApplication app = GameHost.launch();
		AWTools.messageAlert("Note");
		AlertDialog note = click(null, "Note");
		assertFalse(app.isFinishing());
		AWTools.errorAlert("Fatal");
		click(note, "Fatal");
		GameHost.await(app::isFinishing);
	}

	@Test
	public void keyboardAndWakeLock()
	{
		AWApplication app = GameHost.launch();
		ShadowInputMethodManager imm = shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE));
		AWTools.show_keyboard();
		assertTrue(imm.isSoftInputVisible());
		AWTools.hide_keyboard();
		assertFalse(imm.isSoftInputVisible());

		AWTools.acquireWakeLock();
		AWTools.acquireWakeLock();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertSame(lock, app.getWakeLock());
		assertTrue(lock.isHeld());
		AWTools.releaseWakeLock();
		assertFalse(lock.isHeld());
	}
}
