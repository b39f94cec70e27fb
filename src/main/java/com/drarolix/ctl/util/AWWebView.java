/*
 * A plain WebView subclass with only the context constructor.
 */
package com.drarolix.ctl.util;

import android.content.Context;
import android.webkit.WebView;

public class AWWebView extends WebView
{
	public AWWebView(Context context) {
		super(context);
	}
}
