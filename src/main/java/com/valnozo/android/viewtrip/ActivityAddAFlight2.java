package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of adding a flight. It lists the service numbers from depPortIATA to arrPortIATA on
 * depDate. Picking an outbound flight leads to ActivityAddAFlight3. Picking a return flight
 * (isReturn) adds it to the trip and opens the summary.
 */
public class ActivityAddAFlight2 extends ManticActivity {
	
	private static final String TAG = "ActivityAddAFlight2";
	private ListView listView;
	private TextView instructionLabel;
	private LinearLayout mainLayout;
	private LinearLayout topLayout;
	private ArrayList<HashMap<String,String>> list;
	private JSONArray serviceNumbers;
	
	boolean isEditNotAdd = false;				// add the flight to an existing trip

	long tripId = -1L;
	
	// incoming values
	String depDate;
	String depPortIATA;
	String depPortName;
	String depPortId;
	String arrPortIATA;
	String arrPortName;
	String arrPortId;
	boolean isArr = false;						// we are entering an arrival date, default set to false
	boolean isReturn = false;		    		// we are doing the return flight
	
	// outgoing values
	String serviceNo;
	HashMap<String,String> addedFlight;			// the return flight this screen last put in the trip
	
	
	/**
	 * Reads the route and date from the intent, then builds the screen. The service number list is
	 * fetched in the background while the screen is being built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		this.setActivityBarTitle(R.string.title_Add_a_flight);
		
		// get incoming values
		Intent intent = getIntent();
		
		this.isEditNotAdd = intent.getBooleanExtra("isEditNotAdd", false);
		this.tripId = intent.getLongExtra("tripId", -1L); 
		this.depDate = intent.getStringExtra("depDate");
		this.depPortIATA = intent.getStringExtra("depPortIATA");
		this.depPortName = intent.getStringExtra("depPortName");
		this.depPortId = intent.getStringExtra("depPortId");
		this.arrPortIATA = intent.getStringExtra("arrPortIATA");
		this.arrPortName = intent.getStringExtra("arrPortName");
		this.arrPortId = intent.getStringExtra("arrPortId");
		this.isArr = intent.getBooleanExtra("isArr", this.isArr);
		this.isReturn = intent.getBooleanExtra("isReturn", this.isReturn);
		
		// set the theme
		this.theme = VersionTheme.currentTheme(getApplicationContext());

		
		setContentView(R.layout.activity_add_a_flight_2);
		
		// first call instantiateNavElements then findElements then configureElements
		this.instantiateNavElements();
		this.findElements();
		// configureElements fetches and fills listView, so findElements must run first. applyTheme
		// then attaches the row click listener.
		this.configureElements(false);
		this.applyTheme();
	}
	
	
	/**
	 * Stops any running progress indicator so it does not outlive this screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.progressIndicator!=null)  this.stopProgress(TAG);
	}
	
	
	@Override
	protected void findElements() {
		instructionLabel = (TextView)findViewById(R.id.instructionLabel);
		listView = (ListView)findViewById(R.id.listView);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		topLayout = (LinearLayout)findViewById(R.id.topLayout);
		super.findElements();
	}
	
	
	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		getServiceNumbersOn();
	}

	
	private void applyTheme() {
		// apply the theme
		if(theme!=null){
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			listView.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			// this will be a 1 pixel line
			listView.setDividerHeight(1);
			
			Drawable transDraw = getResources().getDrawable(R.drawable.transparent1);
			listView.setDivider(transDraw);
			
			
			// Both branches end with a 2-pixel divider. The theme's separator color is used only
			// when it is not VersionTheme.nullColor; otherwise the divider is transparent.
			if(theme.getSeparatorColor()!= VersionTheme.nullColor){
				listView.setDivider(new ColorDrawable(theme.getSeparatorColor()));
				listView.setDividerHeight(2);
				
			}else{
				listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
				listView.setDividerHeight(2);
				
			}
		}
		listView.setOnItemClickListener(listViewListener);
	}

	
	/**
	 * Row taps are ignored while list is null, which happens when the fetch failed before any
	 * table was built. Positions past the end of the list are also ignored.
	 */
	AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
			// remember what item we clicked, get it out of the list of serviceNumbers
			
			// validate the list
			if(list==null || position >= list.size()) return;
			
