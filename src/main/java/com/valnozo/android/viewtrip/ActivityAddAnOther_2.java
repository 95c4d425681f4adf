/*
 * Asks for the start date and time of the itinerary item being added and records them on the last
 * item of the shared trip draft in AppController. The date picker is limited to between one hour
 * ago and one year ahead, and it is preset to the date saved on the previous pass. Pressing next
 * combines both pickers into one calendar and stores its server and display forms. For taxis it
 * also adds an end time one hour later. It then saves the calendar for the next preset and opens
 * the taxi screen or ActivityAddAnOther2b.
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

public class ActivityAddAnOther_2 extends ManticActivity {

	private static final String TAG = "ActivityAddAnOther2";
	private TextView instructionLabel;
	private Button nextButton;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private LinearLayout mainLayout;
	boolean isEditNotAdd = false;
	long tripId = -1;
	/**
	 * Compared with "taxi" to choose both the end-time step and the next screen.
	 */
	String type;
	String tripName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		tripId = getIntent().getLongExtra("tripId", -1);
		type = getIntent().getStringExtra("type");
		tripName = getIntent().getStringExtra("tripName");
		// set the custom title
		mTitle = "Add " + AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
		// Set the theme from the version theme
		theme = VersionTheme.currentTheme(getApplicationContext());

		// configureElements needs the views that findElements looks up in this layout;
		// applyStrings and applyTheme run last because they also use those views.
		setContentView(R.layout.activity_add_another_2);
		// Instantiate nav Elements
		instantiateNavElements();
		// Find Elements
		findElements();
		// Configure Elements
		configureElements(false);
		// Fill in the strings
		applyStrings();
		// Apply Theme
		applyTheme();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) {
			stopProgress(TAG);
		}
	}

	@Override
	protected void findElements() {		
		instructionLabel = (TextView) findViewById(R.id.instructionLabel);
		nextButton = (Button) findViewById(R.id.nextButton);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		// limit future dates to one year
		GregorianCalendar afterCal = new GregorianCalendar();
		afterCal.add(Calendar.YEAR, 1);
		// Both limits are worked out from the current time each time the screen is configured.
		datePicker.setMaxDate(afterCal.getTimeInMillis());
		// limit past dates to one hour
		GregorianCalendar beforeCal = new GregorianCalendar();
		beforeCal.add(Calendar.HOUR_OF_DAY, -1);
		datePicker.setMinDate(beforeCal.getTimeInMillis());
		// set the date picker to last time saved in app controller
		GregorianCalendar lastCal = AppController.sharedInstance().tripToAddLastDate;
		if (lastCal != null) {
			// Any exception is logged and the screen still loads with the picker's current date.
			try {
				datePicker.updateDate(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH), lastCal.get(Calendar.DATE));
			} catch (Exception e) {
				Utils.error(TAG, "trouble setting datePicker date", e);
			}
			
		}
		nextButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Construct the date-time from the pickers
				GregorianCalendar greg = new GregorianCalendar();
				greg.set(Calendar.YEAR, datePicker.getYear());
				greg.set(Calendar.MONTH, datePicker.getMonth());
				greg.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				greg.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				greg.set(Calendar.MINUTE, timePicker.getCurrentMinute());

				// Save the date-time in the trip things
				SimpleDateFormat sdf = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer() + "_HH:mm");
				SimpleDateFormat sdf2 = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatDisplayShortWithTime());
				HashMap <String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
				// If no draft exists, a new one is started with this trip's id and name and stored
				// back below.
				if (tripToAdd == null) {
					tripToAdd = new HashMap<String, Object>();
					tripToAdd.put("tripId",  new Long(tripId));
					tripToAdd.put("tripName", tripName);
				}
				ArrayList <HashMap <String, String>> items = (ArrayList <HashMap <String, String>>) tripToAdd.get("items");
				if (items == null) {
					items = new ArrayList <HashMap <String, String>>();
				}
				// Index of the last item, e.g. 2 for 3 items; with no items nothing is recorded,
				// but the flow still moves on.
				int which = items.size(); which--;
				if ((which > -1) && (which < items.size())) {
					HashMap <String, String> currentItem = items.get(which);
					if (currentItem != null) {
						currentItem.put("startDateServer", sdf.format(greg.getTime()));
						currentItem.put("startDateDisplay", sdf2.format(greg.getTime()));
						if (type.equals("taxi") == true) {
							// greg itself is moved, so it now holds the end time; e.g. 23:30
							// becomes 00:30 on the next day, and this later time is what gets
							// saved as the last date below.
							greg.add(Calendar.HOUR_OF_DAY, 1);
							currentItem.put("endDateServer", sdf.format(greg.getTime()));
							currentItem.put("endDateDisplay", sdf2.format(greg.getTime()));
						}
						items.set(which, currentItem);
					}
				}
				tripToAdd.put("items", items);

				// Save it in the appController
				AppController.sharedInstance().tripToAdd = tripToAdd;
				// configureElements reads this to preset the date picker on the next pass; for
				// taxis it is the end time rather than the start.
				AppController.sharedInstance().tripToAddLastDate = greg;

				// Decide on level of complexity of the next screen
				if (type.equals("taxi") == true) {
					Intent nextScreen = new Intent(ActivityAddAnOther_2.this,
							ActivityAddAnOther3Taxi.class);
					nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
					nextScreen.putExtra("tripId", tripId);
					nextScreen.putExtra("type", type);
					nextScreen.putExtra("tripName", tripName);
					// Launch the next screen
					startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
				} else {
					Intent nextScreen = new Intent(
							ActivityAddAnOther_2.this, ActivityAddAnOther2b.class);
					nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
					nextScreen.putExtra("tripId", tripId);
					nextScreen.putExtra("type", type);
					nextScreen.putExtra("tripName", tripName);
					nextScreen.putExtra("depDate", sdf.format(greg.getTime()));
					// Launch the next screen
					startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
				}
			}
		});
	}

	private void applyTheme() {
		// With no theme the default colours stay.
		if (theme != null) {
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			// date picker background only for this brand and sub-brand
			if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4)) {
				datePicker.setBackgroundColor(theme.getTableCellLabel1Color2());
			}
		}
	}

	private void applyStrings() {
		instructionLabel.setText(AppStrings.getStringForItineraryItemType(type, "itinerary_add_Start_date", getApplicationContext()));
	}
}
