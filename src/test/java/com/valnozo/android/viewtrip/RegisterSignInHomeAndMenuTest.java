/*
 * Runs the app's sign-up, sign-in, activation, password reset, home tile and navigation menu
 * screens under Robolectric against the server reached through AppRun. Most tests start from the
 * launcher or a signed-in home, click views, and pick up the next started screen with AppRun.next,
 * or with AppRun.awaitNext where the screen appears only after a server reply. Results between
 * screens are handed back by calling onActivityResult by hand. Dialog texts are read through
 * ShadowAlertDialog, and what the server holds is checked with raw sign-in requests sent by
 * signIn.
 */
package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Register, sign in, automatic sign-in, the activation e-mail, password reset, the home tiles and
 * the menu, run from the launcher against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterSignInHomeAndMenuTest {

	// ---- register ------------------------------------------------------------------------

	@Test
	public void registerThroughTheIntroPageAndBackToTheSignInForm() throws Exception {
		Activity main = AppRun.launch();
		main.findViewById(R.id.register_button).performClick();
		// next is enough here because the intro screen starts straight from the click, with no
		// server round trip.
		ActivitySignUpIntro intro = AppRun.next(main, ActivitySignUpIntro.class);
		assertTrue(intro.getIntent().getStringExtra("html").contains("Why register with ViewTrip?"));
		intro.findViewById(R.id.signUpButton).performClick();
		ActivitySignUp signUp = AppRun.next(intro, ActivitySignUp.class);

		type(signUp, R.id.firstNameField, "Zoe");
		type(signUp, R.id.lastNameField, "Quill");
		type(signUp, R.id.emailField, "zoe@example.com");
		type(signUp, R.id.passwordField, "secret1");
		// The click sends the form to the server; the activation alert below appears only once its
		// reply is back.
		signUp.findViewById(R.id.signUpButton).performClick();

		AlertDialog done = awaitDialog(signUp.getString(R.string.alert_Activate_email));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button finishes the sign-up screen; the wait lets that happen before its
		// result code is read.
		AppRun.waitFor(signUp::isFinishing);
		// Robolectric does not pass a finished screen's result to its starter, so each result is
		// fed back by hand: first to the intro, which then finishes, and then to the launcher.
		intro.onActivityResult(201, shadowOf(signUp).getResultCode(), null);
		assertTrue(intro.isFinishing());
		((ActivityMain) main).onActivityResult(201, shadowOf(intro).getResultCode(), null);
		// Back on the launcher, the sign-in form shows.
		assertTrue(main.findViewById(R.id.signin_button).isShown());

		// The server holds the new, not yet activated member with the names given.
		assertTrue(signIn("zoe@example.com", "secret1").toString().contains("activate"));
		// The request below changes what the server holds, so that the next sign-in returns the
		// member instead of the activation message.
		AppRun.ask("a=72&enme=" + AppRun.en("zoe@example.com"));
		JSONObject member = signIn("zoe@example.com", "secret1").getJSONObject("member");
		// The names typed in the form reach the server as givenName and familyName.
		assertEquals("Zoe", member.getString("givenName"));
		assertEquals("Quill", member.getString("familyName"));
	}

	@Test
	public void signUpRefusesMissingOrWeakFieldsAndShowsTheServersError() throws Exception {
		// Built directly, with no launcher or sign-in, since these checks stop the form before any
		// request.
		ActivitySignUp signUp = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
		signUp.findViewById(R.id.signUpButton).performClick();
		// One alert lists every missing field together.
		String refused = message(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(refused.contains(signUp.getString(R.string.alert_First_name_missing)));
		assertTrue(refused.contains(signUp.getString(R.string.alert_Email_missing)));
		assertTrue(refused.contains(signUp.getString(R.string.alert_Password_missing)));
		// A null progress indicator shows no request was started.
		assertNull(signUp.progressIndicator);

		// VersionSettings asks for 6 characters and a number.
		type(signUp, R.id.firstNameField, "Bo");
		// "secrets" is seven letters with no digit: long enough, yet still refused.
		type(signUp, R.id.emailField, "bo@example.com");
		type(signUp, R.id.passwordField, "secrets");
		signUp.findViewById(R.id.signUpButton).performClick();
		refused = message(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(refused, refused.contains("at least 6 characters + a number"));
		assertNull(signUp.progressIndicator);
		// The server was never asked, so it holds no account for this address.
		assertTrue(signIn("bo@example.com", "secrets").toString().contains("No account exists"));

		// A taken address is refused by the server, whose error shows.
		AppRun.member("taken@example.com", "secret1");
		// The first name Bo stays from before; only the e-mail and password change.
		type(signUp, R.id.emailField, "taken@example.com");
		type(signUp, R.id.passwordField, "secret2");
		signUp.findViewById(R.id.signUpButton).performClick();
		awaitDialog("An account already exists for taken@example.com. Please sign in.");
		// The screen stays open after the server's refusal.
		assertFalse(signUp.isFinishing());
	}

	// ---- sign in -------------------------------------------------------------------------

	@Test
	public void signInOpensTheHomeScreenWithTheMembersTiles() throws Exception {
		Activity home = AppRun.signedIn("tiles@example.com");

		// The server's tiles; with no trip viewed yet the last-trip tile offers the terms.
		assertEquals("My trips", text(home, R.id.button0text));
		// With no last trip yet, button 1 carries the terms title.
		assertEquals(home.getString(R.string.title_Terms), text(home, R.id.button1text));
		assertEquals("Travel desk", text(home, R.id.button2text));
		assertEquals("Currency", text(home, R.id.button3text));
	}

	@Test
	public void aFailedSignInShowsWhy() throws Exception {
		AppRun.member("wrong@example.com", "secret1");
		Activity main = AppRun.launch();
		AppRun.typeSignIn(main, "wrong@example.com", "secret2");
		awaitDialog("The e-mail address or password is incorrect.");
		// The button is enabled again after the failed attempt, so the member can retry.
		assertTrue(main.findViewById(R.id.signin_button).isEnabled());
		assertNull(shadowOf(main).getNextStartedActivity());

		// No server, and nothing saved: the can't-connect message.
		String secure = Constants.SERVER_SECURE_BASE_URL;
		try {
			// An address where nothing answers, so the sign-in cannot connect.
			Constants.SERVER_SECURE_BASE_URL = "http://127.0.0.1:1/mp/appjson?";
			AppRun.typeSignIn(main, "wrong@example.com", "secret1");
			awaitDialog(main.getString(R.string.alert_Cant_connect));
			assertNull(shadowOf(main).getNextStartedActivity());

			// With a home saved by an earlier sign-in, that home opens, saying it is saved data.
			Constants.SERVER_SECURE_BASE_URL = secure;
			AppRun.typeSignIn(main, "wrong@example.com", "secret1");
			AppRun.awaitNext(main, ActivityFourSquaresWithIcons.class);
			// With no server again, the same sign-in now opens the home saved by the attempt just
			// made, with a toast instead of the alert.
			Constants.SERVER_SECURE_BASE_URL = "http://127.0.0.1:1/mp/appjson?";
			AppRun.typeSignIn(main, "wrong@example.com", "secret1");
			ActivityFourSquaresWithIcons saved = AppRun.awaitNext(main, ActivityFourSquaresWithIcons.class);
			assertEquals(saved.getString(R.string.alert_Cant_connect_saved_data), ShadowToast.getTextOfLatestToast());
			assertEquals("My trips", text(saved, R.id.button0text));
		} finally {
			Constants.SERVER_SECURE_BASE_URL = secure;
		}
	}

	// ---- activation e-mail ---------------------------------------------------------------

	@Test
	public void signingInBeforeActivationOffersToResendTheEmail() throws Exception {
		// Makes, through the raw protocol, a member who has not activated, without going through
		// the sign-up screens.
		AppRun.ask("a=06&gn=Al&enme=" + AppRun.en("new@example.com") + "&enpw=" + AppRun.en("secret1"));
		Activity main = AppRun.launch();
		AppRun.typeSignIn(main, "new@example.com", "secret1");
		AlertDialog offer = awaitDialog("Please activate your account first, using the link in the activation e-mail sent to new@example.com.");

		// The neutral button is the resend offer; here it leads to the activated message, after
		// which signing in reaches home.
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		awaitDialog("Your account new@example.com is activated. You can sign in.");
		AppRun.typeSignIn(main, "new@example.com", "secret1");
		AppRun.awaitNext(main, ActivityFourSquaresWithIcons.class);
	}

	// ---- automatic sign-in ---------------------------------------------------------------

	@Test
	public void aStoredMemberIsSignedInAtTheStart() throws Exception {
		// Signs in once, so the member is stored for the launch below.
		AppRun.signedIn("auto@example.com");

		Activity main = AppRun.launch();
		// The form is hidden while the stored member is signed in.
		assertFalse(main.findViewById(R.id.signin_button).isShown());
		Activity home = AppRun.awaitNext(main, ActivityFourSquaresWithIcons.class);
		assertEquals("My trips", text(home, R.id.button0text));
	}

	@Test
	public void automaticSignInFallsBackToTheForm() throws Exception {
		AppRun.signedIn("fallback@example.com");

		// A session the server no longer knows: the form, with no error shown.
		AppController.sharedInstance().setMemberUUID("expired");
		Activity main = AppRun.launch();
		// Waits until the refused automatic sign-in has brought the form back.
		AppRun.waitFor(() -> main.findViewById(R.id.signin_button).isShown());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The stored address is filled in for the member.
		assertEquals("fallback@example.com", text(main, R.id.email_address_field));

		// The member chose to sign in each time.
		VersionSettings settings = VersionSettings.sharedInstance(main);
		// Kept as the boxed value, which may be null for a choice never made, so the finally block
		// can put it back exactly.
		Boolean before = settings.userSettingForceSigninOnClose();
		try {
			settings.setUserSettingForceSigninOnClose(true);
			AppRun.signIn("fallback@example.com", "secret1");
			// With the choice set, even a stored member meets the form at launch.
			Activity again = AppRun.launch();
			assertTrue(again.findViewById(R.id.signin_button).isShown());
			assertEquals("fallback@example.com", text(again, R.id.email_address_field));
		} finally {
			// The settings outlive the test: put back the unset choice.
			java.lang.reflect.Field choice = VersionSettings.class.getDeclaredField("usfsoc");
			choice.setAccessible(true);
			choice.set(settings, before);
		}
	}

	// ---- password reset ------------------------------------------------------------------

	@Test
	public void forgottenPasswordOpensTheServersResetLink() throws Exception {
		AppRun.member("forgot@example.com", "secret1");
		Activity main = AppRun.launch();
		main.findViewById(R.id.forgot_password_button).performClick();
		ActivityForgotPassword forgot = AppRun.next(main, ActivityForgotPassword.class);
		type(forgot, R.id.emailField, "forgot@example.com");
		forgot.findViewById(R.id.submitButton).performClick();

		// awaitNext, since the page opens only after the server replies with the link.
		ActivityURL page = AppRun.awaitNext(forgot, ActivityURL.class);
		String link = page.getIntent().getStringExtra("url");
		// The link must point at the server's reset page and carry a token.
		assertTrue(link, link.startsWith(AppRun.server() + "/mp/reset?token="));
		// Fetches the link over HTTP, so the check is on what the server serves, not only on the
		// intent.
		try (InputStream in = new URL(link).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("New password for forgot@example.com"));
		}
	}

	@Test
	public void passwordResetRefusesABadAddress() throws Exception {
		ActivityForgotPassword forgot = Robolectric.buildActivity(ActivityForgotPassword.class).setup().get();
		forgot.findViewById(R.id.submitButton).performClick();
		// An empty field is refused before any format check.
		assertEquals(forgot.getString(R.string.alert_Email_missing), message(ShadowAlertDialog.getLatestAlertDialog()));
		// No request was made.
		assertNull(forgot.progressIndicator);

		type(forgot, R.id.emailField, "not-an-address");
		forgot.findViewById(R.id.submitButton).performClick();
		assertEquals(forgot.getString(R.string.alert_Email_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(forgot.progressIndicator);

		// An address with no account: the server's error.
		type(forgot, R.id.emailField, "nobody@example.com");
		// This address passes the checks on the device, so the refusal comes from the server.
		forgot.findViewById(R.id.submitButton).performClick();
		awaitDialog("No account exists for nobody@example.com.");
		// No screen opens after the refusal.
		assertNull(shadowOf(forgot).getNextStartedActivity());
	}

	// ---- home tiles ----------------------------------------------------------------------

	@Test
	public void eachHomeTileOpensItsScreen() throws Exception {
		Activity home = AppRun.signedIn("open@example.com");

		// The trip list and terms open at once, while the travel-desk guide and currency screens
		// come only after a wait, hence next for the first two and awaitNext for the others.
		home.findViewById(R.id.button0).performClick();
		AppRun.next(home, ActivityTripList.class);
		home.findViewById(R.id.button1).performClick();
		ActivityHTML terms = AppRun.next(home, ActivityHTML.class);
		assertEquals(home.getString(R.string.title_Terms), terms.getIntent().getStringExtra("title"));
		home.findViewById(R.id.button2).performClick();
		AppRun.awaitNext(home, ActivityAgencyGuide1.class);
		home.findViewById(R.id.button3).performClick();
		AppRun.awaitNext(home, ActivityCurrency.class);
	}

	@Test
	public void theLastTripAndUrlTilesFollowTheirData() throws Exception {
		AppRun.signedIn("last@example.com");
		long trip = AppRun.addTrip("Lisbon", "[]", "[{\"type\":\"hotel\",\"cityId\":\"1\",\"startDateServer\":\"2027-03-01_15:00\",\"endDateServer\":\"2027-03-03_11:00\",\"name\":\"Casa\"}]");
		// Opening a trip makes it the last trip, which its tile then fetches and opens.
		AppController.sharedInstance().setTripID(trip, false, false);
		// Built after the last trip is set, so its tiles read it when the screen is created.
		Activity home = Robolectric.buildActivity(ActivityFourSquaresWithIcons.class).setup().get();
		assertEquals("Last trip", text(home, R.id.button1text));
		home.findViewById(R.id.button1).performClick();
		// The tile fetches the trip before opening it, hence awaitNext.
		ActivityTripSummary summary = AppRun.awaitNext(home, ActivityTripSummary.class);
		// The summary is given the id of the trip just added.
		assertEquals(trip, summary.getIntent().getLongExtra("tripId", -1));
		// The fetched trip is kept where tripJSON can find it.
		assertNotNull(AppController.sharedInstance().tripJSON(trip, true));

		// A URL tile opens its page in the app, a CUSTOM_URL tile in another app.
		AppController.sharedInstance().setQuadrats(new JSONArray("[{\"title\":\"Offers\",\"action\":\"URL\",\"url\":\"http://offers.example/\"},"
				+ "{\"title\":\"Shop\",\"action\":\"CUSTOM_URL\",\"url2\":\"http://shop.example/\",\"failureText\":\"No browser\"}]"));
		home = Robolectric.buildActivity(ActivityFourSquaresWithIcons.class).setup().get();
		assertEquals("Offers", text(home, R.id.button0text));
		home.findViewById(R.id.button0).performClick();
		ActivityURL page = AppRun.next(home, ActivityURL.class);
		assertEquals("http://offers.example/", page.getIntent().getStringExtra("url"));
		assertEquals("Offers", page.getIntent().getStringExtra("title"));
		home.findViewById(R.id.button1).performClick();
		// The CUSTOM_URL start is read from the application's shadow; it is an ACTION_VIEW of
		// url2, not a screen of the app.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://shop.example/", browser.getDataString());
	}

	// ---- the menu ------------------------------------------------------------------------

	@Test
	public void theMenuListsItsPagesAndEachOpensItsScreen() throws Exception {
		Activity home = AppRun.signedIn("menu@example.com");
		ManticMenuListView menu = (ManticMenuListView) home.findViewById(R.id.menuListView);
		assertFalse(menu.isShown());
		// The home item of the action bar toggles the menu: one click shows it, the next hides it.
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(menu.isShown());
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertFalse(menu.isShown());

		// Out of a trip, the items not only for trips; each row shows its icon.
		assertEquals(9, menu.getAdapter().getCount());
		// The eight pages below plus Home make the nine rows; each row is built through the
		// adapter, and none shows a section footer.
		for (int i = 0; i < 9; i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			assertNotNull(((ImageView) row.findViewById(R.id.iconView)).getDrawable());
			assertEquals(View.GONE, row.findViewById(R.id.sectionFooter).getVisibility());
		}
		// Each pair is a row title and the screen it opens; the terms row opens the general HTML
		// screen.
		Object[][] pages = {
				{R.string.menu_Trip_list, ActivityTripList.class}, {R.string.title_Currency_converter, ActivityCurrency.class},
				{R.string.title_Update_details, ActivityUpdateDetails.class}, {R.string.menu_Settings, ActivitySettings.class},
				{R.string.title_Feedback, ActivityFeedback.class}, {R.string.title_Contact_us, ActivityContactUs.class},
				{R.string.menu_About, ActivityAbout.class}, {R.string.title_Terms, ActivityHTML.class}};
		for (Object[] page : pages) {
			// tapMenu opens the menu before tapping, which works because the menu closes after
			// every tap, as the next check confirms.
			tapMenu(home, (Integer) page[0]);
			assertFalse(menu.isShown());
			AppRun.awaitNext(home, ((Class<?>) page[1]).asSubclass(Activity.class));
		}
		// Home is where it is.
		tapMenu(home, R.string.menu_Home);
		// Tapping Home on the home screen leaves it open.
		assertFalse(home.isFinishing());
	}

	@Test
	public void theMenuShowsTripItemsInATripAndOnlyOfflineItemsOffline() throws Exception {
		AppRun.signedIn("intrip@example.com");
		long trip = AppRun.addTrip("Rome", "[]", "[{\"type\":\"hotel\",\"cityId\":\"1\",\"startDateServer\":\"2027-04-01_15:00\",\"endDateServer\":\"2027-04-03_11:00\",\"name\":\"Roma\"}]");
		// Sets the trip as the last trip, so button 1 of the home opens it.
		AppController.sharedInstance().setTripID(trip, false, false);
		Activity home = Robolectric.buildActivity(ActivityFourSquaresWithIcons.class).setup().get();
		home.findViewById(R.id.button1).performClick();
		Activity summary = AppRun.awaitNext(home, ActivityTripSummary.class);

		ManticMenuListView menu = (ManticMenuListView) summary.findViewById(R.id.menuListView);
		// Inside a trip the menu has fourteen rows, against nine outside.
		assertEquals(14, menu.getAdapter().getCount());
		Object[][] pages = {
				{R.string.title_Weather, ActivityWeather.class}, {R.string.title_Travel_guide, ActivityTravelGuideChoice.class},
				{R.string.title_Parking_reminder, ActivityParking.class}, {R.string.title_Report_your_location, ActivityReportLocation.class}};
		for (Object[] page : pages) {
			tapMenu(summary, (Integer) page[0]);
			AppRun.awaitNext(summary, ((Class<?>) page[1]).asSubclass(Activity.class));
		}
		// As with Home outside a trip, the trip-home row keeps the summary open.
		tapMenu(summary, R.string.menu_Trip_home);
		assertFalse(summary.isFinishing());

		// Offline, only what works without the server.
		AppController.sharedInstance().setOfflineMode(true);
		// Built after offline mode is set, so its menu is made for offline use.
		Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		menu = (ManticMenuListView) settings.findViewById(R.id.menuListView);
		// Five rows offline; Contact us is among them and opens at once.
		assertEquals(5, menu.getAdapter().getCount());
		tapMenu(settings, R.string.title_Contact_us);
		AppRun.next(settings, ActivityContactUs.class);
	}

	// ---- helpers -------------------------------------------------------------------------

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static String text(Activity screen, int view) {
		// Reads the view's current text; a view that is not a TextView throws a
		// ClassCastException.
		return ((TextView) screen.findViewById(view)).getText().toString();
	}


	/** Opens the screen's menu from the action bar and taps the row with the given title. */
	private static void tapMenu(Activity screen, int title) {
		// Opens the menu through the home item; on a menu already open this click would close it
		// instead, since that item toggles.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		ManticMenuListView menu = (ManticMenuListView) screen.findViewById(R.id.menuListView);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// getView builds a fresh row for each position, so titles are read from the adapter
			// rather than from views on screen.
			View row = menu.getAdapter().getView(i, null, menu);
			if (screen.getString(title).equals(((TextView) row.findViewById(R.id.titleText)).getText().toString())) {
				// Both position and id are passed as the row index.
				menu.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + screen.getString(title));
	}

	private static String message(AlertDialog dialog) {
		// With no dialog yet it returns null, so awaitDialog's equals check is false and it keeps
		// waiting.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for a dialog with the given message and returns it. */
	private static AlertDialog awaitDialog(String text) {
		// Only the latest dialog is compared, so an older dialog with the same text does not end
		// the wait once another has shown.
		AppRun.waitFor(() -> text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static JSONObject signIn(String email, String password) throws Exception {
		// Sends the sign-in request straight to the server, with address and password run through
		// AppRun.en, and returns the raw reply with its member or errors.
		return AppRun.ask("a=01&enme=" + AppRun.en(email) + "&enpw=" + AppRun.en(password));
	}
}
