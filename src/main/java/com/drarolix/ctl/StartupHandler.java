/*
 * Handles any message by putting the GL view into the container in place of the background view.
 * It creates the GL view on first use and gives it focus, then swaps the current app timer for a
 * new one through setTimer2(5). The container view must be a ViewGroup for the casts to succeed.
 */
package com.drarolix.ctl;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarolix.ctl.util.AWTools;

final class StartupHandler extends Handler
{
	public StartupHandler( AWApplication app, View view )
	{
		this.app = app;
		this.view = view;
	}

	AWApplication app;
	View view;

	@Override
	public final void handleMessage( Message msg )
	{
		AWTools.log( 7, "AWStartupHandler Thread name" + Thread.currentThread().getName() + " id = "+ Thread.currentThread().getId() );

		// add the GLView
		if ( app.glView == null )
			app.glView = new NativeGLView( app.getApplication() );

		// FILL_PARENT in both directions lets the GL view take the whole container.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
		app.glView.setLayoutParams(params);
		((ViewGroup)view).addView( app.glView );
		((ViewGroup)view).removeView( app.backgroundView );

		app.glView.requestFocus();

		// The old timer is cancelled and cleared before setTimer2 is called.
		if ( app.timer != null )
		{
			app.timer.cancel();
			app.timer = null;
		}

		app.setTimer2( 5 );

		AWTools.log( 7, "added AWNDKView" );
	}
}
