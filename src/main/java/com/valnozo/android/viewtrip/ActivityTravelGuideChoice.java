/*
 * Lets the user pick a search centre, a radius and place types, then fetches nearby places and
 * opens either the map screen or the list screen. onCreate builds the type arrays sorted by their
 * translated labels, reads a last known location and starts location updates, then fills the
 * views; the city spinner puts a current-location row first whenever a location is known. The seek
 * bar keeps radius in metres and the types list keeps selectedTypesList in step with the checked
 * rows. Both buttons call go, which starts a place fetch whose reply arrives at mapHandler or
 * listHandler. Those handlers read the spinner again to put coordinates on the next screen's
 * intent.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTravelGuideChoice extends ManticActivity implements LocationListener {
	private static final String TAG = "ActivityTravelGuideChoice"; // for debugging (if needed)
	
	// drawing elements
	private TextView cityLabel;
	private Spinner citySpinner;
	private TextView radiusLabel;
	private SeekBar radiusSlider;
	private TextView radiusDisplay;
	private TextView typesLabel;
	private ListView typesListView;
	private Button mapButton;
	private Button listButton;
	private LinearLayout typesView;
	
	private LinearLayout mainLayout;
	
	// data
	private int radius = 4000; // in meters
	/**
	 * Set by populateCityList; when true, spinner row 0 is the current location and row n maps to
	 * cities entry n - 1, otherwise row n maps to cities entry n.
	 */
	boolean showingCurrentLocation = false;
	
	ArrayList<String> cityList;
	private LocationManager locationManager;
    Location currentLocation;
    /**
     * The trip JSON's cities array; it stays null when no trip JSON is found, and go and both
     * handlers index it by spinner position.
     */
    JSONArray cities = null;
	
    /**
     * Resource keys of the place types, kept in the same order as possibleTypesValues so one list
     * row position indexes both arrays.
     */
    String[] possibleTypes;
	String[] possibleTypesValues; // on screen
    /**
     * Both are rebuilt on each tap in the types list; selectedTypesList stays null until the first
     * tap, and go passes it as the types to fetch.
     */
    SparseBooleanArray selectedTypes;
    ArrayList<String> selectedTypesList;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get possibleTypes and translated values because you can't initialize from resource and
        // sort needs to be done on the values or the options appear in weird order
        
        String [] initpossibleTypes = getResources().getStringArray(R.array.possibleTypes);
        String [] initpossibleTypesValues = new String[initpossibleTypes.length];
        int i = 0;
        for(i=0;i<initpossibleTypes.length;i++){
            // Each key from the array resource is looked up as a string resource of the same name
            // to get its translated label.
            int resId = getResources().getIdentifier(initpossibleTypes[i], "string", getPackageName());
            Utils.debug(TAG, getPackageName());
            try{
                if(resId != 0){
                    initpossibleTypesValues[i] = getString(resId);
                }else{
                    // A key with no matching string resource gets an empty label, which still
                    // takes part in the sort below.
                    initpossibleTypesValues[i] = "";
                    Utils.error(TAG, "No value passed for " + i);
                }
            } catch(Exception e){
                Utils.error(TAG, "crash type", e); 
            }
        }
        
        setActivityBarTitle(R.string.title_Travel_guide);
        theme = VersionTheme.currentTheme(getApplicationContext());
        
        if(initpossibleTypes.length != initpossibleTypesValues.length){
        	Utils.error(TAG, "types lengths do not match");
        }
        
        // store values in a map
        HashMap<String, String> typesMap = new HashMap<String, String>();
        for(i=0;i<initpossibleTypes.length;i++){
        	// Keyed by translated label so that sorting the keys orders the rows as the user reads
        	// them; two keys with the same label leave only one entry, so the sorted arrays can be
        	// shorter than the resource array.
        	typesMap.put(initpossibleTypesValues[i], initpossibleTypes[i]);
        }        
        
        // get keys from map and sort them
        List<String> typesKeys = new ArrayList<String>(typesMap.keySet());
        Collections.sort(typesKeys);
        
        // initialize type arrays based on sorted keys
        possibleTypes = new String[typesKeys.size()];
        possibleTypesValues = new String[typesKeys.size()];
        
        int count = 0;
        // Refills both arrays from the sorted labels, e.g. keys k1 and k2 with labels B and A
        // become possibleTypesValues A, B and possibleTypes k2, k1.
        for(String key : typesKeys){
        	possibleTypesValues[count] = key;
        	possibleTypes[count] = typesMap.get(key);
        	count++;
        }
        
        setContentView(R.layout.activity_travelguide);

		// The last known fix is read before the views are configured because populateCityList uses
		// it to decide whether the current-location row is shown.
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// Only enabled providers are considered, so there is none (null) when all are disabled. If
		// there is none or it has no cached fix, the network provider's last fix is tried.
		String provider = locationManager.getBestProvider(criteria, true);
		currentLocation = provider != null ? locationManager.getLastKnownLocation(provider) : null;
		if(currentLocation == null){
			currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// Updates at most every two minutes (120000 ms), with no minimum distance. They stop in
		// onStop and start again in onRestart.
		if (provider != null) locationManager.requestLocationUpdates(provider, 120000, 0, this);
		
        // These run after setContentView, since findElements looks up views in the inflated layout
        // and configureElements uses the views it found.
        instantiateNavElements();
        findElements();
        configureElements(false);
        applyTheme();
    }
    
    /**
     * Stops location updates while the screen is not visible and ends any progress indicator still
     * showing, including the one left running when a handler opens the next screen.
     */
    protected void onStop(){
        super.onStop();
        
        if (locationManager != null){
        	locationManager.removeUpdates(this);
        }
        
        if (progressIndicator != null){
            stopProgress(TAG);
        }
    }
    
    protected void onRestart(){
        super.onRestart();
        // Requests again the updates that onStop removed.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) locationManager.requestLocationUpdates(provider, 120000, 0, this);
    }
    
    @Override
    protected void findElements(){
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        citySpinner = (Spinner) findViewById(R.id.cityPicker);
        cityLabel = (TextView) findViewById(R.id.cityLabel);
        radiusLabel = (TextView) findViewById(R.id.radiusLabel);
        radiusDisplay = (TextView) findViewById(R.id.radiusDisplay);
        radiusSlider = (SeekBar) findViewById(R.id.radiusSlider);
        typesLabel = (TextView) findViewById(R.id.typesLabel);
        typesListView = (ListView) findViewById(R.id.typesListView);
        mapButton = (Button) findViewById(R.id.mapButton);
        listButton = (Button) findViewById(R.id.listButton);
        typesView = (LinearLayout) findViewById(R.id.typesView);
        super.findElements();
    }
    
    @Override
    protected void configureElements(boolean isIntro){
        super.configureElements(isIntro);
        
        // The spinner is filled first, so showingCurrentLocation and cities are set before either
        // button can call go.
        populateCitySpinner();
        
        // Max is 10000 m. The 500 m minimum is applied in the change listener. The max is set
        // before the progress (a progress above the default max of 100 would be cut to it) and
        // before the listener (setMax reports the progress of 0, which would set radius to 500).
        radiusSlider.setMax(10000);
        radiusSlider.setOnSeekBarChangeListener(seekbarListener);
        radiusSlider.setProgress(radius);
        
        writeRadiusDisplay();

        // types list
        if (theme.getSeparatorColorStandard() != VersionTheme.nullColor){
            // A themed separator colour is used when one is set, otherwise a transparent divider
            // of the same 2 height keeps the row spacing the same.
            typesListView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
            typesListView.setDividerHeight(2);
        } else {
            typesListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            typesListView.setDividerHeight(2);
        }
        
        // Rows show the sorted labels, so row position i stands for possibleTypes[i] in the click
        // listener.
        typesListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, possibleTypesValues ));
        
        // Multiple choice mode lets getCheckedItemPositions report every checked row to
        // typesClickListener.
        typesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        typesListView.setOnItemClickListener(typesClickListener);
        
        // Without map support the map button is hidden, leaving the list button as the only way to
        // start a search.
        if (VersionSettings.canUseGooglemaps()){
            mapButton.setOnClickListener(mapButtonListener);
        } else {
        	mapButton.setVisibility(View.GONE);
        }
        
        listButton.setOnClickListener(listButtonListener);
        
        // Keeps the types area at least half of getScreenHeightDP high, e.g. a value of 640 gives
        // a minimum of 320.
        typesView.setMinimumHeight( (int) (Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() /2 ));
    }
    
    /**
     * A new adapter is built on every call, so the spinner always shows the city list as
     * populateCityList rebuilds it.
     */
    private void populateCitySpinner(){
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, R.layout.mantic_simple_spinner_item, populateCityList());
        cityAdapter.setDropDownViewResource(R.layout.mantic_simple_spinner_dropdown_item);
        citySpinner.setAdapter(cityAdapter);
    }
    
    /**
     * Builds the spinner labels: the current-location label first when a location is known, then
     * the name of each city in the trip JSON, with an empty label for a city that has no name.
     */
    private ArrayList<String> populateCityList(){
        cityList = new ArrayList<String>();
        if (currentLocation != null){
        	cityList.add(getString(R.string.label_Current_location));
        	showingCurrentLocation = true;
        } else {
        	showingCurrentLocation = false;
        }
        
        // get the JSONarray of cities from the trip and add those as well
        JSONObject tripJSON = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);
        
        if (tripJSON != null){
            cities = Utils.getArrayFromJSON(tripJSON, "cities");
    	    for(int c = 0; c < cities.length(); c++){
    	        // pull data and add to list
    	        JSONObject city = null; 
    	        try {
    	            city = cities.getJSONObject(c);
    	        } catch (JSONException e) {  }
    	        if (city != null){
    	            String cityName = Utils.getStringFromJSON(city, "name", "");
    	            cityList.add(cityName);
    	        }
    	    }
        }
        return cityList;
    }
        
    // THEME
    
    private void applyTheme(){
        if (theme != null){
            cityLabel.setTextColor(theme.getTextColorForStandardScreen());
            radiusLabel.setTextColor(theme.getTextColorForFormLabels());
            // For one brand and sub-brand pair the radius text and the types list background both
            // take the standard-screen text colour; every other pair gives the radius text the
            // table cell label colour.
            if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
                radiusDisplay.setTextColor(theme.getTextColorForStandardScreen());
                typesListView.setBackgroundColor(theme.getTextColorForStandardScreen());
            } else {
                radiusDisplay.setTextColor(theme.getTableCellLabel2Color());
            }
            typesLabel.setTextColor(theme.getTextColorForStandardScreen());
        }
    }
    
    /**
     * Stores each new fix so go and the handlers use it; the spinner is rebuilt only when the
     * current-location row is missing, which is when no fix was known as the list was built.
     */
    public void onLocationChanged(Location location) { 
        // Called when a new location is found.
    	currentLocation = location;
    	if (!cityList.contains(getString(R.string.label_Current_location)) ){
    		// add the current location entry if it isn't listed yet
    		populateCitySpinner();
    	}
    }
    
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // required interface override
    	
    }

    public void onProviderEnabled(String provider) {
    	// required interface override
    	
    }

    public void onProviderDisabled(String provider) {
    	// required interface override
    	
    }
    
    // LISTENERS
    
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener(){
        // Runs for every change, user-made or from setProgress, so radius and its label stay in
        // step with the slider.
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        	// can't set min progressing through the attribute defintion, so cheat in code
        	int correctedProgress = progress;
        	// Clamps to a 500 m floor, e.g. progress 120 gives radius 500 while the thumb stays at
        	// 120.
        	if (correctedProgress < 500){
        		correctedProgress = 500;
        	}
        	
        	radius = correctedProgress;
            writeRadiusDisplay();
        };
        public void onStartTrackingTouch (SeekBar seekBar){ };
        public void onStopTrackingTouch (SeekBar seekBar){ };
    };

    /**
     * Shows radius with at most one decimal and at least one integer digit, in the locale's number
     * format: 4000 m reads 4 km in metric, otherwise 4000 / 1609 ≈ 2.486 reads 2.5 mi; 500 m reads
     * 0.5 km or 0.3 mi.
     */
    private void writeRadiusDisplay(){
        // write radius to display
        NumberFormat nf = NumberFormat.getInstance();    
        nf.setMaximumFractionDigits(1);
        nf.setMinimumIntegerDigits(1);
        
        // Any preferred unit other than the exact string metric falls through to miles.
        if (VersionSettings.sharedInstance(getApplicationContext()).getPreferredDistanceUnits().equals("metric")){
            double radiusKM = (double)radius / 1000;
            radiusDisplay.setText( nf.format(radiusKM) + " km" );
        } else {
            double radiusMiles = (double)radius / 1609;
            radiusDisplay.setText( nf.format(radiusMiles) + " mi" );
        }
             
    }
    
    private AdapterView.OnItemClickListener typesClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
            // getCheckedItemPositions can keep rows that were unchecked with the value false, so
            // only true entries are copied into the list.
            selectedTypes = typesListView.getCheckedItemPositions();
            selectedTypesList = new ArrayList<String>();
            for(int i=0; i < selectedTypes.size(); i++){
                if (selectedTypes.valueAt(i) == true){
                    int which = selectedTypes.keyAt(i);
                    // Skips a checked position beyond the end of possibleTypes.
                    if (which < possibleTypes.length){
                        selectedTypesList.add(possibleTypes[which]);
                    }
                }
            }
        } // onItemClick
    }; // onItemClickListener
    
    private View.OnClickListener mapButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            go( mapHandler );
        }
    };

    private View.OnClickListener listButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            go( listHandler );
        }
    };
    
    /**
     * Shows progress, then works out the search centre from the spinner before starting the fetch
     * that replies to the given handler.
     */
    private void go(Handler handler){
        startProgress(TAG);
        
        // figure out which city is chosen and set as latitude / longitude location if appropriate
        double latToPass = 181;
        double lngToPass = 181;
        
        JSONObject cityObject = null;
        int selectedCity = citySpinner.getSelectedItemPosition();
        // Row 0 means the current fix only while the current-location row is shown; otherwise it
        // is the first city.
        if (showingCurrentLocation && citySpinner.getSelectedItemPosition() == 0){
            latToPass = currentLocation.getLatitude();
            lngToPass = currentLocation.getLongitude();
        } else {
            if (showingCurrentLocation){
                try {
                    // The current-location row shifts the cities by one, e.g. spinner position 2
                    // reads cities entry 1.
                    cityObject = cities.getJSONObject(selectedCity - 1);
                } catch (Exception e) { 
                    e.printStackTrace(); 
                }    
            } else {
                try {
                    cityObject = cities.getJSONObject(selectedCity);
                } catch (Exception e) { 
                    e.printStackTrace(); 
                } 
            }
        }
        if (cityObject != null){
            latToPass = Utils.getDoubleFromJSON(cityObject, "latitude", latToPass);
            lngToPass = Utils.getDoubleFromJSON(cityObject, "longitude", lngToPass);
        }
                
        // The fetch gets the centre, the radius in metres, the selected type keys and the handler
        // that receives its reply message.
        GoogleDataProviderFetchPlacesNearCoordinate gdpfpnc = new GoogleDataProviderFetchPlacesNearCoordinate(
              latToPass,
              lngToPass,
              radius, 
              selectedTypesList, 
              handler);
        gdpfpnc.start();
        
    }
    
    /**
     * Handles the fetch reply for the map: the error, cannot-connect and no-results codes end the
     * progress and show a message; any other code opens the map screen.
     */
    private final Handler mapHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == Constants.MESSAGE_DISPLAY_ERROR){
                stopProgress(TAG);
                Utils.displayErrorMessage(ActivityTravelGuideChoice.this, msg.getData().getString("error"));
            } else
                if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT){
                    stopProgress(TAG);
                    Utils.displayCantConnectMessage(ActivityTravelGuideChoice.this);
                } else 
                    if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS){
                        stopProgress(TAG);
                        Utils.displayMessage( ActivityTravelGuideChoice.this, 
                                getString(R.string.alert_title_Sorry), // title
                                getString(R.string.alert_No_results) // message
                                );
                    } else {
                        // The progress is shown again and left running; onStop ends it once the
                        // map screen covers this one.
                        startProgress(TAG);
                        Intent nextScreen = new Intent(ActivityTravelGuideChoice.this, ActivityTravelGuideMap.class);
                        
                        // figure out which city is chosen and set as latitude / longitude location if appropriate
                        double latToPass = 181;
                        double lngToPass = 181;
                        
                        JSONObject cityObject = null;
                        // The spinner is read again when the reply arrives, so the coordinates
                        // follow the row selected at that moment, not the one selected when go
                        // ran.
                        int selectedCity = citySpinner.getSelectedItemPosition();
                        if (showingCurrentLocation && selectedCity == 0){
                            latToPass = currentLocation.getLatitude();
                            lngToPass = currentLocation.getLongitude();
                        } else {
                            if (showingCurrentLocation){
                                try {
                                    cityObject = cities.getJSONObject(selectedCity - 1);
                                } catch (Exception e) { 
                                    e.printStackTrace(); 
                                }    
                            } else {
                                try {
                                    cityObject = cities.getJSONObject(selectedCity);
                                } catch (Exception e) { 
                                    e.printStackTrace(); 
                                } 
                            }
                        }
                        if (cityObject != null){
                            latToPass = Utils.getDoubleFromJSON(cityObject, "latitude", latToPass);
                            lngToPass = Utils.getDoubleFromJSON(cityObject, "longitude", lngToPass);
                        }
                        nextScreen.putExtra("latitude", latToPass);
                        nextScreen.putExtra("longitude", lngToPass);
                        // A wider radius gives a lower zoom: above 8000 m gives 12, above 4000
                        // gives 13, above 2000 gives 14, above 1000 gives 15 and anything else
                        // gives 16. The tests are strict, so the default 4000 gives 14 and 500
                        // gives 16.
                        if (radius > 8000){
                            nextScreen.putExtra("zoom", 12f);
                        } else {
                            if (radius > 4000){
                                nextScreen.putExtra("zoom", 13f);
                            } else {
                                if (radius > 2000){
                                    nextScreen.putExtra("zoom", 14f);
                                } else {
                                	if (radius > 1000){
                                		nextScreen.putExtra("zoom", 15f);
                                	} else {
                                		nextScreen.putExtra("zoom", 16f);
                                	}
                                }
                            }
                        }
                        // Request code OPEN_NO_MESSAGE is also used by the list screen.
                        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE); 
                    }
        }
    };
    
    /**
     * Same reply handling as mapHandler, but on success it opens the list screen and sends no
     * zoom.
     */
    private final Handler listHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == Constants.MESSAGE_DISPLAY_ERROR){
                stopProgress(TAG);
                Utils.displayErrorMessage(ActivityTravelGuideChoice.this, msg.getData().getString("error"));
            } else
                if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT){
                    stopProgress(TAG);
                    Utils.displayCantConnectMessage(ActivityTravelGuideChoice.this);
                } else 
                    if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS){
                        stopProgress(TAG);
                        Utils.displayMessage( ActivityTravelGuideChoice.this, 
                                getString(R.string.alert_title_Sorry), // title
                                getString(R.string.alert_No_results) // message
                                );
                    } else {
                        startProgress(TAG);
                        Intent nextScreen = new Intent(ActivityTravelGuideChoice.this, ActivityTravelGuideList.class);
                        
                        // figure out which city is chosen and set as latitude / longitude location if appropriate
                        double latToPass = 181;
                        double lngToPass = 181;
                        
                        JSONObject cityObject = null;
                        // As in mapHandler, the spinner selection is read at reply time.
                        int selectedCity = citySpinner.getSelectedItemPosition();
                        if (showingCurrentLocation && selectedCity == 0){
                            latToPass = currentLocation.getLatitude();
                            lngToPass = currentLocation.getLongitude();
                        } else {
                            if (showingCurrentLocation){
                                try {
                                    cityObject = cities.getJSONObject(selectedCity - 1);
                                } catch (Exception e) { 
                                    e.printStackTrace(); 
                                }    
                            } else {
                                try {
                                    cityObject = cities.getJSONObject(selectedCity);
                                } catch (Exception e) { 
                                    e.printStackTrace(); 
                                } 
                            }
                        }
                        if (cityObject != null){
                            latToPass = Utils.getDoubleFromJSON(cityObject, "latitude", latToPass);
                            lngToPass = Utils.getDoubleFromJSON(cityObject, "longitude", lngToPass);
                        }
                        nextScreen.putExtra("latitude", latToPass);
                        nextScreen.putExtra("longitude", lngToPass);
                        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE); 
                    }
        }
    };

     
} // end class
// end file
