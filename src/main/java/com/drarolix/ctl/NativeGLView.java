/*
 * A GLSurfaceView that renders through AWRenderer and forwards keys and touches to AWNDKLib on the
 * GL thread. Each key press is translated to a char and queued at once. Touches pass through the
 * static TouchWrapper into TouchListener, which buffers them in pendingTouchEvents and merges
 * consecutive moves of one pointer. The buffer is emptied by flushTouchEvents, which is queued on
 * an ACTION_UP and also called by the game timer each tick. Both adding and flushing lock the
 * buffer.
 */
package com.drarolix.ctl;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.drarolix.ctl.util.AWTools;
import com.multitouch.input.events.TouchWrapper;

import java.util.Vector;

public final class NativeGLView extends GLSurfaceView
{
	private AWRenderer renderer;

	@Override
	public final boolean onKeyDown( final int keyCode, final android.view.KeyEvent msg )
	{
		switch ( keyCode )
		{
			case android.view.KeyEvent.KEYCODE_CALL:
			case android.view.KeyEvent.KEYCODE_ENDCALL:
			case android.view.KeyEvent.KEYCODE_VOLUME_UP:
			case android.view.KeyEvent.KEYCODE_VOLUME_DOWN:
			case android.view.KeyEvent.KEYCODE_CAMERA: // these are handled by the OS
				// Returned before any native event is queued, so these keys never reach the game.
				return super.onKeyDown( keyCode, msg );

		}

		// getUnicodeChar gives 0 for keys without a character. The switch below replaces that for
		// delete (8), centre (13), back (0x1b), menu and the arrows. Other non-character keys
		// reach native code as 0.
		char c = (char)msg.getUnicodeChar();

		AWTools.log( 7, "onKeyDown keycode =" + keyCode + "msg.keycode" + msg.getKeyCode() );

		switch ( keyCode )
		{
			case android.view.KeyEvent.KEYCODE_DEL:
				c = 8;
				break;
			case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
				c = 13;
				break;

			// arrow keys
			case android.view.KeyEvent.KEYCODE_DPAD_UP:
				c = 0xff42;
				break;
			case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
				c = 0xff44;
				break;
			case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
				c = 0xff45;
				break;
			case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
				c = 0xff43;
				break;

			case android.view.KeyEvent.KEYCODE_MENU:
				c = 0x105;
				break;

			// escape key
			case android.view.KeyEvent.KEYCODE_BACK:
				c = 0x1b;
				break;
		}

		// Copied into a final local so the anonymous Runnable can capture it.
		final char key = c;
		queueEvent( new Runnable()
		{
			@Override
			public void run()
			{
				AWNDKLib.onKeyEvent( key );
			}
		} );

		// Every key not passed to super is reported as consumed.
		return true;
	}

	@Override
	public final boolean onKeyUp( int keyCode, android.view.KeyEvent msg )
	{
		AWTools.log( 7, "onKeyUp keycode =" + keyCode + "msg.keycode" + msg.getKeyCode() );

		// Only menu and back are consumed on release, matching their handling on press. No native
		// event is sent on key up.
		boolean used = false;
		if ( keyCode == android.view.KeyEvent.KEYCODE_MENU )
		{
			used = true;
		}
		else if ( keyCode == android.view.KeyEvent.KEYCODE_BACK )
		{
			used = true;
		}

		return used ? true : super.onKeyUp( keyCode, msg );
	}

	@Override
	public final boolean onTouchEvent( MotionEvent event )
	{
		touchInput.handleTouch( event );

		return true;
	}

	/**
	 * Replays the queued touches in arrival order, then empties the buffer while still holding the
	 * lock, so a touch added meanwhile is neither lost nor sent twice. Both callers shown run it
	 * on the GL thread.
	 */
	public final void flushTouchEvents()
	{
		synchronized (pendingTouchEvents)
		{
			int nEvents = pendingTouchEvents.size();
			for ( int i=0; i < nEvents; ++i )
			{
				Object ob = pendingTouchEvents.elementAt(i);
				if ( ob instanceof QueuedTouch )
					AWNDKLib.onTouchEvent( ((QueuedTouch)ob).pointerId, ((QueuedTouch)ob).action, ((QueuedTouch)ob).x, ((QueuedTouch)ob).y );
			}
			pendingTouchEvents.clear();
		}
	}

	/**
	 * A raw Vector whose elements are checked with instanceof before use.
	 */
	private Vector pendingTouchEvents = new Vector();	// touch events waiting to be passed to the native library

	final class QueuedTouch
	{
		int action, x, y, pointerId;
	}

	/**
	 * Static, so each new view replaces the wrapper of the previous one.
	 */
	private static TouchWrapper touchInput;

	public NativeGLView( android.content.Context context )
	{
		super( context );

		// The arguments are red, green, blue, alpha, depth and stencil: RGB 565 with no alpha, an
		// 8-bit depth buffer and no stencil.
		setEGLConfigChooser( 5, 6, 5, 0, 8, 0 );	// force a 16-bit color surface

		renderer = new AWRenderer( this );
		setRenderer( renderer );

		// From Eclair on, frames are drawn only when a render is requested. Older versions keep
		// the continuous default.
		if ( Integer.parseInt( android.os.Build.VERSION.SDK ) >= android.os.Build.VERSION_CODES.ECLAIR )
		{
			setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
		}

		setFocusable( true );
		setFocusableInTouchMode( true );

		touchInput = TouchWrapper.create(new TouchListener());
	}

	public final class TouchListener implements TouchWrapper.Listener
	{
		@Override
		public final void onTouch(int action, int x, int y, int pointerId)
		{
			synchronized (pendingTouchEvents)
			{
				// For example, MOVE p0 (10,10) followed by MOVE p0 (12,14) leaves one entry at
				// (12,14). A move from another pointer in between stops the merge.
				if ( ! pendingTouchEvents.isEmpty() )
				{
					// merge consecutive moves of the same pointer
					Object ob = pendingTouchEvents.lastElement();
					if (ob instanceof QueuedTouch
						&& action == MotionEvent.ACTION_MOVE
						&& ((QueuedTouch)ob).action == MotionEvent.ACTION_MOVE
						&& ((QueuedTouch)ob).pointerId == pointerId)
					{
						((QueuedTouch)ob).x = x;
						((QueuedTouch)ob).y = y;
						return;
					}
				}

				QueuedTouch e = new QueuedTouch();
				e.action = action;
				e.x = x;
				e.y = y;
				e.pointerId = pointerId;
				pendingTouchEvents.add( e );

				// A release is flushed at once rather than waiting for the next timer tick.
				if (action == MotionEvent.ACTION_UP)
				{
					queueEvent(
						new Runnable()
						{
							@Override
							public void run()
							{
								flushTouchEvents();
							}
						}
					);
				}
			}
		}
    }
}
