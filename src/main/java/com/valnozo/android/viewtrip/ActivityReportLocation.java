/*
 * Shows the device's position on a map and lets the user send it, with an editable address,
 * through DataManagerReportLocation. The position comes from a cached fix and then from location
 * updates, each passing through onLocationChanged. That method moves the map camera and starts a
 * reverse lookup in GoogleDataProviderFetchAddress, whose reply fills in the address through
 * addressHandler. reportButton swaps the instructions panel for the address panel, and cancel or
 * send swaps them back. sendHandler shows the outcome, and onStop and onRestart remove and
 * re-request the location updates.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReportLocation extends ManticActivity implements OnMapReadyCallback, LocationListener {
	private static final String TAG = "ActivityReport";

	GoogleMap mGoogleMap;
	
	private MapFragment mapFragment;
	private LinearLayout instructionsView;
	private Button reportButton;
	private LinearLayout addressView;
	private EditText editAddress;
	private Button sendButton;
	private Button cancelButton;
	
	private MenuItem reportItem;
	private LocationManager locationManager;

	private boolean reportItemEnabled = false;
	/**
	 * Both coordinates start at 0,0, and onLocationChanged skips the address lookup while both are
	 * still zero.
	 */
	private double cLatitude = 0;
	private double cLongitude = 0;
	private float zoom = Enums.MapZoom.Venue.floatValue();
	private String pin = "plain_pin";
	
	/**
	 * Holds the latest formatted address from the reverse lookup and stays null until a lookup
	 * succeeds.
	 */
	String address = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityBarTitle(R.string.title_Report_your_location);
		
		theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_report_location);
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        if (locationManager != null) {
        	locationManager.removeUpdates(this);
        }
		if (progressIndicator != null) stopProgress(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The updates removed in onStop are requested again, so reports send a fresh position.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider != null) locationManager.requestLocationUpdates(provider, 120000, 0, this);
	}
	
    protected void findElements() {
    	mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
    	// The map arrives later in onMapReady; until then mGoogleMap is null and onLocationChanged
    	// skips the camera move.
    	mapFragment.getMapAsync(this);

    	instructionsView = (LinearLayout) findViewById(R.id.instructionsView);
    	reportButton = (Button) findViewById(R.id.reportButton);
    	addressView = (LinearLayout) findViewById(R.id.addressView);
    	editAddress = (EditText) findViewById(R.id.editAddress);
    	sendButton = (Button) findViewById(R.id.sendButton);
    	cancelButton = (Button) findViewById(R.id.cancelButton);
    	
    	super.findElements();
    }

	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		
		reportButton.setOnClickListener(buttonListener);
		sendButton.setOnClickListener(sendListener);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addressView.setVisibility(View.GONE);
				instructionsView.setVisibility(View.VISIBLE);
			}
		});
        
		// Obtain Location
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
        // No provider is enabled when this is null: then only the network provider's fix is tried.
        String provider = locationManager.getBestProvider(criteria, true);
        Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
        if (location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
        	// A cached fix is handled like a live one, so the stored position, the address lookup
        	// and the menu state are all set at once.
        	onLocationChanged(location);
        	reportItemEnabled = true;
        	if (reportItem != null) reportItem.setEnabled(reportItemEnabled);
        }
        // Here updates are requested after the cached fix is applied, with the same 2-minute
        // interval and zero minimum distance, while a provider is enabled.
        if (provider != null) locationManager.requestLocationUpdates(provider, 120000, 0, this);
	}

    private void applyTheme() {
    	if (theme != null) {
    	}
    }
    
	@Override
	public void onMapReady(GoogleMap map) {
        mGoogleMap = map;
        mGoogleMap.setMyLocationEnabled(true);
        // The map's own location can be null here, in which case the camera uses the stored
        // coordinates, which are 0,0 if no fix has arrived yet.
        Location myLocation = mGoogleMap.getMyLocation();
        if (myLocation != null) {
        	cLatitude = myLocation.getLatitude();
        	cLongitude = myLocation.getLongitude();
        }
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cLatitude, cLongitude), zoom));
	}

	@Override
	public void onLocationChanged(Location location) {
        cLatitude = location.getLatitude();
        cLongitude = location.getLongitude();
        if (mGoogleMap != null) mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cLatitude, cLongitude), zoom));
        // Any fix, even one at exactly 0,0, enables reporting.
        reportItemEnabled = true;
        if (reportItem != null) {
        	reportItem.setEnabled(reportItemEnabled);
        }
        
        // A fix at exactly 0,0 cannot be told apart from the initial values, so no lookup is made
        // for it.
        if (cLatitude != 0 || cLongitude != 0) {
        	GoogleDataProviderFetchAddress gdpfa = new GoogleDataProviderFetchAddress(cLatitude, cLongitude, addressHandler);
        	gdpfa.start();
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
	
	private final Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
				String jsonKey = msg.getData().getString("jsonKey");
				if (jsonKey != null) {
					// The reply is taken out of the shared store by key and removed at once, so
					// each stored result is read only once.
					JSONObject json = AppController.sharedInstance().getTempJSON(jsonKey);
					AppController.sharedInstance().removeTempJSON(jsonKey);
					if (json != null) {
						JSONArray results = Utils.getArrayFromJSON(json, "results");
						if (results != null && results.length() > 0) {
							try {
								// Only the first result is used: its formatted_address replaces
								// address, and address keeps its old value when that field is
								// missing.
								JSONObject result = results.getJSONObject(0);
								address = Utils.getStringFromJSON(result, "formatted_address", address);
								// Text already in the field, whether typed by the user or set
								// earlier, is not overwritten.
								if (editAddress.getText() == null || editAddress.getText().length() == 0) {
									editAddress.setText(address);
								}
							} catch (JSONException e) {
							}
						}
					}
				}
			}
		}
	};
	
	View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening the panel resets the field to the latest looked-up address, discarding any
			// earlier edits.
			editAddress.setText(address);
			addressView.setVisibility(View.VISIBLE);
			instructionsView.setVisibility(View.GONE);
		}
	};
	
	View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userAddress = null;
			if (editAddress.getText() != null) userAddress = editAddress.getText().toString();
			// Sends the coordinates stored at this moment, with the edited text, or null if the
			// field has no text.
			DataManagerReportLocation dmrl = new DataManagerReportLocation(ActivityReportLocation.this, sendHandler, getApplicationContext(), cLatitude, cLongitude, userAddress);
			dmrl.start();
			Utils.hide_keyboard(ActivityReportLocation.this);
			// The panel closes right away; the outcome arrives later in sendHandler.
			addressView.setVisibility(View.GONE);
			instructionsView.setVisibility(View.VISIBLE);
		}
	};
	
	private final Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
				Utils.displayErrorMessage(ActivityReportLocation.this, msg.getData().getString("error"));
			} else {
				boolean status = false;
				// Any what value other than MESSAGE_DISPLAY_ERROR and MESSAGE_WHAT_SUCCESS is
				// treated as a failed connection.
				if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) status = true;

				if (!status) {
					Utils.displayCantConnectMessage(ActivityReportLocation.this);
				} else {
					Utils.displayMessage(ActivityReportLocation.this, getString(R.string.alert_title_Thank_you), getString(R.string.alert_Report_location));
				}
			}
		}
	};
}
