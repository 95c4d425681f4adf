/*
 * Drives a trip summary screen under Robolectric and checks where its promo, events, check-in and
 * airport-guide tiles and its invoice, taxi and details buttons lead. Each test builds a trip with
 * ParkingReportLocationTrafficTest's helpers, finds a view by walking the view tree, clicks it,
 * and takes the screen AppRun hands back as the next one. Tile lookups only see views that are
 * shown, so a test taps the page indicator first when the wanted tile sits on another page.
 */
package com.valnozo.android.viewtrip;

import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.PARIS_HOTEL;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.TO_PARIS;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.button;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.trip;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the promo, events and check-in tiles, the invoice link and the trip gap's button of a trip. */
@RunWith(RobolectricTestRunner.class)
public class PromoEventsCheckInInvoiceTripGapTest {

	/** The tile on screen with the given action and title. */
	static View tile(Activity trip, String action, String title) {
		// Walks every view under the window, not just the visible page; the isShown check is what
		// limits a match to the page on screen. optString gives an empty string for a missing key,
		// so a tile whose JSON lacks an action or title never matches.
		for (View v : views(trip.getWindow().getDecorView(), new ArrayList<>()))
			if (v instanceof ManticClickableLayout && v.isShown() && ((ManticClickableLayout) v).getJson() != null
					&& action.equals(((ManticClickableLayout) v).getJson().optString("action"))
					&& title.equals(((ManticClickableLayout) v).getJson().optString("title"))) return v;
		// With no match the result is null, and a later open on it ends in a NullPointerException
		// rather than an assertion message.
		return null;
	}

	/** Taps the dot of the page in the trip's page indicator, which shows that page's tiles. */
	static void page(Activity trip, int page) {
		// The dot is found by its tag, compared as a boxed Integer; a view with no tag gives null
		// and is skipped. Every matching view is clicked, not just the first.
		for (View v : views(trip.findViewById(R.id.pageIndicator), new ArrayList<>()))
			if (Integer.valueOf(page).equals(v.getTag())) v.performClick();
	}

	/** The screen the click opened. */
	static <T extends Activity> T open(Activity from, View click, Class<T> screen) {
		click.performClick();
		return AppRun.next(from, screen);
	}

