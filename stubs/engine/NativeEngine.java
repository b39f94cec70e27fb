/*
 * Stand-in for the game's native engine (the JNI library that is not part of this project).
 * Robolectric shadows, registered in robolectric.properties, take the natives of AWNDKLib,
 * AWTools, AWFacebook and AuAndroidAudioDevice. Each call is recorded with its arguments, in
 * order. startApp answers -15 (the beta-expiry answer) and runTimer 0, unless a test's own call
 * sets another answer.
 */
package engine;

import com.drarolix.aurora.AuAndroidAudioDevice;
import com.drarolix.ctl.AWNDKLib;
import com.drarolix.ctl.facebook.AWFacebook;
import com.drarolix.ctl.util.AWTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeEngine
{
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static volatile int startAppAnswer = -15;
	private static volatile int runTimerAnswer = 0;

	/** The calls received so far, oldest first. */
	public static List<String> calls()
	{
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public static void answerStartApp(int answer)
	{
		startAppAnswer = answer;
	}

	public static void answerRunTimer(int answer)
	{
		runTimerAnswer = answer;
	}

	/** Forgets the calls and goes back to the default answers. */
	public static void reset()
	{
		calls.clear();
		startAppAnswer = -15;
		runTimerAnswer = 0;
	}

	static void record(String call)
	{
		calls.add(call);
	}

	@Implements(AWNDKLib.class)
	public static class ShadowAWNDKLib
	{
		@Implementation protected static void init(int width, int height) { record("init(" + width + "," + height + ")"); }
		@Implementation protected static void glInit() { record("glInit"); }
		@Implementation protected static void resize(int width, int height) { record("resize(" + width + "," + height + ")"); }
		@Implementation protected static int runTimer() { record("runTimer"); return runTimerAnswer; }
		@Implementation protected static int startApp() { record("startApp"); return startAppAnswer; }
		@Implementation protected static void onPaint() { record("onPaint"); }
		@Implementation protected static void onTouchEvent(int fingerId, int phase, int x, int y) { record("onTouchEvent(" + fingerId + "," + phase + "," + x + "," + y + ")"); }
		@Implementation protected static void onKeyEvent(char keyCode) { record("onKeyEvent(" + (int) keyCode + ")"); }
		@Implementation protected static void AppOnOFLogin() { record("AppOnOFLogin"); }
		@Implementation protected static void onPowerEvent(boolean active) { record("onPowerEvent(" + active + ")"); }
		@Implementation protected static void onStop() { record("onStop"); }
	}

	@Implements(AWTools.class)
	public static class ShadowAWTools
	{
		@Implementation protected static void setNativeBatteryInfo(byte level) { record("setNativeBatteryInfo(" + level + ")"); }
	}

	@Implements(AWFacebook.class)
	public static class ShadowAWFacebook
	{
		@Implementation protected static void fbDidFailWithError() { record("fbDidFailWithError"); }
		@Implementation protected static void fbDidLoad(String result) { record("fbDidLoad(" + result + ")"); }
		@Implementation protected static void fbDidLogin() { record("fbDidLogin"); }
		@Implementation protected static void fbDidLogout() { record("fbDidLogout"); }
		@Implementation protected static void fbDidNotLogin(boolean cancelled) { record("fbDidNotLogin(" + cancelled + ")"); }
	}

	/** The engine's audio loop: until the device's stop is requested, fill the buffer and write it. */
	@Implements(AuAndroidAudioDevice.class)
	public static class ShadowAuAndroidAudioDevice
	{
		@RealObject AuAndroidAudioDevice device;

		@Implementation
		protected void audioFunc(short[] audioBuffer) throws Exception
		{
			record("audioFunc");
			// the engine reads the device's stop request as JNI would, past the Java access check
			Field stop = AuAndroidAudioDevice.class.getDeclaredField("m_stopRequested");
			stop.setAccessible(true);
			short sample = 0;
			while (!stop.getBoolean(device)) {
				for (int i = 0; i < audioBuffer.length; i++)
					audioBuffer[i] = sample++;
				device.write();
				Thread.sleep(10);
			}
		}
	}
}
