/*
 * Base for the activity tests: each test gets a freshly set-up HIActivity and its controller, and
 * close() takes the activity down afterwards.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches HIActivity as the app's start does, and takes it down after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedActivityTest {
	protected ActivityController<HIActivity> controller;
	protected HIActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(HIActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		// Teardown is skipped when the test has already destroyed the activity itself.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}
}
