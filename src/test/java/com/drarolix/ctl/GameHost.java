package com.drarolix.ctl;

import static org.junit.Assert.fail;

import engine.NativeEngine;
import engine.GLHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Launches AWApplication as the launcher does and brings up its GL surface, as the tests and the start need. */
public final class GameHost
{
	public static final int WIDTH = 480, HEIGHT = 800;
	private static ActivityController<AWApplication> controller;

	/** Launches the activity and waits until the start-up has put the GL view in place. */
	public static AWApplication launch()
	{
		return launch(Robolectric.buildActivity(AWApplication.class).setup());
	}

	/** Takes an activity that the caller has brought up itself. */
	static AWApplication launch(ActivityController<AWApplication> launched)
	{
		controller = launched;
		AWApplication app = controller.get();
		await(() -> app.glView != null && app.timer != null);
		return app;
	}

	/** Launches, brings up the surface and waits until the engine has answered startApp with 0. */
	public static AWApplication start()
	{
		NativeEngine.answerStartApp(0);
		AWApplication app = launch();
		surface(app);
		await(() -> app.surfaceSized);
		return app;
	}

	/** What Android's GL thread does once the surface exists. */
	public static void surface(AWApplication app)
	{
		GLHost.surfaceCreated(app.glView, WIDTH, HEIGHT);
	}

	public static ActivityController<AWApplication> controller()
	{
		return controller;
	}

	/** The engine's calls so far that start with the prefix. */
	public static List<String> engineCalls(String prefix)
	{
		List<String> calls = NativeEngine.calls();
		calls.removeIf(call -> !call.startsWith(prefix));
		return calls;
	}

	/** Runs the main looper, in steps of 10 ms of its clock and of real time, until the condition holds. */
	public static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out; engine received " + NativeEngine.calls());
			idle(10);
		}
	}

	public static void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Ends the launched activity, so that its timers stop, and forgets what the engine received. */
	public static void finish()
	{
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
			if (controller.get().glView != null)
				GLHost.drain(controller.get().glView);
		}
		controller = null;
		NativeEngine.reset();
	}
}
