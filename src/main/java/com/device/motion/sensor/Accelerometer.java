/*
 * Registers itself with the sensor service on enable and keeps each event's first three values.
 * Sensor callbacks and readers run on different threads, so both lock on the values array. Callers
 * poll hasReading and then copy the reading out with getValues.
 */
package com.device.motion.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.drarolix.ctl.util.AWTools;

/**
 * Keeps the last accelerometer reading while enabled.
 */
public final class Accelerometer implements SensorEventListener
{
	private final float[] values = new float[3];
	private boolean hasReading = false;

	/**
	 * Registers or unregisters the listener. Answers 0 when the sensor is attached, or on disable,
	 * and -1 when the device has no accelerometer.
	 */
	public final int enable( boolean enable )
	{
		SensorManager manager = (SensorManager)AWTools.getActivity().getSystemService( Context.SENSOR_SERVICE );
		if ( !enable )
		{
			manager.unregisterListener( this );
			return 0;
		}
		// Only the flag resets. Until a new event arrives, getValues still returns the previous
		// session's numbers, or zeros before any event.
		synchronized ( values )
		{
			hasReading = false;
		}
		Sensor sensor = manager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
		if ( sensor == null || !manager.registerListener( this, sensor, SensorManager.SENSOR_DELAY_GAME ) )
			return -1;
		return 0;
	}

	public final void setEnabled( boolean enabled )
	{
		enable( enabled );
	}

	public final boolean hasReading()
	{
		synchronized ( values )
		{
			return hasReading;
		}
	}

	/**
	 * xyz needs at least three elements, or arraycopy throws.
	 */
	public final void getValues( float[] xyz )
	{
		synchronized ( values )
		{
			System.arraycopy( values, 0, xyz, 0, 3 );
		}
	}

	@Override
	public final void onSensorChanged( SensorEvent event )
	{
		synchronized ( values )
		{
			System.arraycopy( event.values, 0, values, 0, 3 );
			hasReading = true;
		}
	}

	@Override
	public final void onAccuracyChanged( Sensor sensor, int accuracy )
	{
	}
}
