/*
 * Shows a map centred on a point passed in the intent, with markers for up to ten places from the
 * shared place list, and draws driving directions from the device's location to a marker the user
 * picks. Tapping a marker's info window stores it in selectedMarker and opens a context menu.
 * Choosing directions builds a Directions API URL. DownloadTask then fetches the JSON on a
 * background thread, and ParserTask parses it and, back on the UI thread, fills the slider's
 * WebView with an HTML table and replaces the route polyline. Choosing details starts a
 * place-details fetch, and its answer arrives in detailsHandler, which opens the place screen.
 * Location fixes set the route origin, so directions do nothing until one has arrived.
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
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the map through OnMapReadyCallback and acts as its own LocationListener, so this
 * instance is what gets registered with, and removed from, the LocationManager.
 */
public class ActivityTravelGuideMap extends ManticActivity implements OnMapReadyCallback, LocationListener {
    private static final String TAG = "ActivityTravelMap";

    private MapFragment mapFragment;
    /**
     * Null until onMapReady runs. ParserTask's onPostExecute and drawMarker call it without
     * checking.
     */
    GoogleMap mGoogleMap;
    private LocationManager locationManager;
    private WebView webView;
    /**
     * Shared between ParserTask's background step, which sets it, and its UI step, which reads it.
     */
    private DirectionsJSONParser parser;
    /**
     * Route origin. Only onLocationChanged sets it, so it stays null until a fix arrives, and
     * directions() then does nothing.
     */
    private LatLng mMarkerPointFrom;
    private LatLng mMarkerPointDest;
    private LinearLayout slider;
    private Button closeButton;
    private Button fullScreenButton;
    private LinearLayout mainView;
    /**
     * Marker whose info window was clicked last. Both context-menu actions act on it.
     */
    private Marker selectedMarker;
    private String markerTitle = "";
    /**
     * Holds the last directions table, which is also handed to the full-screen view. It stays
     * empty until a route is parsed.
     */
    private String directionsHTML = "";

    /**
     * Map centre read from the intent. It stays at 0,0 when no extra is given.
     */
    private double latitude;
    private double longitude;
    /**
     * Starts at 181, outside any valid latitude or longitude, until onLocationChanged stores a
     * real fix.
     */
    private double cLatitude;
    private double cLongitude;
    private float zoom;
    private String pin;

    /**
     * Every fix sets this flag to true and, when directionsItem is set, enables that item to
     * match.
     */
    private boolean directionItemsEnabled;
    private MenuItem directionsItem;

    private ArrayList<GooglePlace> googlePlaces;

    /**
     * Links each icon marker to its place. It is shared with ManticInfoWindowAdapter and read by
     * the details action. Markers added in onMapReady's fallback branch get no entry, so details
     * finds no place for them.
     */
    private HashMap<Marker,GooglePlace> markerMap;

    // polyline to display the selected route
    PolylineOptions lineOptions = null;
    Polyline polyline = null;

