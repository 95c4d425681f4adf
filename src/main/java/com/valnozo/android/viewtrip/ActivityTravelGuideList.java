/*
 * Shows the places held by AppController as a list and, when a row is tapped, fetches that place's
 * details and opens the place screen. onCreate reads the place list before the views are built.
 * populateList turns each place into one row map in the same order, so a row's position indexes
 * googlePlaces directly. A tap starts GoogleDataProviderFetchDetails with detailsHandler, which
 * ends the progress and passes the reply's jsonKey on to ActivityGooglePlace.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityTravelGuideList extends ManticActivity {

	private static final String TAG = "ActivityTravelGuideList"; // for debugging (if needed)
	
	// interface objects
	private LinearLayout mainLayout;
	private ManticListView listView;
	
	// data
	private ArrayList<GooglePlace> googlePlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Travel_guide);
        theme = VersionTheme.currentTheme(getApplicationContext());
        
        // Read before configureElements, which builds the rows from it.
        googlePlaces = AppController.sharedInstance().getGooglePlaces();
        
        setContentView(R.layout.activity_travel_guide_list);
        
        instantiateNavElements();

          findElements();
          configureElements(false);
          applyTheme();

    }

    protected void onStop(){
        super.onStop();
        if (progressIndicator != null){
            stopProgress(TAG);
        }
    }

    @Override
    protected void findElements(){
        // not instantiateNavELements
        
        listView = (ManticListView) findViewById(R.id.listView);
        
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        
        super.findElements();
    }

    // interface config
    @Override
    protected void configureElements(boolean isIntro){
        super.configureElements(isIntro);

        // LISTVIEW
        if (theme.getSeparatorColor() != VersionTheme.nullColor){
            listView.setDivider(new ColorDrawable(theme.getSeparatorColor()));
            listView.setDividerHeight(2);
        } else {
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            listView.setDividerHeight(0);
        }
        
        ArrayList<HashMap<String,String>> list = populateList();
        
        // The from keys and view ids pair up by position, e.g. the titleText value of each row map
        // goes to R.id.titleText.
        ManticAdapterWithImage adapter = new ManticAdapterWithImage(
              getApplicationContext(), list, R.layout.listrow_google_place, 
              new String[] {"ratingImage", "pinImage", "titleText", "detailText"}, 
              new int[]{R.id.ratingImage, R.id.pinImage, R.id.titleText, R.id.detailText}, 
              this,
              theme);
        
        if (theme.getBackgroundImageNameForStandardScreen() != null){
            adapter.setHeaderStyle(1);
        }
        
        listView.setAdapter(adapter);
        listView.setResizeToFullHeight(false);
        adapter.setIconTintColor(1);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
                // Guards against a null list, a position past its end, a null place or a place
                // with no id, in which case the tap starts nothing.
                if (googlePlaces == null) return;
                if (position >= googlePlaces.size()) return;
                
                GooglePlace gp = googlePlaces.get(position);
                if (gp == null) return;
                if (gp.getPlace_id() == null) return;
                
                startProgress(TAG);
                Toast.makeText(ActivityTravelGuideList.this, "loading details", Toast.LENGTH_SHORT).show();
                GoogleDataProviderFetchDetails gdpfd = new GoogleDataProviderFetchDetails(gp.getPlace_id(), detailsHandler);
                gdpfd.start();
                
            }
        });

        

    }

    // GOOGLE PLACES
    private ArrayList<HashMap<String,String>> populateList(){
        // Builds one map per place in list order, with empty strings for a missing name or
        // vicinity so each row always has text.
        ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
        
        if (googlePlaces == null || googlePlaces.isEmpty()) { return list; }
        
        for(GooglePlace gp : googlePlaces){
            HashMap<String,String> map = new HashMap<String,String>();
            
            if (gp.getName() != null){
                map.put("titleText", gp.getName());
            } else {
                map.put("titleText", "");
            }
            
            if (gp.getVicinity() != null){
                map.put("detailText", gp.getVicinity());
            } else {
                map.put("detailText", "");
            }
            
            // Ratings are rounded to a whole number, e.g. 3.6 gives rating_4 and 3.4 gives
            // rating_3; a rating of -1 or less gives rating_none.
            String ratingString = "none";
            double rating = gp.getUserRating();
            if (rating >-1){
            	long ratingLong = Math.round(rating);
            	ratingString = ratingLong + "";
            }
            ratingString = "rating_" + ratingString;
            map.put("ratingImage", ratingString);
            
            // A place without a type gets no pinImage key, unlike the other three keys, which
            // every row has.
            if (gp.getPlaceType() != null){
                map.put("pinImage", gp.getPlaceType() + "_pin");
            }
            
            list.add(map);
        }
        
        return list;
    }

    // THEME
    private void applyTheme(){
        if (theme != null){
        }
    }

    
    private Handler detailsHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every answer ends the progress; only code 1 is handled further. The next screen gets
            // the jsonKey string, not the place data.
            stopProgress(TAG);
            if (msg.what == Constants.MESSAGE_WHAT_SUCCESS){//agent done
                String jsonKey = msg.getData().getString("jsonKey");
                if (jsonKey != null){
                    // Only a success reply with a non-null jsonKey opens the place screen; every
                    // other reply just ends the progress.
                    Intent nextScreen = new Intent(ActivityTravelGuideList.this, ActivityGooglePlace.class);
                    nextScreen.putExtra("jsonKey", jsonKey);
                    startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);      
                }
            }
        }
    };

}
