/*
 * Shows one flight's details, read from a JSON object fetched from a temporary store with the
 * "jsonKey" intent extra. onCreate takes its "flight" object, findElements binds the views, and
 * configureElements fills the header labels. configureElements also builds an ordered
 * label-to-value map that populateList turns into key/value rows, and applyTheme then recolors the
 * labels. configureElements also sets the checkInItemEnabled, canShowAlternatives and canShowMenu
 * flags that the options-menu callbacks read later. The check-in action opens a web screen with
 * the flight's check-in URL. The alternatives action starts a DataManagerAlternativeFlights
 * request, and its answer comes back through altFlightsHandler.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"deprecation","unused"})
public class ActivityFlight extends ManticActivity {

	private static final String TAG = "ActivityFlight";
	
	private TextView dateLabel;
	private TextView carrierLabel;
	private TextView statusLabel;
	private TextView fromLabel;
	private TextView toLabel;
	private TextView fromIATALabel;
	private TextView toIATALabel;
	private TextView depTimeLabel;
	private TextView arrTimeLabel;
	private TextView extendedStatusLabel;
	private ImageView carrierImage;
	private ListView listView;
	private LinearLayout mainLayout;
	private FrameLayout topLayout;
	private ArrayList<HashMap<String, String>> list;

	private JSONObject json;
	private JSONObject flight;
	
	private MenuItem alternativeItem;
	private MenuItem checkInItem;
	// A LinkedHashMap keeps insertion order, so list rows appear in the order configureElements
	// adds them. Putting the same label again replaces its value but keeps the row's first
	// position.
	private HashMap<String, String> extras = new LinkedHashMap<String, String>();
	// Both flags are written by configureElements and only read by the menu callbacks, so they
	// must be set before the menu is built.
	private boolean checkInItemEnabled = false;
	private boolean canShowAlternatives = false;
	private String checkInURL;
	private String checkInTitle;
	private String checkInInfo;
	// -1 stands for "no id"; the alternatives action only sends a request when the id is above -1.
	private long tripFlightId = -1l;
	// Derived at the end of configureElements: it is false only when neither check-in nor
	// alternatives is available.
	private boolean canShowMenu = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// theme must be assigned before configureElements runs, because that method calls theme
		// getters for the status color and the list divider.
		theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_flight);
		
		String jsonKey = getIntent().getStringExtra("jsonKey");
		if (jsonKey != null) {
			json = AppController.sharedInstance().getTempJSON(jsonKey);
			// The stored JSON is removed when the screen is done (onDestroy), so a recreated
			// screen reads it again.
		}
		
		// If either json or flight is null, the labels keep their layout text, extras stays empty,
		// and mTitle is not set from serviceNo.
		if (json != null) {
			flight = Utils.getObjectFromJSON(json, "flight");
			if (flight != null) {
				mTitle = Utils.getStringFromJSON(flight, "serviceNo", "");
			}
		}
		
		// Views are bound before configureElements writes to them. applyTheme runs last and sets
		// label colors after the texts are in place; statusLabel is not touched by applyTheme, so
		// it keeps the status color.
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stops the indicator that the menu actions start, so it does not stay up once this screen
		// is hidden, for example after the check-in page has opened.
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}

	@Override
	protected void findElements() {
		
		dateLabel = (TextView)findViewById(R.id.dateLabel);
		carrierLabel = (TextView)findViewById(R.id.carrierLabel);
		statusLabel = (TextView)findViewById(R.id.statusLabel);
		fromLabel = (TextView)findViewById(R.id.fromLabel);
		toLabel = (TextView)findViewById(R.id.toLabel);
		fromIATALabel = (TextView)findViewById(R.id.fromIATALabel);
		toIATALabel = (TextView)findViewById(R.id.toIATALabel);
		depTimeLabel = (TextView)findViewById(R.id.depTimeLabel);
		arrTimeLabel = (TextView)findViewById(R.id.arrTimeLabel);
		extendedStatusLabel = (TextView)findViewById(R.id.extendedStatusLabel);
		listView = (ListView)findViewById(R.id.listView);
		carrierImage = (ImageView)findViewById(R.id.carrierImage);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		topLayout = (FrameLayout)findViewById(R.id.topLayout);
		
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro) {
		
		super.configureElements(isIntro);
		
		if (flight != null) {
			String carrierString;
			String carrierIcon;
			String fromString;
			String toString;
			String fromIATAString;
			String toIATAString;
			
			// Collects the field names this method already shows. The additionalItems loop later
			// skips any item whose subType_plain is in this list. Some names, such as id, latitude
			// and longitude, are added whatever the flight holds.
			ArrayList<String> extrasCheck = new ArrayList<String>();
			extrasCheck.add("id");
			
			String depDate = Utils.getStringFromJSON(flight, "depDate", "");
			dateLabel.setText(depDate);
			if (depDate.length() > 0) {
				extrasCheck.add("departureDate");
			}
			
			carrierString = Utils.getStringFromJSON(flight, "carrier", "");
			
			carrierLabel.setText(carrierString);
			if (carrierString.length() > 0) {
				extrasCheck.add("carrier");
			}
			
			carrierIcon = Utils.getStringFromJSON(flight, "carrierIcon", null);
			if (carrierIcon != null) {
				// The carrier icon is only loaded when the key is present; otherwise the ImageView
				// keeps its layout image.
				carrierImage.setImageBitmap(Utils.getImageFromLocalOrRemote(this, carrierIcon, "png", false, true, 30000L, false, false));
			}
			
			String status = Utils.getStringFromJSON(flight, "status", "");
			statusLabel.setText(status);
			
			// The default "#333333" is one of the excluded colors below, so a missing statusColor
			// never enables alternatives.
			String statusColor = Utils.getStringFromJSON(flight, "statusColor", "#333333");
			
			if (VersionSettings.sharedInstance(getApplicationContext()).isShowAltFlights()) {
				// The color is lowercased before comparison, so "#00FF00" also counts as excluded.
				// Any other value, for example "#ff0000", enables alternatives, but only when the
				// brand settings allow alternative flights.
				if (!statusColor.toLowerCase().equals("#00ff00") 
						&& !statusColor.toLowerCase().equals("#009900") 
						&& !statusColor.toLowerCase().equals("#ffffff") 
						&& !statusColor.toLowerCase().equals("#999999")
						&& !statusColor.toLowerCase().equals("#333333")) {
					canShowAlternatives = true;
				}
			}

			// The raw color is not used directly; it is mapped to the nearest color the theme
			// provides.
			statusLabel.setTextColor(theme.getNearestStatusColor(statusColor));
			
			fromString = Utils.getStringFromJSON(flight, "from", "");
			fromLabel.setText(fromString);
			if (fromString.length() > 0) {
				extrasCheck.add("airport");
				extrasCheck.add("departureAirport");
			}
			
			toString = Utils.getStringFromJSON(flight, "to", "");
			toLabel.setText(toString);
			if (toString.length() > 0) {
				extrasCheck.add("destination");
				extrasCheck.add("arrivalAirport");
			}
			
			fromIATAString = Utils.getStringFromJSON(flight, "fromIATA", "");
			fromIATALabel.setText(fromIATAString);
			
			
			toIATAString = Utils.getStringFromJSON(flight, "toIATA", "");
			toIATALabel.setText(toIATAString);
			
			StringBuilder depTimeString = new StringBuilder();
			String scheduledDeparture = Utils.getStringFromJSON(flight, "scheduledDeparture", "");
			String estimatedDep = Utils.getStringFromJSON(flight, "estimatedDep", "");
			
			Utils.debug(TAG, "scheduledDeparture = " + scheduledDeparture);
			Utils.debug(TAG, "estimatedDep = " + estimatedDep);
			
			// An 'M' in the time means it already carries an AM/PM marker
			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && scheduledDeparture.indexOf('M') == -1) {
				scheduledDeparture = Utils.convert24HourToAMPM(scheduledDeparture);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && scheduledDeparture.indexOf('M') > -1) {
				scheduledDeparture = Utils.convertAMPMTo24Hour(scheduledDeparture);
			}
			
			// At the comparison below, depTimeString holds only the converted scheduled time, so
			// the estimate is compared against exactly that text.
			depTimeString.append(scheduledDeparture);
			extrasCheck.add("departureDate");
			extrasCheck.add("departureTime");

			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && estimatedDep.indexOf('M') == -1) {
				estimatedDep = Utils.convert24HourToAMPM(estimatedDep);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && estimatedDep.indexOf('M') > -1) {
				estimatedDep = Utils.convertAMPMTo24Hour(estimatedDep);
			}
			
			// Both times have been converted to the same clock style first, so "14:05" and "2:05
			// PM" never count as different. When they do differ, the estimate is appended in red,
			// e.g. "10:15 (10:40)". A missing estimate adds nothing.
			if (estimatedDep.length() > 0 && !estimatedDep.equals(depTimeString.toString())) {
				depTimeString.append(" ");
				depTimeString.append("<font color=\"red\">");
				depTimeString.append("(");
				depTimeString.append(estimatedDep);
				depTimeString.append(")");
				depTimeString.append("</font>");
			}
			
			// Html.fromHtml turns the font tag into a red span. Without an estimate, the text is
			// the scheduled time alone.
			depTimeLabel.setText(Html.fromHtml(depTimeString.toString()));
			
			StringBuilder arrTimeString = new StringBuilder();
			String scheduledArrival = Utils.getStringFromJSON(flight, "scheduledArr", "");
			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && scheduledArrival.indexOf('M') == -1) {
				scheduledArrival = Utils.convert24HourToAMPM(scheduledArrival);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && scheduledArrival.indexOf('M') > -1) {
				scheduledArrival = Utils.convertAMPMTo24Hour(scheduledArrival);
			}
			
			arrTimeString.append(scheduledArrival);
			
			String estimatedArr = Utils.getStringFromJSON(flight, "estimatedArr", "");
			if (VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && estimatedArr.indexOf('M') == -1) {
				estimatedArr = Utils.convert24HourToAMPM(estimatedArr);
			} else if (!VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM() && estimatedArr.indexOf('M') > -1) {
				estimatedArr = Utils.convertAMPMTo24Hour(estimatedArr);
			}
			
			// This follows the same rule as departure: a scheduled time of "18:30" with an
			// estimate of "18:30" appends nothing, while an estimate of "18:55" is shown as "18:30
			// (18:55)".
			if (estimatedArr.length() > 0 && !estimatedArr.equals(arrTimeString.toString())) {
				arrTimeString.append(" ");
				arrTimeString.append("<font color=\"red\">");
				arrTimeString.append("(");
				arrTimeString.append(estimatedArr);
				arrTimeString.append(")");
				arrTimeString.append("</font>");
			}
			
			arrTimeLabel.setText(Html.fromHtml(arrTimeString.toString()));
			
			String extendedStatus = Utils.getStringFromJSON(flight, "extendedStatus", "");
			extendedStatusLabel.setText(extendedStatus);
			
			String bookingRef = Utils.getStringFromJSON(flight, "bookingRef",null);
			if (bookingRef != null) {
				extras.put(getString(R.string.itinerary_label_Reference), bookingRef);
				extrasCheck.add("bookingRef");
			}
			
			String departureTerminalName = Utils.getStringFromJSON(flight, "departureTerminalName", null);
			if (departureTerminalName != null) {
				extras.put(getString(R.string.subtitle_Departure_terminal), departureTerminalName);
				extrasCheck.add("terminal");
			}
			
			String departureGate = Utils.getStringFromJSON(flight, "departureGate", null);
			if (departureGate != null) {
				extras.put(getString(R.string.subtitle_Departure_gate), departureGate);
				extrasCheck.add("gate");
			}
			
			String scheduledDeparture2 = Utils.getStringFromJSON(flight, "scheduledDeparture", null);
			String depDate2 = Utils.getStringFromJSON(flight, "depDate", null);
			
			Utils.debug(TAG, "scheduledDeparture2 = " + scheduledDeparture2);
			Utils.debug(TAG, "depDate2 = " + depDate2);
			
			String parseableEstimatedDepDate = Utils.getStringFromJSON(flight, "parseableEstimatedDepDate", null);
			if (parseableEstimatedDepDate != null) {
				// The pattern expects full month names read with UK locale rules. A value that
				// does not match is reported through Utils.error.
				SimpleDateFormat inFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.UK);
				try {
					inFormat.parse(parseableEstimatedDepDate);
				} catch (ParseException pe) {
					Utils.error(TAG, "", pe);
				}
			}
			
			// Joins the raw JSON date and time as they arrived, without the AM/PM conversion that
			// the header labels get.
			if (depDate2 != null && scheduledDeparture2 != null) {
				extras.put(getString(R.string.subtitle_Scheduled_departure), depDate2 + " " + scheduledDeparture2);
			}
			
			String estimatedDepDate2 = Utils.getStringFromJSON(flight, "estimatedDepDate", null);
			if (estimatedDepDate2 != null) {
				String estimatedDep2 = Utils.getStringFromJSON(flight, "estimatedDep", null);
				// This compares the unconverted estimate with the unconverted scheduled time.
				// Equal strings add no row. If scheduledDeparture is missing, equals(null) is
				// false, so the expected row is still added.
				if (estimatedDep2 != null && !estimatedDep2.equals(scheduledDeparture2)) {
					extras.put(getString(R.string.subtitle_Expected_departure), estimatedDepDate2 + " " + estimatedDep2);
				}
			}
			
			String arrivalTerminalName = Utils.getStringFromJSON(flight, "arrivalTerminalName", null);
			if (arrivalTerminalName != null) {
				extras.put(getString(R.string.subtitle_Arrival_terminal), arrivalTerminalName);
				extrasCheck.add("arrivalTerminal");
			}
			
			String arrDate2 = Utils.getStringFromJSON(flight, "scheduledArrDate", null);
			String scheduledArr2 = Utils.getStringFromJSON(flight, "scheduledArr", null);
			// The scheduled-arrival row needs both the arrival date and time; with either one
			// missing, no row is added.
			if (scheduledArr2 != null && arrDate2 != null) {
				extras.put(getString(R.string.subtitle_Scheduled_arrival), arrDate2 + " " + scheduledArr2);
				extrasCheck.add("arrivalTime");
			}
			extrasCheck.add("arrivalDate");
			
			String estimatedArrDate2 = Utils.getStringFromJSON(flight, "estimatedArrDate", null);
			if (estimatedArrDate2 != null) {
				String estimatedArr2 = Utils.getStringFromJSON(flight, "estimatedArr", null);
				// The same rule as departure: the expected-arrival row appears only when the raw
				// estimate differs from the raw scheduled arrival, or when the latter is missing.
				if (estimatedArr2 != null && !estimatedArr2.equals(scheduledArr2)) {
					extras.put(getString(R.string.subtitle_Expected_arrival), estimatedArrDate2 + " " + estimatedArr2);
				}
			}
			
			String eTicket = Utils.getStringFromJSON(flight, "eTicket", null);
			if (eTicket != null) {
				extras.put(getString(R.string.subtitle_E_ticket), eTicket);
				extrasCheck.add("eTicket");
			}
			
			String ff = Utils.getStringFromJSON(flight, "frequentFlyer", null);
			if (ff != null) {
				extras.put(getString(R.string.subtitle_Frequent_flyer), ff);
				extrasCheck.add("frequentFlyer");
			}
			
			String equipment = Utils.getStringFromJSON(flight, "equipment", null);
			if (equipment != null) {
				extras.put(getString(R.string.subtitle_Equipment), equipment);
				extrasCheck.add("equipment");
			}
			
			String seat = Utils.getStringFromJSON(flight, "seat", null);
			if (seat != null) {
				extras.put(getString(R.string.subtitle_Seat), seat);
				extrasCheck.add("seat");
			}
			
			String meal = Utils.getStringFromJSON(flight, "meal", null);
			if (meal != null) {
				extras.put(getString(R.string.subtitle_Meal), meal);
				extrasCheck.add("meal");
			}
			
			String ssrs = Utils.getStringFromJSON(flight, "ssrs", null);
			if (ssrs != null) {
				extras.put(getString(R.string.subtitle_SSRS), ssrs);
				extrasCheck.add("ssrs");
			}
			
			extrasCheck.add("latitude");
			extrasCheck.add("longitude");
			
			// Extra server-supplied fields are shown after the fixed rows, unless they duplicate a
			// field handled above.
			JSONArray additionalItems = Utils.getArrayFromJSON(flight, "additionalItems");
			if (additionalItems != null && additionalItems.length() > 0) {
				for (int i=0; i<additionalItems.length(); i++) {
					JSONObject ai = null;
					try {
						// An element that is not a JSON object is skipped instead of stopping the
						// loop.
						ai = additionalItems.getJSONObject(i);
					} catch (Exception e) {
						ai = null;
					}
					
					if (ai != null) {
						String subTypePlain = Utils.getStringFromJSON(ai, "subType_plain", null);
						String subType = Utils.getStringFromJSON(ai, "subType", null);
						String aiValue = Utils.getStringFromJSON(ai, "value", null);
						// For example, an item with subType_plain "seat" is skipped when the
						// flight has a seat value. When no seat value was present, "seat" is not
						// in extrasCheck, and the item is shown under its own subType label.
						if (subTypePlain != null && !extrasCheck.contains(subTypePlain)) {
							if (subType != null && aiValue != null) {
								// The row title is the item's subType. If it equals a label used
								// earlier, that earlier row's value is replaced.
								extras.put(subType, aiValue);
							}
						}
					}
				}
			}
			
			// This is added after the additional items, so when present it appears below them in
			// the list.
			String flightDataSource = Utils.getStringFromJSON(flight, "flightDataSource", null);
			if (flightDataSource != null) {
				extras.put(getString(R.string.subtitle_Flight_datasource), flightDataSource);
			}
			
			// The check-in menu item is enabled exactly when the flight carries a checkInURL;
			// onPrepareOptionsMenu applies the flag.
			checkInURL = Utils.getStringFromJSON(flight, "checkInURL", null);
			if (checkInURL != null) {
				checkInItemEnabled = true;
			} else {
				checkInItemEnabled = false;
			}
			if (checkInItem != null) {
			}
				
			checkInInfo = Utils.getStringFromJSON(flight, "checkInInfo", "");
			checkInTitle = Utils.getStringFromJSON(flight, "checkInTitle", "");
			
			// A missing id leaves -1, which makes the alternatives action send no request.
			tripFlightId = Utils.getLongFromJSON(flight, "id", -1l);
			
			
		}
		
		// Both branches use a height of 2, so row spacing stays the same; only the color changes
		// between the theme separator and transparent.
		if (theme.getSeparatorColorStandard() != VersionTheme.nullColor) {
			listView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
			listView.setDividerHeight(2);
		} else {
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			listView.setDividerHeight(2);
		}
		
		// populateList never returns null. With no extras it is empty, no adapter is set, and the
		// list shows no rows.
		list = populateList();
		if (list != null && !list.isEmpty()) {
			ManticAdapter listAA = new ManticAdapter(
					// context
					getApplicationContext(),
					// the list
					list,
					// the layout for the row
					R.layout.listrow_key_value,
					// the names of the stored key, value pairs in the list
					new String[]{"titleText","detailText"},
					// the id of the views which will display the key, value pairs
					new int[]{R.id.titleText,R.id.detailText},
					this,
					theme);
			
			// The alternate header style is used only when the theme names a background image for
			// standard screens.
			if (theme.getBackgroundImageNameForStandardScreen() != null) {
				listAA.setHeaderStyle(1);
			}
			
			listView.setAdapter(listAA);
		}
		
		// When false, onPrepareOptionsMenu returns false and the menu is not shown.
		if (!canShowAlternatives && !checkInItemEnabled) {
			canShowMenu = false;
		} else {
			canShowMenu = true;
		}
	}
	
	private void applyTheme() {
		
		if (theme != null) {
			dateLabel.setTextColor(theme.getTableCellLabel1Color());
			carrierLabel.setTextColor(theme.getTableCellLabel1Color());

			fromLabel.setTextColor(theme.getTableCellLabel2Color());
			toLabel.setTextColor(theme.getTableCellLabel2Color());

			fromIATALabel.setTextColor(theme.getTableCellLabel1Color());
			toIATALabel.setTextColor(theme.getTableCellLabel1Color());

			depTimeLabel.setTextColor(theme.getTableCellLabel2Color());
			arrTimeLabel.setTextColor(theme.getTableCellLabel2Color());
			extendedStatusLabel.setTextColor(theme.getTableCellLabel2Color());
			
			// Only the brand/sub-brand pairs checked here get the extra background colors; every
			// other pair keeps the layout backgrounds.
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				topLayout.setBackgroundColor(getResources().getColor(R.color.backgroundColorForTableCellsHighlighted));
				listView.setBackgroundColor(getResources().getColor(R.color.backgroundColorForTableCellsHighlighted));
			}
			
			if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0) {
				topLayout.setBackgroundColor(getResources().getColor(R.color.backgroundColorForStandardScreen));
			}
		}
		
	}
	
	// Each map becomes one row, with keys "titleText" and "detailText" that match the adapter's
	// from-array. Entries with a null value are dropped, and the rest keep the order of extras.
	private ArrayList<HashMap<String, String>> populateList() {

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		if (extras != null && !extras.isEmpty()) {
			for (String key : extras.keySet()) {
				String value = extras.get(key);
				if (value != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("titleText", key);
					map.put("detailText", value);
					list.add(map);
				}
			}
		}
		
		return list;
	}

    // Chooses between two menu resources. With alternatives, the first item holds a submenu with
    // alternatives first and check-in second; otherwise the first item itself is check-in. The
    // item lookups depend on that order in the resources.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result;
    	
    	if (canShowMenu) {
	        if (canShowAlternatives) {
		        // Inflate the menu; this adds items to the action bar if it is present.
		        getMenuInflater().inflate(R.menu.flight_menu, menu);
		        
		        // Find the menu items
		        alternativeItem = menu.getItem(0).getSubMenu().getItem(0);
		        // These positions must match R.menu.flight_menu; reordering its items would bind
		        // the wrong actions to these fields.
		        checkInItem = menu.getItem(0).getSubMenu().getItem(1);
		        super.onCreateOptionsMenu(menu);
	        } else {
		        // Inflate the menu; this adds items to the action bar if it is present.
		        getMenuInflater().inflate(R.menu.flight_menu_noalt, menu);
		        
		        // Find the menu items
		        checkInItem = menu.getItem(0);
		        super.onCreateOptionsMenu(menu);
	        }
	        result = true;
    	} else {
    		// With nothing to offer, only the base class's menu, if any, is created.
    		result = super.onCreateOptionsMenu(menu);
    	}
        
        return result;
    }

	// Android shows the menu only when this returns true, so returning false hides it entirely
	// when canShowMenu is false.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		
		if (canShowMenu) {
	        // Set the menu item Check-In enabled or not
	        if (checkInItem != null) {
	        	// The field is null if the menu was never inflated, for example when canShowMenu
	        	// was false.
	        	checkInItem.setEnabled(checkInItemEnabled);
	        }
	        
	        if (alternativeItem != null) {
		        // alternativeItem stays null when the no-alternatives menu was inflated, so this
		        // is skipped in that case.
		        alternativeItem.setEnabled(canShowAlternatives);
	        }
	        
	        result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_alternative:
				// Without a flight id, no request is sent and no progress is shown, but the
				// selection still counts as handled.
				if (tripFlightId > -1) {
					startProgress(TAG);
					// The result is delivered as a Message to altFlightsHandler, which stops the
					// progress indicator started on the line before.
					new DataManagerAlternativeFlights(this, altFlightsHandler, getApplicationContext(), tripFlightId).start();
				}
	            return true;
	        case R.id.action_checkin:
				// The indicator started here is stopped in onStop once the check-in screen covers
				// this one.
				startProgress(TAG);
				Intent nextScreen = new Intent(this, ActivityURL.class);
				// The check-in item is enabled only when checkInURL was found, so a non-null URL
				// is expected here.
				nextScreen.putExtra("url", checkInURL);
				// After configureElements has read a flight, info and title are at least empty
				// strings; they are null only when no flight was loaded.
				if (checkInInfo != null) {
					nextScreen.putExtra("info", checkInInfo);
				}
				if (checkInTitle != null) {
					nextScreen.putExtra("title", checkInTitle);
				}
				// Both the check-in page and the alternative-flights screen are started with
				// request code OPEN_NO_MESSAGE.
				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	// A Handler made with no arguments uses the looper of the creating thread. Activities are
	// built on the main thread, so handleMessage runs there and may update views.
	private Handler altFlightsHandler = new Handler(){
		
        @Override
        public void handleMessage(Message msg) {
            // Codes from DataManagerAlternativeFlights: 1 means results are stored under
            // "jsonKey", 6 carries an error text, 2 means no connection and 3 means no results.
            // Any other code is ignored. The indicator started with the request stops on every answer.
            stopProgress(TAG);
            if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
            	Intent nextScreen = new Intent(ActivityFlight.this, ActivityAlternativeFlights.class);
            	// The result key is passed on unchanged, the same handoff this screen itself
            	// received through its own "jsonKey" extra.
            	nextScreen.putExtra("jsonKey", msg.getData().getString("jsonKey"));
				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
            } else if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
				Utils.displayErrorMessage(ActivityFlight.this, msg.getData().getString("error"));
            } else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
            	Utils.displayCantConnectMessage(ActivityFlight.this);
            } else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
            	Utils.displayMessage(ActivityFlight.this, getString(R.string.alert_title_Sorry), getString(R.string.alert_No_results));
            }
        }
	};	
}
