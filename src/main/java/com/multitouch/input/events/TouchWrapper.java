/*
 * Callers get an instance through create and feed it each MotionEvent. send reads the pointer at
 * an index and reports its coordinates, truncated to int, along with its stable pointer id.
 * Actions other than the six handled ones, such as hover, produce no callback.
 */
package com.multitouch.input.events;

import android.view.MotionEvent;

/**
 * Turns a MotionEvent into one onTouch for each pointer that it concerns: a down as
 * MotionEvent.ACTION_DOWN, an up or cancel as ACTION_UP, a move as ACTION_MOVE.
 */
public final class TouchWrapper
{
	public interface Listener
	{
		void onTouch(int action, int x, int y, int pointerId);
	}

	private final Listener listener;

	private TouchWrapper( Listener listener )
	{
		this.listener = listener;
	}

	public static TouchWrapper create( Listener listener )
	{
		return new TouchWrapper( listener );
	}

	public final void handleTouch( MotionEvent event )
	{
		switch ( event.getActionMasked() )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				send( event, event.getActionIndex(), MotionEvent.ACTION_DOWN );
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				send( event, event.getActionIndex(), MotionEvent.ACTION_UP );
				break;
			// A cancel reports every pointer as released, so the listener keeps no touch that will
			// never get an up.
			case MotionEvent.ACTION_CANCEL:
				for ( int i = 0; i < event.getPointerCount(); ++i )
					send( event, i, MotionEvent.ACTION_UP );
				break;
			case MotionEvent.ACTION_MOVE:
				for ( int i = 0; i < event.getPointerCount(); ++i )
					send( event, i, MotionEvent.ACTION_MOVE );
				break;
		}
	}

	private void send( MotionEvent event, int index, int action )
	{
		listener.onTouch( action, (int)event.getX( index ), (int)event.getY( index ), event.getPointerId( index ) );
	}
}
