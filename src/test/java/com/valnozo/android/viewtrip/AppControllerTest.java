/*
 * Checks that AppController keeps member settings across a new instance, that a trip's stored JSON
 * can be marked stale, and that a stored trip appears in the offline dictionary. Each test sets
 * values through the shared instance and reads them back, the first through a newly built
 * AppController and the others through the same one, with a plain Activity as context.
 */
package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

	@Test
	public void aStoredMemberIsThereForANewStart() {
		AppController app = AppController.sharedInstance();
		app.setMemberEmail("ann@example.com");
		app.setMemberUUID("6f1c");
		app.setMemberId(42);
		app.setOfflineMode(true);

		// Built with new rather than taken from sharedInstance, this stands for the app's next
		// start.
		AppController restarted = new AppController();
		assertEquals("ann@example.com", restarted.memberEmail());
		assertEquals("6f1c", restarted.memberUUID());
		assertEquals(42, restarted.memberId());
		assertTrue(restarted.offlineMode());
	}

	@Test
	public void aTripIsFreshUntilItIsMarkedOld() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppController app = AppController.sharedInstance();
		app.setMemberId(42);
		app.setTripJSON(new JSONObject("{\"abstract\":{\"id\":7,\"userTripName\":\"Rome\"}}"), 7, activity);

		// With true, tripJSON gives null once the trip is marked old, while with false it still
		// returns the stored JSON.
		assertNotNull(app.tripJSON(7, true));
		app.nullTripLastUpdated(7, activity);
		assertNull(app.tripJSON(7, true));
		assertNotNull(app.tripJSON(7, false));
		assertEquals(7, app.getLastViewedTripId());
	}

	@Test
	public void aSavedTripReachesTheOfflineDictionary() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppController app = AppController.sharedInstance();
		app.setMemberId(42);
		assertFalse(app.hasOfflineData(activity));

		app.setTripJSON(new JSONObject("{\"abstract\":{\"id\":7,\"userTripName\":\"Rome\"}}"), 7, activity);
		assertTrue(app.hasOfflineData(activity));
		assertEquals("Rome", app.sharedOfflineDictionary(activity).trips().get(0).get("name"));
	}
}
