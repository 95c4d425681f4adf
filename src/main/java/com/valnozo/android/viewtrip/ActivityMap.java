/*
 * Shows one destination on a map, taken from intent extras (coordinates, zoom, title, pin drawable
 * name, optional traffic HTML), and can draw a driving route to it from the device's position.
 * Location fixes set the route origin and decide whether the directions menu item is shown.
 * Choosing that item builds a Directions web-service URL. DownloadTask fetches it off the UI
 * thread, then ParserTask parses it and, back on the UI thread, fills the slider's web view with
 * step HTML and draws the encoded route line. When traffic HTML is passed in, the slider shows
 * that instead and the menu comes from the parent.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMap extends ManticActivity implements OnMapReadyCallback, LocationListener {
	
	private static final String TAG = "ActivityMap";

	GoogleMap mGoogleMap;
	private LocationManager locationManager;
	private MapFragment mapFragment;
	private WebView webView;
	private Button closeButton;
	private Button fullScreenButton;
	private LinearLayout slider;
	
	/**
	 * Destination coordinates from the intent; when the extras are absent they stay 0,0 and the
	 * marker is placed there.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Latest device position from onLocationChanged; mMarkerPointFrom holds the same point as the
	 * route origin.
	 */
	private double cLatitude = 0;
	private double cLongitude = 0;
	private LatLng mMarkerPointFrom;
	/**
	 * Set only in onMapReady, so directions() does nothing until the map is ready.
	 */
	private LatLng mMarkerPointDest;
	/**
	 * Assigned on ParserTask's background thread and read in its onPostExecute on the UI thread.
	 */
	private DirectionsJSONParser parser;
	private  String markerTitle = "";
	/**
	 * HTML of the last parsed route, passed to the full-screen HTML screen by the full-screen
	 * button.
	 */
	private  String directionsHTML = "";
	/**
	 * When non-empty the screen is in traffic mode: the slider shows this HTML, the cached fix is
	 * not applied at start, and the parent's menu is used.
	 */
	private  String trafficDetails = "";
	private  float zoom = Enums.MapZoom.City.floatValue();
	/**
	 * Drawable resource name for the marker icon; the "pin" extra overrides it.
	 */
	private  String pin = "plain_pin";

	private MenuItem directionsItem;

	/**
	 * True while the latest fix is below 1000 from the destination as DistanceCalculator measures
	 * it; drives the directions menu item.
	 */
	private boolean directionItemsEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "Map";
        
        theme = VersionTheme.currentTheme(getApplicationContext());

        String markerTitleString = getIntent().getStringExtra("markerTitle");
        if (markerTitleString != null) {
        	markerTitle = markerTitleString;
            mTitle = markerTitleString;
       }
        
        String pinString = getIntent().getStringExtra("pin");
        if (pinString != null) {
        	pin = pinString;
       }

        // Missing extras keep the field defaults, so the map falls back to 0,0 at the City zoom
        // level.
        latitude = getIntent().getDoubleExtra("latitude", latitude);
        longitude = getIntent().getDoubleExtra("longitude", longitude);
        zoom = getIntent().getFloatExtra("zoom", zoom);
        
         // Null when the extra is absent; every later test checks both null and empty.
         trafficDetails = getIntent().getStringExtra("trafficDetails");
        
        // The layout must exist before findElements looks up the fragment and views that
        // configureElements then wires up.
        setContentView(R.layout.activity_map);

        instantiateNavElements();

        findElements();
        
        configureElements(false);
        
        applyTheme();
        
    }

	@Override
	protected void onStop() {
		super.onStop();
        // Stops fix delivery while the screen is not visible; onRestart asks for updates again.
        if (locationManager!=null) {
        	locationManager.removeUpdates(this);
        }
        
        if (progressIndicator != null) {
        	stopProgress(TAG);
        }

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The updates removed in onStop are requested again when the map comes back.
		String bestProvider = locationManager.getBestProvider(new Criteria(), true);
		if (bestProvider != null) locationManager.requestLocationUpdates(bestProvider, 1000*60*2, 0, this);
	}

	protected void findElements() {
		// getMapAsync calls onMapReady later on the main thread, and only then is mGoogleMap set;
		// nothing that draws on the map can run earlier.
		mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
        
		webView = (WebView) findViewById(R.id.webView);
		slider = (LinearLayout) findViewById(R.id.slider);
		closeButton = (Button) findViewById(R.id.closeButton);
		fullScreenButton = (Button) findViewById(R.id.fullScreenButton);
		
		super.findElements();
	}
	
	
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String bestProvider = locationManager.getBestProvider(criteria, true);
		// There is no best enabled provider (null) when all are disabled. Then, or if it has no
		// cached fix, the network provider's last fix is used instead.
		Location location = bestProvider != null ? locationManager.getLastKnownLocation(bestProvider) : null;
		if (location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null && (trafficDetails==null || trafficDetails.length()<1)) onLocationChanged(location);
	    // Updates come at most every two minutes (1000*60*2 = 120000 ms), with no minimum
	    // distance, while a provider is enabled. They are removed in onStop and requested again in
	    // onRestart.
	    if (bestProvider != null) locationManager.requestLocationUpdates(bestProvider, 1000*60*2, 0, this);
		
		// Hides the directions or traffic panel; it appears again only when a new route is parsed.
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slider.setVisibility(View.GONE);
			}
		};
		
		closeButton.setOnClickListener(closeListener);
		
		View.OnClickListener fullScreenListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent nextScreen = new Intent(ActivityMap.this, ActivityHTML.class);
				nextScreen.putExtra("html", directionsHTML);
				nextScreen.putExtra("title", mTitle);
		        startActivityForResult(nextScreen,Constants.OPEN_NO_MESSAGE);
			}
		};
		fullScreenButton.setOnClickListener(fullScreenListener);
		
		// if we have traffic details, put up the slider with traffic
	    if (trafficDetails != null && trafficDetails.length()>0) {
	        slider.setVisibility(View.VISIBLE);
	        webView.loadData(trafficDetails, "text/html", "utf-8");
	        // Traffic text has no full-screen view; the button becomes visible again only after a
	        // route is parsed.
	        fullScreenButton.setVisibility(View.GONE);
	    }

	}
	
	
	private void applyTheme() {
		if (theme == null) return;
	}
	
	
	@Override
	public void onMapReady(GoogleMap map) {
        mGoogleMap = map; 
        
        // An unknown pin name gives identifier 0; if building or adding the custom icon throws,
        // the catch adds the same marker with the default icon.
        int iden = getResources().getIdentifier( pin , "drawable",  getPackageName() );
        try {
            mGoogleMap.addMarker(new MarkerOptions()
            .position(new LatLng(latitude, longitude))
            .title(markerTitle)
            .icon(BitmapDescriptorFactory.fromResource(iden))); 
        } catch (Exception e) {
            mGoogleMap.addMarker(new MarkerOptions()
            .position(new LatLng(latitude, longitude))
            .title(markerTitle)); 
        }


        // The destination becomes available to directions() only from here on.
        mMarkerPointDest = new LatLng(latitude, longitude);
        
        // Animate the camera to the marker at the requested zoom.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));

		mGoogleMap.setMyLocationEnabled(true);
		
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
			 }
		});		
		
	}
	
	
	public void directions() {
		
		// Needs a fix for the origin and a ready map for the destination; otherwise the request is
		// skipped without notice.
		if (mMarkerPointFrom == null || mMarkerPointDest == null) {
			return;
		}
		
		String url = getDirectionsUrl(mMarkerPointFrom, mMarkerPointDest);
		
		if (url != null) {
    		
			DownloadTask downloadTask = new DownloadTask();
			downloadTask.execute(url);
		}
	}

