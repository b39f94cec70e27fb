package com.drarolix.ctl.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarolix.ctl.AWApplication;
import com.drarolix.ctl.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AWFacebookTest
{
	@After
	public void tearDown()
	{
		GameHost.finish();
	}

	static String engineCall(String prefix)
	{
		GameHost.await(() -> !GameHost.engineCalls(prefix).isEmpty());
		return GameHost.engineCalls(prefix).get(0);
	}

	@Test
	public void loginRestoreDetailsPostAndLogout() throws Exception
	{
		AWApplication app = GameHost.start();
		new AWFacebook(app);
		AWFacebook.session = null;
		SharedPreferences saved = app.getSharedPreferences("com.drarolix.ctl.facebook", Context.MODE_PRIVATE);
		AWFacebook.requestMyDetails();
		AWFacebook.init("1234");
		AWFacebook.requestMyDetails();
		AWFacebook.authorize();
		engineCall("fbDidLogin");
		String token = saved.getString("access_token", null);
		assertNotNull(token);
		assertEquals("1234", saved.getString("app_id", null));

		AWFacebook.session = null;
		AWFacebook.restoreSession();
		assertEquals(token, AWFacebook.session.b());
		assertEquals(saved.getLong("expires_in", 0), AWFacebook.session.c());
		AWFacebook.requestMyDetails();
		String loaded = engineCall("fbDidLoad(");
		assertTrue(new JSONObject(loaded.substring(10, loaded.length() - 1)).has("id"));
		// neither request before authorize reached the engine
		assertEquals(List.of("fbDidLogin", loaded), GameHost.engineCalls("fbDid"));

		AWFacebook.postToWall("Win", "http://l", "http://p.png", "Cap", "Desc", "Play", "http://a");
		GameHost.idle(10);
		String feed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertEquals(Set.of("name: Win", "link: http://l", "picture: http://p.png", "caption: Cap", "description: Desc",
			"actions: {\"name\":\"Play\",\"link\":\"http:\\/\\/a\"}"), Set.of(feed.split("\n")));

		AWFacebook.logout();
		engineCall("fbDidLogout");
		assertFalse(saved.contains("access_token"));
		assertFalse(AWFacebook.session.a());
	}
}
