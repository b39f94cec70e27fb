/*
 * Checks that asking AWTools to show a web form starts AWWebViewActivity, which loads the page
 * with a JavaScript interface and shows a progress dialog while the page loads. GameHost.start()
 * comes before the request, and tearDown calls GameHost.finish() after each test.
 */
package com.drarolix.ctl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.drarolix.ctl.AWApplication;
import com.drarolix.ctl.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AWWebViewActivityTest
{
	@After
	public void tearDown()
	{
		GameHost.finish();
	}

	@Test
	public void formLoadsUrlWithInterfaceAndProgressDialog()
	{
		String url = "http://localhost/contact?type=android";
		AWApplication app = GameHost.start();
		AWTools.AWShowWebViewForm(url);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AWWebViewActivity.class.getName(), intent.getComponent().getClassName());

		AWWebViewActivity form = Robolectric.buildActivity(AWWebViewActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf(form.webView);
		// The http URL given to AWShowWebViewForm is expected to load as https, with path and
		// query unchanged.
		assertEquals("https://localhost/contact?type=android", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("Android") instanceof AWWebViewJavascriptInterface);

		// Robolectric's WebView loads nothing, so the test calls the client's page callbacks
		// itself.
		web.getWebViewClient().onPageStarted(form.webView, url, null);
		assertTrue(shadowOf(form).getDialogById(0) instanceof ProgressDialog);
		assertTrue(shadowOf(form).getDialogById(0).isShowing());
		web.getWebViewClient().onPageFinished(form.webView, url);
		// Null means dialog 0 was removed, not only dismissed, once the page finished.
		assertNull(shadowOf(form).getDialogById(0));
		form.finish();
	}
}
