package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Third step of adding a flight. It shows the outbound flight chosen in ActivityAddAFlight2. The
 * user then picks a return date, or finishes without a return.
 */
public class ActivityAddAFlight3 extends ManticActivity {
	
	private static final String TAG = "ActivityAddAFlight3";
	private TextView instructionLabel;
	private Button returnButton;
	private Button noReturnButton;
	private DatePicker datePicker;
	private LinearLayout mainLayout;
	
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
	
	// incoming values
	String serviceNo;
	String flightTime;
	String carrier;
	
	HashMap<String,String> addedFlight;			// the outbound flight this screen put in the trip
	
	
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
		this.serviceNo = intent.getStringExtra("serviceNo");
		this.flightTime = intent.getStringExtra("flightTime");
		this.carrier = intent.getStringExtra("carrier");

		
		// set the theme
		this.theme = VersionTheme.currentTheme(getApplicationContext());

	
		setContentView(R.layout.activity_add_a_flight_3);
	
		// first call instantiateNavElements then findElements then configureElements
		this.instantiateNavElements();
		this.findElements();
		// configureElements sets datePicker, instructionLabel and the button listeners, so the
		// views must be found first.
		this.configureElements(false);
		this.applyTheme();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		if(this.progressIndicator!=null)  this.stopProgress(TAG);
	}
	
	
	@Override
	protected void findElements() {
		instructionLabel = (TextView)findViewById(R.id.instructionLabel);
		returnButton = (Button)findViewById(R.id.returnButton);
		noReturnButton = (Button)findViewById(R.id.noReturnButton);
		datePicker = (DatePicker)findViewById(R.id.datePicker);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		super.findElements();
	}
	
	
	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		
		// set picker
		Date startDate = new Date();   // now is default
		
		// if start date was passed in, use that
		if(this.depDate!=null){
			// convert string to date using server format
			SimpleDateFormat sdf = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer());
			
			// depDate comes in server format. If it is unreadable, the picker starts at today.
			try {
				startDate = sdf.parse(this.depDate);
				
			} catch (ParseException e) {
				// fall back to now
				startDate = new Date();
			}
		}
		
		// set the date picker on the selected date
		try {
			GregorianCalendar gregNow = new GregorianCalendar();		// now
	
			GregorianCalendar gregStart = new GregorianCalendar();
			gregStart.setTime(startDate);
			
			// ignore time
			gregStart.set(gregStart.HOUR_OF_DAY, 0);
			gregStart.set(gregStart.MINUTE, 0);
			gregStart.set(gregStart.SECOND, 0);
			gregStart.set(gregStart.MILLISECOND, 0);
			
			// Calendar months and DatePicker months are both 0-based (January is 0), so MONTH is
			// passed through unchanged.
			this.datePicker.updateDate(gregStart.get(gregStart.YEAR), gregStart.get(gregStart.MONTH), gregStart.get(gregStart.DATE));

		}catch (Exception e) {
			Utils.error(TAG, "trouble setting up date picker", e);
		}
		
		// createFlight stores the outbound flight before the return search starts.
		// ActivityAddAFlight2 then only has to add the return leg.
		this.returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// createFlight adds the outbound flight to the trip being built
				ActivityAddAFlight3.this.createFlight();				// fills values from this screen about the flight
				
				// start the activity for the return flight of the trip
				Intent nextScreen = new Intent(ActivityAddAFlight3.this, ActivityAddAFlight2.class);
				
				// pass along to next screen
				nextScreen.putExtra("isEditNotAdd", ActivityAddAFlight3.this.isEditNotAdd);
				nextScreen.putExtra("tripId", ActivityAddAFlight3.this.tripId);
				
				// format date into server format
				SimpleDateFormat sdfServer = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer());
				// The calendar starts at now, so only year, month and day come from the picker.
				// The month is 0-based on both sides.
				GregorianCalendar greg = new GregorianCalendar();
				greg.set(GregorianCalendar.YEAR, ActivityAddAFlight3.this.datePicker.getYear());
				greg.set(GregorianCalendar.MONTH, ActivityAddAFlight3.this.datePicker.getMonth());
				greg.set(GregorianCalendar.DAY_OF_MONTH, ActivityAddAFlight3.this.datePicker.getDayOfMonth());
	
				nextScreen.putExtra("depDate", sdfServer.format(greg.getTime()));

				// these are reversed, depport is arrport ID
				nextScreen.putExtra("depPortIATA", ActivityAddAFlight3.this.arrPortIATA);
				nextScreen.putExtra("depPortId", ActivityAddAFlight3.this.arrPortId);
				nextScreen.putExtra("depPortName", ActivityAddAFlight3.this.arrPortName);
				nextScreen.putExtra("arrPortIATA", ActivityAddAFlight3.this.depPortIATA);
				nextScreen.putExtra("arrPortId", ActivityAddAFlight3.this.depPortId);
				nextScreen.putExtra("arrPortName", ActivityAddAFlight3.this.depPortName);
				
				// With isReturn true, ActivityAddAFlight2 adds the picked flight itself and goes
				// on to the summary instead of coming back here.
				nextScreen.putExtra("isReturn", true);
				
				ActivityAddAFlight3.this.closeKeyboard();
				
				// start the activity and we will get results when it is over
				ActivityAddAFlight3.this.startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
			}
		});
		
		// Stores the outbound flight and goes straight to the summary. No return flight is added.
		this.noReturnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// createFlight adds the outbound flight to the trip being built
				ActivityAddAFlight3.this.createFlight();				// fills values from this screen about the flight
				
				// start the activity for trip summary
				Intent nextScreen = new Intent(ActivityAddAFlight3.this, ActivityAddATripSummary.class);
				
				// pass along to next screen
				nextScreen.putExtra("isEditNotAdd", ActivityAddAFlight3.this.isEditNotAdd);
				nextScreen.putExtra("tripId", ActivityAddAFlight3.this.tripId);
				
				// start the activity and we will get results when it is over
				ActivityAddAFlight3.this.startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
			}
		});
		
		// set the instruction label
		StringBuilder sb = new StringBuilder("Outbound flight is: ");
		
		// Each part present is followed by a space. With serviceNo "123", flightTime t and carrier
		// c, the label reads "Outbound flight is: 123 t c ". Missing parts are left out.
		if(this.serviceNo!=null){
			sb.append(this.serviceNo);
			sb.append(" ");
		}
		
		if(this.flightTime!=null){
			sb.append(this.flightTime);
			sb.append(" ");
		}
		
		if(this.carrier!=null){
			sb.append(this.carrier);
			sb.append(" ");
		}
		this.instructionLabel.setText(sb.toString());
		
	}

	
	private void applyTheme() {
		// apply the theme
		if(theme!=null){
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				datePicker.setBackgroundColor(theme.getTableCellLabel1Color2());
			}
		}
	}

	
	/**
	 * Add this flight to the trip being built in the AppController.
	 */
	private void createFlight() {
		
		// serviceNo, depDate and the ports describe the outbound flight passed in from
		// ActivityAddAFlight2. Nothing is added unless all are present.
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
		
		// already added by an earlier press, before the user came back to this screen
		if(flights.contains(addedFlight)){
			return;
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
		
		// Both buttons call this method; only the first press adds the outbound flight.
		flights.add(flight);
		addedFlight = flight;
		trip.put("flights", flights);
		
		//update the tripToAdd in the AppController with the new one which includes this flight
		AppController.sharedInstance().tripToAdd = trip;
	}
	
	
	private void closeKeyboard() {
		//Close Keyboard
		View view = this.getCurrentFocus();
		if (view != null) {
		    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	}
}