/**
 * Fetches the Directions response on a background thread. Any exception leaves the result as an
 * empty string, which ParserTask then fails to parse, so nothing is drawn.
 */
private class DownloadTask extends AsyncTask<String, Void, String>{

	@Override
	protected String doInBackground(String... url) {

		String data = "";
		try{
			data = downloadUrl(url[0]);
		}catch(Exception e){
		}
		return data;
	}

	@Override
	protected void onPostExecute(String result) {			
		super.onPostExecute(result);			
		// onPostExecute runs on the UI thread, so the parse task is started from there and the two
		// tasks run strictly one after the other.
		ParserTask parserTask = new ParserTask();
		parserTask.execute(result);
		}
	}

/** A method to download json data from url */
private String downloadUrl(String strUrl) throws IOException{
	// Reads the whole body line by line and joins the lines with no separator. Errors while
	// connecting or reading are caught and give an empty string; only closing the stream in
	// finally can still throw IOException.
	String data = "";
	InputStream iStream = null;
	HttpURLConnection urlConnection = null;
	try{
		URL url = new URL(strUrl);
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.connect();
		iStream = urlConnection.getInputStream();

		BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
		StringBuffer sb = new StringBuffer();
		String line = "";
		while( ( line = br.readLine())  != null){
			sb.append(line);
		}
		data = sb.toString();
		br.close();
	}catch(Exception e){
	}finally{
		if (iStream != null) iStream.close();
		if (urlConnection != null) urlConnection.disconnect();
	}
	return data;
}

/**
 * Builds a three-column HTML table. For each leg: a start-address row spanning all columns, one
 * row per step with the instruction, distance text and duration text, then an end-address row with
 * the leg's total distance and duration. Legs or steps that cannot be read are skipped; null legs
 * give an empty table.
 */
