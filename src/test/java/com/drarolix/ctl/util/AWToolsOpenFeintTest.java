package com.drarolix.ctl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.drarolix.ctl.AWApplication;
import com.drarolix.ctl.GameHost;
import com.openfeint.api.ui.Dashboard;

import engine.NativeEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AWToolsOpenFeintTest
{
	@After
	public void tearDown()
	{
		GameHost.finish();
	}

	/** In one test, as OpenFeint's instance outlives a test: before it is enabled, offline, then signed in. */
	@Test
	public void offlineNoticeUnlessSilentThenSignInOpensDashboard()
	{
		AWApplication app = GameHost.start();
		AWTools.unlockOFAchievement("first_win");

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AWTools.enableOpenFeint("key", "secret", "Company", "Game");
		AWTools.setSilentOFNotificationMode(false);
		AWTools.launchOFDashboard();
		GameHost.idle(10);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("OpenFeint is offline\nConnect to a network to open the dashboard", ShadowToast.getTextOfLatestToast());
		AWTools.setSilentOFNotificationMode(true);
		AWTools.launchOFDashboard();
		GameHost.idle(10);
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(NativeEngine.calls().contains("AppOnOFLogin"));

		shadowOf(cm).setActiveNetworkInfo(online);
		AWTools.enableOpenFeint("key", "secret", "Company", "Game");
		GameHost.await(() -> NativeEngine.calls().contains("AppOnOFLogin"));
		AWTools.launchOFDashboard();
		assertEquals(Dashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		AWTools.unlockOFAchievement("first_win");
	}
}
