/*
 * Tests the parking reminder, reporting the device's location and a trip's traffic reports, and
 * holds the shared helpers that LocalPlacesTest also uses. A test's trip is made on the local
 * server through AppRun, then opened through the real screens: home, trip list with a refresh, and
 * trip summary. at and fix feed the location service; views, tile and button search the window's
 * view tree; dialog clicks and waits for a fresh alert; rows renders each list row; field and
 * markers read the map object's private state by reflection. Dates are computed from today's date,
 * so flights and hotel stays always lie ahead.
 */
package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs: the parking reminder, reporting my location, and the traffic reports of a trip. */
@RunWith(RobolectricTestRunner.class)
public class ParkingReportLocationTrafficTest {

	/**
	 * Ten days after today's date when the class loads; the hotel runs from this day to twelve
	 * days out, two nights.
	 */
	static final String DAY = LocalDate.now().plusDays(10).toString();
	/** Out from London to Paris on the first flight of the day. */
	static final String TO_PARIS = "[{\"depPortIATA\":\"LHR\",\"arrPortIATA\":\"CDG\",\"serviceNo\":\"first\",\"depDateServer\":\"" + DAY + "\"}]";
	/** Two nights at a Paris hotel booked under a reference. */
	static final String PARIS_HOTEL = "[{\"type\":\"hotel\",\"cityId\":\"4\",\"startDateServer\":\"" + DAY + "_18:00\",\"endDateServer\":\""
			+ LocalDate.now().plusDays(12) + "_10:00\",\"name\":\"Hotel Saint-Roch\",\"reference\":\"HSR-2231\"}]";

	/** A new member's trip, set up on the server, opened from the home screen through the trip list. */
	static ActivityTripSummary trip(String email, String flights, String items) throws Exception {
		// The trip is posted straight to the server, not typed in, and the list is refreshed so it
		// shows up.
		Activity home = AppRun.signedIn(email);
		AppRun.addTrip("Paris", flights, items);
		return open(trips(home), "Paris");
	}

	/** The member's trip list, opened from the home screen and brought up to date. */
	static ActivityTripList trips(Activity home) {
		// button0 on the home screen opens the trip list.
		home.findViewById(R.id.button0).performClick();
		ActivityTripList list = AppRun.next(home, ActivityTripList.class);
		shadowOf(list).clickMenuItem(R.id.action_refresh);
		ListView rows = (ListView) list.findViewById(R.id.tripList);
		// The wait needs at least one row, so a member with no trips would time out after 20
		// seconds.
		AppRun.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		return list;
	}

	/** The trip of that name in the list, opened. */
	static ActivityTripSummary open(ActivityTripList list, String name) {
		ListView rows = (ListView) list.findViewById(R.id.tripList);
		// The row is found by the titles that the rows render, so the position matches what the
		// list shows.
		shadowOf(rows).performItemClick(rows(rows, R.id.titleText).indexOf(name));
		return AppRun.awaitNext(list, ActivityTripSummary.class);
	}

	/** The device is at the given place, and the app may know it. */
	static void at(double latitude, double longitude) {
		// Both location permissions are granted, so the app may use either provider.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The app reads this as the last known GPS fix; no location updates are sent.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, longitude));
	}

