/*
 * Robolectric tests of AWApplication's start-up, timer, surface, error, battery, save-flag,
 * licence and recovery paths. GameHost launches and tears down the activity and waits on
 * conditions. NativeEngine records each engine call by name and answers startApp and runTimer with
 * values a test sets, so most checks assert on that call list.
 */
package com.drarolix.ctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.drarolix.ctl.flurry.AWFlurry;
import com.drarolix.ctl.util.AWTools;

import engine.NativeEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AWApplicationTest
{
	@After
	public void tearDown()
	{
		GameHost.finish();
	}

	/**
	 * Message of the newest alert dialog, or null when none has been shown.
	 */
	static String alertMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The latest dialog, once it shows: the code shows some from threads of their own. */
	static AlertDialog shownDialog()
	{
		GameHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void startsTheEngineOnTheSurfaceAndTicks()
	{
		AWApplication app = GameHost.start();
		GameHost.await(() -> NativeEngine.calls().contains("runTimer"));
		List<String> calls = NativeEngine.calls();
		// The engine is initialised, started and ticked in that order before anything else.
		assertEquals(List.of("init(480,800)", "startApp", "runTimer"), calls.subList(0, 3));
		assertEquals(1, AWApplication.rootLayout.getChildCount());
		assertSame(app.glView, AWApplication.rootLayout.getChildAt(0));
	}

	@Test
	public void expiredOrFailedStartShowsItsAlert()
	{
		// Without a set startApp answer, the start ends in the expired-beta alert. An answer of -3
		// instead gives the must-quit alert naming the code and leaves the surface unsized.
		GameHost.surface(GameHost.launch());
		GameHost.await(() -> "This application is beta and has now expired".equals(alertMessage()));
		GameHost.finish();

		NativeEngine.answerStartApp(-3);
		AWApplication app = GameHost.launch();
		GameHost.surface(app);
		GameHost.await(() -> alertMessage() != null && alertMessage().contains("must quit") && alertMessage().contains("error code -3."));
		assertFalse(app.surfaceSized);
	}

	@Test
	public void onErrorAlertsAndReportsToAnalytics()
	{
		GameHost.launch();
		AWFlurry.startSession();
		// A negative code gives the must-quit alert and a positive one gives a plain alert. Both
		// are logged under the analytics tag while the session is open.
		AWApplication.onError(-4);
		GameHost.await(() -> alertMessage() != null && alertMessage().contains("must quit") && alertMessage().endsWith("code -4."));
		AWApplication.onError(7);
		GameHost.await(() -> alertMessage() != null && !alertMessage().contains("must quit") && alertMessage().endsWith("code 7."));
		AWFlurry.endSession();
		assertEquals(2, ShadowLog.getLogsForTag("FlurryAgent").stream().filter(log -> log.msg.startsWith("onError onError AWStatusType ")).count());
	}

	@Test
	public void runTimerMinusElevenQuits()
	{
		AWApplication app = GameHost.start();
		// A -11 from a tick requests quitting, so the activity finishes and the engine gets
		// onStop.
		NativeEngine.answerRunTimer(-11);
		GameHost.await(() -> NativeEngine.calls().contains("onStop"));
		assertTrue(app.quitRequested);
		assertTrue(app.isFinishing());
	}

	@Test
	public void staticSetTimerCancelsAndReschedules()
	{
		AWApplication app = GameHost.start();
		// 0 cancels and drops the timer, so the tick count stays still over 200 ms. 2 sets the
		// period, and ticks resume.
		AWApplication.staticSetTimer(0);
		assertNull(app.timer);
		GameHost.idle(100);
		int ticks = GameHost.engineCalls("runTimer").size();
		GameHost.idle(200);
		assertEquals(ticks, GameHost.engineCalls("runTimer").size());

		AWApplication.staticSetTimer(2);
		assertEquals(2, app.timerPeriod);
		GameHost.await(() -> GameHost.engineCalls("runTimer").size() > ticks + 2);
	}

	@Test
	public void surfaceRecreatedAndSwapPaints()
	{
		AWApplication app = GameHost.start();
		GameHost.surface(app);
		GameHost.await(() -> NativeEngine.calls().containsAll(List.of("glInit", "onPowerEvent(true)")));

		// onPaint appears only after eglSwapBuffers, and swapPending clears once the paint has
		// run.
		assertFalse(NativeEngine.calls().contains("onPaint"));
		AWRenderer.eglSwapBuffers();
		GameHost.await(() -> NativeEngine.calls().contains("onPaint") && !app.swapPending);
	}

	@Test
	public void batteryLevelReachesTheEngine()
	{
		AWApplication app = GameHost.launch();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		GameHost.await(() -> NativeEngine.calls().contains("setNativeBatteryInfo(42)"));
		assertEquals(42, AWTools.getRemainingBatteryPercent());
	}

	@Test
	public void saveFlagFollowsResumeAndPause() throws Exception
	{
		AWApplication app = GameHost.launch();
		File flag = new File(app.getFilesDir(), ".saveflag");
		// The flag holds '1' while resumed and is deleted on pause, when the engine also gets
		// onPowerEvent(false).
		assertEquals("1", new String(Files.readAllBytes(flag.toPath())));
		GameHost.controller().pause();
		assertFalse(flag.exists());
		GameHost.await(() -> NativeEngine.calls().contains("onPowerEvent(false)"));
	}

	@Test
	public void destroyBeforeTheStartUpStepEnds()
	{
		// Destroying straight after create leaves glView null and must not fail.
		AWApplication app = Robolectric.buildActivity(AWApplication.class).create().destroy().get();
		assertNull(app.glView);
		assertTrue(app.isDestroyed());
	}

	@Test
	public void crashFlagOffersRestoreDefaults() throws Exception
	{
		// a first launch loads the classes, so that this one's onResume comes before its start-up step
		GameHost.launch();
		GameHost.finish();
		File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
		// A leftover '1' flag marks the previous run as never paused. game.save1 and options.dat
		// then show which file the restore removes.
		Files.write(new File(files, ".saveflag").toPath(), "1".getBytes());
		File save = new File(files, "game.save1"), other = new File(files, "options.dat");
		Files.write(save.toPath(), new byte[1]);
		Files.write(other.toPath(), new byte[1]);

		NativeEngine.answerStartApp(0);
		AWApplication app = GameHost.launch();
		GameHost.surface(app);
		AlertDialog dialog = shownDialog();
		assertEquals("Oh no!", shadowOf(dialog).getTitle().toString());
		assertTrue(app.recoveryMode);
		// The crash dialog holds start-up back, so startApp is not called while it shows.
		assertFalse(NativeEngine.calls().contains("startApp"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.await(() -> app.surfaceSized);
		// Confirming deletes the save file but keeps the options file, and start-up then continues
		// until the surface is sized.
		assertFalse(save.exists());
		assertTrue(other.exists());
	}

	@Test
	public void licenceDialogButtonsLeadOnAndFinish()
	{
		String market = "http://market.android.com/details?id=com.c2m365.boardgames2";
		// Licence dialog 4 leads to the store page or the web view activity, and dialog 3 leads to
		// wireless settings.
		assertEquals(market, licenceButton(4, DialogInterface.BUTTON_POSITIVE).getDataString());
		assertEquals("com.drarolix.ctl.util.AWWebViewActivity", licenceButton(4, DialogInterface.BUTTON_NEGATIVE).getComponent().getClassName());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, licenceButton(3, DialogInterface.BUTTON_POSITIVE).getAction());
	}

	private Intent licenceButton(int id, int button)
	{
		// Each call ends the current activity and launches a fresh one, because every button press
		// finishes its activity.
		GameHost.finish();
		AWApplication app = GameHost.launch();
		app.showDialog(id);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		GameHost.idle(10);
		assertTrue(app.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** Starts with the upside-down check on and, unless null, one accelerometer reading. */
	private AWApplication startHolding(float[] reading)
	{
		ActivityController<AWApplication> launching = Robolectric.buildActivity(AWApplication.class);
		// The flags are set on the instance before create so that start-up sees them. The sensor
		// is added before start and resume, and the optional reading is sent before the surface
		// arrives.
		launching.get().accelerometerEnabled = true;
		launching.get().recoveryMode = true;
		SensorManager sensors = (SensorManager) launching.create().get().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		NativeEngine.answerStartApp(0);
		AWApplication app = GameHost.launch(launching.start().postCreate(null).resume().visible());
		if (reading != null)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(reading).setTimestamp(1).build());
		GameHost.surface(app);
		return app;
	}

	@Test
	public void upsideDownStartOffersRecovery()
	{
		// A y reading of -9.8 means the device is held upside down, so the recovery dialog shows
		// and startApp stays uncalled for at least 200 ms.
		AWApplication app = startHolding(new float[] { 0, -9.8f, 0 });
		assertEquals("Recovery mode!", shadowOf(shownDialog()).getTitle().toString());
		assertTrue(app.recoveryMode);
		GameHost.idle(200);
		assertFalse(NativeEngine.calls().contains("startApp"));
	}

	@Test
	public void uprightStartOrNoReadingGoesOn()
	{
		// A y reading of +9.8 is upright, so start-up goes on with no dialog.
		AWApplication app = startHolding(new float[] { 0, 9.8f, 0 });
		GameHost.await(() -> app.surfaceSized);
		assertNull(ShadowDialog.getLatestDialog());
		GameHost.finish();

		// With no reading, recovery mode still holds after 500 ms. Start-up then goes on anyway
		// and the accelerometer is switched off.
		AWApplication waiting = startHolding(null);
		GameHost.idle(500);
		assertTrue(waiting.recoveryMode);
		GameHost.await(() -> waiting.surfaceSized);
		assertFalse(waiting.accelerometerEnabled);
	}
}
