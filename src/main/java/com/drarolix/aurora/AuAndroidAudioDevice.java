/*
 * Streams 16-bit PCM to an AudioTrack from a buffer filled by the native audioFunc. start() builds
 * the track and the shared 2048-short buffer. enable(true) then starts playback and launches a
 * thread that runs audioFunc on that buffer, and write() pushes the whole buffer to the track
 * while playback is active. enable(false) pauses the track and stop() stops it. Both set
 * m_stopRequested, which makes write() skip, and then join the audio thread. Releasing the track
 * in stop() and each write() both hold the instance monitor, so a write never reaches a released
 * track.
 */
package com.drarolix.aurora;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.drarolix.ctl.util.AWTools;

public final class AuAndroidAudioDevice
{
    /**
     * Shared by every instance and allocated by start(). enable() does nothing while this or
     * audioTrack is null, so start() must run first.
     */
    public static short [] audioBuffer = null;
    public AudioTrack audioTrack;
    boolean playing = false;
    Thread audioThread = null;
    boolean m_stopRequested = false;
    public int sampleRate;
    public int channelMode;
    boolean largeBuffer = false;
    /**
     * Frames handed to the track since start(), compared with the playback head to throttle large
     * buffers.
     */
    int writtenFrames = 0;

    public AuAndroidAudioDevice () {
        // g_device always refers to the most recently constructed device.
        g_device = this;
    }
    public static AuAndroidAudioDevice g_device = null;

    public final native void audioFunc (short [] audioBuffer);
    
    public final void enable (boolean enable) {
        
        if (null != audioTrack && null != audioBuffer) {
        
            if (enable && !playing) {
                try {
                    audioTrack.play();
                    if (audioThread == null) {
                        m_stopRequested = false;
                        // A thread is created only when none exists. A resume after a pause gets a
                        // fresh one, because the pause path joins and clears the old one.
                        audioThread = new Thread(new Runnable () { public final void run () { audioFunc(audioBuffer); } }, "AuroraThread");
                        audioThread.start();
                        AWTools.log (7, "AuAndroidAudioDevice.enable(): thread started");
                    }
                } catch (IllegalStateException e) { e.printStackTrace(); }
            }
            else if (!enable && playing) {
                try {
                    audioTrack.pause();
                    AWTools.log (7, "AuAndroidAudioDevice.enable(): thread paused");
                } catch (IllegalStateException e) { e.printStackTrace(); }
                AWTools.log (7, "AuAndroidAudioDevice.enable(): setting stopRequested");
                m_stopRequested = true;
                try {
                    AWTools.log (7, "AuAndroidAudioDevice.enable(): joining thread");
                    audioThread.join();
                } catch (InterruptedException e) {} catch (NullPointerException e) {}
                audioThread = null;
            }
    
            // Read back from the track rather than taken from the branch, so playing stays false
            // if play() threw.
            playing = audioTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING;
        }
    }

    public final void start (int sampleRate, int channelMode) {
        this.sampleRate = sampleRate;
        this.channelMode = channelMode;
        
        m_stopRequested = false;
        // channelMode 2 selects stereo; any other value is treated as mono.
        int chan = this.channelMode == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO : android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int bufferSize = AudioTrack.getMinBufferSize(this.sampleRate, chan,  android.media.AudioFormat.ENCODING_PCM_16BIT);
        audioBuffer = new short[1024 * 2];

        // A minimum buffer of 32768 bytes or more turns on the throttle in write().
        largeBuffer = bufferSize >= 32768;
        
        audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
                                     this.sampleRate,
                                     chan,
                                     android.media.AudioFormat.ENCODING_PCM_16BIT,
                                     bufferSize,
                                     AudioTrack.MODE_STREAM );
        writtenFrames = 0;
    }

    public final void write() {
    	
    	if (!m_stopRequested && null != audioTrack && audioTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
            synchronized (AuAndroidAudioDevice.this) {
                if (null != audioTrack) {
                	if (largeBuffer) {
                		// Holds the writer back when the track has more than 8192 frames queued
                		// beyond what it has played. With 20000 frames written and the head at
                		// 10000, the lag is 10000, so the thread sleeps 139 ms before writing.
                		if (audioTrack.getPlaybackHeadPosition() < writtenFrames - 8192) {
                			try {
                				Thread.sleep(139);
                			} catch (Exception e) {}                			
                		}
                	}
                	audioTrack.write(audioBuffer, 0, audioBuffer.length);
                	// Shorts per frame equal the channel count, so a full 2048-short stereo buffer
                	// adds 1024 frames and a mono one adds 2048.
                	writtenFrames += audioBuffer.length / channelMode;
                	
                } else {
                    AWTools.log (8, "AuAndroidAudioDevice.write(): null m_audioTrack");
                }
            }
        }
    }
    
    /**
     * Stops the track, then waits for the audio thread to finish, without holding the lock that
     * write() takes. A missing thread is tolerated by catching the null pointer from join().
     */
    public final void stop () {
        try {
            if (audioTrack != null) {
                audioTrack.stop();
            }
        } catch (IllegalStateException e) { e.printStackTrace(); }
        AWTools.log (7, "AuAndroidAudioDevice.stop(): setting stopRequested");
        m_stopRequested = true;
        
        try {
            AWTools.log (7, "AuAndroidAudioDevice.stop(): joining thread");
            audioThread.join();
        } catch (InterruptedException e) {} catch (NullPointerException e) {}

        // audioThread is cleared here so that a later enable(true) can start a new thread.
        synchronized (this) {
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrack = null;
            audioThread = null;
        }
    }
}
