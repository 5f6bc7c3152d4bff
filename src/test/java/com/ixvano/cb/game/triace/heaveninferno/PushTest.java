/*
 * Drives GCMIntentService by hand with registration and message intents. It then checks the
 * registration ID the activity reports and the notification that results.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends LaunchedActivityTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * A new service is built for every call, so the registration ID the checks read through the
	 * activity has to outlive each service instance.
	 */
	private static GCMIntentService service() {
		return Robolectric.buildService(GCMIntentService.class).create().get();
	}

	/**
	 * Finds the REGISTRATION intent that the activity started, or gives null if none was started.
	 */
	private static Intent registrationSent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.filter(intent -> REGISTRATION.equals(intent.getAction())).findFirst().orElse(null);
	}

	@Test
	public void registrationSetsTheIdAndMessagesNotify() {
		Intent registration = registrationSent();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// The registration intent is fed back to the service, and the ID the activity reports must
		// equal that intent's registration_id extra.
		service().onHandleIntent(registration);
		assertEquals(registration.getStringExtra("registration_id"), activity.GetGCMRegistrationID());

		service().onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Event!"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification uses the app name as its title, the message extra as its text and the
		// app icon.
		assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Event!", shadowOf(notification).getContentText());
		assertEquals(R.drawable.icon, notification.icon);
	}

	@Test
	public void keptIdIsNotRegisteredAgainAndUnregistrationClearsIt() {
		service().onHandleIntent(registrationSent());
		String id = activity.GetGCMRegistrationID();
		// Started services are cleared before the activity is relaunched, so a new REGISTRATION
		// intent would show up. None does, because the ID was kept.
		controller.pause().stop().destroy();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		controller = Robolectric.buildActivity(HIActivity.class).setup();
		activity = controller.get();
		assertEquals(id, activity.GetGCMRegistrationID());
		assertNull(registrationSent());

		// An unregistered extra clears the stored ID to an empty string.
		service().onHandleIntent(new Intent(REGISTRATION).putExtra("unregistered", "app"));
		assertEquals("", activity.GetGCMRegistrationID());
	}
}
