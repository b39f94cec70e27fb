package com.drarolix.ctl.util;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes the page's loading progress to the activity's window progress bar.
 */
public class AWWebChromeClient extends WebChromeClient
{
	Activity activity;

	public AWWebChromeClient(Activity activity) {
		this.activity = activity;
	}

	/**
	 * newProgress runs from 0 to 100, so 50 percent becomes 5000.
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// the window progress bar runs from 0 to 10000
		activity.setProgress(newProgress * 100);
	}
}
