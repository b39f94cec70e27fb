package com.drarolix.ctl.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;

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
import java.util.concurrent.FutureTask;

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

	/** Makes a call as the engine does, on the GL thread, and waits until it has run. */
	static void onGLThread(GLSurfaceView glView, Runnable call) throws Exception
	{
		FutureTask<Void> task = new FutureTask<>(call, null);
		glView.queueEvent(task);
		task.get();
	}

	@Test
	public void loginRestoreDetailsPostAndLogout() throws Exception
	{
		AWApplication app = GameHost.start();
		GLSurfaceView glView = (GLSurfaceView) app.getGlView();
		AWFacebook.session = null;
		SharedPreferences saved = app.getSharedPreferences("com.drarolix.ctl.facebook", Context.MODE_PRIVATE);
		onGLThread(glView, AWFacebook::requestMyDetails);
		onGLThread(glView, () -> AWFacebook.init("864209"));
		onGLThread(glView, AWFacebook::requestMyDetails);
		onGLThread(glView, AWFacebook::authorize);
		engineCall("fbDidLogin");
		String token = saved.getString("access_token", null);
		assertNotNull(token);
		assertEquals("864209", saved.getString("app_id", null));

		AWFacebook.session = null;
		onGLThread(glView, AWFacebook::restoreSession);
		assertEquals(token, AWFacebook.session.getAccessToken());
		assertEquals(saved.getLong("expires_in", 0), AWFacebook.session.getAccessExpires());
		onGLThread(glView, AWFacebook::requestMyDetails);
		String loaded = engineCall("fbDidLoad(");
		assertEquals("864209", new JSONObject(loaded.substring(10, loaded.length() - 1)).getString("app_id"));
		// neither request before authorize reached the engine
		assertEquals(List.of("fbDidLogin", loaded), GameHost.engineCalls("fbDid"));

		onGLThread(glView, () -> AWFacebook.postToWall("Win", "http://l", "http://p.png", "Cap", "Desc", "Play", "http://a"));
		GameHost.idle(10);
		String feed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertEquals(Set.of("name: Win", "link: http://l", "picture: http://p.png", "caption: Cap", "description: Desc",
			"actions: {\"name\":\"Play\",\"link\":\"http:\\/\\/a\"}"), Set.of(feed.split("\n")));

		onGLThread(glView, AWFacebook::logout);
		engineCall("fbDidLogout");
		assertFalse(saved.contains("access_token"));
		assertFalse(AWFacebook.session.isSessionValid());
	}
}
