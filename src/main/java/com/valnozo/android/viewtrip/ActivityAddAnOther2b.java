/*
 * Lets the user pick an end date and time for the itinerary item being built, then opens a detail
 * screen chosen by item type. onCreate reads the trip and type extras and inflates the layout, and
 * it must look up the views before configureElements uses them. The date picker allows dates from
 * one hour ago to one year ahead, and both pickers are preset from the last date kept on the
 * shared AppController. On Next, the chosen moment is written as end dates into the last item of
 * the shared tripToAdd map, saved as the new last date, and passed on as an extra.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ActivityAddAnOther2b extends ManticActivity {
	private static final String TAG = "ActivityAddAnOther2b";
	
	boolean isEditNotAdd = false;
	/**
	 * -1 is the default when the intent has no tripId, and it is forwarded unchanged to the next
	 * screen.
	 */
	long tripId = -1;
	String type, tripName;
	
	private TextView instructionLabel;
	private Button nextButton;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private LinearLayout mainLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// These extras are passed on unchanged; type also selects the title, the instruction text
		// and which screen comes next.
		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		tripId = getIntent().getLongExtra("tripId", -1);
		type = getIntent().getStringExtra("type");
		tripName = getIntent().getStringExtra("tripName");
		mTitle = "Add "+AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
		theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_add_another_2);
		
		instantiateNavElements();
		
		//populate the interface elements
		findElements();
		// findElements must run first, because configureElements and the apply methods all use the
		// fields it sets.
		configureElements(false);
		applyStrings();
		applyTheme();
		
	}	
	
	@Override
	protected void onStop(){
		super.onStop();
		
		// Progress is stopped only if the inherited indicator exists.
		if (progressIndicator != null) 
			stopProgress(TAG);
	}
	
	@Override
	protected void findElements(){
		instructionLabel = (TextView)findViewById(R.id.instructionLabel);
		nextButton = (Button)findViewById(R.id.nextButton);
		datePicker = (DatePicker)findViewById(R.id.datePicker);
		timePicker = (TimePicker)findViewById(R.id.timePicker);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean isIntro){
		super.configureElements(isIntro);
		
		//datePicker
		GregorianCalendar newer = new GregorianCalendar();
		newer.add(Calendar.YEAR, 1);
		// The picker accepts dates up to one year from now.
		datePicker.setMaxDate(newer.getTimeInMillis());
		//set min to 1 hour ago
		GregorianCalendar older = new GregorianCalendar();
		older.add(Calendar.HOUR_OF_DAY, -1);
		datePicker.setMinDate(older.getTimeInMillis());
		//restore the date from the last screen, if any
		GregorianCalendar lastCal = AppController.sharedInstance().tripToAddLastDate;
		if (lastCal != null) {
			// A failure to set the date is only logged, and the time below is still restored from
			// the same calendar.
			try {
				datePicker.updateDate(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH), lastCal.get(Calendar.DATE));
			} catch (Exception e) {
				Utils.error(TAG, "trouble setting datePicker date", e);
			}
			timePicker.setCurrentHour(lastCal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(lastCal.get(Calendar.MINUTE));
		}
		//button
		nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//get date
            	GregorianCalendar greg = new GregorianCalendar();
            	// The calendar starts at now, so seconds and milliseconds keep their current
            	// values; only year, month, day, hour and minute come from the pickers.
            	greg.set(Calendar.YEAR, datePicker.getYear());
            	greg.set(Calendar.MONTH, datePicker.getMonth());
            	greg.set(Calendar.DATE, datePicker.getDayOfMonth());
            	//get time
            	greg.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            	greg.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            	
            	// The server string is the configured date pattern followed by _HH:mm, so 2:05 pm
            	// ends in _14:05; the second formatter gives the short display form.
            	SimpleDateFormat sdf = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer()+"_HH:mm");//date_time format for server
            	SimpleDateFormat sdf2 = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShortWithTime());
                //set the date
            	HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
        		// With no trip under construction, a new map is seeded with the trip id and name;
        		// it persists only because it is stored back on AppController below.
        		if (tripToAdd == null) {
        			tripToAdd = new HashMap<String, Object>();
        			tripToAdd.put("tripId", new Long(tripId));
        			tripToAdd.put("tripName", tripName);            			
        		}        		        		
        		ArrayList<HashMap<String,String>> items = (ArrayList<HashMap<String, String>>)tripToAdd.get("items");
        		if (items == null)
        			items = new ArrayList<HashMap<String,String>>();
        		// The end date goes on the last item: with three items, which is 2. With an empty
        		// list, which is -1, no item changes, and the date survives only in
        		// tripToAddLastDate and the endDate extra.
        		int which = items.size();
        		which --;
        		if (which > -1 && which < items.size()) {
        			HashMap<String, String> currentItem = items.get(which);
        			if (currentItem != null) {
        				currentItem.put("endDateServer", sdf.format(greg.getTime()));
        				currentItem.put("endDateDisplay", sdf2.format(greg.getTime()));
        				items.set(which, currentItem);
        			}
        		}        		
        		// The map and a possibly new list are put back so that later screens read the same
        		// state.
        		tripToAdd.put("items", items);
        		AppController.sharedInstance().tripToAdd = tripToAdd;
        		// Kept so that the pickers can be preset from this moment the next time
        		// configureElements runs.
        		AppController.sharedInstance().tripToAddLastDate = greg;
        		
        		Intent nextScreen;
        		 // type must be non-null here. train and bus share one screen, taxi has its own,
        		 // and any other type uses the generic detail screen.
        		 if (type.equals("train") || type.equals("bus")) { 
        	    	nextScreen = new Intent(ActivityAddAnOther2b.this, ActivityAddAnOther3Train.class);
        	    } else {
        	    	if (type.equals("taxi")) {
        	    		nextScreen = new Intent(ActivityAddAnOther2b.this, ActivityAddAnOther3Taxi.class);
        	    	} else {
        	    		nextScreen = new Intent(ActivityAddAnOther2b.this, ActivityAddAnOther3.class);	
        	    	}
        	    }
        		nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
        		nextScreen.putExtra("tripId", tripId);
        		nextScreen.putExtra("type", type);
        		nextScreen.putExtra("tripName", tripName);
        		nextScreen.putExtra("endDate", sdf.format(greg.getTime()));
        		startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
            }
        });
		
	}
	
	private void applyTheme() {
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			// The picker background is tinted for only one brand and sub-brand pair.
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				datePicker.setBackgroundColor(theme.getTableCellLabel1Color2());
			}
		}
	}
	
	private void applyStrings() {		
		// The instruction text is looked up per item type.
		instructionLabel.setText(AppStrings.getStringForItineraryItemType(type, "itinerary_add_End_date", getApplicationContext()));
	}
}
