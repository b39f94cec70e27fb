package com.drarolix.ctl.flurry;

import static org.junit.Assert.assertEquals;

import com.drarolix.ctl.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AWFlurryTest
{
	@After
	public void tearDown()
	{
		GameHost.finish();
	}

	static List<String> flurryLog()
	{
		return ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void sessionEventsWithDetailsAndErrors()
	{
		GameHost.start();
		AWFlurry.endSession();
		AWFlurry.eventDetails = null;
		AWFlurry.reportError("early", "no session");
		AWFlurry.setEventDetail("unsent", "1");
		AWFlurry.reportEventWithDetails("early");

		AWFlurry.startSession();
		AWFlurry.reportEventWithDetails("empty");
		AWFlurry.setEventDetail("level", "3");
		AWFlurry.setEventDetail("score", "120");
		AWFlurry.reportEventWithDetails("won");
		AWFlurry.reportEventWithDetails("won");
		AWFlurry.reportEvent("quit");
		AWFlurry.reportError("onError", "AWStatusType -3");
		AWFlurry.endSession();
		AWFlurry.reportError("late", "ended");
		assertEquals(List.of("onStartSession FLURRY-KEY", "logEvent won {level=3, score=120}", "logEvent quit",
			"onError onError AWStatusType -3 AWFlurry", "onEndSession"), flurryLog());
	}
}
