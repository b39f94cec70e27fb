/*
 * Each page start calls showDialog(0) and each finish calls removeDialog(0), which discards the
 * dialog so that the next start builds it anew.
 */
package com.drarolix.ctl.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the activity's progress dialog (dialog 0) while a page loads.
 */
public class AWWebViewClient extends WebViewClient
{
	Activity activity;

	public AWWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		activity.showDialog(0);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.removeDialog(0);
	}
}
