/*
 * Checks screen navigation, result codes passed back through screens, push messages shown on
 * ActivityMain, and the sign-in that is asked for after the app stays minimised too long. Most
 * checks use ActivityExample; the home screen and ActivityMain are used where they handle a code
 * themselves. Started screens are read from Robolectric's shadow, and only the currency page and
 * the launcher need the local server.
 */
package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ManticActivityTest {

	private ActivityExample screen() {
		// setup runs create, start and resume, so each call returns a new screen that is already
		// showing.
		return Robolectric.buildActivity(ActivityExample.class).setup().get();
	}

	@Test
	public void navigateToOpensThePagesScreen() {
		// The server is started first because the currency page fetches its rates from it before
		// opening.
		AppRun.server();
		ActivityExample screen = screen();

		screen.navigateTo(Enums.Page.Feedback.rawValue());
		// next checks right away, so the feedback screen must be started without waiting on any
		// thread.
		AppRun.next(screen, ActivityFeedback.class);

		// The rates are fetched first, then the converter opens.
		screen.navigateTo(Enums.Page.Currency.rawValue());
		AppRun.awaitNext(screen, ActivityCurrency.class);
		// The fetched rates remain cached in AppController after the converter opens.
		assertTrue(AppController.sharedInstance().currencyJSON(true) != null);

		// A page with no screen does nothing.
		screen.navigateTo(Enums.Page.Map.rawValue());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());

		// Home is reached by going back.
		screen.navigateTo(Enums.Page.Home.rawValue());
		assertTrue(screen.isFinishing());
		assertEquals(Constants.BACK_TO_START, shadowOf(screen).getResultCode());
	}

	@Test
	public void backCodesArePassedOnUntilAScreenHandlesThem() throws Exception {
		ActivityExample screen = screen();
		// Request code 201 is arbitrary here; DO_NOTHING leaves the screen open.
		screen.onActivityResult(201, Constants.DO_NOTHING, null);
		assertFalse(screen.isFinishing());

		screen.onActivityResult(201, Constants.BACK_TO_START_OPEN_LOGIN, null);
		assertTrue(screen.isFinishing());
		// A code the screen does not handle finishes it, and the same code is set as its result,
		// so it passes on to the screen below.
		assertEquals(Constants.BACK_TO_START_OPEN_LOGIN, shadowOf(screen).getResultCode());

		// The home screen stays for BACK_TO_START.
		ActivityFourSquaresWithIcons home = Robolectric.buildActivity(ActivityFourSquaresWithIcons.class).setup().get();
		home.onActivityResult(201, Constants.BACK_TO_START, null);
		assertFalse(home.isFinishing());

		// ActivityMain handles the sign-in code by showing its form.
		ActivityMain main = (ActivityMain) AppRun.launch();
		main.onActivityResult(201, Constants.BACK_TO_START_OPEN_LOGIN, null);
		assertFalse(main.isFinishing());
		// The form's e-mail field shows, proving ActivityMain handled the code instead of passing
		// it on.
		assertTrue(main.findViewById(R.id.email_address_field).isShown());
	}

	@Test
	public void aPushMessageIsShownAndHoldsDoItBack() {
		AppController.sharedInstance().setMemberEmail("ann@example.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class);
		intent.putExtra(Constants.PASS_KEY_MESSAGE, Constants.PASS_MESSAGE);
		intent.putExtra(Constants.PASS_KEY_NOTIFICATION, "Your flight boards at gate 12");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Your flight boards at gate 12", shadowOf(dialog).getMessage().toString());
		EditText email = (EditText) main.findViewById(R.id.email_address_field);
		// While the dialog shows, the sign-in field is still empty.
		assertEquals("", email.getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that already holds still idles the main looper once, which runs the work the
		// button posted.
		AppRun.waitFor(() -> true);
		assertEquals("ann@example.com", email.getText().toString());
	}

	@Test
	public void comingBackAfterTheMinimiseTimeAsksForSignIn() {
		AppController.sharedInstance().setMemberUUID("session");
		VersionSettings settings = VersionSettings.sharedInstance(RuntimeEnvironment.getApplication());
		// The limit is in minutes, as the 9 and 11 minute steps below show.
		settings.setForceSignInOnMinimizeAfter(10);
		try {
			ActivityController<ActivityExample> controller = Robolectric.buildActivity(ActivityExample.class).setup();
			controller.pause().stop();
			// Nine minutes away is under the limit, so no sign-in screen is started.
			ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
			controller.restart().resume();
			assertNull(shadowOf(controller.get()).getNextStartedActivity());

			controller.pause().stop();
			// The away time counts from the second stop, so 11 minutes passes the limit of 10.
			ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
			controller.restart().resume();
			Intent signIn = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(ActivityMain.class.getName(), signIn.getComponent().getClassName());
			// Asking for sign-in also clears the session.
			assertNull(AppController.sharedInstance().memberUUID());
		} finally {
			// The settings come from sharedInstance, so the finally block resets the value even
			// when an assertion fails.
			settings.setForceSignInOnMinimizeAfter(settings.forceSignInOnMinimizeMaxValue + 1);
		}
	}
}
