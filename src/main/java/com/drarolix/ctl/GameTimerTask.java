/*
 * Drives the native game from a java.util.Timer thread and hands every native call to the GL
 * render thread through the view. Until app.surfaceSized is set, a run does one of two things. It
 * either posts a single AWNDKLib.startApp attempt and clears app.initialized so the attempt is not
 * posted again, or, in recovery mode, polls the accelerometer to decide whether to leave recovery.
 * Once startApp succeeds, each run queues one GL-thread step that flushes buffered touches into
 * native code and then calls AWNDKLib.runTimer.
 */
package com.drarolix.ctl;

import android.os.Looper;

import com.drarolix.ctl.util.AWTools;

import java.util.TimerTask;

final class GameTimerTask extends TimerTask
{
	public GameTimerTask( AWApplication app, NativeGLView view )
	{
		this.app = app;
		this.glView = view;
	}

	AWApplication app;
	NativeGLView glView;

	@Override
	public final void run() // this is the main game timer
	{
		Thread.currentThread().setName( "AWTimeTask Thread" );

		if ( !app.quitRequested )
		{
			if ( !app.surfaceSized ) // awNDK.startApp has not yet succeeded
			{
				if ( app.initialized && glView != null )
				{
					if ( !app.recoveryMode )
					{
						// The Runnable is posted to the view's UI handler 100 ms later, then
						// handed on with queueEvent so startApp runs on the thread that owns the
						// GL context.
						glView.postDelayed(
								new Runnable()
						{
							@Override
							public void run()
							{
								glView.queueEvent(
										new Runnable()
										{
											@Override
											public void run()
											{
												final int err = AWNDKLib.startApp();

												// Negative results are failures: -15 shows the
												// expiry alert and any other negative value goes to
												// onError. Zero or above sets surfaceSized, so later
												// runs take the runTimer branch.
												if ( err < 0 )
												{
													if ( err == -15 )
													{
														AWTools.errorAlert( "This application is beta and has now expired" );
													}
													else
														AWApplication.onError( err );
												}
												else
													app.surfaceSized = true;
											}
										} );
							}
						}
						, 100 );

						// we do this so we don't ever try on it again.
						app.initialized = false;
					}
					else
					{
						// While recoveryMode stays true no startApp is posted, and initialized is
						// left set. The first run after recovery is cleared therefore still starts
						// the app.
						if( app.accelerometerEnabled )
						{
							AWTools.log( 7, "wait for accelerometer" );

							if( app.accelerometer != null && app.accelerometer.hasReading() )
							{
								float[] xyz = new float[3];
								app.accelerometer.getValues( xyz );
								AWTools.log( 1, "Accelerometer x=" + xyz[0] + " y=" + xyz[1] + " z=" + xyz[2] );

								// Only the y axis decides: a reading of y = -9.8 keeps recovery
								// mode and shows dialog 6, while y = 0.0 clears recovery mode.
								if( xyz[1] <= -7.0f )
								{
									// The timer thread has no Looper, so the dialog is shown from
									// a new thread that prepares its own and then blocks in
									// loop().
									new Thread( new Runnable() { public void run()
									{
										Looper.prepare();
										app.showDialog( 6 );
										Looper.loop();
									}
									} ).start();
								}
								else
								{
									app.recoveryMode = false;
								}

								// The sensor is switched off after the first reading, so the
								// decision is made only once per recovery.
								app.accelerometerEnabled = false;

								if( app.accelerometer != null )
								{
									app.accelerometer.setEnabled( false );
									app.accelerometer = null;
								}
							}
							else if( ( AWTools.getElapsedTicks() - app.resumeTime ) >= 100 )
							{
								// Reached when no reading arrived within 100 ticks of resumeTime.
								// Recovery mode is left without any prompt.
								AWTools.log( 9, "gave up waiting for accelerometer" );

								app.accelerometerEnabled = false;
								app.recoveryMode = false;

								if( app.accelerometer != null )
								{
									app.accelerometer.setEnabled( false );
									app.accelerometer = null;
								}
							}
						}
					}
				}
			}
			else	/* call awNDK.runTimer */
			{
				try
				{
					if ( glView != null)
					{
						glView.queueEvent(
								new Runnable()
								{
									public void run()
									{
										// Locking glView serialises this step with other code that
										// locks the view.
										synchronized ( glView )
										{
											// Checked again on the GL thread because quitRequested
											// may have been set between queueing and running.
											if ( !app.quitRequested )
											{
												// Touches are flushed first so that runTimer sees
												// all input buffered since the previous tick.
												glView.flushTouchEvents();

												final int result = AWNDKLib.runTimer();

												// quitRequested is set before anything else so that
												// steps already queued, and later timer runs, skip
												// the native timer. onStop is queued behind this
												// step on the GL thread.
												if ( result == -11 && !app.quitRequested )
												{
													app.quitRequested = true;
													glView.queueEvent(
															new Runnable()
															{
																public void run()
																{
																	AWTools.log( 1, "AWTimerTask.run AWNDKLiv.onStop" );
																	AWNDKLib.onStop();
																}
															} );
													app.finish();
												}
											}
										}
									} // run()
								} // runnable
								); // queueEvent
					}
				}
				catch ( Exception e )
				{
					 // A failure while queueing finishes the app and cancels this task so the
					 // timer never runs it again.
					 AWTools.log( 10, "AWTimerTask.run caught exception: " + e.toString() );
					 e.printStackTrace();
					 if ( app != null) app.finish();
					 this.cancel();
				 	 return;
				}
			}
		}
	}
}
