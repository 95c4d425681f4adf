/*
 * Exercises settings, account details, feedback, contact, about, offline use, push messages and
 * file updates through the app's screens under Robolectric, checking what the server holds through
 * raw sign-in requests. VersionSettings is a shared singleton, so restart clears it before and
 * after each test and wherever a test models a new process start. Screens are reached through the
 * navigation menu by page name, dialogs are waited for past any progress dialog, and screen
 * results are passed back by hand with back. Push messages are delivered by building the listener
 * and registration services directly.
 */
package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings, my details and password, feedback, contact us, about, terms, the example screen,
 * working offline, push notifications and file updates, run through the app's screens against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountHelpOfflinePushAndUpdatesTest {

	/**
	 * The password the tests sign in with; member and pushOn rely on the member having it.
	 */
	private static final String PW = "secret1";

	/** Each test starts with the settings of a newly started app, and leaves them so. */
	@Before
	@After
	public void restartSettings() throws Exception {
		// Runs both as @Before and as @After, so settings one test changes cannot leak into the
		// next.
		restart();
	}

	// ---- settings ------------------------------------------------------------------------

	@Test
	public void theSettingsSwitchesChangeWhatTheAppDoesNext() throws Exception {
		Activity home = AppRun.signedIn("set1@example.com");
		tripToParis();
		ActivitySettings settings = menu(home, "SETTINGS", ActivitySettings.class);
		for (int row : new int[] {R.id.forceSignInLayout, R.id.temperatureLayout, R.id.ampmLayout, R.id.distanceLayout,
				R.id.notificationsLayout, R.id.minimizeLayout}) {
			assertTrue(settings.findViewById(row).isShown());
		}
		assertFalse(settings.findViewById(R.id.offlineLayout).isShown()); // nothing saved for offline use yet
		// Flips force sign-in, temperature, time and distance from their start values; the checks
		// below expect Fahrenheit, AM/PM times and miles.
		for (int change : new int[] {R.id.forceSignInSwitch, R.id.temperatureSwitch, R.id.ampmSwitch, R.id.distanceSwitch}) {
			settings.findViewById(change).performClick();
		}

		ActivityTripSummary trip = openTrip(home);
		String shown = texts(trip);
		// (?s) lets .* cross the line breaks that texts puts between views, so the unit and the
		// 12-hour clock can sit anywhere on the summary.
		assertTrue(shown, shown.matches("(?s).*\\d+°F.*") && !shown.contains("°C"));
		assertTrue(shown, shown.matches("(?s).*\\d\\d?:\\d\\d [AP]M.*"));
		ActivityTravelGuideChoice guide = menu(trip, "TRAVEL_GUIDE", ActivityTravelGuideChoice.class);
		assertTrue(text(guide, R.id.radiusDisplay).endsWith(" mi"));

		// The next start asks for the password instead of signing in by itself.
		restart();
		Activity main = AppRun.launch();
		assertTrue(main.findViewById(R.id.signin_button).isShown());
		// An always-true wait, giving any pending sign-in a pass to start a screen before the
		// check that none started.
		AppRun.waitFor(() -> true);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theMinimiseSliderKeepsTenMinutesOrMoreAndCancellingOfflineUndoesIt() throws Exception {
		Activity home = AppRun.signedIn("set2@example.com");
		home.findViewById(R.id.button2).performClick(); // the agency guide is saved for offline use
		AppRun.awaitNext(home, ActivityAgencyGuide1.class);
		ActivitySettings settings = menu(home, "SETTINGS", ActivitySettings.class);

		SeekBar slider = settings.findViewById(R.id.minimizeSlider);
		// Progress 4 maps to ten minutes, both in the label and in the saved setting.
		slider.setProgress(4);
		assertEquals("10 minutes", text(settings, R.id.minimizeMinutesLabel));
		assertEquals(10, VersionSettings.sharedInstance(settings).getForceSignInOnMinimizeAfter());
		// The top of the slider means never.
		slider.setProgress(slider.getMax());
		assertEquals("never", text(settings, R.id.minimizeMinutesLabel));

		Switch offline = settings.findViewById(R.id.offlineSwitch);
		// Turning the switch on sets offline mode at once, before the dialog is answered.
		offline.performClick();
		assertTrue(AppController.sharedInstance().offlineMode());
		// The negative button cancels: offline mode and the switch go back off, and the settings
		// screen stays.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(AppController.sharedInstance().offlineMode());
		assertFalse(offline.isChecked());
		assertFalse(settings.isFinishing());
	}

	// ---- my details and password ---------------------------------------------------------

	@Test
	public void myDetailsAreShownAndChangedAndTheNewPasswordSignsIn() throws Exception {
		String email = "details1@example.com";
		// Made at the server first, so the test can sign in from the launcher with this password
		// and later with the new one.
		AppRun.member(email, PW);
		Activity main = AppRun.launch();
		Activity home = signIn(main, email, PW);
		ActivityUpdateDetails details = menu(home, "UPDATE_DETAILS", ActivityUpdateDetails.class);
		// Ann is the first name the server holds for this member.
		assertEquals("Ann", text(details, R.id.firstNameField));
		assertEquals(email, text(details, R.id.emailField));

		type(details, R.id.lastNameField, "Smith");
		type(details, R.id.mobileField, "+44 7700 900123");
		// click waits past the progress dialog, so the message read is the server's answer.
		assertEquals(details.getString(R.string.alert_Update_details), message(click(details, R.id.submitButton)));
		JSONObject held = member(email, PW);
		assertEquals("Smith", held.getString("familyName"));
		// The server stores the mobile with its spaces removed.
		assertEquals("+447700900123", held.getString("mobile"));

		type(details, R.id.currentPasswordField, PW);
		type(details, R.id.newPasswordField, "newpass9");
		type(details, R.id.confirmPasswordField, "newpass9");
		AlertDialog changed = click(details, R.id.passwordButton);
		assertEquals(details.getString(R.string.alert_Update_password), message(changed));
		// Accepting the password alert finishes the details screen.
		changed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(details::isFinishing);
		// Results go back by hand from details to home and from home to the launcher, which then
		// shows the sign-in form.
		back(home, details);
		back(main, home);
		assertTrue(main.findViewById(R.id.signin_button).isShown());
		// Signing in with the new password must reach home.
		signIn(main, email, "newpass9");
	}

	@Test
	public void theDetailsAndPasswordFormsStopAtABadFieldAndShowTheServersRefusal() throws Exception {
		Activity home = AppRun.signedIn("details2@example.com");
		ActivityUpdateDetails details = menu(home, "UPDATE_DETAILS", ActivityUpdateDetails.class);
		// The colour a label takes when its field is refused.
		int bad = details.getResources().getColor(R.color.textColorForStatusBad);

		type(details, R.id.emailField, "ann@example");
		// "ann@example" has no dot after the @, and is refused before anything is sent.
		assertEquals(details.getString(R.string.alert_Email_invalid), message(click(details, R.id.submitButton)));
		assertEquals(bad, ((TextView) details.findViewById(R.id.emailLabel)).getCurrentTextColor());
		// The server still holds the old address.
		assertEquals("details2@example.com", member("details2@example.com", PW).getString("email"));

		type(details, R.id.currentPasswordField, "wrong12");
		type(details, R.id.newPasswordField, "newpass9");
		type(details, R.id.confirmPasswordField, "newpass8");
		// Mismatched new passwords are caught on the device, and the confirm label is marked.
		assertEquals(details.getString(R.string.alert_Passwords_not_matching), message(click(details, R.id.passwordButton)));
		assertEquals(bad, ((TextView) details.findViewById(R.id.confirmPasswordLabel)).getCurrentTextColor());

		type(details, R.id.confirmPasswordField, "newpass9");
		// With the new passwords matching, the request goes out and the server refuses the wrong
		// current one.
		assertEquals("Your current password is not correct.", message(click(details, R.id.passwordButton)));
		member("details2@example.com", PW); // the password stays
	}

	// ---- feedback ------------------------------------------------------------------------

	@Test
	public void feedbackIsSentAndItsReferenceShown() throws Exception {
		Activity home = AppRun.signedIn("feedback1@example.com");
		ActivityFeedback feedback = menu(home, "FEEDBACK", ActivityFeedback.class);
		assertEquals("Ann ", text(feedback, R.id.nameField));
		assertEquals("feedback1@example.com", text(feedback, R.id.emailField));

		type(feedback, R.id.detailsField, "The timeline is just what I needed.");
		String reply = message(click(feedback, R.id.sendButton));
		// The expected text is the alert string turned into a pattern: its dots escaped and the
		// ~REPLACE~ marker replaced by FB and five digits, so a reply carrying FB04217 matches.
		assertTrue(reply, reply.matches(feedback.getString(R.string.alert_Feedback_received).replace(".", "\\.").replace("~REPLACE~", "FB\\d{5}")));
	}

	@Test
	public void anEmptyFeedbackFieldIsNotSentAndItsLabelTurnsRed() throws Exception {
		Activity home = AppRun.signedIn("feedback2@example.com");
		ActivityFeedback feedback = menu(home, "FEEDBACK", ActivityFeedback.class);
		String complete = feedback.getString(R.string.alert_Please_complete_all_fields);

		// The details field starts empty, so sending is refused and its label turns red.
		assertEquals(complete, message(click(feedback, R.id.sendButton)));
		assertEquals(Color.RED, ((TextView) feedback.findViewById(R.id.detailsLabel)).getCurrentTextColor());

		// Emptying the e-mail and filling the details moves the refusal to the e-mail label.
		type(feedback, R.id.emailField, "");
		type(feedback, R.id.detailsField, "Hello");
		assertEquals(complete, message(click(feedback, R.id.sendButton)));
		assertEquals(Color.RED, ((TextView) feedback.findViewById(R.id.emailLabel)).getCurrentTextColor());
		// No request went out: the indicator is null or not showing.
		assertTrue(feedback.progressIndicator == null || !feedback.progressIndicator.isShowing());
	}

	// ---- contact us, about, terms and the example screen ---------------------------------

	@Test
	public void contactUsShowsTheContactsAndStartsEachWayToReachThem() throws Exception {
		Activity home = AppRun.signedIn("contact1@example.com");
		AppRun.waitFor(() -> AppController.sharedInstance().updateVersion() == 1); // Version.json is in
		ActivityContactUs contact = menu(home, "CONTACT_US", ActivityContactUs.class);
		assertEquals("We are here to help before, during and after your trip.", text(contact, R.id.contactBlurb));
		ListView rows = contact.findViewById(R.id.contactsListView);
		// Five contact rows; the first three start other apps and the fourth opens a page in the
		// app.
		assertEquals(5, rows.getAdapter().getCount());

		assertEquals("tel:+442079460800", tap(contact, rows, 0, Intent.ACTION_DIAL).getDataString());
		assertEquals("sms:+447700900800", tap(contact, rows, 1, Intent.ACTION_SENDTO).getDataString());
		// Mail goes through a chooser, so the address is read from the wrapped intent.
		Intent mail = tap(contact, rows, 2, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("help@tripservice.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Clicked directly rather than through tap, since this row starts a screen of the app, not
		// an outside action.
		rows.performItemClick(null, 3, 3);
		assertEquals("https://www.tripservice.example/help", AppRun.next(contact, ActivityURL.class).getIntent().getStringExtra("url"));
	}

	@Test
	public void aboutTermsAndTheExampleScreenOpenWithTheirContent() throws Exception {
		Activity home = AppRun.signedIn("about1@example.com");
		ActivityAbout about = menu(home, "ABOUT", ActivityAbout.class);
		assertTrue(loaded(about).contains("ViewTrip keeps your travel plans together"));
		assertEquals("Version 1.0.0 (build 1)", text(about, R.id.versionLabel));
		about.findViewById(R.id.contactUsButton).performClick();
		AppRun.next(about, ActivityContactUs.class);

		// With no trip opened yet, the "Last trip" tile shows the terms.
		home.findViewById(R.id.button1).performClick();
		ActivityHTML terms = AppRun.next(home, ActivityHTML.class);
		assertEquals(terms.getString(R.string.title_Terms), terms.getIntent().getStringExtra("title"));
		assertTrue(loaded(terms).contains("ViewTrip shows travel information from your bookings"));

		// A page the server may name; nothing on the device links to it.
		((ManticActivity) home).navigateTo(Enums.Page.Example.rawValue());
		ActivityExample example = AppRun.next(home, ActivityExample.class);
		// The example screen shows today's date in this pattern, formatted with the default
		// locale.
		assertEquals(new SimpleDateFormat("EEEE MMMM dd yyyy").format(new Date()), text(example, R.id.helloTextView));
	}

	// ---- working offline -----------------------------------------------------------------

	@Test
	public void offlineTheSavedTripAndGuidesOpenAndSwitchingBackSignsIn() throws Exception {
		DeviceCalendar.install();
		String email = "offline1@example.com";
		AppRun.member(email, PW);
		Activity main = AppRun.launch();
		Activity home = signIn(main, email, PW);
		tripToParis();
		ActivityTripSummary trip = openTrip(home);
		// Opening the airport guide tile saves that guide for offline use, as the travel desk
		// click after it does for its guide.
		find(trip, v -> v instanceof ManticClickableLayout && ((ManticClickableLayout) v).getJson() != null
				&& "AIRPORT_GUIDE".equals(((ManticClickableLayout) v).getJson().optString("action"))).performClick();
		AppRun.awaitNext(trip, ActivityAirport1.class);
		home.findViewById(R.id.button2).performClick();
		AppRun.awaitNext(home, ActivityAgencyGuide1.class);

		ActivitySettings settings = menu(home, "SETTINGS", ActivitySettings.class);
		settings.findViewById(R.id.offlineSwitch).performClick();
		// Confirms offline mode with the positive button.
		press(DialogInterface.BUTTON_POSITIVE);
		// Handing the settings and home results back lands the launcher in the offline list.
		back(home, settings);
		back(main, home);
		ActivityOfflineTripList offline = AppRun.next(main, ActivityOfflineTripList.class);
		ListView saved = offline.findViewById(R.id.listView);
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < saved.getAdapter().getCount(); i++) {
			titles.add(((Map<?, ?>) saved.getAdapter().getItem(i)).get("titleText"));
		}
		// The saved items in order: the trip, the airport guide, the travel desk.
		assertEquals(List.of("Paris", "London Heathrow departures", "Travel Desk"), titles);

		// Each row opens its own screen: the trip's timeline, the airport list and the agency
		// guide list.
		saved.performItemClick(null, 0, 0);
		assertTrue(texts(AppRun.next(offline, ActivityTimeline.class)).contains("LHR - CDG"));
		saved.performItemClick(null, 1, 1);
		assertTrue(((ListView) AppRun.next(offline, ActivityAirport1.class).findViewById(R.id.listView)).getAdapter().getCount() > 0);
		saved.performItemClick(null, 2, 2);
		assertTrue(((ListView) AppRun.next(offline, ActivityAgencyGuide1.class).findViewById(R.id.listView)).getAdapter().getCount() > 0);

		shadowOf(offline).clickMenuItem(R.id.action_settings);
		ActivitySettings online = AppRun.next(offline, ActivitySettings.class);
		// Switching offline off here, then handing the results back to the launcher, signs in
		// again and opens home.
		online.findViewById(R.id.offlineSwitch).performClick();
		back(offline, online);
		back(main, offline);
		AppRun.awaitNext(main, ActivityFourSquaresWithIcons.class);
		assertFalse(AppController.sharedInstance().offlineMode());
	}

	// ---- push notifications --------------------------------------------------------------

	@Test
	public void theFirstHomeScreenRegistersForPushAndAMessageOpensTheApp() throws Exception {
		Activity home = AppRun.signedIn("push1@example.com");
		// The first home screen started the registration service; register runs it.
		register(home, "push1@example.com");

		// The sender id from the app's resources goes in "from", the text in "payload".
		Intent push = new Intent().putExtra("from", home.getString(R.string.gcm_defaultSenderId)).putExtra("payload", "Your gate is now B12");
		Robolectric.buildService(ManticGcmListenerService.class, push).create().startCommand(0, 1);
		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Your gate is now B12", shadowOf(shown.get(0)).getContentText());

		// The tap's saved intent is built into its screen, which shows the payload in an alert.
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup();
		assertEquals("Your gate is now B12", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void theNotificationsSwitchTurnsPushOffAndOnAtTheServer() throws Exception {
		String email = "push2@example.com";
		Activity home = AppRun.signedIn(email);
		register(home, email);
		ActivitySettings settings = menu(home, "SETTINGS", ActivitySettings.class);
		Switch notifications = settings.findViewById(R.id.notificationsSwitch);
		assertTrue(notifications.isChecked());

		// Turning the switch off reaches the server, whose member record then reports push off.
		notifications.performClick();
		AppRun.waitFor(() -> !pushOn(email));
		assertFalse(AppController.sharedInstance().c2dmOn());

		notifications.performClick();
		// Turning it back on starts registration again, this time from the settings screen.
		register(settings, email);
	}

	@Test
	public void aMessageWithoutTextIsIgnoredAndWithNoScreenOpenTheTapStartsTheApp() {
		// An empty payload shows no notification. Start ids 1, 2 and 3 tell the three commands
		// apart.
		Robolectric.buildService(ManticGcmListenerService.class, new Intent().putExtra("payload", "")).create().startCommand(0, 1);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		Robolectric.buildService(ManticGcmListenerService.class, new Intent().putExtra("payload", "Welcome")).create().startCommand(0, 2);
		Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
		// With no screen open, the tap goes to the launcher.
		assertEquals(ActivityMain.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// A second message before the first is tapped keeps its own text behind its tap.
		Robolectric.buildService(ManticGcmListenerService.class, new Intent().putExtra("payload", "Boarding now")).create().startCommand(0, 3);
		// The second notification, at index 1, keeps its own text in passedNotification.
		shown = shadowOf(notifications()).getAllNotifications().get(1);
		assertEquals("Boarding now", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("passedNotification"));
	}

	// ---- file updates --------------------------------------------------------------------

	@Test
	public void signInsUpdatesAreSavedRaiseTheUpdateVersionAndApplyAtTheNextStart() throws Exception {
		// The server sends updates at sign-in for this address.
		String email = "ann@staff.example";
		Activity home = AppRun.signedIn(email);
		assertTrue(AppController.sharedInstance().homeJSON().has("updates"));
		// The update version becomes 1 once the updates are saved.
		AppRun.waitFor(() -> AppController.sharedInstance().updateVersion() == 1);
		try (InputStream saved = home.openFileInput("Version.json")) {
			// The saved Version.json turns ForceSignInOnClose on.
			assertTrue(new String(saved.readAllBytes(), StandardCharsets.UTF_8).contains("\"ForceSignInOnClose\": true"));
		}

		// The raised version goes with the next sign-in, so the server names no updates again.
		AppRun.awaitNext(AppRun.launch(), ActivityFourSquaresWithIcons.class);
		assertFalse(AppController.sharedInstance().homeJSON().has("updates"));
		// The about screen shows the update number in its version label.
		assertTrue(text(menu(home, "ABOUT", ActivityAbout.class), R.id.versionLabel).contains(" update 1 "));

		// Its settings apply at the next start: now the member signs in each time.
		restart();
		Activity main = AppRun.launch();
		// The saved setting now holds, so the launcher shows the form instead of signing in.
		assertTrue(main.findViewById(R.id.signin_button).isShown());
		AppRun.waitFor(() -> true);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// ---- helpers -------------------------------------------------------------------------

	/** The app's settings as a newly started process reads them. */
	private static void restart() throws Exception {
		// Clearing the private static instance makes the next sharedInstance call build the
		// settings again from what is stored.
		Field instance = VersionSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Opens the navigation menu of the screen and taps the row of the page. */
	private static <T extends Activity> T menu(Activity from, String page, Class<T> screen) {
		shadowOf(from).clickMenuItem(android.R.id.home);
		ListView rows = from.findViewById(R.id.menuListView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows are matched by the "page" value in the adapter's item map, not by their shown
			// title.
			if (page.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("page"))) {
				rows.performItemClick(null, i, i);
				return AppRun.next(from, screen);
			}
		}
		// No row carries the page.
		throw new AssertionError("no menu row " + page);
	}

	private static Activity signIn(Activity main, String email, String password) {
		AppRun.typeSignIn(main, email, password);
		return AppRun.awaitNext(main, ActivityFourSquaresWithIcons.class);
	}

	/** A trip with the first flight from London Heathrow to Paris in 30 days. */
	private static void tripToParis() throws Exception {
		// Thirty days ahead, so the flight stays in the future whenever the test runs.
		AppRun.addTrip("Paris", "[{\"depPortIATA\":\"LHR\",\"arrPortIATA\":\"CDG\",\"serviceNo\":\"first\",\"depDateServer\":\""
				+ LocalDate.now().plusDays(30) + "\"}]", "[]");
	}

	/** The "My trips" tile, the list brought up to date, then the first trip. */
	private static ActivityTripSummary openTrip(Activity home) {
		home.findViewById(R.id.button0).performClick();
		ActivityTripList trips = AppRun.next(home, ActivityTripList.class);
		// Refreshing makes the list fetch the trip just added at the server; the wait ends when
		// the progress indicator hides.
		shadowOf(trips).clickMenuItem(R.id.action_refresh);
		AppRun.waitFor(() -> !trips.progressIndicator.isShowing());
		((ListView) trips.findViewById(R.id.tripList)).performItemClick(null, 0, 0);
		return AppRun.awaitNext(trips, ActivityTripSummary.class);
	}

	/** The screen's result, handed to the screen that started it. */
	private static void back(Activity to, Activity from) {
		// Passes the finished screen's result code and intent to its starter, using the finished
		// screen's own intent as the request.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Runs the push registration the screen started and waits for the server to hold the token. */
	private static void register(Activity from, String email) {
		// The next service the screen started must be the registration service.
		Intent registration = shadowOf(from).getNextStartedService();
		assertEquals(ManticGcmRegistrationService.class.getName(), registration.getComponent().getClassName());
		// The intent service is run here by hand; the wait lasts until the server reports push on
		// for the member.
		Robolectric.buildIntentService(ManticGcmRegistrationService.class, registration).create().handleIntent();
		AppRun.waitFor(() -> pushOn(email));
		assertTrue(AppController.sharedInstance().c2dmOn());
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Intent tap(Activity screen, ListView rows, int row, String action) {
		rows.performItemClick(null, row, row);
		// The action checked below is the one the row click started.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(action, started.getAction());
		return started;
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	/** Clicks the view and returns the dialog the app then shows, once any progress is over. */
	private static AlertDialog click(Activity screen, int view) {
		// Clears the recorded dialogs first, so the one returned comes from this click and not
		// from earlier.
		ShadowAlertDialog.reset();
		screen.findViewById(view).performClick();
		// ProgressDialog is itself an AlertDialog, so it is excluded to wait past the progress to
		// the answer.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void press(int button) {
		// Presses the button on the latest dialog, then waits once.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppRun.waitFor(() -> true);
	}

	private static String loaded(Activity screen) {
		// The HTML the screen handed to its first WebView as data.
		return shadowOf((WebView) find(screen, v -> v instanceof WebView)).getLastLoadDataWithBaseURL().data;
	}

	private static View find(Activity screen, Predicate<View> wanted) {
		List<View> all = new ArrayList<>();
		views(screen.getWindow().getDecorView(), all);
		// Views come in tree pre-order, so the first match is the outermost and earliest.
		for (View v : all) {
			if (wanted.test(v)) {
				return v;
			}
		}
		throw new AssertionError("no such view");
	}

	/** The text of every view shown on the screen. */
	private static String texts(Activity screen) {
		List<View> all = new ArrayList<>();
		views(screen.getWindow().getDecorView(), all);
		StringBuilder shown = new StringBuilder();
		for (View v : all) {
			// Only shown views count; buttons are TextViews too, so their labels are included.
			if (v instanceof TextView && v.isShown()) {
				shown.append(((TextView) v).getText()).append('\n');
			}
		}
		return shown.toString();
	}

	private static void views(View v, List<View> all) {
		// Adds the view before its children, giving a pre-order list.
		all.add(v);
		// The instanceof check sits in the loop condition, so a view that is not a group only adds
		// itself.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), all);
		}
	}

	// ---- the server, over the app's protocol ---------------------------------------------

	/** The member as the server holds it; signing in with the password must succeed. */
	private static JSONObject member(String email, String password) throws Exception {
		JSONObject reply = AppRun.ask("a=01&enme=" + AppRun.en(email) + "&enpw=" + AppRun.en(password));
		// The reply's errors must be an empty array, so a wrong password fails the test here.
		assertEquals("[]", reply.getJSONArray("errors").toString());
		return reply.getJSONObject("member");
	}

	private static boolean pushOn(String email) {
		try {
			// Any failure, a refused sign-in among them, becomes an AssertionError, so callers
			// need no throws clause.
			return member(email, PW).getBoolean("pushOn");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
