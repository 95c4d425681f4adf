package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * Adding a trip with flights and other items, adding to a trip and renaming it, from the trip
 * list's add action or the trip's EDIT link, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFlightsItemsAndRenameATripTest {

	/** The screens opened so far, each started by the one before it. */
	private final List<ManticActivity> screens = new ArrayList<>();

	@Before
	public void calendar() {
		DeviceCalendar.install();
	}

	// ---- jobs ----------------------------------------------------------------------------

	@Test
	public void addAFlightAndItsReturn() throws Exception {
		ActivityTripList list = tripList("flyer@example.com");
		ActivityAddATrip1 add = addFromList(list, "Paris weekend");
		icon(add, "Flight");
		flightTo(10, "Lon", "Paris");
		ActivityAddAFlight2 out = go(ActivityAddAFlight2.class);
		String first = row(answered(out), 0);
		shadowOf((ListView) out.findViewById(R.id.listView)).performItemClick(0);
		ActivityAddAFlight3 ret = go(ActivityAddAFlight3.class);
		assertEquals("Outbound flight is: " + first + " ", text(ret.findViewById(R.id.instructionLabel)));
		date(ret, 13);
		ret.findViewById(R.id.returnButton).performClick();
		// Back from the return flights and the button again, back from the summary and the return
		// flight again: each flight is in the trip once.
		goBack(go(ActivityAddAFlight2.class));
		ret.findViewById(R.id.returnButton).performClick();
		ActivityAddAFlight2 back = go(ActivityAddAFlight2.class);
		shadowOf(answered(back)).performItemClick(0);
		goBack(go(ActivityAddATripSummary.class));
		shadowOf((ListView) back.findViewById(R.id.listView)).performItemClick(0);
		ActivityAddATripSummary summary = go(ActivityAddATripSummary.class);

		String rows = rows(summary.findViewById(R.id.listView));
		assertTrue(rows, rows.matches("\\w+ LHR - CDG " + day(10) + " \n\\w+ CDG - LHR " + day(13) + " \n"));
		assertEquals("Successfully created trip", submit(summary));
		assertEquals("Paris weekend | " + day(10) + " | London - Paris - London\n", listed(list, "Paris weekend"));
	}

	@Test
	public void addAHotel() throws Exception {
		ActivityTripList list = tripList("hotel@example.com");
		icon(addFromList(list, "Riviera"), "Hotel");
		ActivityAddAnOther_0 country = go(ActivityAddAnOther_0.class);
		assertEquals("Which country is the hotel in?", text(country.findViewById(R.id.instructionLabel)));
		// Lower case is typed; the suggestion picked fills in the city's own name.
		pick(country.findViewById(R.id.countryField), "fra");
		country.findViewById(R.id.nextButton).performClick();
		ActivityAddAnOther_1 city = go(ActivityAddAnOther_1.class);
		AutoCompleteTextView field = city.findViewById(R.id.cityField);
		type(field, "pa");
		pick(field, "");
		// A change of mind: the name picked is deleted with the keyboard and another one typed.
		Object paris = field.getAdapter();
		field.getText().clear();
		AppRun.waitFor(() -> field.getAdapter() != paris);
		type(field, "ni");
		pick(field, "");
		city.findViewById(R.id.nextButton).performClick();
		ActivityAddAnOther_2 start = go(ActivityAddAnOther_2.class);
		when(start, 5, 15);
		when(go(ActivityAddAnOther2b.class), 7, 11);
		ActivityAddAnOther3 form = go(ActivityAddAnOther3.class);
		fill(form, R.id.nameField, "Hotel Azur", R.id.addressField, "1 Promenade", R.id.phoneField, "+33 4 93 00",
				R.id.refField, "AZ123", R.id.detailsField, "Sea view");
		form.findViewById(R.id.nextButton).performClick();
		ActivityAddATripSummary summary = go(ActivityAddATripSummary.class);

		assertEquals("Successfully created trip", submit(summary));
		listed(list, "Riviera");
		ActivityTimeline timeline = timeline(list);
		assertEquals("Hotel Azur | AZ123 | " + day(5) + " 15:00\n", rows(timeline.findViewById(R.id.listView)));
		String details = details(timeline, 0);
		for (String shown : new String[] {"Nice", "1 Promenade", "+33 4 93 00", "Sea view", day(7) + " 11:00"}) {
			assertTrue(shown, details.contains(shown));
		}
	}

	@Test
	public void addATrainAndMoreThenSubmitOnce() throws Exception {
		ActivityTripList list = tripList("rail@example.com");
		icon(addFromList(list, ""), "Train");
		// A train asks for where it leaves from, then where it goes. England is taken as the UK.
		place(go(ActivityAddAnOther_0.class), "England", "Lon");
		ActivityAddAnOther_0 dest = go(ActivityAddAnOther_0.class);
		assertEquals("Which country does the train go to?", text(dest.findViewById(R.id.instructionLabel)));
		place(dest, "Fra", "Par");
		when(go(ActivityAddAnOther_2.class), 20, 9);
		when(go(ActivityAddAnOther2b.class), 20, 12);
		ActivityAddAnOther3Train train = go(ActivityAddAnOther3Train.class);
		fill(train, R.id.nameField, "Channel Rail", R.id.fromField, "St Pancras", R.id.toField, "Gare du Nord", R.id.refField, "T-77");
		train.findViewById(R.id.nextButton).performClick();

		// Add more: a taxi, which ends an hour after it starts and skips the end date.
		go(ActivityAddATripSummary.class).findViewById(R.id.addButton).performClick();
		ActivityAddATrip1 more = go(ActivityAddATrip1.class);
		assertEquals("1 items added to your trip", text(more.findViewById(R.id.introLabel)));
		icon(more, "Taxi");
		place(go(ActivityAddAnOther_0.class), "Fra", "Par");
		place(go(ActivityAddAnOther_0.class), "Fra", "Par");
		when(go(ActivityAddAnOther_2.class), 20, 14);
		ActivityAddAnOther3Taxi taxi = go(ActivityAddAnOther3Taxi.class);
		fill(taxi, R.id.nameField, "Taxi Bleu", R.id.fromField, "Gare du Nord", R.id.toField, "Hotel Lutece", R.id.phoneField, "+33 1 00");
		taxi.findViewById(R.id.nextButton).performClick();
		ActivityAddATripSummary summary = go(ActivityAddATripSummary.class);

		String d = LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("EEE, MMM dd yyyy", Locale.US));
		assertEquals("Channel Rail " + d + " 09:00 \nTaxi Bleu " + d + " 14:00 \n", rows(summary.findViewById(R.id.listView)));
		assertEquals("Name your trip", ((EditText) summary.findViewById(R.id.nameField)).getHint().toString());
		assertEquals("Successfully created trip", submit(summary));
		// A new trip with no name is named after where it goes.
		listed(list, "Trip to Paris");
		ActivityTimeline timeline = timeline(list);
		assertEquals("Channel Rail | T-77 | " + day(20) + " 09:00\nTaxi Bleu | " + day(20) + " 14:00\n", rows(timeline.findViewById(R.id.listView)));
		assertTrue(details(timeline, 0).contains("Gare du Nord"));
		assertTrue(details(timeline, 1).contains(day(20) + " 15:00"));
	}

	@Test
	public void renameATripFromItsEditLink() throws Exception {
		ActivityTripList list = tripList("rename@example.com");
		AppRun.addTrip("Old name", "[]", "[" + hotelJson(4, "Hotel Paris", 3) + "]");
		ActivityAddATrip1 edit = edit(list);
		View justName = edit.findViewById(R.id.justNameButton);
		assertEquals(View.GONE, justName.getVisibility());
		((EditText) edit.findViewById(R.id.nameField)).setText("New name");
		assertEquals(View.VISIBLE, justName.getVisibility());
		assertEquals("Just change the name", text(justName));
		justName.performClick();
		ActivityAddATripSummary summary = go(ActivityAddATripSummary.class);

		assertEquals("Name changed", text(summary.findViewById(R.id.introLabel)));
		assertEquals("Save changes", text(summary.findViewById(R.id.submitButton)));
		assertEquals("Successfully updated trip", submit(summary));
		listed(list, "New name");
		assertEquals("Hotel Paris | R1 | " + day(3) + " 18:00\n", rows(timeline(list).findViewById(R.id.listView)));
	}

	@Test
	public void addAFlightToAnExistingTrip() throws Exception {
		ActivityTripList list = tripList("addto@example.com");
		AppRun.addTrip("Scotland", "[]", "[" + hotelJson(3, "Hotel Edinburgh", 6) + "]");
		ActivityAddATrip1 edit = edit(list);
		icon(edit, "Flight");
		flightTo(5, "Lon", "Edin");
		ActivityAddAFlight2 out = go(ActivityAddAFlight2.class);
		String flight = row(answered(out), 0).split(" ")[0];
		shadowOf((ListView) out.findViewById(R.id.listView)).performItemClick(0);
		go(ActivityAddAFlight3.class).findViewById(R.id.noReturnButton).performClick();
		ActivityAddATripSummary summary = go(ActivityAddATripSummary.class);

		assertEquals("Successfully updated trip", submit(summary));
		listed(list, "Scotland | " + day(5) + " | London - Edinburgh");
		String timeline = rows(timeline(list).findViewById(R.id.listView));
		assertTrue(timeline, timeline.startsWith(flight + " LHR - EDI | ") && timeline.contains("\nHotel Edinburgh | R1 | " + day(6)));
	}

	@Test
	public void aNewNameOnAReturnVisitWhoseDraftWasLostIsSaved() throws Exception {
		ActivityTripList list = tripList("lost@example.com");
		AppRun.addTrip("Old name", "[]", "[" + hotelJson(4, "Hotel Paris", 3) + "]");
		ActivityAddATrip1 edit = edit(list);
		((EditText) edit.findViewById(R.id.nameField)).setText("New name");
		edit.findViewById(R.id.justNameButton).performClick();
		go(ActivityAddATripSummary.class).findViewById(R.id.addButton).performClick();
		// Android restarted the app's process under its screens: the draft kept in memory is gone.
		AppController.sharedInstance().tripToAdd = null;
		ActivityAddATrip1 again = go(ActivityAddATrip1.class);
		((EditText) again.findViewById(R.id.nameField)).setText("Newer name");
		again.findViewById(R.id.justNameButton).performClick();

		assertEquals("Successfully updated trip", submit(go(ActivityAddATripSummary.class)));
		listed(list, "Newer name");
	}

	// ---- rules and error paths -----------------------------------------------------------

	@Test
	public void aFlightSearchWithNoMatchOrNoFlightsLeadsNowhere() throws Exception {
		ActivityTripList list = tripList("noflight@example.com");
		icon(addFromList(list, "Nowhere"), "Flight");
		date(go(ActivityAddAFlight0.class), 10);
		ActivityAddAFlight1 dep = go(ActivityAddAFlight1.class);
		EditText field = dep.findViewById(R.id.depPortField);
		ListView ports = dep.findViewById(R.id.listView);
		// One letter does not search; a name that matches no airport lists none.
		field.setText("L");
		assertEquals("", rows(ports));
		field.setText("Atlantis");
		assertEquals("", rows(answered(dep)));

		// From an airport to itself there is no flight: the screen says so and closes.
		field.setText("LHR");
		AppRun.waitFor(() -> ports.getCount() > 0);
		shadowOf(ports).performItemClick(0);
		ActivityAddAFlight1 arr = go(ActivityAddAFlight1.class);
		((EditText) arr.findViewById(R.id.depPortField)).setText("LHR");
		AlertDialog sorry = dialogAfter(() -> {
			shadowOf(answered(arr)).performItemClick(0);
			go(ActivityAddAFlight2.class);
		});
		assertEquals("We found no flights from LHR to LHR on " + day(10) + ".", message(sorry));
		sorry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> screens.get(screens.size() - 1).isFinishing());
	}

	@Test
	public void flightsListedBeforeTheirTimesAreKnownLeaveTheSearchOpen() throws Exception {
		icon(addFromList(tripList("later@example.com"), "Next year"), "Flight");
		// So far ahead the timetable lists the day's flights without their times.
		flightTo(340, "Lon", "Paris");
		ActivityAddAFlight2 out = go(ActivityAddAFlight2.class);
		assertEquals("", rows(answered(out)));
		assertFalse(out.isFinishing());
	}

	@Test
	public void aCountryWhoseNameBeginsWithAnEarlierOnesIsTheOnePicked() throws Exception {
		icon(addFromList(tripList("lagos@example.com"), "Lagos"), "Hotel");
		ActivityAddAnOther_0 country = go(ActivityAddAnOther_0.class);
		// Niger comes first in the list.
		pick(country.findViewById(R.id.countryField), "Nigeria");
		country.findViewById(R.id.nextButton).performClick();
		AutoCompleteTextView city = go(ActivityAddAnOther_1.class).findViewById(R.id.cityField);
		type(city, "Lag");
		assertEquals(1, city.getAdapter().getCount());
		assertEquals("Lagos", city.getAdapter().getItem(0).toString());
	}

	@Test
	public void anItemGoesNoFurtherWithoutAPlaceAndIsRefusedIfItEndsBeforeItStarts() throws Exception {
		ActivityTripList list = tripList("refused@example.com");
		icon(addFromList(list, "Backwards"), "Car hire");
		ActivityAddAnOther_0 country = go(ActivityAddAnOther_0.class);
		View next = country.findViewById(R.id.nextButton);
		AutoCompleteTextView countryField = country.findViewById(R.id.countryField);
		// A country that matches nothing offers nothing to pick, and Next stays hidden.
		countryField.append("Atlantis");
		AppRun.waitFor(() -> countryField.getAdapter().getCount() == 0);
		assertEquals(View.GONE, next.getVisibility());
		countryField.setText("");
		pick(countryField, "Ger");
		next.performClick();
		// So does a city that is not in that country.
		ActivityAddAnOther_1 city = go(ActivityAddAnOther_1.class);
		AutoCompleteTextView cityField = city.findViewById(R.id.cityField);
		type(cityField, "Par");
		assertEquals(0, cityField.getAdapter().getCount());
		assertEquals(View.GONE, city.findViewById(R.id.nextButton).getVisibility());

		cityField.setText("");
		type(cityField, "Mun");
		pick(cityField, "");
		city.findViewById(R.id.nextButton).performClick();
		when(go(ActivityAddAnOther_2.class), 8, 10);
		when(go(ActivityAddAnOther2b.class), 6, 10);
		go(ActivityAddAnOther3.class).findViewById(R.id.nextButton).performClick();
		ActivityAddATripSummary summary = go(ActivityAddATripSummary.class);

		AlertDialog refused = dialogAfter(() -> summary.findViewById(R.id.submitButton).performClick());
		assertEquals(summary.getString(R.string.alert_Cant_connect), message(refused));
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		assertFalse(summary.isFinishing());
		// A reply that is not the service's JSON, such as an error page, tells the same.
		ShareWeatherCurrencyGuidesTest.answered("<html>Service unavailable</html>", () -> assertEquals(summary.getString(R.string.alert_Cant_connect),
				message(dialogAfter(() -> summary.findViewById(R.id.submitButton).performClick()))));
	}

	// ---- helpers -------------------------------------------------------------------------

	/** A new member's trip list, opened from the home screen's first tile. */
	private ActivityTripList tripList(String email) throws Exception {
		Activity home = AppRun.signedIn(email);
		home.findViewById(R.id.button0).performClick();
		ActivityTripList list = AppRun.next(home, ActivityTripList.class);
		screens.add(list);
		return list;
	}

	private ActivityAddATrip1 addFromList(ActivityTripList list, String name) {
		shadowOf(list).clickMenuItem(R.id.action_add);
		ActivityAddATrip1 add = go(ActivityAddATrip1.class);
		((EditText) add.findViewById(R.id.nameField)).setText(name);
		return add;
	}

	/** The first trip of the list (refreshed first), opened, then its EDIT link. */
	private ActivityAddATrip1 edit(ActivityTripList list) {
		shadowOf(list).clickMenuItem(R.id.action_refresh);
		AppRun.waitFor(() -> !list.progressIndicator.isShowing());
		shadowOf((ListView) list.findViewById(R.id.tripList)).performItemClick(0);
		ActivityTripSummary trip = go(ActivityTripSummary.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Edit", text(trip.findViewById(R.id.button3)));
		trip.findViewById(R.id.button3).performClick();
		return go(ActivityAddATrip1.class);
	}

	/** The next screen the last one started, opened and kept. */
	private <T extends ManticActivity> T go(Class<T> screen) {
		T next = AppRun.awaitNext(screens.get(screens.size() - 1), screen);
		screens.add(next);
		return next;
	}

	/** A search screen's list, once the server's answer is in it. */
	private static ListView answered(Activity screen) {
		ListView list = screen.findViewById(R.id.listView);
		AppRun.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Goes back from the last screen opened, to the one that started it. */
	private void goBack(Activity last) {
		last.finish();
		screens.remove(last);
	}

	/** Clicks the item type's icon of the add-a-trip screen. */
	private static void icon(ActivityAddATrip1 add, String label) {
		ViewGroup grid = add.findViewById(R.id.gridLayout);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View button = grid.getChildAt(i).findViewById(R.id.clickableLayout);
			if (text(button).equals(label)) {
				button.performClick();
				return;
			}
		}
		throw new AssertionError("no icon " + label);
	}

	/** From the flight icon: the date in days from today, then the first airport each search lists. */
	private void flightTo(int day, String from, String to) {
		date(go(ActivityAddAFlight0.class), day);
		for (String port : new String[] {from, to}) {
			ActivityAddAFlight1 search = go(ActivityAddAFlight1.class);
			((EditText) search.findViewById(R.id.depPortField)).setText(port);
			shadowOf(answered(search)).performItemClick(0);
		}
	}

	/** Picks country and city, each the first suggestion for the text typed, and goes on. */
	private void place(ActivityAddAnOther_0 country, String countryText, String cityText) {
		pick(country.findViewById(R.id.countryField), countryText);
		country.findViewById(R.id.nextButton).performClick();
		ActivityAddAnOther_1 city = go(ActivityAddAnOther_1.class);
		AutoCompleteTextView field = city.findViewById(R.id.cityField);
		type(field, cityText);
		pick(field, "");
		city.findViewById(R.id.nextButton).performClick();
	}

	/** Types into a city field a letter at a time, each time until the server's cities are in. */
	private static void type(AutoCompleteTextView field, String text) {
		for (char c : text.toCharArray()) {
			Object before = field.getAdapter();
			field.append(String.valueOf(c));
			AppRun.waitFor(() -> field.getAdapter() != before);
		}
	}

	/** Types, then taps the first suggestion of the drop-down the focused field shows. */
	private static void pick(AutoCompleteTextView field, String text) {
		field.append(text);
		String typed = field.getText().toString().toLowerCase();
		AppRun.waitFor(() -> field.getAdapter().getCount() > 0 && field.getAdapter().getItem(0).toString().toLowerCase().startsWith(typed));
		field.showDropDown();
		assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0));
	}

	private static void date(Activity screen, int day) {
		LocalDate d = LocalDate.now().plusDays(day);
		((DatePicker) screen.findViewById(R.id.datePicker)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		View next = screen.findViewById(R.id.nextButton);
		if (next != null) next.performClick();
	}

	private static void when(Activity screen, int day, int hour) {
		TimePicker time = screen.findViewById(R.id.timePicker);
		time.setHour(hour);
		time.setMinute(0);
		date(screen, day);
	}

	private static void fill(Activity form, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) form.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/**
	 * Submits the summary and returns the message shown. On success its OK closes the screens,
	 * each passing the result to the one that started it, down to the trip list.
	 */
	private String submit(ActivityAddATripSummary summary) {
		AlertDialog done = dialogAfter(() -> summary.findViewById(R.id.submitButton).performClick());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(summary::isFinishing);
		for (int i = screens.size() - 1; i > 0 && screens.get(i).isFinishing(); i--) {
			screens.get(i - 1).onActivityResult(201, shadowOf(screens.get(i)).getResultCode(), null);
		}
		screens.subList(1, screens.size()).clear();
		return message(done);
	}

	/** The trip list's rows once they show the given text. */
	private static String listed(ActivityTripList list, String shown) {
		ListView rows = list.findViewById(R.id.tripList);
		AppRun.waitFor(() -> rows(rows).contains(shown));
		return rows(rows);
	}

	/** The timeline of the list's first trip, through the trip's home. */
	private ActivityTimeline timeline(ActivityTripList list) {
		shadowOf((ListView) list.findViewById(R.id.tripList)).performItemClick(0);
		ActivityTripSummary trip = go(ActivityTripSummary.class);
		shadowOf(Looper.getMainLooper()).idle();
		trip.findViewById(R.id.button1).performClick();
		ActivityTimeline timeline = go(ActivityTimeline.class);
		shadowOf(Looper.getMainLooper()).idle();
		return timeline;
	}

	/** The details page a timeline row opens. */
	private static String details(ActivityTimeline timeline, int row) {
		shadowOf((ListView) timeline.findViewById(R.id.listView)).performItemClick(row);
		return shadowOf(timeline).getNextStartedActivity().getStringExtra("html");
	}

	/** A hotel item as the CreateTrip body holds it: two nights from 18:00 of the given day. */
	private static String hotelJson(int city, String name, int day) {
		return "{\"type\":\"hotel\",\"cityId\":\"" + city + "\",\"name\":\"" + name + "\",\"reference\":\"R1\",\"startDateServer\":\""
				+ LocalDate.now().plusDays(day) + "_18:00\",\"endDateServer\":\"" + LocalDate.now().plusDays(day + 2) + "_10:00\"}";
	}

	private static AlertDialog dialogAfter(Runnable action) {
		ShadowAlertDialog.reset();
		action.run();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return text(dialog.findViewById(android.R.id.message));
	}

	private static String day(int fromToday) {
		return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US));
	}

	/** The text a view shows, its parts joined with " | ". */
	private static String text(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			s.append(s.length() > 0 && !t.isEmpty() ? " | " : "").append(t);
		}
		return s.toString();
	}

	private static String row(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list));
	}

	/** A list's rows, one a line. */
	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) s.append(row(list, i)).append("\n");
		return s.toString();
	}
}