			// get that particular map in the list
			HashMap<String, String> map = list.get(position);
			if(map!=null){
				closeKeyboard();
				// The outbound flight is not stored here. ActivityAddAFlight3 calls its own
				// createFlight once the user picks return or no return.
				if(!isReturn){
					// we are doing an outbound flight, go to screen 3
					Intent nextScreen = new Intent(ActivityAddAFlight2.this, ActivityAddAFlight3.class);
		
					// pass along to next screen
					nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
					nextScreen.putExtra("tripId", tripId);
					nextScreen.putExtra("depDate", depDate);
					nextScreen.putExtra("depPortIATA", depPortIATA);
					nextScreen.putExtra("depPortId", depPortId);
					nextScreen.putExtra("depPortName", depPortName);
					nextScreen.putExtra("arrPortIATA", arrPortIATA);
					nextScreen.putExtra("arrPortId", arrPortId);
					nextScreen.putExtra("arrPortName", arrPortName);
					nextScreen.putExtra("isReturn", isReturn);
					
					// add what we clicked
					nextScreen.putExtra("serviceNo", map.get("serviceNo"));
					nextScreen.putExtra("flightTime", map.get("flightTime"));
					nextScreen.putExtra("carrier", map.get("carrier"));
	
					// start the activity and we will get results when it is over
					ActivityAddAFlight2.this.startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);		
				}else{
					// we are done with this return flight
					ActivityAddAFlight2.this.serviceNo = map.get("serviceNo");
			
					// serviceNo must be set first, because createFlight adds nothing while it is
					// null.
					createFlight();																	// fills values from this screen about the flight
					
					// The summary gets only isEditNotAdd and tripId. The flights reach it through
					// AppController.tripToAdd.
					Intent nextScreen = new Intent(ActivityAddAFlight2.this, ActivityAddATripSummary.class);

					// pass along to next screen
					nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
					nextScreen.putExtra("tripId", tripId);

					// start the activity and we will get results when it is over
					ActivityAddAFlight2.this.startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
				}
			}
		}
	};
	
	
	/**
	 * Builds the query from brand, subBrand, optional lang, action, fi, ti, dfmt and d. Rows are
	 * shown only when a JSON object comes back.
	 */
	public void getServiceNumbersOn(){
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(Constants.SERVER_SECURE_BASE_URL);
		builder.append(Enums.JSONParameter.Brand.rawValue());
		builder.append("=");
		builder.append(VersionConstants.sharedinstance().brand());
		builder.append("&");
		builder.append(Enums.JSONParameter.SubBrand.rawValue());
		builder.append("=");
		builder.append(VersionConstants.sharedinstance().subBrand());
		
		// append the language id if it is one of the supported ones
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();	

		// Only en and de are sent. Any other language leaves lang off the query.
		if (lang.equalsIgnoreCase("en") || 
			lang.equalsIgnoreCase("de")
			) {
			builder.append("&lang=");
			builder.append(lang);
		}

		// action code GetServiceNumbers
		builder.append("&");
		builder.append(Enums.JSONParameter.Action.rawValue());
		builder.append("=");
		builder.append(Enums.JSONAction.GetServiceNumbers.rawValue());
		
		// fi and ti carry the IATA codes, not the port ids.
		builder.append("&fi=");
		builder.append(depPortIATA);
		builder.append("&ti=");
		builder.append(arrPortIATA);
		
		// send in our dateFormat
		builder.append("&dfmt=");
		builder.append(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer());
		
		// d must already be in the format sent as dfmt, or the server reads a different date.
		builder.append("&d=");
		builder.append(depDate);			// depDate is in server date format
		
		final String jsonUrl = builder.toString();
		
		
		// fetch the service numbers from the server
		new Thread(new Runnable() {
			public void run() {
				final JSONObject jo = Utils.getJSONFromUrl(jsonUrl);
				
				
				// on failure nothing is shown and the user can't go further
				if(jo!=null){
					runOnUiThread(new Runnable() {
						public void run() {
							populateTable(jo);
						}
					});
				}
			}
		}).start();
		
	}
	
	
	/**
	 * Rebuilds list from the "serviceNumbers_plus" array and binds it to listView. When the array
	 * is null or empty, the user is told there are no flights.
	 */
	private void populateTable(JSONObject jo){
		
		 // Replaced on every call, so rows from an earlier fetch never linger.
		 list = new ArrayList<HashMap<String,String>> ();
		
		// loop though this JSON and pick off the flights
		serviceNumbers = Utils.getArrayFromJSON(jo, "serviceNumbers_plus");
		
		if(serviceNumbers!=null && serviceNumbers.length()>0){
			
			for(int sn=0; sn< serviceNumbers.length(); sn++){
				
				try {
					JSONObject serviceNumber = serviceNumbers.getJSONObject(sn);
					
					if(serviceNumber != null){
						// found a serviceNumber, carrier plus hour and minutes keys
						HashMap<String,String> map = new HashMap<String,String>();
						
						String serviceNo = Utils.getStringFromJSON(serviceNumber, "serviceNo", "");
						String carrier = Utils.getStringFromJSON(serviceNumber, "carrier", "");
						String hour = Utils.getStringFromJSON(serviceNumber, "hour", "");
						String minutes = Utils.getStringFromJSON(serviceNumber, "minutes", "");
						
						// hour and minutes must parse as integers for the row to be built.
						int hr = Integer.parseInt(hour);
						int min = Integer.parseInt(minutes);
						
						String ts = Utils.timeString(hr, min, false, false, VersionSettings.sharedInstance(getApplicationContext()).isUsesAMPM());
						
						// add one row to the table
						String titleText = serviceNo + " "	+ ts + " " + carrier;
						
						// The click listener reads serviceNo, flightTime and carrier; the row
						// layout shows only titleText.
						map.put("serviceNo", serviceNo);
						map.put("hour", hour);
						map.put("minutes", minutes);
						map.put("flightTime", ts);
						map.put("carrier", carrier);
						map.put("titleText", titleText);
						
						list.add(map);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					// an entry without a numeric hour and minutes is skipped
					e.printStackTrace();
				}
				
			}
		}else{
			// no flights were found, tell user they have reached a dead end
			String s = getString(R.string.alert_No_flights);

			// replace ~REPLACE1~, ~REPLACE2~, ~REPLACE3~
			
			SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat outFormat = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShort());
			String displayDate = null;
			
			// If depDate does not parse as yyyy-MM-dd, the raw string goes into the message.
			try {	
				displayDate = outFormat.format(inFormat.parse(this.depDate));
				
			} catch (ParseException e) {
				displayDate = this.depDate;
			}
			
			s= s.replace("~REPLACE1~", this.depPortIATA);
			s	= s.replace("~REPLACE2~", this.arrPortIATA);
			s	= s.replace("~REPLACE3~", displayDate);
			
			// Dismissing the dialog finishes this screen, because with no flights there is nothing
			// to pick.
			Utils.displayMessage(this, getString(R.string.alert_title_Sorry), s, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityAddAFlight2.this.finish();				// quit, back to the previous screen
				}
			});
		}
		
		// configure an adapter and put these in the list
		String[] from = {"titleText"};
		int[] to = {R.id.titleText};
		// Set even when list is empty, so the table clears rather than keeping old rows.
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.listrow_oneline_simple, from, to);
		
		listView.setAdapter(adapter);
		
	}
	
	
	/**
	 * Add this flight to the trip being built in the AppController.
	 */
	private void createFlight() {
		
		// Nothing is added unless every field stored below is present.
		if(this.serviceNo==null||this.depDate==null||this.depPortName==null||this.depPortIATA==null||this.arrPortName==null||this.arrPortIATA==null){
			return;
		}
		
		// get what is in trip to Add on the AppController, so we can append to it
		HashMap<String, Object> trip = AppController.sharedInstance().tripToAdd;
		
		// initialize trip if there is none yet
		if(trip==null){
			
			trip = new HashMap<String, Object>();
			// Only a newly created trip gets tripId. An existing tripToAdd keeps its own.
			trip.put("tripId", new Long(this.tripId));
		}
		
		// get what are the flights being added
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String,String>> flights = (ArrayList<HashMap<String,String>>)trip.get("flights"); 
		
		if(flights==null){
			flights = new ArrayList<HashMap<String, String>>();
		}
		
	
		HashMap<String,String> flight = new HashMap<String,String>();
		
	    // Math.random() is in [0, 1), so rand falls between 0 and 10,000,000 inclusive.
	    long rand=Math.round(10000000*Math.random());
	    
	    // set what we know about this flight, need rand to differentiate this particular flight from others
		flight.put("rand", ""+rand);
		flight.put("serviceNo", serviceNo);
		flight.put("depPortName", depPortName);
		flight.put("depPortIATA", depPortIATA);
		flight.put("arrPortName", arrPortName);
		flight.put("arrPortIATA", arrPortIATA);
		flight.put("depDateServer", depDate);		// server format
		flight.put("type", "flight");
		
		// setup date formatters
		SimpleDateFormat sdfServer = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer());
		SimpleDateFormat sdfDisplay = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShort());
			
			
		try {
		    Date date = sdfServer.parse(depDate);	// depDate is a string in server format
		    String depDateDisplay = sdfDisplay.format(date);
		    flight.put("depDateDisplay", depDateDisplay);
		}catch (ParseException e) {
			// fall back to the server formatted date
			flight.put("depDateDisplay", depDate);
		}
		
		// Each call appends one entry, in place of the one this screen added before (a pick made
		// again after going back). With a return trip, the outbound entry comes first and the
		// return entry second.
		flights.remove(addedFlight);
		flights.add(flight);
		addedFlight = flight;
		// These writes matter when trip or flights was created in this call. Otherwise the same
		// maps were already changed in place.
		trip.put("flights", flights);
		
		//update the tripToAdd in the AppController with the new one which includes this flight
		AppController.sharedInstance().tripToAdd = trip;
	}
	
	
	private void closeKeyboard() {
		//Close Keyboard
		View view = this.getCurrentFocus();
		// Nothing to hide when no view has focus.
		if (view != null) {
		    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	}
}
