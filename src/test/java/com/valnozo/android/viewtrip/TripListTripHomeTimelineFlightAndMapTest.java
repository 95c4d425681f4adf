/*
 * Robolectric tests that drive the app from its home screen through the trip list, a trip's home
 * pages and tiles, the timeline, flight status, item details and the map. Each test signs a member
 * in through AppRun, adds trips on the server, then opens screens by clicking as a user would,
 * waiting on progress indicators or the main looper between steps. The AppController singleton is
 * the shared state: it holds the signed-in member, whose id and UUID every direct server call
 * carries, and the kept copy of each trip. Several tests edit that kept copy before reopening a
 * trip, so the app reads the changed data. A device calendar is installed before each test and its
 * database closed after.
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
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trip list, a trip's home, its timeline and calendar, flight status, an item's details, map
 * and directions, run from the home screen against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class TripListTripHomeTimelineFlightAndMapTest {

	/**
	 * The device calendar of the running test; tests read and write its events table directly to
	 * check what the timeline adds or updates.
	 */
	private DeviceCalendar calendar;

	@Before
	public void calendar() {
		// Installed again before every test, so each test works on the calendar it gets here.
		calendar = DeviceCalendar.install();
	}

	@After
	public void closeCalendar() {
		// Closed after every test, whatever its outcome, so the next install does not meet an open
		// database.
		calendar.db.close();
	}

	// ---- jobs ----------------------------------------------------------------------------

	@Test
	public void tripListShowsTheTabsRefreshesHelpsDeletesATripAndShowsBookedTrips() throws Exception {
		// call() always signs with whichever member AppController holds at that moment, so this
		// call is sent as the first member, before the second one signs in.
		AppRun.signedIn("owner@example.com");
		long shared = AppRun.addTrip("Our weekend", "[" + flight("LHR", "EDI", 9) + "]", "[]");
		call("a=86&t=" + shared + "&name=Lee+List&email=lister@example.com");
		Activity home = AppRun.signedIn("lister@example.com");
		// Day offsets pick the tab: three days ahead lands on the first tab as a current trip, and
		// thirty days back on the second.
		long current = AppRun.addTrip("Paris", "[" + flight("LHR", "CDG", 3) + "]", "[]");
		long rome = AppRun.addTrip("Rome", "[" + flight("LHR", "FCO", -30) + "]", "[]");
		ActivityTripList list = tripList(home);
		ListView rows = list.findViewById(R.id.tripList);

		assertEquals("Paris", text(rows, 0, R.id.titleText));
		assertEquals("London - Paris", text(rows, 0, R.id.detailText));
		list.findViewById(R.id.tab1).performClick();
		assertEquals("Rome", text(rows, 0, R.id.titleText));
		list.findViewById(R.id.tab2).performClick();
		assertEquals("Our weekend", text(rows, 0, R.id.titleText));
		assertEquals("Ann", text(rows, 0, R.id.detailText));
		// The fourth tab stays hidden for this member.
		assertEquals(View.GONE, list.findViewById(R.id.tab3).getVisibility());

		shadowOf(list).clickMenuItem(R.id.action_help);
		assertEquals(list.getString(R.string.trip_list_help), message(ShadowAlertDialog.getLatestAlertDialog()));

		list.findViewById(R.id.tab0).performClick();
		// Deletion finishes in the background, so the test waits until the adapter is empty before
		// reading the header.
		longPress(rows, 0, "Delete");
		AppRun.waitFor(() -> rows.getAdapter().getCount() == 0);
		assertEquals(list.getString(R.string.triplist_no_current), ((TextView) list.findViewById(R.id.tripListHeader)).getText().toString());
		// The server's own error shows the trip left the server, not only the list.
		assertEquals("This trip no longer exists.", call("a=02&t=" + current).getJSONArray("errors").getString(0));

		// The traveller's booker (stubs/data/bookers.tsv) sees the trip on the fourth tab.
		String lister = "&m=" + AppController.sharedInstance().memberId() + "&enuuid=" + AppRun.en(AppController.sharedInstance().memberUUID());
		// Still sent as the traveller, since the sign-in of the second member comes after it.
		call("a=32&gn=Lee&fn=List");
		// The same address and password are passed to signIn on the next line.
		AppRun.member("desk@example.com", "secret1");
		ActivityTripList booked = tripList(AppRun.signIn("desk@example.com", "secret1"));
		booked.findViewById(R.id.tab3).performClick();
		ListView bookedRows = booked.findViewById(R.id.tripList);
		assertEquals("Rome", text(bookedRows, 0, R.id.titleText));
		assertEquals("Lee List", text(bookedRows, 0, R.id.detailText));
		assertEquals("Rome", openTrip(booked).getTitle().toString());
		// Opening from the fourth tab marks the trip in AppController as viewed by its booker.
		assertTrue(AppController.sharedInstance().tripViewedAsBooker);

		// The traveller deletes it: the booker's refresh takes it off, and the tab with it.
		AppRun.ask("a=30&t=" + rome + lister);
		// The refresh shows a progress indicator; its hiding marks the end of the reload.
		shadowOf(booked).clickMenuItem(R.id.action_refresh);
		AppRun.waitFor(() -> !booked.progressIndicator.isShowing());
		assertEquals(View.GONE, booked.findViewById(R.id.tab3).getVisibility());
		// Clicking the hidden tab still switches the list, and the count of zero shows it has no
		// rows left.
		booked.findViewById(R.id.tab3).performClick();
		assertEquals(0, bookedRows.getAdapter().getCount());
	}

	@Test
	public void aTripOpensOnItsHomeWithPagesTilesAndItsAlertOnce() throws Exception {
		Activity home = AppRun.signedIn("home@example.com");
		// A day whose first LHR to CDG flight is delayed, so the trip raises the delay alert; the
		// hotel starts that same day.
		int late = dayWith("Delayed");
		long id = AppRun.addTrip("Paris", "[" + flight("LHR", "CDG", late) + "]", "[" + hotel(4, late, "Hotel Lumiere") + "]");
		ActivityTripList list = tripList(home);
		ActivityTripSummary trip = openTrip(list);

		assertEquals("Paris", trip.getTitle().toString());
		assertEquals(id, AppController.sharedInstance().getLastViewedTripId());
		// shown() counts every dialog of the test so far, so a count of one means the alert came
		// exactly once.
		assertEquals(1, shown(" is delayed by "));

		// Abstract, flight, trip gap and hotel, with a dot each; the first in the bar's colour.
		ViewGroup pages = trip.findViewById(R.id.scrollInner);
		// Four pages: the abstract, the flight, the gap between them and the hotel.
		assertEquals(4, pages.getChildCount());
		ViewGroup dots = (ViewGroup) ((ViewGroup) trip.findViewById(R.id.pageIndicator)).getChildAt(0);
		assertEquals(4, dots.getChildCount());
		// The selected page's dot takes the bar colour; the others do not.
		assertEquals(trip.getResources().getColor(R.color.navBarBarTintColor), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		String first = tiles(trip);
		assertTrue(first, first.contains("Parking reminder"));

		// A swipe, then a dot, turns to another page and its tiles.
		swipe(trip.findViewById(R.id.horizontalScroll));
		assertEquals(trip.getResources().getColor(R.color.navBarBarTintColor), ((TextView) dots.getChildAt(1)).getCurrentTextColor());
		// The flight page's tiles begin with the two airports' lists.
		assertTrue(tiles(trip), tiles(trip).startsWith("LHR departures\nCDG arrivals"));
		dots.getChildAt(0).performClick();
		assertEquals(trip.getResources().getColor(R.color.navBarBarTintColor), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		assertEquals(first, tiles(trip));

		// Refresh fetches the trip again and rebuilds the screen; the alert is not shown again.
		shadowOf(trip).clickMenuItem(R.id.action_refresh);
		// A refresh starts a new trip screen and finishes this one, which the next assertion
		// checks.
		ActivityTripSummary again = AppRun.awaitNext(trip, ActivityTripSummary.class);
		assertTrue(trip.isFinishing());
		assertEquals(4, ((ViewGroup) again.findViewById(R.id.scrollInner)).getChildCount());
		// Still one: the alert already shown is not raised again for the rebuilt screen.
		assertEquals(1, shown(" is delayed by "));

		// Back on the list, the fresh copy opens at once.
		ListView rows = list.findViewById(R.id.tripList);
		// The list's click must start the trip screen right away, so next() is enough here.
		shadowOf(rows).performItemClick(0);
		assertNotNull(AppRun.next(list, ActivityTripSummary.class));
	}

	@Test
	public void theTimelineOpensItsRowsDeletesAnItemAndClosesATripGap() throws Exception {
		Activity home = AppRun.signedIn("timeline@example.com");
		long id = AppRun.addTrip("Paris", "[" + flight("LHR", "CDG", 3) + "]", "[" + hotel(4, 3, "Hotel Lumiere") + "]");
		ActivityTripList list = tripList(home);
		ActivityTripSummary trip = openTrip(list);
		// An event without a title on the flight's day, in the device's calendar, matches no row.
		calendar.db.execSQL("insert into events (calendar_id, dtstart) values (1, " + segment(id, 0).getLong("timestamp") + ")");
		ActivityTimeline timeline = timeline(trip);
		ListView rows = timeline.findViewById(R.id.listView);

		// Rows in time order: the flight, the gap after landing, then the hotel.
		assertTrue(text(rows, 0, R.id.titleText).endsWith(" LHR - CDG"));
		assertEquals("Getting from Paris Charles de Gaulle into Paris?", text(rows, 1, R.id.titleText));
		assertEquals("Hotel Lumiere", text(rows, 2, R.id.titleText));
		shadowOf(rows).performItemClick(0);
		ActivityFlight flight = AppRun.next(timeline, ActivityFlight.class);
		assertEquals("CDG", ((TextView) flight.findViewById(R.id.toIATALabel)).getText().toString());
		shadowOf(rows).performItemClick(1);
		ActivityURL taxi = AppRun.next(timeline, ActivityURL.class);
		// The taxi link carries the arrival airport as its pickup.
		assertTrue(shadowOf((WebView) taxi.findViewById(R.id.webView)).getLastLoadedUrl().contains("pickup=CDG"));
		shadowOf(rows).performItemClick(2);
		ActivityHTML hotel = AppRun.next(timeline, ActivityHTML.class);
		assertTrue(shadowOf((WebView) hotel.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Hotel Lumiere"));

		// The item goes from the server, the gap from this device; the timeline reloads the trip.
		longPress(rows, 2, "Delete");
		longPress(rows, 1, "Delete");
		// Three rows less two deleted leaves the flight alone.
		assertEquals(1, rows.getCount());
		// The server delete runs in the background; the kept copy losing the hotel marks its end.
		AppRun.waitFor(() -> !AppController.sharedInstance().tripJSON(id, false).toString().contains("Hotel Lumiere"));
		// Two segments remain on the server, the flight and the gap, because the gap was closed on
		// this device only.
		assertEquals(2, call("a=02&t=" + id).getJSONObject("itinerary").getJSONArray("segments").length());
		// A timeline opened again still shows one row, so the closed gap is remembered.
		assertEquals(1, ((ListView) timeline(trip).findViewById(R.id.listView)).getCount());
		shadowOf((ListView) list.findViewById(R.id.tripList)).performItemClick(0);
		ActivityTripSummary again = AppRun.next(list, ActivityTripSummary.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The trip home keeps only the abstract and the flight pages.
		assertEquals(2, ((ViewGroup) again.findViewById(R.id.scrollInner)).getChildCount());
	}

	@Test
	public void theTimelineAddsTheTripToTheCalendarAndUpdatesIt() throws Exception {
		Activity home = AppRun.signedIn("calendar@example.com");
		long id = AppRun.addTrip("Paris", "[" + flight("LHR", "CDG", 3) + "]", "[" + hotel(4, 3, "Hotel Lumiere") + "]");
		ActivityTripSummary trip = openTrip(tripList(home));
		ActivityTimeline timeline = timeline(trip);
		ListView rows = timeline.findViewById(R.id.listView);
		JSONObject flight = AppController.sharedInstance().tripJSON(id, false).getJSONObject("itinerary").getJSONArray("segments").getJSONObject(0);

		// Pressing the first row's calendar button adds a single event and turns the icon into a
		// tick.
		rows.getChildAt(0).findViewById(R.id.calendarButton).performClick();
		assertEquals(timeline.getString(R.string.calendar_Added_single), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(R.drawable.button_calendartick, shadowOf(((android.widget.ImageView) rows.getChildAt(0).findViewById(R.id.calendarButton)).getDrawable()).getCreatedFromResId());
		Cursor event = calendar.db.rawQuery("select title, dtstart from events", null);
		assertTrue(event.moveToFirst());
		// The event title starts with the segment's value and its start equals the segment's
		// timestamp.
		assertTrue(event.getString(0).startsWith(flight.getString("value")));
		assertEquals(flight.getLong("timestamp"), event.getLong(1));
		event.close();

		// A second press and "Add all" update the event that was added, and add only the rest.
		rows.getChildAt(0).findViewById(R.id.calendarButton).performClick();
		// Add all adds only the hotel, giving two events; the gap row adds none.
		shadowOf(timeline).clickMenuItem(R.id.action_calendar_add);
		event = calendar.db.rawQuery("select title from events", null);
		assertEquals(2, event.getCount());
		event.close();

		// The events moved in the calendar: the timeline offers to update them.
		calendar.db.execSQL("update events set dtstart = dtstart + 3600000");
		// A fresh timeline compares rows with the calendar again and shows the refresh icon.
		timeline = timeline(trip);
		rows = timeline.findViewById(R.id.listView);
		assertEquals(R.drawable.button_calendarrefresh, shadowOf(((android.widget.ImageView) rows.getChildAt(0).findViewById(R.id.calendarButton)).getDrawable()).getCreatedFromResId());
		shadowOf(timeline).clickMenuItem(R.id.action_calendar_add);
		// The message counts the events updated, here two.
		assertEquals(timeline.getString(R.string.calendar_Added).replace("~REPLACE1~", "2"), message(ShadowAlertDialog.getLatestAlertDialog()));
		event = calendar.db.rawQuery("select title, dtstart from events order by dtstart", null);
		assertEquals(2, event.getCount());
		event.moveToFirst();
		// Ordered by start, the first event is the flight's, put back on its segment's timestamp.
		assertTrue(event.getString(0).endsWith(" updated"));
		assertEquals(flight.getLong("timestamp"), event.getLong(1));
		event.close();
	}

	@Test
	public void flightStatusShowsTimesStatusAndTerminalsAndOpensCheckInAndAlternatives() throws Exception {
		Activity home = AppRun.signedIn("flight@example.com");
		int late = dayWith("Delayed");
		long id = AppRun.addTrip("Paris", "[" + flight("LHR", "CDG", late) + "]", "[]");
		ActivityTripSummary trip = openTrip(tripList(home));
		((ViewGroup) trip.findViewById(R.id.scrollInner)).getChildAt(1).findViewById(R.id.button1).performClick();
		// Recreated once, so the assertions below hold after a rotation.
		ActivityFlight flight = turned(trip, ActivityFlight.class);
		// Kept for the check-in link, which must carry this service number.
		String serviceNo = flight.mTitle;

		assertEquals("Delayed", ((TextView) flight.findViewById(R.id.statusLabel)).getText().toString());
		// Two clock times, the second in brackets, as shown for the delayed flight.
		assertTrue(((TextView) flight.findViewById(R.id.depTimeLabel)).getText().toString().matches("\\d\\d:\\d\\d \\(\\d\\d:\\d\\d\\)"));
		assertEquals("LHR", ((TextView) flight.findViewById(R.id.fromIATALabel)).getText().toString());
		ListView details = flight.findViewById(R.id.listView);
		// Let the list lay out its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < details.getChildCount(); i++) {
			rows.append(((TextView) details.getChildAt(i).findViewById(R.id.titleText)).getText()).append('=')
					.append(((TextView) details.getChildAt(i).findViewById(R.id.detailText)).getText()).append('\n');
		}
		// Rows are joined as title=detail lines; only the label and its equals sign are required.
		assertTrue(rows.toString(), rows.toString().contains(flight.getString(R.string.subtitle_Departure_terminal) + "="));
		assertTrue(rows.toString(), rows.toString().contains(flight.getString(R.string.subtitle_Expected_departure) + "="));

		shadowOf(flight).clickMenuItem(R.id.action_checkin);
		ActivityURL checkIn = AppRun.next(flight, ActivityURL.class);
		assertTrue(shadowOf((WebView) checkIn.findViewById(R.id.webView)).getLastLoadedUrl().contains("flight=" + serviceNo));
		shadowOf(flight).clickMenuItem(R.id.action_alternative);
		// The alternatives screen is recreated too before its list is read.
		ActivityAlternativeFlights alternatives = turned(flight, ActivityAlternativeFlights.class);
		ListView others = alternatives.findViewById(R.id.listView);
		assertTrue(others.getCount() > 0);
		// The first alternative arrives at the same airport as the booked flight.
		assertEquals("Paris Charles de Gaulle", text(others, 0, R.id.toLabel));

		// The trip deleted meanwhile: the request's progress indicator gives way to the message.
		call("a=30&t=" + id);
		shadowOf(flight).clickMenuItem(R.id.action_alternative);
		AppRun.waitFor(() -> shown("This trip no longer exists.") == 1);
		assertFalse(flight.progressIndicator.isShowing());
		// A time the server sent with AM or PM shows on the 24-hour clock; the 12 AM hour is 00.
		assertEquals("00:30", Utils.convertAMPMTo24Hour("12:30 AM"));
	}

	@Test
	public void anItemsDetailsOpenItsMapWithThePinAndDrivingDirections() throws Exception {
		Activity home = AppRun.signedIn("map@example.com");
		AppRun.addTrip("Paris", "[]", "[" + hotel(4, 3, "Hotel Lumiere") + "]");
		// Set before the trip opens, so the map finds a last known position when it starts.
		locatedAt(48.8606, 2.3376);
		ActivityTripSummary trip = openTrip(tripList(home));
		((ViewGroup) trip.findViewById(R.id.scrollInner)).getChildAt(1).findViewById(R.id.button1).performClick();
		ActivityHTML details = AppRun.next(trip, ActivityHTML.class);
		assertTrue(shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Hotel Lumiere"));

		shadowOf(details).clickMenuItem(R.id.action_map);
		ActivityMap map = AppRun.next(details, ActivityMap.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The pin is read from the GoogleMap's private list of markers.
		Marker pin = (Marker) kept(map.mGoogleMap, "markers").get(0);
		assertEquals("Hotel Lumiere", pin.getTitle());
		// 48.8566 is the hotel's latitude, not the device's 48.8606, so the pin marks the hotel.
		assertEquals(48.8566, pin.getPosition().latitude, 1e-4);
		MenuItem directions = shadowOf(map).getOptionsMenu().findItem(R.id.action_directions);
		assertTrue(directions.isVisible());

		shadowOf(map).clickMenuItem(R.id.action_directions);
		// Directions arrive in the background; the slider showing marks their arrival.
		AppRun.waitFor(() -> map.findViewById(R.id.slider).getVisibility() == View.VISIBLE);
		String steps = shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadData().data;
		assertTrue(steps, steps.contains("Head <b>south</b>"));
		// The route is drawn as exactly one polyline.
		assertEquals(1, kept(map.mGoogleMap, "polylines").size());
		map.findViewById(R.id.closeButton).performClick();
		// The close button hides the steps again.
		assertEquals(View.GONE, map.findViewById(R.id.slider).getVisibility());
	}

	// ---- rules and error paths -----------------------------------------------------------

	@Test
	public void directionsNeedAFixUnderAThousandKilometresAndTrafficTextReplacesThem() throws Exception {
		Activity home = AppRun.signedIn("far@example.com");
		AppRun.addTrip("Paris", "[]", "[" + hotel(4, 3, "Hotel Lumiere") + "]");
		// A last position far from the hotel, so directions are hidden when the map opens.
		locatedAt(40.7128, -74.0060);
		ActivityTripSummary trip = openTrip(tripList(home));
		((ViewGroup) trip.findViewById(R.id.scrollInner)).getChildAt(1).findViewById(R.id.button3).performClick();
		ActivityMap map = AppRun.next(trip, ActivityMap.class);
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem directions = shadowOf(map).getOptionsMenu().findItem(R.id.action_directions);
		assertFalse(directions.isVisible());

		// A fix near the hotel arrives while the map is open.
		shadowOf((LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(ParkingReportLocationTrafficTest.fix(48.85, 2.35));
		shadowOf(Looper.getMainLooper()).idle();
		// The same menu item object changes, so the map updates the item it already has.
		assertTrue(directions.isEnabled());
		assertTrue(directions.isVisible());

		// A traffic report's map shows its text and offers no directions.
		tile(trip, "Traffic reports").performClick();
		ActivityTrafficList reports = AppRun.next(trip, ActivityTrafficList.class);
		shadowOf((ListView) reports.findViewById(R.id.listView)).performItemClick(0);
		ActivityMap traffic = AppRun.next(reports, ActivityMap.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, traffic.findViewById(R.id.slider).getVisibility());
		// A traffic report's map hides the full-screen button and shows its text in the slider.
		assertEquals(View.GONE, traffic.findViewById(R.id.fullScreenButton).getVisibility());
		assertTrue(shadowOf((WebView) traffic.findViewById(R.id.webView)).getLastLoadData().data.length() > 0);
		// The directions item is not in this map's menu at all.
		assertNull(shadowOf(traffic).getOptionsMenu().findItem(R.id.action_directions));
	}

	@Test
	public void theMapOpensWithLocationOffAndOffersDirectionsWhenItComesBackWithLocationOn() throws Exception {
		Activity home = AppRun.signedIn("nofix@example.com");
		AppRun.addTrip("Paris", "[]", "[" + hotel(4, 3, "Hotel Lumiere") + "]");
		// Permission is granted but location is off, so the map starts with no fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(false);
		ActivityTripSummary trip = openTrip(tripList(home));
		((ViewGroup) trip.findViewById(R.id.scrollInner)).getChildAt(1).findViewById(R.id.button3).performClick();
		// The controller is kept so the test can drive the map's lifecycle below.
		ActivityController<ActivityMap> map = Robolectric.buildActivity(ActivityMap.class, shadowOf(trip).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem directions = shadowOf(map.get()).getOptionsMenu().findItem(R.id.action_directions);
		assertFalse(directions.isVisible());

		// Location is turned on while the map is away; back on it, a fix near the hotel arrives.
		map.pause().stop();
		shadowOf(lm).setLocationEnabled(true);
		map.restart().resume();
		// The fix arrives after the resume, and the directions item that was hidden now shows.
		shadowOf(lm).simulateLocation(ParkingReportLocationTrafficTest.fix(48.85, 2.35));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(directions.isVisible());
	}

	@Test
	public void aTripGapWithoutAButtonKeepsTheRestOfTheTripHomeAndClosesForGood() throws Exception {
		Activity home = AppRun.signedIn("berlin@example.com");
		// Berlin with a hotel in city 6 yields a gap page without a button.
		AppRun.addTrip("Berlin", "[" + flight("LHR", "BER", 3) + "]", "[" + hotel(6, 3, "Spree Hotel") + "]");
		ActivityTripList list = tripList(home);
		ActivityTripSummary trip = openTrip(list);
		ViewGroup pages = trip.findViewById(R.id.scrollInner);

		assertEquals(4, pages.getChildCount());
		// The gap page hides its big button while the other pages stay.
		assertEquals(View.GONE, pages.getChildAt(2).findViewById(R.id.bigButton).getVisibility());
		assertEquals("Spree Hotel", ((TextView) pages.getChildAt(3).findViewById(R.id.detailLabel)).getText().toString());
		// Closing the gap takes the pages from four to three.
		pages.getChildAt(2).findViewById(R.id.closeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pages.getChildCount());
		shadowOf((ListView) list.findViewById(R.id.tripList)).performItemClick(0);
		ActivityTripSummary again = AppRun.next(list, ActivityTripSummary.class);
		shadowOf(Looper.getMainLooper()).idle();
		// Reopened from the list, the trip still has three pages, so the closing is remembered.
		assertEquals(3, ((ViewGroup) again.findViewById(R.id.scrollInner)).getChildCount());
	}

	@Test
	public void tripGapsClosedInViewTakeTheirTilesAwayOneAfterTheOther() throws Exception {
		Activity home = AppRun.signedIn("gaps@example.com");
		// Two flights give segments flight, gap, flight, gap; segments 1 and 3 are the gaps.
		long id = AppRun.addTrip("Paris", "[" + flight("LHR", "CDG", 3) + "," + flight("CDG", "LHR", 5) + "]", "[]");
		ActivityTripList list = tripList(home);
		// The first opening fetches the kept copy that the edits below change.
		openTrip(list);
		// Each gap has a tile of its own (on the kept copy of the trip, which the list opens next).
		for (int s = 1; s <= 3; s += 2) {
			// Each gap's first type gets a tile titled after its segment number.
			segment(id, s).getJSONArray("types").getJSONObject(0).put("tiles", new JSONArray("[{\"action\":\"URL\",\"title\":\"Taxi " + s + "\",\"url\":\"http://taxi.example\"}]"));
		}
		ActivityTripSummary trip = openTrip(list);
		ViewGroup pages = trip.findViewById(R.id.scrollInner);
		ViewGroup dots = (ViewGroup) ((ViewGroup) trip.findViewById(R.id.pageIndicator)).getChildAt(0);

		// Abstract, flight, gap, flight, gap: the first gap goes, then the second, now the fourth page.
		for (int page = 2, s = 1; page <= 3; page++, s += 2) {
			dots.getChildAt(page).performClick();
			assertEquals("Taxi " + s, tiles(trip));
			pages.getChildAt(page).findViewById(R.id.closeButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(tiles(trip), tiles(trip).contains("Taxi"));
		}
		// Five pages less two closed gaps leaves three pages and three dots.
		assertEquals(3, pages.getChildCount());
		assertEquals(3, dots.getChildCount());
	}

	@Test
	public void aTileWithoutAnActionAndACoordinateThatIsNoNumberLeaveTheTripHomeWhole() throws Exception {
		Activity home = AppRun.signedIn("odd@example.com");
		long id = AppRun.addTrip("Paris", "[]", "[" + hotel(4, 3, "Hotel Lumiere") + "]");
		ActivityTripList list = tripList(home);
		openTrip(list);
		// A tile with a title but no action goes into the trip's own tiles.
		AppController.sharedInstance().tripJSON(id, false).getJSONArray("tiles").put(new JSONObject().put("title", "Note"));
		JSONArray subs = segment(id, 0).getJSONArray("itinerarySubItems");
		for (int i = 0; i < subs.length(); i++) {
			// The hotel's latitude becomes text that is no number.
			if ("latitude".equals(subs.getJSONObject(i).getString("subType_plain"))) subs.getJSONObject(i).put("value", "unknown");
		}
		ActivityTripSummary trip = openTrip(list);

		// Both pages still show: the abstract and the hotel.
		assertEquals(2, ((ViewGroup) trip.findViewById(R.id.scrollInner)).getChildCount());
		// The added tile comes last among the tiles.
		assertTrue(tiles(trip), tiles(trip).endsWith("Note"));
	}

	@Test
	public void aTripOrItemGoneFromTheServerShowsTheServersError() throws Exception {
		Activity home = AppRun.signedIn("gone@example.com");
		long paris = AppRun.addTrip("Paris", "[]", "[" + hotel(4, 3, "Hotel Lumiere") + "]");
		long rome = AppRun.addTrip("Rome", "[]", "[" + hotel(13, 9, "Albergo Sole") + "]");
		ActivityTripList list = tripList(home);
		ActivityTimeline timeline = timeline(openTrip(list));

		// The hotel's segment id on the server, read from the kept copy.
		long hotel = AppController.sharedInstance().tripJSON(paris, false).getJSONObject("itinerary").getJSONArray("segments").getJSONObject(0).getLong("id");
		call("a=29&t=" + paris + "&iiId=" + hotel);
		// The app's own delete of that item now gets the server's error.
		longPress(timeline.findViewById(R.id.listView), 0, "Delete");
		AppRun.waitFor(() -> shown("This item is no longer part of the trip.") == 1);

		call("a=30&t=" + rome);
		// The test takes position 1 to be the Rome trip, which the server no longer has.
		shadowOf((ListView) list.findViewById(R.id.tripList)).performItemClick(1);
		AppRun.waitFor(() -> shown("This trip no longer exists.") == 1);
		// The error stops the list from starting a trip screen.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void theFlightMenuOffersAlternativesOnlyWhenLateAndCheckInOnlyBeforeDeparture() throws Exception {
		Activity home = AppRun.signedIn("menus@example.com");
		// A day whose first flight is scheduled, so it gets a check-in but no alternatives.
		int onTime = dayWith("Scheduled");
		AppRun.addTrip("Paris", "[" + flight("LHR", "CDG", -5) + "," + flight("CDG", "LHR", onTime) + "]", "[]");
		ActivityTimeline timeline = timeline(openTrip(tripList(home)));
		ListView rows = timeline.findViewById(R.id.listView);

		// Row 0 is the flight five days back, which has landed and so offers no check-in.
		shadowOf(rows).performItemClick(0);
		ActivityFlight landed = AppRun.next(timeline, ActivityFlight.class);
		assertEquals("Landed", ((TextView) landed.findViewById(R.id.statusLabel)).getText().toString());
		assertNull(shadowOf(landed).getOptionsMenu().findItem(R.id.action_checkin));
		// Row 2 is the second flight, after the gap at row 1.
		shadowOf(rows).performItemClick(2);
		ActivityFlight scheduled = AppRun.next(timeline, ActivityFlight.class);
		assertNotNull(shadowOf(scheduled).getOptionsMenu().findItem(R.id.action_checkin));
		assertNull(shadowOf(scheduled).getOptionsMenu().findItem(R.id.action_alternative));
	}

	// ---- helpers -------------------------------------------------------------------------

	/** A flight of the given day from today (the first of that day's timetable). */
	private static String flight(String from, String to, int day) {
		// LocalDate prints as yyyy-MM-dd; the service number asks the server for the first flight
		// of that day.
		return "{\"depPortIATA\":\"" + from + "\",\"arrPortIATA\":\"" + to + "\",\"serviceNo\":\"first\",\"depDateServer\":\"" + LocalDate.now().plusDays(day) + "\"}";
	}

	/** Two nights in a hotel of the city from 18:00 of the given day. */
	private static String hotel(int city, int day, String name) {
		// Check-in at 18:00 on the day, check-out at 10:00 two days later: two nights.
		return "{\"type\":\"hotel\",\"cityId\":\"" + city + "\",\"name\":\"" + name + "\",\"startDateServer\":\"" + LocalDate.now().plusDays(day)
				+ "_18:00\",\"endDateServer\":\"" + LocalDate.now().plusDays(day + 2) + "_10:00\"}";
	}

	/**
	 * A day from today whose first flight from LHR to CDG has the status, read off the server's
	 * timetable through a trip of the next 60 days' flights, which is then deleted.
	 */
	private static int dayWith(String status) throws Exception {
		// One flight for each of the next 60 days, joined into a JSON array.
		StringBuilder flights = new StringBuilder("[");
		for (int day = 1; day <= 60; day++) {
			flights.append(day > 1 ? "," : "").append(flight("LHR", "CDG", day));
		}
		long id = AppRun.addTrip("Timetable", flights + "]", "[]");
		JSONArray segments = call("a=02&t=" + id).getJSONObject("itinerary").getJSONArray("segments");
		// The trip is removed right after reading, so no test's lists ever show it.
		call("a=30&t=" + id);
		int day = 0;
		// Segments may hold gaps between flights, so day counts flight segments only: if the third
		// flight matches after two gaps, day is 2 and 3 is returned.
		for (int i = 0; i < segments.length(); i++) {
			JSONObject flight = segments.getJSONObject(i).optJSONObject("flight");
			if (flight != null && status.equals(flight.getString("status"))) {
				return day + 1;
			}
			day += flight != null ? 1 : 0;
		}
		// No day of the 60 matched.
		throw new AssertionError("no flight " + status + " in 60 days");
	}

	/** An action of the signed-in member, sent to the server as the app sends it. */
	private static JSONObject call(String query) throws Exception {
		AppController app = AppController.sharedInstance();
		// The member's UUID is encrypted then URL-encoded for the query; the caller must encode
		// its own values, as the + for a space elsewhere shows.
		URL url = new URL(AppRun.server() + "/mp/appjson?" + query + "&m=" + app.memberId() + "&enuuid=" + URLEncoder.encode(Utils.encrypt(app.memberUUID()), "UTF-8"));
		try (InputStream in = url.openStream()) {
			// The whole reply is read as UTF-8 and parsed as one JSON object.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The trip list of the home screen's first tile, refreshed so that it holds the trips added. */
	private static ActivityTripList tripList(Activity home) {
		// The home screen's first tile opens the trip list.
		home.findViewById(R.id.button0).performClick();
		ActivityTripList list = AppRun.next(home, ActivityTripList.class);
		shadowOf(list).clickMenuItem(R.id.action_refresh);
		// The refresh ends when its progress indicator hides.
		AppRun.waitFor(() -> !list.progressIndicator.isShowing());
		return list;
	}

	/** A segment of the trip's kept copy, which the app reads when it opens the trip again. */
	private static JSONObject segment(long trip, int index) throws Exception {
		// Tests put their edits into the object this returns, then reopen the trip and expect to
		// see them.
		return AppController.sharedInstance().tripJSON(trip, false).getJSONObject("itinerary").getJSONArray("segments").getJSONObject(index);
	}

	/** The trip's timeline, from the link on its first page. */
	private static ActivityTimeline timeline(ActivityTripSummary trip) {
		((ViewGroup) trip.findViewById(R.id.scrollInner)).getChildAt(0).findViewById(R.id.button1).performClick();
		// The looper runs so the timeline's rows are built before the caller reads them.
		ActivityTimeline timeline = AppRun.next(trip, ActivityTimeline.class);
		shadowOf(Looper.getMainLooper()).idle();
		return timeline;
	}

	/** The screen the given one started, opened, then made anew as when the device is turned. */
	private static <T extends Activity> T turned(Activity from, Class<T> screen) {
		// Waits until a start has been recorded, then builds the screen from that intent.
		AppRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// recreate() runs the screen again as after a configuration change, so it must rebuild
		// from its saved state.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().recreate().get();
	}

	/** The device's last known position. */
	private static void locatedAt(double latitude, double longitude) {
		// The permission comes first, so the app may read the position set next.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, ParkingReportLocationTrafficTest.fix(latitude, longitude));
	}

	/** What the map stand-in keeps of what it was given (its "markers" or "polylines"). */
	private static List<?> kept(GoogleMap map, String what) throws Exception {
		// The map keeps what it was given in private fields of these names, read here by
		// reflection.
		Field f = GoogleMap.class.getDeclaredField(what);
		f.setAccessible(true);
		return (List<?>) f.get(map);
	}

	/** The first current trip, opened from the list. */
	private static ActivityTripSummary openTrip(ActivityTripList list) {
		// Position 0 is the first row of the list's current tab.
		shadowOf((ListView) list.findViewById(R.id.tripList)).performItemClick(0);
		ActivityTripSummary trip = AppRun.awaitNext(list, ActivityTripSummary.class);
		shadowOf(Looper.getMainLooper()).idle();
		return trip;
	}

	private static String text(ListView rows, int position, int view) {
		// getChildAt counts only rows laid out, so the looper runs first and positions must be on
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) rows.getChildAt(position).findViewById(view)).getText().toString();
	}

	private static String message(AlertDialog dialog) {
		// An AlertDialog shows its message in the platform's message view.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** How many of the dialogs shown so far said the text. */
	private static int shown(String text) {
		// Counts every dialog of the test so far, so a count can only grow within a test.
		int n = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs without a message view are skipped.
			TextView m = d.findViewById(android.R.id.message);
			n += m != null && m.getText().toString().contains(text) ? 1 : 0;
		}
		return n;
	}

	/** Presses and holds a row, then picks the named item of the menu that opens. */
	private static void longPress(ListView rows, int position, String item) {
		shadowOf(Looper.getMainLooper()).idle();
		rows.getChildAt(position).performLongClick();
		// The long press opens a dialog whose list holds the actions.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items must match the name exactly.
			if (item.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		// The action is not in the menu.
		throw new AssertionError(item + " is not offered");
	}

	/** The titles of the tiles shown under the trip's pages, one a line. */
	private static String tiles(ActivityTripSummary trip) {
		StringBuilder b = new StringBuilder();
		ViewGroup grids = trip.findViewById(R.id.verticalScrollInner);
		// Each page has a grid of its own; only the visible one is read, so this gives the tiles
		// of the page shown.
		for (int g = 0; g < grids.getChildCount(); g++) {
			ViewGroup grid = (ViewGroup) grids.getChildAt(g);
			for (int t = 0; grid.getVisibility() == View.VISIBLE && t < grid.getChildCount(); t++) {
				// Titles are joined by a newline, with none before the first.
				b.append(b.length() > 0 ? "\n" : "").append(((TextView) grid.getChildAt(t).findViewById(R.id.singleTextView)).getText());
			}
		}
		return b.toString();
	}

	/** The tile of the trip's first page whose title starts so. */
	private static View tile(ActivityTripSummary trip, String title) {
		// Only the first page's grid is searched.
		ViewGroup grid = (ViewGroup) ((ViewGroup) trip.findViewById(R.id.verticalScrollInner)).getChildAt(0);
		for (int t = 0; t < grid.getChildCount(); t++) {
			if (((TextView) grid.getChildAt(t).findViewById(R.id.singleTextView)).getText().toString().startsWith(title)) {
				// The clickable part of the tile is returned, not its text.
				return grid.getChildAt(t).findViewById(R.id.clickableLayout);
			}
		}
		throw new AssertionError("no tile " + title);
	}

	/** Drags the pages one page on with a finger, and lets them settle. */
	private static void swipe(View pages) {
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// With a width of 1000: x starts at 990, each step is 100, and the last move ends at -10.
		float y = pages.getHeight() / 2f, x = pages.getWidth() - 10, step = pages.getWidth() / 10f;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 50 ms apart make the drag.
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
		}
		// Lifted at 600 ms where the last move ended.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
		// A second of looper time lets the scroll settle on its page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