private String htmlForLegs(JSONArray legs) {
	StringBuilder sb = new StringBuilder();
	// start table
	sb.append("<html><body><table style=\"width:90%\">");
	if (legs != null) {
		for (int l=0;l<legs.length();l++) {
			JSONObject leg = null;
			try {
				leg = legs.getJSONObject(l);
			}
			catch (JSONException e) {
				
			}
			if (leg != null) {
			    String startAddress = Utils.getStringFromJSON(leg, "start_address", ""); 
				sb.append("<tr><td style=\"padding:5pt;font-size:10pt;\" colspan=\"3\">");
				sb.append(startAddress);
				sb.append("</td></tr>");
				
			    JSONArray steps = Utils.getArrayFromJSON(leg, "steps"); 
				if (steps != null) {
					for (int s=0;s<steps.length();s++) {
						JSONObject step = null;
						try {
							step = steps.getJSONObject(s);
						}
						catch (JSONException e) {
							
						}
						if (step != null) {
							sb.append("<tr>");
							sb.append("<td style=\"padding:5pt;font-size:10pt;\">");
						    // The instruction text is appended as-is, so any markup it carries
						    // renders in the web view.
						    sb.append(Utils.getStringFromJSON(step, "html_instructions", "")); 
							sb.append("</td>");
							sb.append("<td style=\"padding:5pt;font-size:10pt;\">");
							JSONObject distance = Utils.getObjectFromJSON(step, "distance");
							if (distance != null) {
								sb.append(Utils.getStringFromJSON(distance, "text", "")); 
							}
							sb.append("</td>");
							sb.append("<td style=\"padding:5pt;font-size:10pt;\">");
							JSONObject duration = Utils.getObjectFromJSON(step, "duration");
							if (duration != null) {
								sb.append(Utils.getStringFromJSON(duration, "text", "")); 
							}
							sb.append("</td>");
							sb.append("</tr>");
						}
					}
				}
				// output end address
			    String endAddress = Utils.getStringFromJSON(leg, "end_address", ""); 
				sb.append("<tr><td style=\"padding:5pt\" >");
				sb.append(endAddress);
				sb.append("</td>");
				sb.append("<td style=\"padding:5pt\">");
				JSONObject distance = Utils.getObjectFromJSON(leg, "distance");
				if (distance != null) {
					sb.append(Utils.getStringFromJSON(distance, "text", "")); 
				}
				sb.append("</td>");
				sb.append("<td style=\"padding:5pt\">");
				JSONObject duration = Utils.getObjectFromJSON(leg, "duration");
				if (duration != null) {
					sb.append(Utils.getStringFromJSON(duration, "text", "")); 
				}
				sb.append("</td></tr>");
	
			}
		}
	}
	
	sb.append("</table></body></html>");
	
	return sb.toString();
}

/** A class to parse the Google Directions response in JSON format */
private class ParserTask extends AsyncTask<String, Integer, String>{

	/**
	 * Returns "success" whether or not parsing worked; onPostExecute decides by whether parser is
	 * null.
	 */
	@Override
	protected String doInBackground(String... jsonData) {

		try{

			// An earlier request's parser is dropped first, so if the JSON fails to parse, parser
			// stays null and nothing of the earlier route is shown again.
			parser = null;
			JSONObject jObject = new JSONObject(jsonData[0]);
            
			parser = new DirectionsJSONParser();

			// Starts parsing data
			parser.parse(jObject);

		}catch(Exception e){
			Utils.error(TAG, "", e);
		}
		return "success";
	}

	@Override
	protected void onPostExecute(String result) {
		if (parser != null ) {
			
			// display directions in the slider's web view
			JSONArray legs = parser.getjLegs();
			if (legs != null) {
	    		// go thru legs
				for (int l=0;l<legs.length();l++) {
					JSONObject leg = null;
					try {
						leg = legs.getJSONObject(l);
					}
					catch (JSONException e) {
						
					}
					// Each readable leg rebuilds the slider from the HTML of all legs, so the end
					// state is one table for the whole route.
					if (leg != null) {
					    slider.setVisibility(View.VISIBLE);
					    directionsHTML = htmlForLegs(legs);
					    webView.loadData(directionsHTML, "text/html", "utf-8");
					    fullScreenButton.setVisibility(View.VISIBLE);
					}
				}
			}
			// get the polyline	
			String encodedRoute = parser.getEncodedRoute();
			if (encodedRoute != null) {
				
				// Decodes the encoded route string into points; they are drawn as a 4-pixel blue
				// line over the markers and any line from an earlier request.
				List<LatLng> polys = PolyUtil.decode(encodedRoute);
				if (polys != null) {
			            PolylineOptions lineOptions = new PolylineOptions();
			            
			            lineOptions.addAll(polys);
			            lineOptions.width(4);
			            lineOptions.color(Color.BLUE);
	
			            mGoogleMap.addPolyline(lineOptions); 
				}
			}
			
		}
	}
}

