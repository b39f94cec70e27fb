/*
 * Shows the address that AWTools stored in the static url field in a full-window web view with a
 * progress bar, JavaScript and an interface object named "Android".
 */
package com.drarolix.ctl.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

public class AWWebViewActivity extends Activity
{
	/**
	 * Replaced by AWTools.AWShowWebViewForm before each start; this value is used only when
	 * nothing set it.
	 */
	static String url = "http://www.webgames.example";
	AWWebView webView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		webView = new AWWebView(this);
		webView.setWebViewClient(new AWWebViewClient(this));
		webView.setWebChromeClient(new AWWebChromeClient(this));
		setContentView(webView);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.addJavascriptInterface(new AWWebViewJavascriptInterface(), "Android");
		// the page reaches native code through "Android", so it is fetched over https only
		webView.loadUrl(url.replaceFirst("^http:", "https:"));
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null; 
        switch(id) { 
            // Id 0 gives an indeterminate progress dialog with an empty title and message; any
            // other id gives none.
            case 0: 
                dialog = ProgressDialog.show(this, "", "", true); 
                break; 
            default: 
                dialog = null; 
        } 
         return dialog;   
    }
     
    @Override
	protected void onStart() {
		super.onStart();
	}



}