    /**
     * Defaults apply when the intent carries no extras: centre 0,0, city zoom and the plain pin
     * icon.
     */
    public ActivityTravelGuideMap() {
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.cLatitude = 181.0;
        this.cLongitude = 181.0;
        this.zoom = Enums.MapZoom.City.floatValue();
        this.pin = "plain_pin";
        this.directionItemsEnabled = false;
        this.markerMap = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "Map";
        theme = VersionTheme.currentTheme(getApplicationContext());

        // Passing the field as the default keeps the constructor's value when the extra is
        // missing.
        latitude = getIntent().getDoubleExtra("latitude", latitude);
        longitude = getIntent().getDoubleExtra("longitude", longitude);

        zoom = getIntent().getFloatExtra("zoom", zoom);
        // Places are taken once here and drawn later in onMapReady, after the map arrives.
        googlePlaces = AppController.sharedInstance().getGooglePlaces();

        setContentView(R.layout.activity_travel_guide_map);
        // Order matters. The layout must be set before findElements looks up views, and
        // configureElements attaches listeners to the buttons that findElements found.
        instantiateNavElements();
        findElements();
        configureElements(false);
        applyTheme();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (locationManager != null) {
            // Stops fixes while the activity is not visible. onRestart asks for them again.
            locationManager.removeUpdates(this);
        }

        if (progressIndicator != null) {
            stopProgress(TAG);
        }

        // The shared place list is cleared on every stop, not only when the activity finishes.
        AppController.sharedInstance().clearGooglePlaces();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The updates removed in onStop are requested again when the map comes back.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            // Uses the same 120000 ms interval and zero distance filter as configureElements.
            locationManager.requestLocationUpdates(provider, 120000, 0, this);
        }
    }

    @Override
    protected void findElements() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, which is where markers are drawn and the
        // camera is moved.
        mapFragment.getMapAsync(this);

        webView = (WebView) findViewById(R.id.webView);

        slider = (LinearLayout) findViewById(R.id.slider);
        closeButton = (Button) findViewById(R.id.closeButton);
        fullScreenButton = (Button) findViewById(R.id.fullScreenButton);
        mainView = (LinearLayout) findViewById(R.id.mainView);

        super.findElements();
    }

    @Override
    protected void configureElements(boolean isIntro) {
        super.configureElements(isIntro);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();

        String provider = locationManager.getBestProvider(criteria, true);
        // getBestProvider is asked only for enabled providers, so it is null when all are
        // disabled. The network provider's last fix is the fallback when this gives none.
        android.location.Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;

        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Seeding from the last known fix sets the route origin right away, so directions can work
        // before the first live update arrives.
        if (location != null) {
            onLocationChanged(location);
            directionItemsEnabled = true;
            if (directionsItem != null) {
                directionsItem.setEnabled(directionItemsEnabled);
            }
        }

        // Listen for location updates every two minutes
        if (provider != null) {
            // A minimum distance of 0 means time is the only filter on updates.
            locationManager.requestLocationUpdates(provider, 120000, 0, this);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides only the panel. The route polyline stays on the map.
                slider.setVisibility(android.view.View.GONE);
            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(ActivityTravelGuideMap.this, ActivityHTML.class);
                // Passes whatever table is current. Before any route loads, this is the empty
                // string.
                nextScreen.putExtra("html", directionsHTML);
                nextScreen.putExtra("title", mTitle);
                startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
            }
        });


        // The menu is registered on mainView and opened from code when an info window is clicked,
        // not by a long press on a marker.
        registerForContextMenu(mainView);
    }

    private void applyTheme() {
        if (theme == null) {

        } else {

        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap = googleMap;
        // The adapter gets markerMap so it can look up the place behind each marker.
        mGoogleMap.setInfoWindowAdapter(new ManticInfoWindowAdapter(this, markerMap));
        mGoogleMap.setOnInfoWindowClickListener(mapListener);


        if (googlePlaces != null) {
            int count = 0;
            for (GooglePlace googlePlace : googlePlaces) {
                // Only the first ten places get markers. The loop still walks the rest, but count
                // stays at ten, so with 15 places, 10 markers are drawn.
                if (count < 10) {
                    count++;
                    try {
                        int iden = 0;
                        // The icon name is the place type plus "_pin"; for example, type "cafe"
                        // looks up drawable "cafe_pin". An empty type uses the pin field instead.
                        // getIdentifier returns 0 when no drawable matches.
                        if (googlePlace.getPlaceType().length() > 0) {
                            iden = this.getResources().getIdentifier(googlePlace.getPlaceType() + "_pin", "drawable", this.getPackageName());
                        } else {
                            iden = this.getResources().getIdentifier(pin, "drawable", this.getPackageName());
                        }
                        Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(googlePlace.getLatitude(), googlePlace.getLongitude()))
                                .title(googlePlace.getName())
                                .icon(BitmapDescriptorFactory.fromResource(iden)));

                        markerMap.put(marker, googlePlace);
                    } catch (Exception e) {
                        // If building the icon marker throws, a marker with the default icon is
                        // added instead, and it is left out of markerMap.
                        mGoogleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(googlePlace.getLatitude(), googlePlace.getLongitude()))
                                .title(googlePlace.getName()));
                    }
                }
            }

        }

        // Centres on the point from the intent, not on the device's location.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        mGoogleMap.setMyLocationEnabled(true);

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
            }
        });

    }

    private GoogleMap.OnInfoWindowClickListener mapListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // when the info window is clicked, save the marker and open the context menu
            selectedMarker = marker;
            openContextMenu(mainView);
        }
    };


    /**
     * Needs both a location fix and a destination. With either missing, nothing is fetched and no
     * message is shown.
     */
    public void directions(LatLng dest) {

        if (mMarkerPointFrom != null && dest != null) {

            // Getting URL to the Google Directions API
            String url = getDirectionsUrl(mMarkerPointFrom, dest);
            if (url != null) {
                DownloadTask downloadTask = new DownloadTask();

                // Start downloading json data from Google Directions API
                downloadTask.execute(url);

            }
        }
    }


    /**
     * Runs the download off the main thread. onPostExecute then starts a second task for parsing,
     * so the JSON is also parsed off the main thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            String data = "";

            try {
                // Any failure is swallowed, and the empty string goes on to ParserTask.
                data = downloadUrl(url[0]);
            } catch (Exception e) {

            }

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ParserTask parserTask = new ParserTask();

            parserTask.execute(result);

        }
    }



    /**
     * Reads the whole response body and joins the lines without separators, which JSON tolerates.
     * Errors inside the try are caught and give "". Only closing the stream in finally can throw.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            // No charset is given, so the platform's default charset decodes the response.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
        } finally {
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }



    /**
     * The returned string is always "success" and is ignored. onPostExecute decides what to draw
     * by checking whether parser is set.
     */
    private class ParserTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... jsonData) {

            try {
                // The previous run's parser is dropped first. If the download returned "" and
                // JSONObject throws, parser stays null and onPostExecute draws nothing.
                parser = null;
                JSONObject jObject = new JSONObject(jsonData[0]);
                parser = new DirectionsJSONParser();

                parser.parse(jObject);

            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {

            if (parser != null) {


                // Fill sliding panel with directions for the selected destination...

                JSONArray legs = parser.getjLegs();
                if (legs != null) {
                    // The panel is shown as soon as any leg is readable. htmlForLegs renders every
                    // leg into a single table.
                    for (int l = 0; l < legs.length(); l++) {
                        JSONObject leg = null;
                        try {
                            leg = legs.getJSONObject(l);
                        } catch (JSONException e) {
                        }

                        if (leg != null) {
                            slider.setVisibility(android.view.View.VISIBLE);
                            directionsHTML = htmlForLegs(legs);
                            // loadData shows the table inline, with no base URL.
                            webView.loadData(directionsHTML, "text/html", "utf-8");
                        }

                    }
                }


                // Display the new route on the map...

                String encodedRoute = parser.getEncodedRoute();
                if (encodedRoute != null) {
                    // PolyUtil.decode turns the Google encoded-polyline string into the list of
                    // points along the route.
                    List<LatLng> polys = PolyUtil.decode(encodedRoute);
                    if (polys != null) {
                        // Removing the previous line keeps only one route on the map at a time.
                        if (polyline != null) {
                            polyline.remove();
                        }

                        // Adding all the points in the route to LineOptions
                        lineOptions = new PolylineOptions();
                        lineOptions.addAll(polys);
                        // Width is given in screen pixels.
                        lineOptions.width(4);
                        lineOptions.color(Color.BLUE);

                        // Drawing the route polyline on the Google Map
                        polyline = mGoogleMap.addPolyline(lineOptions);
                    }
                }
            }
        }
    }


    /**
     * Builds a three-column table. Each leg gets a row with its start address spanning all
     * columns, then one row per step with the step's instruction markup, distance text and
     * duration text, then a row with the end address and the leg's total distance and duration.
     * For example, one leg with two steps gives four rows. Unreadable legs or steps are skipped,
     * missing keys become "", and null legs give an empty table.
     */
    private String htmlForLegs(JSONArray legs) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body><table>");

        if (legs != null) {
            for (int i = 0; i < legs.length(); i++) {
                JSONObject leg = null;
                try {
                    leg = legs.getJSONObject(i);
                } catch (JSONException e) {
                }
                if (leg != null) {
                    String startAddress = Utils.getStringFromJSON(leg, "start_address", "");
                    sb.append("<tr><td style=\"padding:5pt\" colspan=\"3\">"); sb.append(startAddress); sb.append("</td></tr>");

                    JSONArray steps = Utils.getArrayFromJSON(leg, "steps");
                    if (steps != null) {
                        for (int s = 0; s < steps.length(); s++) {
                            JSONObject step = null;
                            try {
                                step = steps.getJSONObject(s);
                            } catch (JSONException e) {
                            }

                            if (step != null) {
                                sb.append("<tr>");
                                    // html_instructions is inserted as markup, so its tags render
                                    // in the WebView.
                                    sb.append("<td style=\"padding:5pt\">"); sb.append(Utils.getStringFromJSON(step, "html_instructions", "")); sb.append("</td>");
                                    sb.append("<td style=\"padding:5pt\">");
                                        JSONObject distance = Utils.getObjectFromJSON(step, "distance");
                                        if (distance != null) {
                                            sb.append(Utils.getStringFromJSON(distance, "text", ""));
                                        }
                                    sb.append("</td>");
                                    sb.append("<td style=\"padding:5pt\">");
                                        JSONObject duration = Utils.getObjectFromJSON(step, "duration");
                                        if (duration != null) {
                                            sb.append(Utils.getStringFromJSON(duration, "text", ""));
                                        }
                                    sb.append("</td>");
                                sb.append("</tr>");
                            }
                        }
                    }

                    String endAddress = Utils.getStringFromJSON(leg, "end_address", "");
                    sb.append("<tr><td style=\"padding:5pt\" >"); sb.append(endAddress); sb.append("</td>");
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


    // Drops a plain marker at the given point
    private void drawMarker(LatLng point) {

        // Creating an instance of MarkerOptions
        MarkerOptions markerOptions = new MarkerOptions();

        // Setting latitude and longitude for the marker
        markerOptions.position(point);

        // Adding marker on the Google Map
        mGoogleMap.addMarker(markerOptions);
    }

    /**
     * The query starts with the API key and the preferred units from VersionSettings and a fixed
     * driving mode, then adds origin, destination and sensor=false. Coordinates use Java's default
     * double-to-string form, so latitude 48.85 appears as "48.85".
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {

        if (origin != null && dest != null) {
            // Origin of route
            String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

            // Destination of route
            String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

            // Sensor enabled
            String sensor = "sensor=false";

            // Building the parameters to the web service
            String parameters = str_origin + "&" + str_dest + "&" + sensor;

            // Output format
            String output = "json";

            // Building the url to the web service


            return Constants.GOOGLE_API_HOST + "/maps/api/directions/" + output + "?&key=" + VersionSettings.sharedInstance(getApplicationContext()).getGoogleBrowserKey() + "&mode=driving&units=" +
                    VersionSettings.sharedInstance(getApplicationContext()).getPreferredDistanceUnits() + "&" + parameters;
        } else {
            // directions() checks for this null and skips the download.
            return null;
        }
    }



    /**
     * Each fix replaces the route origin. It does not move the camera or redraw an existing route.
     */
    public void onLocationChanged(Location location) {

        cLatitude = location.getLatitude();
        cLongitude = location.getLongitude();

        LatLng point = new LatLng(cLatitude, cLongitude);
        mMarkerPointFrom = point;
        directionItemsEnabled = true;
        if (directionsItem != null) {
            directionsItem.setEnabled(directionItemsEnabled);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }


    /**
     * These ids are given to the menu items, but onContextItemSelected matches items by their
     * title instead.
     */
    private final static int DETAILS = Menu.FIRST;
    private final static int DIRECTIONS = Menu.FIRST + 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("Select an option");
        menu.add(0, DETAILS, 0, getString(R.string.button_Details));
        menu.add(0, DIRECTIONS, 0, getString(R.string.title_Directions));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Selection is matched on the item's title text, not its id. Titles that match neither
        // entry return false and fall through to default handling.
        if (getString(R.string.button_Details).contentEquals(item.getTitle())) {
            // get the selected marker
            if (selectedMarker != null) {
                // retrieve the selected place from the marker
                GooglePlace gp = markerMap.get(selectedMarker);

                // use the place_id to fetch details from Google
                if ((gp != null) && (gp.getPlace_id() != null)) {
                    // The progress indicator started here is stopped when detailsHandler gets
                    // the answer.
                    startProgress(TAG);
                    Toast.makeText(this, "loading details", Toast.LENGTH_SHORT).show();
                    // The fetch reports back through detailsHandler, which stops the progress
                    // indicator.
                    GoogleDataProviderFetchDetails gdpfd = new GoogleDataProviderFetchDetails(gp.getPlace_id(), detailsHandler);
                    gdpfd.start();
                }
            }
        } else if (getString(R.string.title_Directions).contentEquals(item.getTitle())) {
            if (selectedMarker != null) {
                // The route runs from the latest fix to the marker's position, not to the place's
                // stored coordinates.
                directions(selectedMarker.getPosition());

            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Created without a Looper, so it is bound to the thread that builds the activity. Its
     * messages are therefore handled on the UI thread, where starting an activity is allowed.
     */
    private Handler detailsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any answer ends the progress. Only message code 1 with a jsonKey opens the place
            // screen; any other message is ignored.
            stopProgress(TAG);
            if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
                // The key is passed on unchanged. ActivityGooglePlace receives it under the same
                // extra name.
                String jsonKey = msg.getData().getString("jsonKey");
                if (jsonKey != null) {
                    Intent nextScreen = new Intent(ActivityTravelGuideMap.this, ActivityGooglePlace.class);
                    nextScreen.putExtra("jsonKey", jsonKey);
                    startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                }
            }
        }

    };
}
