/*
 * Home screen of four buttons, each driven by one entry of a JSON "quadrats" array from
 * AppController: entry n gives buttonN its title and action. onCreate loads the array, sizes and
 * labels the buttons, shows a saved-data notice when the launching intent asks, starts push
 * registration when needed, and clears the in-trip flag. A click passes through ButtonHandler to
 * handleButtonClick, which reads that entry's action for commitAction. commitAction opens the trip
 * list, the agency guide, a URL, or hands the action to navigateTo. An agency guide that is not
 * yet available is loaded in the background, and agencyGuideHandler opens it once loading
 * finishes.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFourSquares extends ManticActivity {
  private static String TAG = "ActivityFourSquares";
	private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Bundle passedBundle;
    private JSONArray quadrats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.title_Welcome);
        setContentView(R.layout.activity_foursquares);
        
        // Must be loaded before configureElements, which reads every button title from it.
        quadrats = AppController.sharedInstance().quadrats();
        
        theme = VersionTheme.currentIntroTheme(getApplicationContext());

        instantiateNavElements();
        findElements();
        
        // Only brand 6 with sub-brand 2 configures the screen with isIntro false; every other
        // combination uses true.
        boolean isIntro = true;
        
        if((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 2))
        {
        	isIntro = false;
        }
        
        configureElements(isIntro);
		
        // -1 is the fallback when the launching intent carries no "msg" extra, so no notice is
        // shown.
        int msg = getIntent().getIntExtra("msg", -1);
		
        if (msg == Constants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE) {
        	Utils.displayCantConnectSavedDataMessage(this);
        }
        
        String firstUse = Utils.getStringPreference(Constants.ST_FIRST_USE, this);
        String c2dmKey = AppController.sharedInstance().getMC2dmKey();
        
        // Runs when either marker is absent: first launch, or no stored key. The flag is written
        // even without Play Services, so later launches re-enter only while the key is still null.
        if ((firstUse == null) || (c2dmKey == null)) {
            //check to see if we're running on a device with Google Play Services support
            if (Utils.checkPlayServices(this)) {
                
                // Start IntentService to register this application with GCM.
                Intent mGRS = new Intent(this, ManticGcmRegistrationService.class);
                startService(mGRS);
            }
            Utils.setStringPreference(Constants.ST_FIRST_USE, this, "true");
        }
        
        AppController.sharedInstance().setInTrip(false);
        

    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	if(progressIndicator != null){
    		stopProgress(TAG);
    	}
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	//the user has navigated back to the four-squares page
    	// so the global trip object should be null
    	AppController.sharedInstance().setInTrip(false);
    	
    	instantiateNavElements();
    	//and we have to "reset" the state of the buttons, so they aren't left in "pressed" state
    	button0.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
    	button1.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
    	button2.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
    	button3.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
    }


    @Override
	protected void findElements() {
    	button0 = (Button) findViewById(R.id.button0);
    	button1 = (Button) findViewById(R.id.button1);
    	button2 = (Button) findViewById(R.id.button2);
    	button3 = (Button) findViewById(R.id.button3);
    	
    	super.findElements();
	}
    
    @Override
    protected void configureElements(boolean isIntro){
    	super.configureElements(isIntro);
    	
		// Half the screen in each direction less 30, giving a two-by-two grid; for example a 360
		// by 640 dp screen gives 150 by 290, truncated by the int casts below.
		float buttonWidth = Measurements.sharedInstance(getApplicationContext()).getScreenWidthDP()/2.0f - 30;
		float buttonHeight = Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP()/2.0f - 30;

		button0.setClickable(true);
		// Every button gets its own ButtonHandler, but all of them call handleButtonClick, which
		// tells the buttons apart by comparing the view.
		button0.setOnClickListener(new ButtonHandler());
		button0.setWidth((int) buttonWidth);
		button0.setHeight((int)buttonHeight);
		
		button1.setClickable(true);
		button1.setOnClickListener(new ButtonHandler());
		button1.setWidth((int) buttonWidth);
		button1.setHeight((int)buttonHeight);
		
		button2.setClickable(true);
		button2.setOnClickListener(new ButtonHandler());
		button2.setWidth((int) buttonWidth);
		button2.setHeight((int)buttonHeight);
		
		button3.setClickable(true);
		button3.setOnClickListener(new ButtonHandler());
		button3.setWidth((int) buttonWidth);
		button3.setHeight((int)buttonHeight);
		
				
		// Brand 9 with sub-brand 0 or 1 shows the same titles upper-cased.
		if(((VersionConstants.sharedinstance().brand() == 9) && (VersionConstants.sharedinstance().subBrand() == 0)) ||
				((VersionConstants.sharedinstance().brand() == 9) && (VersionConstants.sharedinstance().subBrand() == 1)))
		{
			button0.setText(getTitleFromQuadrat(0).toUpperCase());
			button1.setText(getTitleFromQuadrat(1).toUpperCase());
			button2.setText(getTitleFromQuadrat(2).toUpperCase());
			button3.setText(getTitleFromQuadrat(3).toUpperCase());
		} else {
			button0.setText(getTitleFromQuadrat(0));
			button1.setText(getTitleFromQuadrat(1));
			button2.setText(getTitleFromQuadrat(2));
			button3.setText(getTitleFromQuadrat(3));
		}
    }
    
    /**
     * Returns "" when the array has no entry at this index, or when "title" or "action" is missing
     * (the JSONException is logged). A LAST_TRIP entry with no last viewed trip (id -1) shows the
     * Terms title instead.
     */
    private String getTitleFromQuadrat(int which) {
    	String t = "";
    	try {
    		if (quadrats.length() > which) {
				JSONObject q = quadrats.getJSONObject(which);
				String title = q.getString("title");
				
				String act = q.getString("action");
				if (act.equals("LAST_TRIP") && AppController.sharedInstance().getLastViewedTripId() == -1) {
					// sub out generic message
					title = getString(R.string.title_Terms);
				}
				t = title;
    		} 
    	} catch (JSONException e) {
			Utils.error(TAG, "", e);
		}
    	return t;
    }
    
    /**
     * Uses the same LAST_TRIP test as getTitleFromQuadrat, so a button labelled Terms also acts as
     * "TERMS"; a missing entry or key yields "".
     */
    private String getActionFromQuadrat(int which) {
    	String t = "";
    	try {
    		if (quadrats.length() > which) {
				JSONObject q = quadrats.getJSONObject(which);
				t = q.getString("action");
				if (t.equals("LAST_TRIP") && AppController.sharedInstance().getLastViewedTripId() == -1) {
					// sub out generic action
					t = "TERMS";
				}
    		}
    	} catch (JSONException e) {
			Utils.error(TAG, "", e);
		}
    	return t;
    }

    private void handleButtonClick(View v)
    {
    	if(v.equals(button0)){
    		commitAction(0, getActionFromQuadrat(0));
    		button0.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        }
        else if(v.equals(button1)){
    		commitAction(1, getActionFromQuadrat(1));
    		button1.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        }
        else if(v.equals(button2)){
    		commitAction(2, getActionFromQuadrat(2));
    		button2.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        }
        else if(v.equals(button3)){
    		commitAction(3, getActionFromQuadrat(3));
    		button3.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
        }
    }
    
    /**
     * which is the quadrat index and page is its action string; quadrat stays null when the index
     * is out of range or cannot be read, and only the CustomUrl and Url branches use it.
     */
    private void commitAction(int which, String page) {
    	JSONObject quadrat = null;
    	if (quadrats.length() > which) {
    		try {
				quadrat = quadrats.getJSONObject(which);
			} catch (JSONException e) {
				Utils.error(TAG, "", e);
			}
    	}

    	// Actions are matched against Enums.Page raw values; any string matching none of the four
    	// is passed to navigateTo.
    	if (page.equals(Enums.Page.Trips.rawValue())) {
    		startProgress(TAG);
    		Intent nextScreen = new Intent (ActivityFourSquares.this, ActivityTripList.class);
        	startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    	} else if (page.equals(Enums.Page.TravelAgentGuide.rawValue())) {
    		String code = getString(R.string.defaultAgencyCode);
    		if (code != null) {
    			// A null from agencyGuideJSON means the guide for this code is not yet available,
    			// so it is loaded first and agencyGuideHandler opens the guide; otherwise the
    			// guide screen opens at once.
    			if (AppController.sharedInstance().agencyGuideJSON(code, true) == null) {
    				DataManagerLoadAgencyGuide dmlag = new DataManagerLoadAgencyGuide(this, this.agencyGuideHandler, 
    						getApplicationContext(), code);
    				
    				startProgress(TAG);
    				dmlag.start();
    			} else {
    				Intent nextScreen = new Intent (ActivityFourSquares.this, ActivityAgencyGuide1.class);
                    nextScreen.putExtra("code", code);
                    startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    			}
    		}
    	} else if (page.equals(Enums.Page.CustomUrl.rawValue())) {
    		try {
    			// A custom URL entry uses "url2" and "failureText", both handed to
    			// startExternalActivity; a missing key is logged and nothing opens.
    			String urlString = quadrat.getString("url2");
    			String failureString = quadrat.getString("failureText");
    			startExternalActivity(getApplicationContext(), urlString, failureString);
    		} catch (Exception e) {
    			Utils.error(TAG, "", e);
    		}
    	} else if (page.equals(Enums.Page.Url.rawValue())) {
    		try {
				String urlString = quadrat.getString("url");
				String title = quadrat.getString("title");
			
				Intent nextScreen = new Intent(this, ActivityURL.class);
				nextScreen.putExtra("url", urlString);
				if (title != null) nextScreen.putExtra("title", title);
				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    		} catch (JSONException e) {
    			Utils.error(TAG, "", e);
    		}
    	} else {
    		navigateTo(page);
    	}
    }
    
    private class ButtonHandler implements View.OnClickListener
    {
		@Override
		public void onClick(View v) {
			handleButtonClick(v);
		}
    }
    
    /**
     * Finishes the agency guide load started in commitAction; progress is cleared first. No
     * results is reported with the same can't-connect message as a connection failure. Any other
     * what value counts as success and opens the guide for the "code" in the data.
     */
    private final Handler agencyGuideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                stopProgress(TAG);
                
                if(msg.what == Constants.MESSAGE_DISPLAY_ERROR){
                        Utils.displayErrorMessage(ActivityFourSquares.this, msg.getData().getString("error"));
                }
                else if(msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT){
                        Utils.displayCantConnectMessage(ActivityFourSquares.this);	
                }
                else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
                        Utils.displayCantConnectMessage(ActivityFourSquares.this);
                }
                else {
                        //success
                	String code = msg.getData().getString("code");
                    Intent nextScreen = new Intent (ActivityFourSquares.this, ActivityAgencyGuide1.class);
                    nextScreen.putExtra("code", code);
                    startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                }
        }
	};

}