/**
 * Adds a marker with the default icon and no title at the given point.
 */
private void drawMarker( LatLng point){
    
    MarkerOptions markerOptions = new MarkerOptions();

    markerOptions.position(point);

    mGoogleMap.addMarker(markerOptions); 
	
}

/**
 * Example: origin 1.5,2.5 and destination 3.0,4.0 give
 * "origin=1.5,2.5&destination=3.0,4.0&sensor=false", appended after the key, mode=driving and the
 * preferred distance units. A null end gives null, which directions() treats as no request.
 */
private String getDirectionsUrl(LatLng origin,LatLng dest){
    
	String url = null;

	// Origin of route
	if (origin == null || dest == null) {
		return url;
	}
	String str_origin = "origin="+origin.latitude+","+origin.longitude;

	// Destination of route
	String str_dest = "destination="+dest.latitude+","+dest.longitude;

	// Sensor parameter
	String sensor = "sensor=false";

	// Building the parameters to the web service
	String parameters = str_origin+"&"+str_dest+"&"+sensor;

	// Output format
	String output = "json";

	// Building the url to the web service
	url = Constants.GOOGLE_API_HOST + "/maps/api/directions/"+output+"?&key="+VersionSettings.sharedInstance(this.getApplicationContext()).getGoogleBrowserKey()+"&mode=driving&units="+VersionSettings.sharedInstance(this.getApplicationContext()).getPreferredDistanceUnits()+"&"+parameters;


	return url;
}


	/**
	 * Each fix becomes the route origin. A distance below 1000 enables, shows and sets the icon of
	 * the directions item; otherwise it is disabled and hidden. directionsItem is null before the
	 * menu exists and in traffic mode, and then only the flag changes, for the menu methods to
	 * read later.
	 */
	@Override
	public void onLocationChanged(Location location) {
		cLatitude = location.getLatitude();
		cLongitude = location.getLongitude();
        LatLng point = new LatLng(cLatitude, cLongitude);
		mMarkerPointFrom = point;
		double distance = DistanceCalculator.distance(cLatitude, cLongitude, latitude, longitude, "K");
		if (distance < 1000) {
			directionItemsEnabled = true;
		}
		else {
			directionItemsEnabled = false;
		}
		if (directionsItem != null && directionItemsEnabled) {
			directionsItem.setEnabled(directionItemsEnabled);
			directionsItem.setIcon(getResources().getDrawable(R.drawable.nav_directions));
			// Shown again when an earlier fix (or none) had hidden it.
			directionsItem.setVisible(true);
		}
		else {
			if (directionsItem != null && !directionItemsEnabled) {
				directionsItem.setEnabled(directionItemsEnabled);
				directionsItem.setVisible(false);
			}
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
    // top menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean mkay;
		// if we have traffic details, use the parent
		if (trafficDetails != null && trafficDetails.length()>=1) {
			mkay = super.onCreateOptionsMenu(menu);
		}
		else {
	        getMenuInflater().inflate(R.menu.map_menu, menu);
	        
			// The directions item is taken as the first item of map_menu; in traffic mode
			// directionsItem stays null.
			directionsItem = menu.getItem(0);
			directionsItem.setEnabled(directionItemsEnabled);
			if (directionItemsEnabled) {
				directionsItem.setIcon(getResources().getDrawable(R.drawable.nav_directions));
			}
			else {
				directionsItem.setVisible(false);
			}
			
	        // Parent items are added after the map menu; true is returned whatever the parent
	        // returns.
	        super.onCreateOptionsMenu(menu);
	        mkay=true;
		}
        return mkay;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean mkay;
		// if we have traffic details, use the parent
		if (trafficDetails != null && trafficDetails.length()>=1) {
			mkay = super.onPrepareOptionsMenu(menu);
		}
		else {
			// Runs each time the menu is prepared. An item hidden here is not made visible by this
			// method; only onLocationChanged shows it again.
			if (directionsItem != null) {
				directionsItem.setEnabled(directionItemsEnabled);
				if (directionItemsEnabled) {
					directionsItem.setIcon(getResources().getDrawable(R.drawable.nav_directions));
				}
				else {
					directionsItem.setVisible(false);
				}
			}
			mkay=true;
		}
		return mkay;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
    	boolean mkay;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_directions) {
        	// Starts the route request; a missing origin or destination makes this a no-op but the
        	// click still counts as handled.
        	directions();
        	mkay=true;
            }
      
        else {
            // let the parent handle it
        	mkay=super.onOptionsItemSelected(item);
        }
 
        return mkay;
    }

}
