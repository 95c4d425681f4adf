/*
 * Lists offline-saved trips, airport guides and agency guides from the shared offline dictionary
 * in one sectioned list, and opens the chosen entry. populateList flattens the three lists into
 * row maps that remember their source list and index. The click listener uses those to find the
 * entry, loads its JSON file, stores it in AppController under a random key and starts the
 * matching screen with that key. The in-trip flag is cleared on create and restart and set just
 * before an entry opens.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityOfflineTripList extends ManticActivity {
	
	private static final String TAG = "ActivityOfflineTripList";

    private ManticListViewWithSections listView;
	/**
	 * Row maps in display order, the same list handed to the adapter; click positions index
	 * straight into it.
	 */
	private ArrayList<HashMap<String, String>> list;

	/**
	 * Filled in onCreate from the offline dictionary; they stay null when it is unavailable, and
	 * populateList then adds no rows for them.
	 */
	private ArrayList<HashMap<String,String>> trips;
	private ArrayList<HashMap<String,String>> airports;
	private ArrayList<HashMap<String,String>> agencies;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.settings_Offline_mode);

        theme = VersionTheme.currentIntroTheme(getApplicationContext());

        setContentView(R.layout.activity_offline_triplist);

        instantiateNavElements();

		// Must run before configureElements, because populateList reads these three lists.
		OfflineDictionary od = AppController.sharedInstance().sharedOfflineDictionary(this);
        if (od != null) {
    		trips = od.trips();
    		airports = od.airports();
    		agencies = od.agencies();
        }

        findElements();
        
        configureElements(false);
        
        applyTheme();
        
        AppController.sharedInstance().setInTrip(false);

    }

	@Override
	protected void onStop() {
		super.onStop();
        if (progressIndicator != null) {
        	stopProgress("ActivityOfflineTripList");
        }
        
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		AppController.sharedInstance().setInTrip(false);
	}


	
	protected void findElements() {
        listView = (ManticListViewWithSections) findViewById(R.id.listView);
		super.findElements();
	}
	
	
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		
	    listView.setDividerColor(theme.getSeparatorColor());
	    listView.setTheme(theme,true);

	    list = populateList();
        
    	// The keys map in order onto the row views: image, title, date, comment and section
    	// header.
    	ManticAdapterWithImage listAA = new ManticAdapterWithImage
                (getApplicationContext(), list, R.layout.listrow_offline,
                        new String[] {"image", "titleText", "dateText", "commentText", "sectionHeader"},
                        new int[] {R.id.iconView, R.id.titleText, R.id.dateText, R.id.detailText, R.id.sectionHeader}, this, theme
                );

    	
        if (theme.getBackgroundImageNameForStandardScreen() != null) {
        	listAA.setHeaderStyle(1);
        }
        listAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        listView.setAdapter(listAA);
        listView.setSelector(R.drawable.fancy_selector);
        listView.setOnItemClickListener(listViewListener);

	}
	
	
	private void applyTheme() {
		if (theme == null) return;
	}
	
	/**
	 * Only the first row of each section carries its header text; the rest get an empty header.
	 * Example: two trips and one airport give headers "Trips", "", "Airports" and "which" values
	 * 0, 1, 0. Airport and agency rows use the fixed date text "Guide to", and agency images get a
	 * different prefix.
	 */
	private ArrayList<HashMap<String, String>> populateList() {
		int count;
		HashMap<String,String> hm;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	    if (trips != null && !trips.isEmpty()) {
	    	count = 0;
			for (HashMap<String, String>trip: trips) {
				hm = new HashMap<String,String>();
				if (count == 0) {
					hm.put("sectionHeader","Trips");
				}
				else {
					hm.put("sectionHeader","");
				}
				hm.put("titleText", trip.get("name"));
				hm.put("dateText", trip.get("displayDate"));
				hm.put("commentText", trip.get("comment"));
				hm.put("image", "get__f_t_"+trip.get("image"));
				hm.put("type", "trips"); // so we know where to find it in memory later
				hm.put("which", ""+count); // so we know where to find it later
				list.add(hm);
				count++;
	    	}
		}
		
	    if (airports != null && !airports.isEmpty()) {
	    	count = 0;
			for (HashMap<String, String>airport: airports) {
				hm = new HashMap<String,String>();
				if (count == 0) {
					hm.put("sectionHeader","Airports");
				}
				else {
					hm.put("sectionHeader","");
				} 				
				hm.put("titleText", airport.get("name"));
				hm.put("dateText", "Guide to");
				hm.put("commentText", airport.get("direction"));
				hm.put("image", "get__f_t_"+airport.get("image"));
				hm.put("type", "airports"); // so we know where to find it in memory later
				hm.put("which", ""+count); // so we know where to find it later
				list.add(hm);
				count++;
	    	}
		}
		
	    if (agencies != null && !agencies.isEmpty()) {
	    	count = 0;
			for (HashMap<String, String>agency: agencies) {
				hm = new HashMap<String,String>();
				if (count == 0) {
					hm.put("sectionHeader","Agency guides");
				}
				else {
					hm.put("sectionHeader","");
				} 				
				hm.put("titleText", agency.get("name"));
				hm.put("dateText", "Guide to");
				hm.put("commentText", agency.get("comment"));
				hm.put("image", "get__f_t_t_"+agency.get("image"));
				hm.put("type", "agencies"); // so we know where to find it in memory later
				hm.put("which", ""+count); // so we know where to find it later
				list.add(hm);
				count++;
	    	}
		}
		
		return list;
	}

	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A row without "type" or "which" is ignored.
			HashMap<String, String> h = list.get(position);
			if (h == null) return;
			String type = h.get("type");
			String whichString = h.get("which");
			if (type == null || whichString == null) return;
			int which;
			// A non-numeric index is printed and the click ignored.
			try { which = Integer.valueOf(whichString); } catch (NumberFormatException nfe) { nfe.printStackTrace(); return; }
			if (type.equals("trips")) {
				
				// which is the index in the source list recorded by populateList; a missing
				// fileName or unreadable JSON leaves the click without effect.
				HashMap<String, String> trip = trips.get(which);
				if (trip != null) {
					String fileName = trip.get("fileName");
					if (fileName != null) {
						JSONObject jo = Utils.getJSONFromFile(fileName, "json", null, ActivityOfflineTripList.this, true);
						if (jo != null) {
							// The key is a random whole number from 0 to 10000000 as text; the
							// next screen reads the JSON from AppController by it.
							String key = "" + Math.round(Math.random()*10000000);
							AppController.sharedInstance().setTempJSON(key, jo);
							
				        	Intent nextScreen = new Intent(ActivityOfflineTripList.this, ActivityTimeline.class);
							nextScreen.putExtra("jsonKey", key);
					        // The flag is set before the screen starts; onRestart clears it again
					        // when this list returns.
					        AppController.sharedInstance().setInTrip(true);
					        startActivityForResult(nextScreen,Constants.OPEN_NO_MESSAGE);
						}
					}
				}
			}
			else if (type.equals("airports")) {
				// Same flow as trips, opening the airport guide screen.
				HashMap<String, String> airport = airports.get(which);
				if (airport != null) {
					String fileName = airport.get("fileName");
					if (fileName != null) {
						JSONObject jo = Utils.getJSONFromFile(fileName, "json", null, ActivityOfflineTripList.this, true);
						if (jo != null) {
							String key = "" + Math.round(Math.random()*10000000);
							AppController.sharedInstance().setTempJSON(key, jo);
							
				        	Intent nextScreen = new Intent(ActivityOfflineTripList.this, ActivityAirport1.class);
							nextScreen.putExtra("jsonKey", key);
					        AppController.sharedInstance().setInTrip(true);
					        startActivityForResult(nextScreen,Constants.OPEN_NO_MESSAGE);
						}
					}
				}
			}
			else if (type.equals("agencies")) {
				// Same flow again, opening the agency guide screen.
				HashMap<String, String> agency = agencies.get(which);
				if (agency != null) {
					String fileName = agency.get("fileName");
					if (fileName != null) {
						JSONObject jo = Utils.getJSONFromFile(fileName, "json", null, ActivityOfflineTripList.this, true);
						if (jo != null) {
							String key = "" + Math.round(Math.random()*10000000);
							AppController.sharedInstance().setTempJSON(key, jo);
							
				        	Intent nextScreen = new Intent(ActivityOfflineTripList.this, ActivityAgencyGuide1.class);
							nextScreen.putExtra("jsonKey", key);
					        AppController.sharedInstance().setInTrip(true);
					        startActivityForResult(nextScreen,Constants.OPEN_NO_MESSAGE);
						}
					}
				}
			}
		}
	};
	    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline, menu);
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
    	boolean mkay;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
        	
        	// Opens the settings screen; other items go to the parent.
        	Intent nextScreen = new Intent(this, ActivitySettings.class);
	        startActivityForResult(nextScreen,Constants.OPEN_NO_MESSAGE);
        	mkay=true;
        } else {
            // let the parent handle it
        	mkay=super.onOptionsItemSelected(item);
        }
 
        return mkay;
    }

}
