/*
 * First step of adding or editing a flight: the user picks a departure date and Next passes it on
 * to the port search screen. The picker is limited to dates from one hour ago up to one year
 * ahead. The add/edit flag and trip id are read from the intent and forwarded unchanged. The
 * chosen date is also stored in the shared AppController, so the picker opens on it the next time
 * this screen is shown.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityAddAFlight0 extends ManticActivity {
    private static final String TAG = "ActivityAddAFlight0";

    private TextView instructionLabel;
    private Button nextButton;
    private DatePicker datePicker;
    private LinearLayout mainLayout;

    boolean isEditNotAdd = false;

    /**
     * Stays -1 when the launching intent carries no trip id, and is forwarded as is.
     */
    long tripId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Add_a_flight);

        isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);

        tripId = getIntent().getLongExtra("tripId", -1);

        theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_add_a_flight_0);

        instantiateNavElements();
        findElements();
        configureElements(false);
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

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		super.findElements();  // nav elements
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		
		// set max date to 1 year from current date
		GregorianCalendar then = new GregorianCalendar();
		then.add(Calendar.YEAR, 1);
		datePicker.setMaxDate(then.getTimeInMillis());

        // set min date to 1 hour before current time
        GregorianCalendar now = new GregorianCalendar();
		now.add(Calendar.HOUR_OF_DAY, -1);
        datePicker.setMinDate(now.getTimeInMillis());

        // set date to last date from app controller
        GregorianCalendar lastCal = AppController.sharedInstance().tripToAddLastDate;
        if (lastCal != null) {
            // Any exception while applying the remembered date is logged, and the picker keeps its
            // default date.
            try {
        		datePicker.updateDate(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH), lastCal.get(Calendar.DAY_OF_MONTH));
            }
            catch (Exception e) {
                Utils.error(TAG, "trouble setting datePicker date", e);
            }
        }

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh calendar keeps the current time of day; only year, month and day come
				// from the picker, whose month is zero-based just as Calendar expects.
				GregorianCalendar greg = new GregorianCalendar();
				greg.set(Calendar.YEAR, datePicker.getYear());
				greg.set(Calendar.MONTH, datePicker.getMonth());
				greg.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                // The date is formatted with the server's date pattern from VersionSettings, and
                // the following screen forwards this string without changing it.
                SimpleDateFormat sdf = new SimpleDateFormat(VersionSettings.sharedInstance(getApplicationContext()).getDateFormatForSendingDatesToServer());

                Intent nextScreen = new Intent(ActivityAddAFlight0.this, ActivityAddAFlight1.class);
                nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
                nextScreen.putExtra("tripId", tripId);
                nextScreen.putExtra("depDate", sdf.format(greg.getTime()));
                // Stored before the next screen starts, so coming back to this screen or adding
                // another flight opens the picker on this date.
                AppController.sharedInstance().tripToAddLastDate = greg;
                startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
			}
		});
	}

	private void applyTheme() {
		if (theme != null) { 
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
	
			// Only brand 6 sub-brand 4 gives the picker its own background colour, and only when a
			// theme is loaded.
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				datePicker.setBackgroundColor(theme.getTableCellLabel1Color2());
			}
		} 
	}
}
