package com.drarolix.ctl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the game as the launcher does, brings up its GL surface, runs the main
 * looper for a few seconds and prints what the engine received and the dialogs shown. Run by the
 * README's start command, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(AWApplication.class.getName(), launcher.getComponent().getClassName());
		AWApplication app = GameHost.launch(Robolectric.buildActivity(AWApplication.class, launcher).setup());
		GameHost.surface(app);
		for (int i = 0; i < 300; i++)
			GameHost.idle(10);

		System.out.println("Engine received: " + NativeEngine.calls());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog)
				System.out.println("Dialog shown: " + shadowOf((AlertDialog) dialog).getMessage());
		GameHost.finish();
	}
}
