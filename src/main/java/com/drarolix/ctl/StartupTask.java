/*
 * Startup work done on a timer thread. It unpacks assets when the app is not ready and creates the
 * audio device and the network thread only if they are missing. When sameVersion is set, it also
 * enters recovery mode and shows dialog 5. It ends by sending message 0 to loadingScreen.
 */
package com.drarolix.ctl;

import android.os.Looper;
import android.view.View;

import com.drarolix.aurora.AuAndroidAudioDevice;
import com.drarolix.ctl.comms.CAWNetworkThread;
import com.drarolix.ctl.util.AWTools;

import java.util.TimerTask;

final class StartupTask extends TimerTask
{
	public StartupTask( AWApplication app, View view )
	{
		this.app = app;
		this.view = view;
	}

	AWApplication app;
	View view;

	@Override
	public final void run()
	{
		if ( !app.isReady() )
		{
			AWTools.unpackAllAssets();
		}

		if ( app.audioDevice == null )
			app.audioDevice = new AuAndroidAudioDevice();

		if ( app.networkThread == null )
			app.networkThread = new CAWNetworkThread();

		if ( app.sameVersion )
		{
			// With the accelerometer off, the recovery branch of GameTimerTask does nothing, so
			// startApp waits until something clears recoveryMode.
			app.recoveryMode = true;
			app.accelerometerEnabled = false;

			// show the dialog from a thread with its own looper
			new Thread( new Runnable() { public void run()
			{
				Looper.prepare();
				app.showDialog( 5 );
				// The loop ends when the dialog is dismissed.
				Looper.loop();
			}
			} ).start();
		}

		// Sent last, so the loading-screen handler runs after the fields above are set.
		app.loadingScreen.sendEmptyMessage( 0 );
	}
}
