/*
 * Tests that the device's engine loop writes to its AudioTrack only while enabled, and that stop
 * returns even while the loop is blocked on the device's monitor.
 */
package com.drarolix.aurora;

import static org.junit.Assert.*;

import android.media.AudioTrack;

import com.drarolix.ctl.GameHost;

import engine.NativeEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AuAndroidAudioDeviceTest
{
	@After
	public void tearDown()
	{
		GameHost.finish();
	}

	@Test
	public void engineLoopWritesToTheTrackWhileEnabled()
	{
		AuAndroidAudioDevice device = GameHost.launch().audioDevice;
		device.start(22050, 2);
		AudioTrack track = device.audioTrack;
		assertEquals(2, track.getChannelCount());
		device.enable(true);
		// The second enable must not start another engine loop, so audioFunc is called only once.
		device.enable(true);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		GameHost.await(() -> device.writtenFrames >= 3 * 1024);
		device.enable(false);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		int written = device.writtenFrames;
		GameHost.idle(50);
		assertEquals(written, device.writtenFrames);
		// Frames go out in whole blocks of 1024.
		assertEquals(0, written % 1024);
		assertEquals(1, Collections.frequency(NativeEngine.calls(), "audioFunc"));
		device.stop();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void stopWhileTheEngineWaitsToWriteReturns() throws Exception
	{
		AuAndroidAudioDevice device = new AuAndroidAudioDevice();
		device.start(22050, 2);
		device.enable(true);
		Thread audio = device.audioThread, stopping = new Thread(device::stop);
		// Holding the device's monitor blocks first the audio thread and then the stopping thread.
		// Releasing it checks that stop still finishes and clears audioTrack when the loop has
		// already passed its play check.
		synchronized (device) {
			// the engine's loop has passed write()'s play check and waits for the device
			GameHost.await(() -> audio.getState() == Thread.State.BLOCKED);
			stopping.start();
			GameHost.await(() -> stopping.getState() == Thread.State.BLOCKED || stopping.getState() == Thread.State.WAITING);
		}
		stopping.join(5000);
		assertFalse(stopping.isAlive());
		assertNull(device.audioTrack);
	}
}
