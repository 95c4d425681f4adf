/*
 * Drives the travel guide as a member would: from a trip's Guide button to the choice screen, then
 * to a list or map of places, a place's card, its website and map, and directions drawn on the
 * guide map. Trips, location fixes, row texts, markers and reflective field reads come from the
 * helpers of ParkingReportLocationTrafficTest, and screens are reached through AppRun against the
 * local server. Each test signs up its own e-mail, so members and trips never mix between tests.
 */
package com.valnozo.android.viewtrip;

import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.TO_PARIS;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.at;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.field;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.button;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.markers;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.rows;
import static com.valnozo.android.viewtrip.ParkingReportLocationTrafficTest.trip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job: local places near a trip city or my location, on a list or a map, and a place's card. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlacesTest {

	/** Ticks the place types of the given labels on the guide's first screen. */
	static void pick(ActivityTravelGuideChoice choice, String... labels) {
		ListView types = (ListView) choice.findViewById(R.id.typesListView);
		// A row's position is taken as the label's index in possibleTypesValues, so the helper
		// relies on the list showing the types in that array's order.
		for (String label : labels) shadowOf(types).performItemClick(Arrays.asList(choice.possibleTypesValues).indexOf(label));
	}

	/** A new member's trip to Paris, its guide's first screen, with Paris picked as the city. */
	private static ActivityTravelGuideChoice parisGuide(String email) throws Exception {
		ActivityTripSummary trip = trip(email, TO_PARIS, "[]");
		button(trip, "Guide").performClick();
		ActivityTravelGuideChoice choice = AppRun.next(trip, ActivityTravelGuideChoice.class);
		Spinner city = (Spinner) choice.findViewById(R.id.cityPicker);
		// Position 0 holds "Current location", as the second test shows, so the trip's city is
		// expected at position 1.
		assertEquals("Paris", city.getItemAtPosition(1));
		city.setSelection(1);
		return choice;
	}

	static String text(android.app.Activity screen, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void placesNearATripCityAreListedAndOneOpensItsCard() throws Exception {
		ActivityTravelGuideChoice choice = parisGuide("explorer@example.com");
		// The radius display starts at 4 km before the slider is touched.
		assertEquals("4 km", text(choice, R.id.radiusDisplay));
		pick(choice, "Museums", "Art galleries");
		choice.findViewById(R.id.listButton).performClick();

		ActivityTravelGuideList list = AppRun.awaitNext(choice, ActivityTravelGuideList.class);
		ListView places = (ListView) list.findViewById(R.id.listView);
		// Only the two picked types come back, in this exact order.
		assertEquals(Arrays.asList("Musee des Horloges", "Galerie du Marais"), rows(places, R.id.titleText));
		shadowOf(places).performItemClick(0);

		ActivityGooglePlace card = AppRun.awaitNext(list, ActivityGooglePlace.class);
		assertEquals("Musee des Horloges", text(card, R.id.nameTextView));
		assertEquals("8 Rue de Lille, 75007 Paris, France", text(card, R.id.addressTextView));
		assertEquals("Daily: 09:30 - 18:00", text(card, R.id.hoursTextView));
		assertEquals("4.6", text(card, R.id.ratingTextView));
		assertEquals("(from 1200)", text(card, R.id.ratingTextView2));
		// The photo loads on the app's threads, so the test waits for the drawable before
		// asserting, rather than failing on an image still in flight.
		AppRun.waitFor(() -> ((ImageView) card.findViewById(R.id.photo)).getDrawable() != null);
		assertNotNull(((ImageView) card.findViewById(R.id.photo)).getDrawable());
		assertTrue(card.findViewById(R.id.photo).isShown());
		ListView reviews = (ListView) card.findViewById(R.id.reviewsListView);
		assertEquals(Arrays.asList("Aylin T.", "Ken O.", "Sophie L."), rows(reviews, R.id.reviewerText));

		card.findViewById(R.id.websiteButton).performClick();
		// The website button starts ActivityURL at once and passes the address in the url extra.
		assertEquals("http://horloges.example", AppRun.next(card, ActivityURL.class).getIntent().getStringExtra("url"));
		card.findViewById(R.id.mapButton).performClick();
		ActivityMap map = AppRun.next(card, ActivityMap.class);
		assertEquals("Musee des Horloges", markers(map.mGoogleMap).get(0).getTitle());
		assertEquals("museum_pin", map.getIntent().getStringExtra("pin"));
	}

	/** Taps the info window of the marker, as the map does, and picks the entry of the menu it opens. */
	static void infoWindow(ActivityTravelGuideMap map, Marker marker, String entry) throws Exception {
		((GoogleMap.OnInfoWindowClickListener) field(map.mGoogleMap, "onInfoWindowClickListener")).onInfoWindowClick(marker);
		// The info-window handler opens its menu as an AlertDialog, and the latest one is taken,
		// so no other dialog may open between the tap and this line.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView entries = menu.getListView();
		// Every entry whose text matches is clicked; when none matches, nothing is clicked and the
		// caller's later waits time out.
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (entry.equals(entries.getAdapter().getItem(i).toString())) shadowOf(entries).performItemClick(i);
	}

	@Test
	public void placesAroundMeShowOnTheMapWithTheirDetailsAndTheWayThere() throws Exception {
		// The fix is set before the trip opens, so the city picker starts on "Current location".
		at(48.8606, 2.3376);
		ActivityTripSummary trip = trip("wanderer@example.com", TO_PARIS, "[]");
		button(trip, "Guide").performClick();
		ActivityTravelGuideChoice choice = AppRun.next(trip, ActivityTravelGuideChoice.class);
		assertEquals("Current location", ((Spinner) choice.findViewById(R.id.cityPicker)).getSelectedItem());
		pick(choice, "Cafés", "Museums");
		choice.findViewById(R.id.mapButton).performClick();

		ActivityTravelGuideMap map = AppRun.awaitNext(choice, ActivityTravelGuideMap.class);
		List<Marker> pins = markers(map.mGoogleMap);
		assertEquals("Musee des Horloges", pins.get(0).getTitle());
		assertEquals("Cafe des Arcades", pins.get(1).getTitle());
		infoWindow(map, pins.get(1), "Directions");
		AppRun.waitFor(() -> map.findViewById(R.id.slider).isShown());
		// The directions page is read back as the HTML last loaded into the slider's WebView.
		String way = shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadData().data;
		assertTrue(way, way.contains("12 Rue de Rivoli, 75001 Paris, France"));
		// Exactly one route line is drawn on the map for the way to the cafe.
		assertEquals(1, ((List<?>) field(map.mGoogleMap, "polylines")).size());

		// The way to the museum can't be had (nothing answers there): the closed way to the cafe
		// does not come back as if it led to the museum.
		map.findViewById(R.id.closeButton).performClick();
		String host = Constants.GOOGLE_API_HOST;
		// Pointing the API host at an address with no listener makes the directions request fail.
		Constants.GOOGLE_API_HOST = "http://127.0.0.1:1";
		// Running AsyncTask work inline means the failed request and its callback finish before
		// the idle returns, so the assertion below sees the finished result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			infoWindow(map, pins.get(0), "Directions");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Restored in finally so the host and the executor override do not carry over into
			// later steps or tests when an assertion fails.
			Constants.GOOGLE_API_HOST = host;
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// After the failed request the slider stays closed rather than reopening with the earlier
		// route.
		assertFalse(map.findViewById(R.id.slider).isShown());

		// The Details entry of the same menu opens the place's card.
		infoWindow(map, pins.get(1), "Details");
		ActivityGooglePlace card = AppRun.awaitNext(map, ActivityGooglePlace.class);
		assertEquals("Cafe des Arcades", text(card, R.id.nameTextView));
	}

	@Test
	public void withLocationOffTheGuideOffersTheTripsCitiesAndTheirMap() throws Exception {
		// Permission is granted but location is off, so the guide has no fix and must work from
		// the trip's city alone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		ActivityTravelGuideChoice choice = parisGuide("explorer2@example.com");
		pick(choice, "Museums");
		choice.findViewById(R.id.mapButton).performClick();
		ActivityTravelGuideMap map = AppRun.awaitNext(choice, ActivityTravelGuideMap.class);
		assertEquals("Musee des Horloges", markers(map.mGoogleMap).get(0).getTitle());
	}

	@Test
	public void noTypeFindsEveryPlaceAnUnratedReviewShowsNoStarsAndNothingNearbyListsNothing() throws Exception {
		ActivityTripSummary trip = trip("rules@example.com", TO_PARIS, "[]");
		button(trip, "Guide").performClick();
		ActivityTravelGuideChoice choice = AppRun.next(trip, ActivityTravelGuideChoice.class);
		((Spinner) choice.findViewById(R.id.cityPicker)).setSelection(1);
		((SeekBar) choice.findViewById(R.id.radiusSlider)).setProgress(2000);
		choice.findViewById(R.id.listButton).performClick();
		ActivityTravelGuideList list = AppRun.awaitNext(choice, ActivityTravelGuideList.class);
		ListView places = (ListView) list.findViewById(R.id.listView);
		List<String> names = rows(places, R.id.titleText);
		// With no type ticked, a museum, a restaurant and a pharmacy all appear, so the search
		// covers every type.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Musee des Horloges", "Le Petit Quai", "Pharmacie de la Cite")));

		shadowOf(places).performItemClick(names.indexOf("Musee des Horloges"));
		ActivityGooglePlace card = AppRun.awaitNext(list, ActivityGooglePlace.class);
		ListView reviews = (ListView) card.findViewById(R.id.reviewsListView);
		// Ken O.'s review has no rating; its row is rendered fresh from the adapter to check the
		// star image.
		int unrated = rows(reviews, R.id.reviewerText).indexOf("Ken O.");
		ImageView stars = (ImageView) reviews.getAdapter().getView(unrated, null, reviews).findViewById(R.id.ratingImage);
		// The stars come from rating_none, checked through the resource the drawable was created
		// from.
		assertEquals(R.drawable.rating_none, shadowOf(stars.getDrawable()).getCreatedFromResId());

		((Spinner) choice.findViewById(R.id.cityPicker)).setSelection(0);
		((SeekBar) choice.findViewById(R.id.radiusSlider)).setProgress(0);
		// Slider progress 0 shows 0.5 km, so the smallest radius is never zero.
		assertEquals("0.5 km", text(choice, R.id.radiusDisplay));
		pick(choice, "Museums");
		choice.findViewById(R.id.listButton).performClick();
		ActivityTravelGuideList none = AppRun.awaitNext(choice, ActivityTravelGuideList.class);
		// A search that finds nothing still opens the list screen, with an empty adapter.
		assertEquals(0, ((ListView) none.findViewById(R.id.listView)).getAdapter().getCount());
	}
}
