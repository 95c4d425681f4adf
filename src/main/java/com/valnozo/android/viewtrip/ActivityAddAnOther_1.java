/*
 * Lets the user pick a city for an itinerary item by typing into an autocomplete field, then
 * records the choice in the shared trip draft held by AppController. Each text edit starts a
 * DataManagerGetCitiesLike thread. Its reply comes back through citiesHandler, which takes the
 * JSON out of AppController's temporary store, keeps the cities array and rebuilds the dropdown.
 * Picking a dropdown entry matches it back to a city object and reveals the next button. Pressing
 * next appends a new item to the draft, or on a destination pass writes destination fields into
 * the last item, then opens the next screen.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddAnOther_1 extends ManticActivity {

	private static final String TAG = "ActivityAddAnOther1";
	private TextView instructionLabel;
	private AutoCompleteTextView cityField;
	private Button nextButton;
	private LinearLayout mainLayout;
	/**
	 * Raw city objects from the latest lookup reply; selectCity searches them, and
	 * populateCityList builds the dropdown labels from them in the same order.
	 */
	JSONArray cities;
	ArrayList <String> cityList;
	/**
	 * City object matched on the last dropdown pick; the next button ignores presses while this is
	 * null.
	 */
	JSONObject selectedCity;
	boolean isEditNotAdd = false;
	boolean isFirstGo = true;
	long tripId = -1;
	String tripName = null;
	String type = null;
	/**
	 * True on the pass that chooses a destination; the next button then updates the last draft
	 * item instead of appending a new one.
	 */
	boolean isDestination = false;
	String countryName;
	String countryCode;
	/**
	 * Passed to every lookup; it is -1 when the intent carries no countryId.
	 */
	long countryId;
	/**
	 * Starts empty, so clearing the field before any pick also skips a lookup.
	 */
	CharSequence selectedCityName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the theme from the version theme
		theme = VersionTheme.currentTheme(getApplicationContext());

		// These extras are forwarded to the next screen; missing booleans and ids take the
		// defaults given here, and missing strings stay null.
		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		isFirstGo = getIntent().getBooleanExtra("isFirstGo", true);
		tripId = getIntent().getLongExtra("tripId", -1);
		tripName = getIntent().getStringExtra("tripName");
		type = getIntent().getStringExtra("type");
		isDestination = getIntent().getBooleanExtra("isDestination", false);
		countryName = getIntent().getStringExtra("countryName");
		countryCode = getIntent().getStringExtra("countryCode");
		countryId = getIntent().getLongExtra("countryId", -1);
		// set the custom title
		mTitle = "Add " + AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
		// The layout must be set before findElements, which looks up views in it;
		// configureElements and applyTheme then use those views.
		setContentView(R.layout.activity_add_another_1);
		// Instantiate nav Elements
		instantiateNavElements();
		// Find Elements
		findElements();
		// Configure element
		configureElements(false);
		// Apply Theme
		applyTheme();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any progress still showing if the screen stops before a lookup reply arrives.
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}

	@Override
	protected void findElements() {		
		instructionLabel = (TextView) findViewById(R.id.instructionLabel);
		cityField = (AutoCompleteTextView) findViewById(R.id.cityField);
		nextButton = (Button) findViewById(R.id.nextButton);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		// The next button stays hidden until a dropdown pick yields a matching city object.
		nextButton.setVisibility(View.GONE);
		// Both branches set the same text; with a null type the label keeps its layout text.
		if (type != null) {
			if (isDestination != true) {
				instructionLabel.setText(getString(R.string.itinerary_add_Nearest_city));
			} else {
				instructionLabel.setText(getString(R.string.itinerary_add_Nearest_city));
			}
		}
		cityField.addTextChangedListener(new TextWatcher() {
			@Override
	        public void afterTextChanged(Editable s) {
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	        		int count, int after) {
	        }
	        @Override
	        public void onTextChanged(CharSequence s, int start,
	        		int before, int count) {	        		
	        	// Text equal to the name last picked (kept as a copy, since the field's text
	        	// changes in place as the user types) skips a new lookup. Every other edit starts
	        	// a separate lookup thread, using countryId -1 when no country was passed in.
	        	if (s.toString().equals(selectedCityName) != true) {
	        		// Each keystroke gets its own thread and earlier threads are not cancelled, so
	        		// replies may arrive in any order and the last one handled sets the dropdown.
	        		DataManagerGetCitiesLike dmgcl = new DataManagerGetCitiesLike(ActivityAddAnOther_1.this, citiesHandler, getApplicationContext(), s.toString(), countryId);
	        		dmgcl.start();
	        	}
	        }
	    });
		
		cityField.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Matching uses the field's text, which after a pick holds the chosen dropdown
				// label.
				selectedCity = selectCity();
				if (selectedCity != null) {
					nextButton.setEnabled(true);
					nextButton.setVisibility(View.VISIBLE);
					selectedCityName = cityField.getText().toString();
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {

				// Validate input
				if (selectedCity != null) {
					selectedCityName = cityField.getText().toString();
					// The draft map is shared by every step of the add flow; if none exists, a new
					// one is started with this trip's id and name and stored back below.
					HashMap <String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
					if (tripToAdd == null) {
						tripToAdd = new HashMap<String, Object>();
						tripToAdd.put("tripId", new Long(tripId));
						tripToAdd.put("tripName", tripName);												
					}

					// The cast is unchecked; the rest of the flow expects a list of string maps.
					ArrayList <HashMap <String, String>> items = (ArrayList <HashMap <String, String>>) tripToAdd.get("items");
					if (items == null) {
						items = new ArrayList <HashMap <String, String>>();		
					}
					// Index of the last item, e.g. 3 items gives 2; an empty list gives -1, and
					// the destination branch then writes nothing.
					int which = items.size(); which--;
					if (isDestination != true) {
						HashMap <String, String> newItem = new HashMap <String, String>();
						// A random tag from 0 to 10000000, stored as text.
						newItem.put("rand", "" + Math.round(Math.random() * 10000000));
						// -1 and an empty name are stored when the city object lacks these keys.
						newItem.put("cityId", "" + Utils.getLongFromJSON(selectedCity, "id", -1));
						newItem.put("cityName", Utils.getStringFromJSON(selectedCity, "name", ""));
						newItem.put("type", type);
						items.add(newItem);
					} else {
						if ((which > -1) && (which < items.size())) {
							HashMap <String, String> currentItem = items.get(which);
							if (currentItem != null) {
								currentItem.put("cityIdDest", "" + Utils.getLongFromJSON(selectedCity, "id", -1));
								currentItem.put("cityNameDest", Utils.getStringFromJSON(selectedCity, "name", ""));
								items.set(which, currentItem);
							}
						}
					}
					// Put back so that a newly created list is attached to the map.
					tripToAdd.put("items", items);

					AppController.sharedInstance().tripToAdd = tripToAdd;
					// Only a first pass for train, bus or taxi loops back to ActivityAddAnOther_0
					// with isDestination set; every other case, including a pass with
					// isDestination true, goes on to ActivityAddAnOther_2.
					if ((isDestination != true) && ((type.equals("train") == true) || (type.equals("bus") == true) || (type.equals("taxi") == true))) {
						Intent nextScreen = new Intent(ActivityAddAnOther_1.this,
								ActivityAddAnOther_0.class);
						nextScreen.putExtra("type", type);
						nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
						nextScreen.putExtra("tripId", tripId);
						nextScreen.putExtra("isDestination", true);
						nextScreen.putExtra("tripName", tripName);
						startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
					} else {
						Intent nextScreen = new Intent(ActivityAddAnOther_1.this,
								ActivityAddAnOther_2.class);
						nextScreen.putExtra("type", type);
						nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
						nextScreen.putExtra("tripId", tripId);
						nextScreen.putExtra("tripName", tripName);
						startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
					}
				}
			}
		});
	}

	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
		}
	}

	/**
	 * A fresh adapter is built from cities on every lookup reply, replacing the previous dropdown
	 * contents.
	 */
	private void populateCitySpinner() {
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
				R.layout.autocomple_drop_down_item, populateCityList());
		cityField.setAdapter(cityAdapter);
	}

	private ArrayList<String> populateCityList() {
		cityList = new ArrayList<String>();
		if (cities != null) {
			// Entries that cannot be read as objects are skipped.
			for (int c = 0; c < cities.length(); c++) {
				JSONObject city = null;
				try {
					city = cities.getJSONObject(c);
				} catch (JSONException e) {
				}
				if (city != null) {
					String cityName = Utils.getStringFromJSON(city, "name", "");
					if (cityName != null) {
						// add a short country name to these entries
						if (cityName.equals("United States of America") == true) {
							cityName += " - USA";
						} else if (cityName.equals("United Kingdom") == true) {
							cityName += " - Great Britain";
						}
						cityList.add(cityName);
					}
				}
			}
		}
		return cityList;
	}

	/**
	 * Returns the first city in array order whose name starts with the field text, or null when
	 * none does; e.g. text "Par" over Paris then Parma returns Paris.
	 */
	private JSONObject selectCity() {
		String cityName = cityField.getText().toString();
		for (int i = 0; i < cities.length(); i++) {
			try {
				JSONObject jsonObject = cities.getJSONObject(i);
				if (jsonObject != null) {
					String aCityName = Utils.getStringFromJSON(jsonObject, "name", "");
					if (aCityName.startsWith(cityName) == true) {
						return jsonObject;
					}
				}
			} catch (JSONException e) {
			}
		}
		return null;
	}

	private final Handler citiesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// stop progress (dialog and indicator)
			stopProgress(TAG);

			// Any other reply leaves the previous cities and dropdown in place.
			if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
				// get the key from bundle then the cities JSON
				String jsonKey = msg.getData().getString("jsonKey", null);
				if (jsonKey != null) {
					// The payload passes through AppController's temporary store under the
					// bundle's jsonKey, and it is removed once read so the store does not keep it.
					JSONObject citiesJSON = AppController.sharedInstance().getTempJSON(jsonKey);
					// clean up AppController store
					AppController.sharedInstance().removeTempJSON(jsonKey);
					cities = Utils.getArrayFromJSON(citiesJSON, "cities");
					populateCitySpinner();
				}
			}
		}
	};
}
