/*
 * Lists traffic events from a JSON object that AppController holds under the key passed as the
 * "jsonKey" extra, and opens a map for a tapped event. onCreate reads the "trafficEvents" array,
 * then configureElements builds one row map per object in it through populateList and binds them
 * to the list with an image adapter. Each row stores its event's array index, which the item click
 * listener uses to fetch the event again and pass its coordinates, marker title and pin, HTML
 * details and a city zoom to ActivityMap.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTrafficList extends ManticActivity {
	private final static String TAG = "ActivityTrafficList";

	private JSONObject json;
	JSONArray trafficEvents;

	private ManticListView listView;
	private ArrayList<HashMap<String, String>> list;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityBarTitle(R.string.title_Traffic);
		theme = VersionTheme.currentTheme(getApplicationContext());

		setContentView(R.layout.activity_traffic_list);

		// instantiate action bar elements
		instantiateNavElements();

		String jsonKey = getIntent().getStringExtra("jsonKey");
		json = AppController.sharedInstance().getTempJSON(jsonKey);
		// The entry is removed when the screen is done (onDestroy), so a recreated screen reads it
		// again. If the key finds nothing, json stays null, trafficEvents stays null and the list
		// is empty.

		if (json != null) {
			// extract properties up here...
			trafficEvents = Utils.getArrayFromJSON(json, "trafficEvents");
		}

		// These must follow the JSON read, since configureElements calls populateList, which reads
		// trafficEvents.
		findElements();
		configureElements(false);
		applyTheme();
	}

	protected void onStop(){
		super.onStop();
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}


	protected void findElements() {
		listView = (ManticListView) findViewById(R.id.listView);
		// Configure overall layout
		super.findElements();
	}

	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);

		// configure specific elements below
		listView.setDividerColor(theme.getSeparatorColor());
		listView.setTheme(theme, true);
		
		list = populateList();

		// The adapter maps each row's "image" and "titleText" entries to the icon and title views
		// of listrow_traffic.
		ManticAdapterWithImage listAA = new ManticAdapterWithImage(getApplicationContext(), list, R.layout.listrow_traffic, 
				new String[] {"image", "titleText"}, new int[] {R.id.iconView, R.id.titleText}, this, theme);
		listAA.setIconTintColor(1);
		listView.setAdapter(listAA);
		
		if (theme.getBackgroundImageNameForStandardScreen() != null) {
			listAA.setHeaderStyle(1);
		}
		listView.setOnItemClickListener(listViewListener);

		listView.setBackgroundColor(Color.TRANSPARENT);
	}

	private void applyTheme() {
		if (theme != null) {
			// nothing needed here yet
		}
	}

	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			try {
				// The tapped row keeps the index of its event in trafficEvents, as rows skip
				// elements that are not objects.
				JSONObject event = trafficEvents.getJSONObject(Integer.parseInt(list.get(position).get("index")));
				if (event != null) {
					// 181 lies outside any valid latitude or longitude, so it marks a missing
					// coordinate rather than a real position.
					double longitude = Utils.getDoubleFromJSON(event, "longitude", 181); // use 181 as dummy value
					double latitude = Utils.getDoubleFromJSON(event, "latitude", 181);
					String type = Utils.getStringFromJSON(event, "type", "");
					String details = Utils.getStringFromJSON(event, "detail", "");

					// set up but don't start NEXT activity
					Intent nextScreen = new Intent(ActivityTrafficList.this, ActivityMap.class);
					nextScreen.putExtra("latitude", latitude);
					nextScreen.putExtra("longitude", longitude);

					// Only UNPLANNED_EVENT is shown as an accident; any other type, including a
					// missing one read as empty, becomes roadworks, the same rule populateList
					// uses for the row icon.
					if (type.equals("UNPLANNED_EVENT")) {
						nextScreen.putExtra("markerTitle", "Accident");
						nextScreen.putExtra("pin", "accident_pin");
					} else {
						nextScreen.putExtra("markerTitle", "Roadworks");
						nextScreen.putExtra("pin", "roadworks_pin");
					}

					nextScreen.putExtra("trafficDetails", Utils.buildStandardHTMLPage(ActivityTrafficList.this, theme, details));


					nextScreen.putExtra("zoom", Enums.MapZoom.City.floatValue());
					ActivityTrafficList.this.startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
				}
			} catch (JSONException je) {
				// A failed lookup is logged and the tap opens nothing.
				Utils.error(TAG, "traffic problems", je);
			}
		}
	};



	private ArrayList<HashMap<String, String>> populateList() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		// A null or empty array gives an empty list, so the adapter always receives a list.
		if (trafficEvents != null && trafficEvents.length() > 0) {

			int c;
			for (c = 0; c < trafficEvents.length(); c++) {
				JSONObject event = null;
				try {
					// Elements that are not objects throw here and get no row; for [obj, "x", obj]
					// the rows carry index "0" and "2", so tapping the second row reads element 2.
					event = trafficEvents.getJSONObject(c);
				} catch (JSONException je) {

				}
				if (event != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					// A missing comment leaves titleText null.
					String title = Utils.getStringFromJSON(event, "comment", null);
					map.put("titleText", title);

					String type = Utils.getStringFromJSON(event, "type", "");
					if (type.equals("UNPLANNED_EVENT")) {
						map.put("image", "traffic_accident");
					} else {
						map.put("image", "traffic_roadworks");
					}

					map.put("type", type);
					map.put("index", "" + c);
					list.add(map);
				}
			}
		}
		return list;
	}
}