	/** A GPS fix at the given place, taken now. */
	static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is stamped with the current wall-clock time.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	static List<View> views(View v, List<View> out) {
		// The walk is depth-first and adds each view before its children, so earlier matches in
		// the callers are higher in the tree.
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** The tile of the given action among the trip's tiles on screen, or null. */
	static View tile(Activity trip, String action) {
		// Only shown views count, so tiles of hidden parts of the trip screen are skipped; the
		// first match in tree order wins.
		for (View v : views(trip.getWindow().getDecorView(), new ArrayList<>()))
			if (v instanceof ManticClickableLayout && v.isShown() && ((ManticClickableLayout) v).getJson() != null
					&& action.equals(((ManticClickableLayout) v).getJson().optString("action"))) return v;
		return null;
	}

	/** The button on screen with the given text, or null. */
	static Button button(Activity screen, String text) {
		for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>()))
			if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) return (Button) v;
		return null;
	}

	/** Clicks the view, waits for the app's threads until a new dialog shows, and returns its message. */
	static String dialog(View click) {
		// The dialog already on screen is kept, so the wait needs a different one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click.performClick();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The text of each row of the list, as the rows show it. */
	static List<String> rows(ListView list, int textId) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		return out;
	}

	static Object field(Object of, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = of.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	/** The markers that the screen put on the map stand-in. */
	@SuppressWarnings("unchecked")
	static List<Marker> markers(GoogleMap map) throws Exception {
		// Idling the main looper once lets posted work add its markers before the list is read.
		AppRun.waitFor(() -> true);
		return (List<Marker>) field(map, "markers");
	}

	@Test
	public void aParkingReminderIsSavedAndShowsAgainOnTheTripWithItsMap() throws Exception {
		at(48.8653, 2.3320);
		ActivityTripSummary trip = trip("parker@example.com", TO_PARIS, PARIS_HOTEL);
		tile(trip, "PARKING_REMINDER").performClick();
		ActivityParking parking = AppRun.next(trip, ActivityParking.class);
		((EditText) parking.findViewById(R.id.nameField)).setText("Saint-Roch car park");
		((EditText) parking.findViewById(R.id.bayField)).setText("B12");
		// Turning the switch on attaches the device's fix to the reminder.
		parking.findViewById(R.id.locationSwitch).performClick();
		assertEquals("Your parking reminder has been saved. Parking reminder saved: Saint-Roch car park, bay B12, near 24 Rue Saint-Roch, 75001 Paris, France.", dialog(parking.findViewById(R.id.submitButton)));

		shadowOf(trip).clickMenuItem(R.id.action_refresh);
		// A refresh starts a fresh trip summary, which shows the saved reminder again.
		ActivityTripSummary again = AppRun.awaitNext(trip, ActivityTripSummary.class);
		tile(again, "PARKING_REMINDER").performClick();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		// The reminder shows the name and the bay on two lines.
		assertEquals("Saint-Roch car park\nB12", shadowOf(reminder).getMessage().toString());
		reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button opens the map at the reminder's place.
		ActivityMap map = AppRun.awaitNext(again, ActivityMap.class);
		Marker pin = markers(map.mGoogleMap).get(0);
		assertEquals("Saint-Roch car park B12", pin.getTitle());
		// The pin sits exactly at the fix that was set by at.
		assertEquals(48.8653, pin.getPosition().latitude, 1e-9);
		assertEquals(2.3320, pin.getPosition().longitude, 1e-9);
		assertEquals("parking_pin", map.getIntent().getStringExtra("pin"));
	}

	@Test
	public void myLocationIsSentWithItsAddressAsIEditedIt() throws Exception {
		at(48.8653, 2.3320);
		ActivityTripSummary trip = trip("reporter@example.com", TO_PARIS, PARIS_HOTEL);
		tile(trip, "REPORT_LOCATION").performClick();
		ActivityReportLocation report = AppRun.next(trip, ActivityReportLocation.class);
		EditText address = (EditText) report.findViewById(R.id.editAddress);
		// The address is filled in on the app's threads, so the test waits for it to appear.
		AppRun.waitFor(() -> address.length() > 0);
		assertEquals("24 Rue Saint-Roch, 75001 Paris, France", address.getText().toString());
		// The map's camera target, read by reflection, is centred on the fix.
		assertEquals(48.8653, ((LatLng) field(report.mGoogleMap, "cameraTarget")).latitude, 1e-9);

		report.findViewById(R.id.reportButton).performClick();
		// Tapping report shows the address field for editing before it is sent.
		assertTrue(address.isShown());
		address.setText("Hotel Saint-Roch, room 41");
		assertEquals("Your location has been sent.", dialog(report.findViewById(R.id.sendButton)));
	}

	@Test
	public void aReportLeavesTheCurrencyRatesAloneAndShowsTheServersRefusal() throws Exception {
		at(51.5007, -0.1246);
		ActivityTripSummary trip = trip("reporter2@example.com", TO_PARIS, PARIS_HOTEL);
		JSONObject rates = new JSONObject("{\"currencies\":[{\"code\":\"EUR\",\"name\":\"Euro\",\"rate\":1.0}]}");
		AppController.sharedInstance().setCurrencyJSON(rates);
		tile(trip, "REPORT_LOCATION").performClick();
		ActivityReportLocation report = AppRun.next(trip, ActivityReportLocation.class);
		report.findViewById(R.id.reportButton).performClick();
		assertEquals("Your location has been sent.", dialog(report.findViewById(R.id.sendButton)));
		// Sending a report leaves the cached rates as they were.
		assertTrue(AppController.sharedInstance().currencyJSON(false).has("currencies"));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// With a session the server does not know, the next report is refused.
		AppController.sharedInstance().setMemberUUID("signed-out-elsewhere");
		report.findViewById(R.id.reportButton).performClick();
		assertEquals("Your session has expired. Please sign in again.", dialog(report.findViewById(R.id.sendButton)));
	}

	@Test
	public void aReminderWithoutItsPlaceHasNoMapAndAnEmptyOneIsRefused() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityTripSummary trip = trip("parker2@example.com", TO_PARIS, PARIS_HOTEL);
		tile(trip, "PARKING_REMINDER").performClick();
		ActivityParking parking = AppRun.next(trip, ActivityParking.class);
		// Without a fix the switch is hidden, so no place can be attached.
		assertFalse(parking.findViewById(R.id.locationSwitch).isShown());
		// A reminder with neither name nor bay is refused.
		assertEquals("Your parking reminder could not be saved. Please try again.", dialog(parking.findViewById(R.id.submitButton)));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) parking.findViewById(R.id.bayField)).setText("C3");
		// A bay alone is enough, and the confirmation then shows "car park" with no name.
		assertEquals("Your parking reminder has been saved. Parking reminder saved: car park, bay C3.", dialog(parking.findViewById(R.id.submitButton)));

		shadowOf(trip).clickMenuItem(R.id.action_refresh);
		ActivityTripSummary again = AppRun.awaitNext(trip, ActivityTripSummary.class);
		tile(again, "PARKING_REMINDER").performClick();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		// The name is empty, so the message starts with the line break before the bay.
		assertEquals("\nC3", shadowOf(reminder).getMessage().toString());
		// With no place saved, the map button is not shown.
		assertFalse(reminder.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		// The neutral button opens the parking screen again.
		reminder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRun.awaitNext(again, ActivityParking.class);
	}

	@Test
	public void withLocationOffParkingAndReportOpenAndTakeMyLocationWhenIComeBackWithItOn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(false);
		ActivityTripSummary trip = trip("parker3@example.com", TO_PARIS, PARIS_HOTEL);
		tile(trip, "PARKING_REMINDER").performClick();
		// Both screens are built from the intents the tiles started, so their lifecycles can be
		// driven by hand below.
		ActivityController<ActivityParking> parking = Robolectric.buildActivity(ActivityParking.class, shadowOf(trip).getNextStartedActivity()).setup();
		assertFalse(parking.get().findViewById(R.id.locationSwitch).isShown());
		tile(trip, "REPORT_LOCATION").performClick();
		ActivityController<ActivityReportLocation> report = Robolectric.buildActivity(ActivityReportLocation.class, shadowOf(trip).getNextStartedActivity()).setup();

		// Location is turned on while both are away; they follow it when they are back.
		parking.pause().stop();
		// Both screens are stopped before location is turned on, so any change must be picked up
		// when they resume.
		report.pause().stop();
		shadowOf(lm).setLocationEnabled(true);
		parking.restart().resume();
		report.restart().resume();
		// The fix goes only to listeners that are registered, so it proves the screens started
		// listening on resume.
		shadowOf(lm).simulateLocation(fix(48.8653, 2.3320));
		EditText address = (EditText) report.get().findViewById(R.id.editAddress);
		AppRun.waitFor(() -> address.length() > 0);
		assertEquals("24 Rue Saint-Roch, 75001 Paris, France", address.getText().toString());
		// The switch appears once a fix has arrived.
		assertTrue(parking.get().findViewById(R.id.locationSwitch).isShown());
	}

	@Test
	public void aTrafficReportOpensOnTheMapWithItsPin() throws Exception {
		ActivityTripSummary trip = trip("driver@example.com", TO_PARIS, PARIS_HOTEL);
		tile(trip, "TRAFFIC").performClick();
		ActivityTrafficList traffic = AppRun.next(trip, ActivityTrafficList.class);
		ListView list = (ListView) traffic.findViewById(R.id.listView);
		List<String> reports = rows(list, R.id.titleText);
		assertEquals(Arrays.asList("Victoria Street, London", "Old Street roundabout, London", "M25 junctions 14 to 15", "Quai Branly, Paris",
				"Avenue de la Grande Armee, Paris", "A1 near Roissy, Paris"), reports);
		shadowOf(list).performItemClick(reports.indexOf("Quai Branly, Paris"));
		ActivityMap map = AppRun.next(traffic, ActivityMap.class);
		Marker pin = markers(map.mGoogleMap).get(0);
		// An accident report gets its own title and pin image on the map.
		assertEquals("Accident", pin.getTitle());
		assertEquals(48.8583, pin.getPosition().latitude, 1e-9);
		assertEquals("accident_pin", map.getIntent().getStringExtra("pin"));
		// The slider opens at once and shows the report's text in its WebView.
		assertTrue(map.findViewById(R.id.slider).isShown());
		assertTrue(shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadData().data.contains("broken-down bus"));
	}

	@Test
	public void roadworksHaveTheirOwnPinAndATripWithoutReportsHasNoTrafficTile() throws Exception {
		Activity home = AppRun.signedIn("driver2@example.com");
		AppRun.addTrip("Paris", TO_PARIS, PARIS_HOTEL);
		AppRun.addTrip("Spain", "[{\"depPortIATA\":\"MAD\",\"arrPortIATA\":\"BCN\",\"serviceNo\":\"first\",\"depDateServer\":\"" + DAY + "\"}]", "[]");
		// Both trips exist before the list is refreshed, so one list can open each trip in turn.
		ActivityTripList list = trips(home);
		ActivityTripSummary trip = open(list, "Paris");
		tile(trip, "TRAFFIC").performClick();
		ActivityTrafficList traffic = AppRun.next(trip, ActivityTrafficList.class);
		ListView reports = (ListView) traffic.findViewById(R.id.listView);
		shadowOf(reports).performItemClick(rows(reports, R.id.titleText).indexOf("Avenue de la Grande Armee, Paris"));
		ActivityMap map = AppRun.next(traffic, ActivityMap.class);
		assertEquals("Roadworks", markers(map.mGoogleMap).get(0).getTitle());
		// Roadworks use a pin image of their own, apart from accidents.
		assertEquals("roadworks_pin", map.getIntent().getStringExtra("pin"));

		ActivityTripSummary spain = open(list, "Spain");
		// The Spain trip still shows its other tiles, such as weather; only the traffic tile is
		// missing.
		assertNotNull(tile(spain, "WEATHER"));
		assertNull(tile(spain, "TRAFFIC"));
	}
}