	@Test
	public void eachOfferAndBookingOfTheTripOpensItsPage() throws Exception {
		ActivityTripSummary trip = trip("offers@example.com", TO_PARIS, PARIS_HOTEL);
		String day = ParkingReportLocationTrafficTest.DAY;

		ActivityPromo promo = open(trip, tile(trip, "PROMO", "Airport transfers"), ActivityPromo.class);
		String offer = shadowOf((WebView) promo.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		// The offer page is handed to the WebView as HTML data, so its wording and its tel: link
		// are checked in that string.
		assertTrue(offer, offer.contains("Quote VIEWTRIP when you call for 10% off.") && offer.contains("href=\"tel:+33199000299\""));

		ActivityURL events = open(trip, tile(trip, "EVENTS", "Sortir a Paris"), ActivityURL.class);
		// The events link spans the trip day to two days later: with a day of 2027-05-10 the URL
		// would end from=2027-05-10&to=2027-05-12.
		assertEquals("http://sortir-paris.example/agenda?from=" + day + "&to=" + LocalDate.parse(day).plusDays(2), events.getIntent().getStringExtra("url"));
		assertEquals("Events", events.getIntent().getStringExtra("title"));

		ActivityHTML invoice = open(trip, button(trip, "Invoice"), ActivityHTML.class);
		String bookings = invoice.getIntent().getStringExtra("html");
		assertTrue(bookings, bookings.contains("<td>Hotel Saint-Roch</td>") && bookings.contains("<td>HSR-2231</td>"));

		ActivityURL taxi = open(trip, button(trip, "Book a taxi"), ActivityURL.class);
		// Only the start of the taxi link is fixed; the time part is left open.
		assertTrue(taxi.getIntent().getStringExtra("url").startsWith("http://taxis-paris.example/reserver?pickup=CDG&date=" + day + "&time="));

		// The check-in tile sits on the second page, index 1.
		page(trip, 1);
		ActivityURL checkIn = open(trip, ParkingReportLocationTrafficTest.tile(trip, "CHECK_IN"), ActivityURL.class);
		assertTrue(checkIn.getIntent().getStringExtra("url").endsWith("&date=" + day));
		TextView info = (TextView) checkIn.findViewById(R.id.infoView);
		assertTrue(info.isShown());
		assertTrue(info.getText().toString().contains("opens 24 hours before departure"));
	}

	@Test
	public void aPromoCanGoStraightToItsPageAFlownFlightHasNoCheckInAndAClosedGapStaysAway() throws Exception {
		// Three days back, so the flight is already flown while the hotel, which runs to two days
		// ahead, is still under way.
		String flown = LocalDate.now().minusDays(3).toString();
		ActivityTripSummary trip = trip("offers2@example.com", TO_PARIS.replace(ParkingReportLocationTrafficTest.DAY, flown),
				"[{\"type\":\"hotel\",\"cityId\":\"4\",\"startDateServer\":\"" + flown + "_20:00\",\"endDateServer\":\"" + LocalDate.now().plusDays(2) + "_10:00\",\"name\":\"Hotel Saint-Roch\"}]");
		page(trip, 0);
		ActivityURL river = open(trip, tile(trip, "PROMO", "River pass"), ActivityURL.class);
		// This promo opens a URL screen with a page on the server, not the promo screen of the
		// first test.
		assertEquals(AppRun.server() + "/stream-service-member/offers/london-river-pass.html", river.getIntent().getStringExtra("url"));
		assertNull(button(trip, "Invoice"));

		page(trip, 1);
		assertNotNull(ParkingReportLocationTrafficTest.tile(trip, "AIRPORT_GUIDE"));
		assertNull(ParkingReportLocationTrafficTest.tile(trip, "CHECK_IN"));

		assertNotNull(button(trip, "Book a taxi"));
		// Clicks every close button that is a ManticSegmentButton, then waits until the taxi
		// button is gone.
		for (View v : views(trip.getWindow().getDecorView(), new ArrayList<>()))
			if (v.getId() == R.id.closeButton && v instanceof ManticSegmentButton) v.performClick();
		AppRun.waitFor(() -> button(trip, "Book a taxi") == null);
		// Refreshing builds a new summary screen; the taxi button staying absent there, while
		// Details shows, means the closed gap is kept.
		shadowOf(trip).clickMenuItem(R.id.action_refresh);
		ActivityTripSummary again = AppRun.awaitNext(trip, ActivityTripSummary.class);
		assertNotNull(button(again, "Details"));
		assertNull(button(again, "Book a taxi"));
	}

	@Test
	public void theOffersOfTheMomentShowWithTheItemUnderWay() throws Exception {
		Activity home = AppRun.signedIn("offers3@example.com");
		long id = AppRun.addTrip("Paris", "[]", "[{\"type\":\"hotel\",\"cityId\":\"4\",\"startDateServer\":\"" + LocalDate.now().minusDays(1)
				+ "_20:00\",\"endDateServer\":\"" + LocalDate.now().plusDays(1) + "_10:00\",\"name\":\"Hotel Saint-Roch\"}]");
		ActivityTripList list = ParkingReportLocationTrafficTest.trips(home);
		// Opened once before the edit, so that a kept copy exists for tripJSON to return.
		ParkingReportLocationTrafficTest.open(list, "Paris");
		// The offers of the moment, on the kept copy of the trip, which the list opens next.
		AppController.sharedInstance().tripJSON(id, false).put("currentPromos", new JSONArray("[{\"action\":\"PROMO\",\"title\":\"Late checkout\",\"pAccept\":\"DIRECT_TO_URL\",\"pDUrl\":\"/late\"}]"));
		ActivityTripSummary trip = ParkingReportLocationTrafficTest.open(list, "Paris");

		// The tile is not on the page shown first, so the isShown check in tile rejects it until
		// page 1 is shown.
		assertNull(tile(trip, "PROMO", "Late checkout"));
		page(trip, 1);
		assertNotNull(tile(trip, "PROMO", "Late checkout"));
	}
}
