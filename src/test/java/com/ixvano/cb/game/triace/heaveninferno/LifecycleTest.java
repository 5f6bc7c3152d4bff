/*
 * Checks what launching HIActivity sets up and what pausing and destroying take down. The launch
 * sets up a bound service, the GCM registration request, the attribution calls seen in the log and
 * the battery receiver.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

public class LifecycleTest extends LaunchedActivityTest {

	@Test
	public void startBindsRegistersAndTellsTheSdksAndDestroyReleases() {
		Application application = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(application);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);

		// Right after launch exactly one service is bound, and CanPurchaseDevice, SetHttpUserAgent
		// and InitX509 all succeed.
		assertEquals(1, host.getBoundServiceConnections().size());
		assertEquals(0, activity.CanPurchaseDevice());
		assertEquals(Boolean.TRUE, activity.SetHttpUserAgent("agent"));
		assertEquals(Boolean.TRUE, activity.InitX509(1));
		assertTrue(host.getAllStartedServices().stream()
				.anyMatch(intent -> "com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())));
		String log = ShadowLog.getLogs().toString();
		for (String call : new String[] { "connect appId=", "sendConversion", "sendReengagementConversion",
				"sendStartSession" }) {
			assertTrue(call, log.contains(call));
		}
		assertTrue(host.hasReceiverForIntent(battery));

		// The battery receiver is registered only while the activity is resumed, so pause removes
		// it.
		controller.pause();
		assertFalse(host.hasReceiverForIntent(battery));

		// After destroy the connection is unbound and the same calls fail, giving -1 and FALSE.
		controller.stop().destroy();
		assertEquals(1, host.getUnboundServiceConnections().size());
		assertEquals(-1, activity.CanPurchaseDevice());
		assertEquals(Boolean.FALSE, activity.SetHttpUserAgent("agent"));
		assertEquals(Boolean.FALSE, activity.InitX509(1));
	}
}
