/*
 * Robolectric tests that drive the app from a signed-in home screen into trip sharing, weather,
 * the currency converter, the airport and travel-desk guides and the travel advice page, checking
 * what each screen shows. Each test builds its own account and trip through AppRun, then taps
 * views and reads lists, dialogs and WebView pages back. The at helper points both server base
 * addresses somewhere else and restores them afterwards. The answered helper uses at with a local
 * HTTP server that returns one fixed body, so a test can feed the app a chosen reply or an
 * unreachable address for a few steps. The shows helper notes the newest message box before a tap
 * and waits for a different one, so message checks depend on that order.
 */
package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing a trip, its weather, the currency converter, the airport and travel-agent guides and the
 * travel advisory, run from the home screen against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareWeatherCurrencyGuidesTest {

	/**
	 * Expected text of the box the app shows when a request gets no usable answer; tests compare
	 * dialogs against it after pointing the app at a bad server.
	 */
	private static final String CANT_CONNECT = "We can't reach the server right now. Please check your connection and try again.";
	/**
	 * Loopback port 1, where nothing normally listens, so every request made while this is the
	 * base address fails to connect.
	 */
	private static final String UNREACHABLE = "http://127.0.0.1:1";

	/** The platform's address book, in SQLite as the contacts provider keeps it: one row per datum. */
	public static class Contacts extends ContentProvider {
		/**
		 * In-memory database made in onCreate, holding the single data table that every query
		 * reads.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider instance starts from
			// exactly the three rows below.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table data (contact_id integer, mimetype text, display_name text, data1 text, data2 integer, sort_key_alt text)");
			String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			// The three placeholders take the mimetypes in order email, phone, email: contact 1
			// (Bea) gets an email row and a phone row, contact 2 (Carl) only an email row.
			db.execSQL("insert into data values (1, ?, 'Bea Lind', 'bea@example.com', 1, 'Lind Bea'), (1, ?, 'Bea Lind', '+44 20 7946 0123', 2, 'Lind Bea'),"
					+ " (2, ?, 'Carl Moss', 'carl@example.com', 1, 'Moss Carl')", new Object[] { email, phone, email });
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The uri is ignored, so every contacts URI reads this one table; selection, arguments
			// and sort order go to SQLite unchanged, and a column the table lacks makes the query
			// throw.
			return db.query("data", columns, selection, args, null, null, order);
		}

		/**
		 * Writes and type lookups do nothing here; the app only needs to read contacts.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The flight date is ten days after the day the test runs, so the trip stays in the future
	 * whenever it runs and lands on tab 0 of the trip list.
	 */
	private static Activity ownerWithTrip(String email) throws Exception {
		Activity home = AppRun.signedIn(email);
		AppRun.addTrip("Paris weekend", "[{\"depPortIATA\":\"LHR\",\"arrPortIATA\":\"CDG\",\"depDateServer\":\"" + LocalDate.now().plusDays(10)
				+ "\",\"serviceNo\":\"first\"}]", "[]");
		return home;
	}

	/** The first trip of a tab (0 current, 2 shared), opened from the home screen's trip list after a refresh. */
	private static ActivityTripSummary openTrip(Activity home, int tab) {
		// button0 is the home screen's way into the trip list.
		home.findViewById(R.id.button0).performClick();
		ManticActivity list = AppRun.next(home, ActivityTripList.class);
		// Refresh first and wait for its progress indicator to close, so the tab shows the rows
		// the server now holds, including a trip added moments earlier.
		shadowOf(list).clickMenuItem(R.id.action_refresh);
		AppRun.waitFor(() -> !list.progressIndicator.isShowing());
		// Any tab value other than 0 picks tab2.
		list.findViewById(tab == 0 ? R.id.tab0 : R.id.tab2).performClick();
		ListView rows = list.findViewById(R.id.tripList);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		return AppRun.awaitNext(list, ActivityTripSummary.class);
	}

	/** The share screen of a new trip, opened from its Share link, with the address book there. */
	private static ActivityShare shareScreen(String owner) throws Exception {
		// The provider and the READ_CONTACTS grant must be in place before the trip opens, so the
		// share screen can list the two address-book contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ActivityTripSummary trip = openTrip(ownerWithTrip(owner), 0);
		// The Share link is found by its visible text inside the summary's scroll content.
		text(trip.findViewById(R.id.scrollInner), "Share").performClick();
		return AppRun.next(trip, ActivityShare.class);
	}

	/** The first view under root that shows this text. */
	private static View text(View root, String text) {
		// Depth-first search in child order: a TextView matches only on exactly equal text, and
		// null comes back when no view under root matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = text(((ViewGroup) root).getChildAt(i), text);
			if (v != null) return v;
		}
		return null;
	}

	/** The tile of the trip's home that shows this text, shown once its page is picked (0 the trip, 1 the flight). */
	private static View tile(ActivityTripSummary trip, int page, String title) {
		((ViewGroup) ((ViewGroup) trip.findViewById(R.id.pageIndicator)).getChildAt(0)).getChildAt(page).performClick();
		// The title is searched only after the page button is clicked, because the scroll content
		// shows that page's tiles.
		View v = text(trip.findViewById(R.id.verticalScrollInner), title);
		while (!(v instanceof ManticClickableLayout)) v = (View) v.getParent();
		// Failing here means the tile exists but is not on the picked page.
		assertTrue(v.isShown());
		return v;
	}

	/**
	 * Builds each row from the adapter with no recycled view, so rows that are off screen count
	 * too; two rows titled A and B give "A|B|", and an empty adapter gives "".
	 */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleText)).getText()).append('|');
		return b.toString();
	}

	private static String field(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The last message box shown (not a progress indicator). */
	private static AlertDialog latest() {
		// Walks from newest to oldest; ProgressDialog is itself an AlertDialog, so it is excluded
		// explicitly or a spinner could be taken for the latest message.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
		return null;
	}

	private static String dialog() {
		AlertDialog d = latest();
		// Null both when no box was shown and when the newest box has no message, such as a list
		// menu.
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The message of the box that the tap brings up. */
	private static String shows(Step tap) throws Exception {
		// The box that was newest before the tap is kept by identity, and the wait ends only once
		// a different box is newest, so a message left from an earlier step is never mistaken for
		// this tap's answer.
		AlertDialog before = latest();
		tap.run();
		AppRun.waitFor(() -> latest() != before);
		return dialog();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String page(Activity html) {
		// Reads the HTML last handed to loadDataWithBaseURL, which is how these screens fill their
		// WebView.
		return shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	private static void assertDials(Activity from, String number) {
		// Consumes the next started intent, so each check must follow the tap that dials.
		Intent dial = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + number, dial.getDataString());
	}

	interface Step { void run() throws Exception; }

	/** Runs the steps with the app pointed at another server (both base addresses), then back. */
	private static void at(String server, Step steps) throws Exception {
		// Both addresses are saved first and restored in finally, so a failing step cannot leave
		// later tests talking to the wrong server.
		String secure = Constants.SERVER_SECURE_BASE_URL, insecure = Constants.SERVER_INSECURE_BASE_URL;
		Constants.SERVER_SECURE_BASE_URL = Constants.SERVER_INSECURE_BASE_URL = server + "/mp/appjson?";
		try {
			steps.run();
		} finally {
			Constants.SERVER_SECURE_BASE_URL = secure;
			Constants.SERVER_INSECURE_BASE_URL = insecure;
		}
	}

	/** Runs the steps with the app pointed at a server that gives this reply to every request. */
	static void answered(String reply, Step steps) throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context at "/" matches every path, so every request, whatever its query, gets the
		// same reply.
		server.createContext("/", x -> {
			byte[] body = reply.getBytes("UTF-8");
			// The length sent is the UTF-8 byte count, not the character count, so a reply with
			// non-ASCII text is still framed correctly.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			at("http://127.0.0.1:" + server.getAddress().getPort(), steps);
		} finally {
			// Stopping with delay 0 closes the server at once, even if an exchange is still open.
			server.stop(0);
		}
	}

	@Test
	public void shareATripWithAContactAndUnshareIt() throws Exception {
		ActivityShare share = shareScreen("share13@example.com");
		ListView current = share.findViewById(R.id.currentList), contacts = share.findViewById(R.id.contactsList);
		// A share list with nobody in it shows one placeholder row instead of being empty.
		assertEquals("Not shared with anyone yet|", rows(current));
		assertEquals("Bea Lind bea@example.com|Carl Moss carl@example.com|", rows(contacts));
		// A row without a header, reused for the first contact, shows the header again.
		View reused = contacts.getAdapter().getView(1, null, contacts);
		assertEquals(View.VISIBLE, contacts.getAdapter().getView(0, reused, contacts).findViewById(R.id.sectionHeader).getVisibility());

		// Picking a contact fills the name field from its row.
		contacts.performItemClick(contacts.getChildAt(1), 1, 1);
		assertEquals("Carl Moss", ((EditText) share.findViewById(R.id.nameField)).getText().toString());
		assertEquals("Paris weekend is now shared with Carl Moss.", shows(share.findViewById(R.id.shareButton)::performClick));
		// The share list refreshes after the reply, so the test waits for Carl's row before
		// checking the whole list.
		AppRun.waitFor(() -> rows(current).contains("carl"));
		assertEquals("Carl Moss carl@example.com|", rows(current));

		// Long-pressing a share row opens a menu box whose first item removes the share.
		current.getChildAt(0).performLongClick();
		ListView menu = latest().getListView();
		assertEquals("Unshare", menu.getAdapter().getItem(0).toString());
		assertEquals("carl@example.com can no longer see Paris weekend.", shows(() -> menu.performItemClick(menu.getChildAt(0), 0, 0)));
		AppRun.waitFor(() -> rows(current).equals("Not shared with anyone yet|"));
	}

	@Test
	public void theOtherMemberSeesASharedTripButCannotShareItOn() throws Exception {
		// A second account must exist before the owner can share with it.
		AppRun.member("dan13@example.com", "secret2");
		ActivityShare share = shareScreen("owner13@example.com");
		((EditText) share.findViewById(R.id.nameField)).setText("Dan Roe");
		((EditText) share.findViewById(R.id.emailField)).setText("dan13@example.com");
		share.findViewById(R.id.shareButton).performClick();
		AppRun.waitFor(() -> rows(share.findViewById(R.id.currentList)).equals("Dan Roe dan13@example.com|"));

		// Dan signs in and opens tab 2, which holds trips shared with him.
		ActivityTripSummary shared = openTrip(AppRun.signIn("dan13@example.com", "secret2"), 2);
		assertEquals("Paris weekend", shared.getActionBar().getTitle().toString());
		assertNotNull(text(shared.findViewById(R.id.scrollInner), "Itinerary"));
		// The Share link is offered only to the trip's owner; the shared member sees the itinerary
		// without it.
		assertNull(text(shared.findViewById(R.id.scrollInner), "Share"));
	}

	@Test
	public void shareChecksTheFormAndShowsTheServersRefusal() throws Exception {
		ActivityShare share = shareScreen("form13@example.com");
		EditText name = share.findViewById(R.id.nameField), email = share.findViewById(R.id.emailField);
		View button = share.findViewById(R.id.shareButton);

		name.setText("Eve");
		// Checks come in this order: a name without email, then an email without name, then a
		// malformed email, each with its own message from the app's string resources.
		assertEquals(string(R.string.alert_Share_no_email), shows(button::performClick));
		name.setText("");
		email.setText("eve@example.com");
		assertEquals(string(R.string.alert_Please_complete_all_fields), shows(button::performClick));
		name.setText("Eve");
		email.setText("eve at example");
		assertEquals(string(R.string.alert_Email_invalid), shows(button::performClick));

		// The server refuses a share with oneself, and says why.
		email.setText("form13@example.com");
		assertEquals("You cannot share a trip with yourself.", shows(button::performClick));
		// A refused share leaves the list as it was.
		assertEquals("Not shared with anyone yet|", rows(share.findViewById(R.id.currentList)));
	}

	@Test
	public void sharingTellsAFailedConnectionFromAnAnswerWithoutMessage() throws Exception {
		ActivityShare share = shareScreen("conn13@example.com");
		ListView current = share.findViewById(R.id.currentList), contacts = share.findViewById(R.id.contactsList);
		// Row 0 is Bea, whose name and email then fill the form for both share attempts.
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		// The first attempt goes to the unreachable address and must show the connection message;
		// the next click, back on the normal server, shares with Bea.
		at(UNREACHABLE, () -> assertEquals(CANT_CONNECT, shows(() -> share.findViewById(R.id.shareButton).performClick())));
		share.findViewById(R.id.shareButton).performClick();
		AppRun.waitFor(() -> rows(current).contains("bea@"));

		// The service's answer without a message is no connection failure.
		answered("{\"HasReachedMantic\":true,\"errors\":[]}", () -> {
			// Unsharing happens while the fixed reply is served, so the app gets an answer flagged
			// as the service's but carrying no message.
			current.getChildAt(0).performLongClick();
			ListView menu = latest().getListView();
			menu.performItemClick(menu.getChildAt(0), 0, 0);
			AppRun.waitFor(() -> !share.progressIndicator.isShowing());
			// After the progress indicator closes, the pause gives any box that follows the reply
			// time to appear before it is checked.
			Thread.sleep(300);
			AppRun.waitFor(() -> true);
		});
		// Whatever box appears, it must not claim the connection failed.
		assertNotEquals(CANT_CONNECT, dialog());
	}

	@Test
	public void weatherShowsEachCitysDaysWithHighsAndLows() throws Exception {
		ActivityTripSummary trip = openTrip(ownerWithTrip("sun13@example.com"), 0);
		tile(trip, 0, "Paris").performClick();
		ActivityWeather weather = AppRun.awaitNext(trip, ActivityWeather.class);
		ListView list = weather.findViewById(R.id.weatherListView);
		// Ten rows across the trip's two cities; since Paris's first day sits at row 5, London
		// fills rows 0 to 4.
		assertEquals(10, list.getAdapter().getCount());

		// The forecast kept by AppController for this trip is the reference; weather entry 1 is
		// Paris and daily entry 0 its first day, which is row 5.
		JSONObject day = AppController.sharedInstance().weatherJSON(trip.getIntent().getLongExtra("tripId", -1), false)
				.getJSONArray("weather").getJSONObject(1).getJSONArray("weatherDaily").getJSONObject(0);
		View row = list.getAdapter().getView(5, null, list);
		assertEquals("Paris", field(row, R.id.sectionHeader));
		assertEquals(day.getString("day"), field(row, R.id.dayText));
		assertEquals(day.getString("displayDesc"), field(row, R.id.titleText));
		// By default the high shows Celsius first and Fahrenheit in brackets, e.g. "18°C (64°F)".
		assertEquals(day.getInt("maxC") + "°C (" + day.getInt("maxF") + "°F)", field(row, R.id.detailText));
		assertEquals("min " + day.getInt("minC") + "°C (" + day.getInt("minF") + "°F)", field(row, R.id.detailText2));
		assertNotNull(((ImageView) row.findViewById(R.id.iconView)).getDrawable());
		assertEquals("London", field(list.getAdapter().getView(0, null, list), R.id.sectionHeader));
		// Only a city's first row shows its header; the rows after it leave the header empty.
		assertEquals("", field(list.getAdapter().getView(1, null, list), R.id.sectionHeader));
	}

	@Test
	public void weatherTellsAFailedFetchAndFollowsTheScaleSettingInAKeptForecast() throws Exception {
		ActivityTripSummary trip = openTrip(ownerWithTrip("rain13@example.com"), 0);
		at(UNREACHABLE, () -> assertEquals(CANT_CONNECT, shows(() -> tile(trip, 0, "Paris").performClick())));
		// An answer that is not the service's is no answer either.
		answered("{\"errors\":[]}", () -> assertEquals(CANT_CONNECT, shows(() -> tile(trip, 0, "Paris").performClick())));
		// Neither failed fetch opened the weather screen.
		assertNull(shadowOf(trip).getNextStartedActivity());
		// A successful fetch here stores the forecast that the unreachable round below falls back
		// on.
		tile(trip, 0, "Paris").performClick();
		AppRun.awaitNext(trip, ActivityWeather.class);

		VersionSettings settings = VersionSettings.sharedInstance(trip);
		// With the Fahrenheit setting the order flips, so the kept forecast must now read like
		// "64°F (18°C)".
		settings.setUserSettingTemperatureScale(Enums.Temperature.Fahrenheit.abbreviation());
		try {
			at(UNREACHABLE, () -> {
				tile(trip, 0, "Paris").performClick();
				ActivityWeather weather = AppRun.next(trip, ActivityWeather.class);
				ListView list = weather.findViewById(R.id.weatherListView);
				View row = list.getAdapter().getView(0, null, list);
				assertTrue(field(row, R.id.detailText), field(row, R.id.detailText).matches("-?\\d+°F \\(-?\\d+°C\\)"));
				assertTrue(field(row, R.id.detailText2), field(row, R.id.detailText2).matches("min -?\\d+°F \\(-?\\d+°C\\)"));
			});
		} finally {
			// The setting is reset in finally so later tests see the default scale.
			settings.setUserSettingTemperatureScale(null);
		}
	}

	@Test
	public void currencyConvertsAsTheAmountIsTypedBetweenPickedCurrencies() throws Exception {
		Activity home = AppRun.signedIn("rate13@example.com");
		// button3 opens the currency converter.
		home.findViewById(R.id.button3).performClick();
		ActivityCurrency converter = AppRun.awaitNext(home, ActivityCurrency.class);
		TextView from = converter.findViewById(R.id.fromLabel), to = converter.findViewById(R.id.toLabel), result = converter.findViewById(R.id.resultField);
		assertEquals("Reference rate table", ((TextView) converter.findViewById(R.id.providerLabel)).getText().toString());
		assertEquals("GBP EUR", from.getText() + " " + to.getText());

		((EditText) converter.findViewById(R.id.amountField)).setText("100");
		// The table makes a pound worth 1/0.85 euro: 100 / 0.85 = 117.647, shown rounded to two
		// places as 117.65.
		assertEquals("117.65", result.getText().toString());
		assertEquals("100.00 British Pound\n=\n117.65 Euro", ((TextView) converter.findViewById(R.id.resultLabel)).getText().toString());

		converter.findViewById(R.id.fromButton).performClick();
		ListView picker = converter.findViewById(R.id.pickerList);
		assertTrue(picker.isShown());
		// The picker lists Euro, British Pound and US Dollar first, so index 2 below picks US
		// Dollar.
		assertTrue(rows(picker), rows(picker).startsWith("Euro|British Pound|US Dollar|"));
		picker.performItemClick(picker.getChildAt(2), 2, 2);
		// Picking a currency closes the picker and converts again at once.
		assertFalse(picker.isShown());
		assertEquals("USD EUR", from.getText() + " " + to.getText());
		// 100 dollars at 1.08 dollars per euro: 100 / 1.08 = 92.59.
		assertEquals("92.59", result.getText().toString());

		converter.findViewById(R.id.swapButton).performClick();
		assertEquals("EUR USD", from.getText() + " " + to.getText());
		// Swapping the two sides reverses the rate: 100 euros give 108.00 dollars.
		assertEquals("108.00", result.getText().toString());

		converter.findViewById(R.id.toButton).performClick();
		// Index 1 in the to-picker is British Pound: 100 euros at 0.85 give 85.00 pounds.
		picker.performItemClick(picker.getChildAt(1), 1, 1);
		assertEquals("EUR GBP", from.getText() + " " + to.getText());
		assertEquals("85.00", result.getText().toString());
	}

	@Test
	public void currencyUsesTheBundledRatesUntilTheServersAreHadAndKeepsThose() throws Exception {
		Activity home = AppRun.signedIn("cash13@example.com");
		at(UNREACHABLE, () -> {
			home.findViewById(R.id.button3).performClick();
			ActivityCurrency converter = AppRun.awaitNext(home, ActivityCurrency.class);
			// With no server the converter still opens, warns that saved data is in use and labels
			// the rates as the app's bundled ones.
			assertEquals(string(R.string.alert_Cant_connect_saved_data), dialog());
			assertEquals("ViewTrip default rates", ((TextView) converter.findViewById(R.id.providerLabel)).getText().toString());
			((EditText) converter.findViewById(R.id.amountField)).setText("100");
			// The bundled rate differs from the server's: 100 pounds give 120.48 euros here,
			// against 117.65 above.
			assertEquals("120.48", ((TextView) converter.findViewById(R.id.resultField)).getText().toString());
		});
		// Opening once with the server reachable stores its rate table.
		home.findViewById(R.id.button3).performClick();
		AppRun.awaitNext(home, ActivityCurrency.class);
		at(UNREACHABLE, () -> {
			AlertDialog before = latest();
			home.findViewById(R.id.button3).performClick();
			ActivityCurrency converter = AppRun.next(home, ActivityCurrency.class);
			assertEquals("Reference rate table", ((TextView) converter.findViewById(R.id.providerLabel)).getText().toString());
			// With rates already stored, the unreachable round shows the stored table and brings
			// up no new box.
			assertSame(before, latest());
		});
	}

	@Test
	public void airportGuideFromTheFlightsTile() throws Exception {
		ActivityTripSummary trip = openTrip(ownerWithTrip("port13@example.com"), 0);
		// Page 1 holds the flight's tiles; the arrivals tile opens the guide for the arrival
		// airport.
		tile(trip, 1, "CDG arrivals").performClick();
		ActivityAirport1 guide = AppRun.awaitNext(trip, ActivityAirport1.class);
		ListView list = guide.findViewById(R.id.listView);
		assertEquals("Paris Charles de Gaulle arrivals", guide.getActionBar().getTitle().toString());
		assertEquals("Baggage reclaim|Into the city|Airport information|", rows(list));

		// Row 1 has sub-items, so it opens a second list; its Taxi row opens an HTML page of title
		// and description.
		list.performItemClick(list.getChildAt(1), 1, 1);
		ActivityAirport2 sub = AppRun.next(guide, ActivityAirport2.class);
		ListView subList = sub.findViewById(R.id.listView);
		assertEquals("Train|Taxi|", rows(subList));
		subList.performItemClick(subList.getChildAt(1), 1, 1);
		String taxi = page(AppRun.next(sub, ActivityHTML.class));
		assertTrue(taxi, taxi.contains("<div class=\"title\">Taxi</div><div class=\"desc\">Fixed fares apply"));

		list.performItemClick(list.getChildAt(2), 2, 2);
		// Row 2 has a phone number and dials it instead of opening a page.
		assertDials(guide, "+33199000900");
	}

	@Test
	public void travelAgentGuideFromTheHomeScreen() throws Exception {
		Activity home = AppRun.signedIn("desk13@example.com");
		// button2 opens the travel desk guide.
		home.findViewById(R.id.button2).performClick();
		ActivityAgencyGuide1 guide = AppRun.awaitNext(home, ActivityAgencyGuide1.class);
		ListView list = guide.findViewById(R.id.listView);
		assertEquals("Travel Desk", guide.getActionBar().getTitle().toString());
		assertEquals("Before you go|Changing a booking|Help while travelling|Bookings|24 hour emergency line|", rows(list));

		// A row with sub-items opens a second list titled after the row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityAgencyGuide2 sub = AppRun.next(guide, ActivityAgencyGuide2.class);
		ListView subList = sub.findViewById(R.id.listView);
		assertEquals("Before you go", sub.getActionBar().getTitle().toString());
		assertEquals("Passports and visas|Insurance|", rows(subList));
		subList.performItemClick(subList.getChildAt(1), 1, 1);
		assertTrue(page(AppRun.next(sub, ActivityHTML.class)).contains("Travel insurance should cover medical costs"));

		// Row 1 has no sub-items, so it opens its HTML page directly from the first list.
		list.performItemClick(list.getChildAt(1), 1, 1);
		String leaf = page(AppRun.next(guide, ActivityHTML.class));
		assertTrue(leaf, leaf.contains("Mon - Fri 08:00 - 20:00") && leaf.contains("+44 20 7946 0800"));
		// Row 4 dials the emergency number.
		list.performItemClick(list.getChildAt(4), 4, 4);
		assertDials(guide, "+442079460899");
	}

	@Test
	public void travelAdvisoryFromItsTile() throws Exception {
		ActivityTripSummary trip = openTrip(ownerWithTrip("advice13@example.com"), 0);
		tile(trip, 0, "Travel advice").performClick();
		ActivityHTML advice = AppRun.awaitNext(trip, ActivityHTML.class);
		assertEquals("Travel advice", advice.getActionBar().getTitle().toString());
		String html = page(advice);
		assertTrue(html, html.contains("<div class=\"title\">France") && html.contains("Strikes can disrupt transport")
				&& html.contains("<div class=\"subTitle\">Entry requirements</div>"));
	}

	@Test
	public void aTripsOwnTextColourColoursItsPages() throws Exception {
		ActivityTripSummary trip = openTrip(ownerWithTrip("colour13@example.com"), 0);
		AppController app = AppController.sharedInstance();
		// A real reply for this trip is fetched first and given two colours, so only the colours
		// differ from what the server would send.
		JSONObject reply = AppRun.ask("a=02&t=" + trip.getIntent().getLongExtra("tripId", -1) + "&m=" + app.memberId() + "&enuuid=" + AppRun.en(app.memberUUID()))
				.put("appInApp", new JSONObject().put("newAppTextColor", "#123456").put("newAppLabel1Color", "#654321"));
		ActivityTripSummary[] again = new ActivityTripSummary[1];
		try {
			// The refresh reads the altered reply and opens the summary again, which is kept for
			// the tile tap below.
			answered(reply.toString(), () -> {
				shadowOf(trip).clickMenuItem(R.id.action_refresh);
				again[0] = AppRun.awaitNext(trip, ActivityTripSummary.class);
			});
			tile(again[0], 0, "Travel advice").performClick();
			String html = page(AppRun.awaitNext(again[0], ActivityHTML.class));
			// The trip's text colour reaches the page's body CSS.
			assertTrue(html, html.contains("body {font-family:'myFont', sans-serif; font-size:12pt; color:#123456;"));
		} finally {
			// The theme is rebuilt in finally so the trip colour does not carry into other tests.
			VersionTheme.createCurrentTheme(RuntimeEnvironment.getApplication());
		}
	}

	@Test
	public void guidesAndAdviceTellAFailedFetchAndAGuideIsKeptForTheDay() throws Exception {
		Activity home = ownerWithTrip("lost13@example.com");
		ActivityTripSummary trip = openTrip(home, 0);
		at(UNREACHABLE, () -> {
			// Advice, airport guide and travel desk each report the failure with the same message
			// and open nothing.
			assertEquals(CANT_CONNECT, shows(() -> tile(trip, 0, "Travel advice").performClick()));
			assertEquals(CANT_CONNECT, shows(() -> tile(trip, 1, "LHR departures").performClick()));
			assertEquals(CANT_CONNECT, shows(() -> home.findViewById(R.id.button2).performClick()));
			assertNull(shadowOf(trip).getNextStartedActivity());
			assertNull(shadowOf(home).getNextStartedActivity());
		});
		// A successful fetch of the departures guide stores it for the unreachable round below.
		tile(trip, 1, "LHR departures").performClick();
		AppRun.awaitNext(trip, ActivityAirport1.class);
		at(UNREACHABLE, () -> {
			tile(trip, 1, "LHR departures").performClick();
			ActivityAirport1 kept = AppRun.next(trip, ActivityAirport1.class);
			// With no server, the stored guide opens with all its rows.
			assertEquals("Check-in|Security|Food and drink|Lounges|Airport information|Lost property|", rows(kept.findViewById(R.id.listView)));
		});
	}
}
