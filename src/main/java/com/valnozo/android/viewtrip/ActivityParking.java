/*
 * Collects a name and a bay for a parking reminder and hands them, with or without a position, to
 * DataManagerAddParkingReminder. That call runs in the background and its result comes back
 * through handler. onCreate builds the screen, then configureElements hides the location switch,
 * applies any cached fix and subscribes to location updates. Each fix reaching onLocationChanged
 * stores the coordinates and shows the switch. onStop drops the updates and onRestart requests
 * them again, so the coordinates read on submit are the latest fix received while the screen was
 * visible.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public class ActivityParking extends ManticActivity implements LocationListener  {
	private static final String TAG = "ActivityParking";
	
	private EditText nameField;
	private EditText bayField;
	private Switch locationSwitch;
	private Button submitButton;
	private TextView instructionLabel;
	private TextView nameLabel;
	private TextView bayLabel;
	private TextView locationLabel;
	
	private LocationManager locationManager;
	/**
	 * Both coordinates start at 181, outside the valid latitude and longitude ranges, and keep
	 * that value until onLocationChanged stores a fix.
	 */
	private double cLatitude = 181;
	private double cLongitude = 181;
	/**
	 * Only onLocationChanged sets this, and it is still false when configureElements first runs,
	 * so the switch starts hidden.
	 */
	private boolean locationEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityBarTitle(R.string.title_Parking_reminder);
		
		theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_parking);
		instantiateNavElements();
		findElements();
		// configureElements and applyTheme both use the views that findElements assigns, so they
		// must come after it.
		configureElements(false);
		applyTheme();
	}

	@Override
	protected void onStop() {
		super.onStop();
        // Updates are requested in configureElements, which runs from onCreate. After removal
        // here they are requested again in onRestart when the screen returns from stopped.
        if (locationManager != null) {
        	locationManager.removeUpdates(this);
        }
		if (progressIndicator != null) stopProgress(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider != null) locationManager.requestLocationUpdates(provider, 120000, 0, this);
	}
	
    protected void findElements() {
    	
    	instructionLabel = (TextView) findViewById(R.id.instructionLabel);
    	nameLabel = (TextView) findViewById(R.id.nameLabel);
    	bayLabel = (TextView) findViewById(R.id.bayLabel);
    	locationLabel = (TextView) findViewById(R.id.locationLabel);
    	
    	nameField = (EditText) findViewById(R.id.nameField);
    	bayField = (EditText) findViewById(R.id.bayField);
    	locationSwitch = (Switch) findViewById(R.id.locationSwitch);
    	submitButton = (Button) findViewById(R.id.submitButton);
    	
    	super.findElements();
    }

	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		
		// The views are hidden before the cached fix is read below, so a fix found there makes
		// onLocationChanged show them again in the same pass.
		if (!locationEnabled) {
			locationSwitch.setVisibility(View.GONE);
			locationLabel.setVisibility(View.GONE);
		}
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
        String provider = locationManager.getBestProvider(criteria, true);
        // Try the best enabled provider's cached fix (there is no such provider, null, when all
        // are disabled), then the network provider's. Updates follow at most every 120000 ms (2
        // minutes), with no minimum distance.
        Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
        if (location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (provider != null) locationManager.requestLocationUpdates(provider, 120000, 0, this);
        
        if (location != null) {
        	// A cached fix takes the same path as a live update: it stores the coordinates and
        	// shows the switch.
        	onLocationChanged(location);
        }
        
		locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		
		submitButton.setOnClickListener(buttonListener);
		
		closeKeyboard();
	}

    private void applyTheme() {
    	if (theme != null) {
    		instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
    		nameLabel.setTextColor(theme.getTextColorForFormLabels());
        	bayLabel.setTextColor(theme.getTextColorForFormLabels());
        	locationLabel.setTextColor(theme.getTextColorForFormLabels());
    	}
    }

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeKeyboard();
			// This is paired with stopProgress in handler, which runs on every reply message;
			// onStop also stops it if the screen leaves first.
			startProgress(TAG);
			
			// Add Parking Timer/Reminder
			if (locationSwitch.isChecked()) {
				DataManagerAddParkingReminder dmapr = new DataManagerAddParkingReminder(ActivityParking.this, handler, getApplicationContext(), nameField.getText().toString(), bayField.getText().toString(), cLatitude, cLongitude); 
				dmapr.start();
			} else {
				DataManagerAddParkingReminder dmapr = new DataManagerAddParkingReminder(ActivityParking.this, handler, getApplicationContext(), nameField.getText().toString(), bayField.getText().toString(), 181, 181); 
				dmapr.start();
			}
		}
	};
	
	/**
	 * Receives the outcome of DataManagerAddParkingReminder. On success, the message's "detail"
	 * string replaces the ~REPLACE~ placeholder in the reminder text. Any other what value only
	 * stops the progress indicator.
	 */
	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgress(TAG);
			if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
				String dString = msg.getData().getString("detail");
				Utils.displayMessage(ActivityParking.this, getString(R.string.alert_title_Success), getString(R.string.alert_Parking_reminder).replace("~REPLACE~", dString));
			} else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
				Utils.displayCantConnectMessage(ActivityParking.this);
			} else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
				Utils.displayMessage(ActivityParking.this, getString(R.string.alert_title_Error), getString(R.string.alert_Parking_reminder_failed));
			}
		}
	};

	@Override
	public void onLocationChanged(Location location) {
        // Every fix overwrites both coordinates, so a submit always uses the most recent one.
        cLatitude = location.getLatitude();
        cLongitude = location.getLongitude();
        locationEnabled = true;
        setLocationSwitch(true);
	}

	/**
	 * Only true has an effect, enabling and showing the switch and its label; false leaves both as
	 * they are.
	 */
	public void setLocationSwitch(boolean torf) {
    	if (torf) {
    		locationSwitch.setEnabled(true);
    		locationSwitch.setVisibility(View.VISIBLE);
    		locationLabel.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	public void onProviderDisabled(String provider) {
        
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	private void closeKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		View view = this.getCurrentFocus();
    	if (view != null) {  
    		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
    		inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
	}
}
