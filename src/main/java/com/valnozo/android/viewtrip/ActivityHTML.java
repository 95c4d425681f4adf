/*
 * Shows an HTML string passed in the intent inside a WebView, after putting the theme's CSS in
 * place of a marker in the HTML. When latitude and longitude extras are passed, an action-bar item
 * opens the map at that point. In offline mode, link taps show a message instead of loading.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityHTML extends ManticActivity {
	
	private static final String TAG = "ActivityHTML";

	private String html;
	private String mapName;
	private String type;
	private double latitude = 181;
	private double longitude = 181;
	private WebView webView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//super
		mTitle = getIntent().getStringExtra("title");
		if(mTitle == null) {
			mTitle = "";
		}
		
		html = getIntent().getStringExtra("html");
		theme = VersionTheme.currentTheme(getApplicationContext());
		if (html != null && theme != null) {
			// The CSS marker is replaced only when both the HTML and the theme are present.
			html = html.replace("<!—CSS—>", theme.css());
		}
		final String theMapName = getIntent().getStringExtra("mapName");
		if(theMapName != null) {
			mapName = theMapName;
		}		
		final String theType = getIntent().getStringExtra("type");
		if(theType != null) {
			type = theType;
		}
		
		// Absent extras keep the 181 sentinel, which keeps the map item out of the menu.
		latitude = getIntent().getDoubleExtra("latitude", latitude);
		longitude = getIntent().getDoubleExtra("longitude", longitude);
		
		//show
		setContentView(R.layout.activity_html);
		
		//super
		instantiateNavElements();
		// setUpWebView runs last, because it needs webView bound by findElements.
		findElements();
		configureElements(false);
		setUpWebView();
	}
	
	 @Override
	protected void onStop() {
	       super.onStop();
	       if (progressIndicator != null) {
	    	   stopProgress(TAG);
	       }
	 }
    
    //super
 	protected void findElements() {
     	
 		webView = (WebView) findViewById(R.id.webView);
 		
 		//super last
		super.findElements();
     }
     
     //super
 	protected void configureElements(boolean isIntro) {
     		
		super.configureElements(isIntro);
				
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
 	}
 	
 	private void setUpWebView() {
 		if (html != null) {
 			// Relative links and images in the HTML resolve against the app's assets folder.
 			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
 		}
 		if (AppController.sharedInstance().offlineMode()) {
 			webView.setWebViewClient(new WebViewClient() {
 			    @Override
 			    public boolean shouldOverrideUrlLoading(WebView view, String url)
 			    {
 			    	Utils.displayQuickMessage(ActivityHTML.this, getString(R.string.explanation_offline_mode_2));
 			    	// Returning true cancels the navigation, so no link loads offline; outside
 			    	// offline mode no client is set and links load normally.
 			    	return true;
 			    }
 			});
 		}
 		
 	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean success;

		// The map item is added only when both coordinates came from the intent.
		if (latitude < 181 && longitude < 181)
		{
		
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.html_menu, menu);
		
			//super
			super.onCreateOptionsMenu(menu);
		
			// The result is true whatever the superclass returns.
			success = true;
		} else {
			//super only
			success = super.onCreateOptionsMenu(menu);			
		}
		
		return success;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success;

    	if (item.getItemId() == R.id.action_map) {
    		Intent nextScreen = new Intent(ActivityHTML.this, ActivityMap.class);
			nextScreen.putExtra("latitude", latitude);
			nextScreen.putExtra("longitude", longitude);					
			nextScreen.putExtra("markerTitle", mapName);
			if (type != null)
			{
				// Flights and hotels both use the airport zoom level; any other type opens the map
				// with no zoom or pin extra.
				if (type.equals("flight")) {
					nextScreen.putExtra("zoom", Enums.MapZoom.Airport.floatValue());
					nextScreen.putExtra("pin", "airport_pin");
				} else if (type.equals("hotel")) {
					nextScreen.putExtra("zoom", Enums.MapZoom.Airport.floatValue());
					nextScreen.putExtra("pin", "hotel_pin");
				}	
			}
			
			startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

			success = true;
    	} else {
    		//super
    		success = super.onOptionsItemSelected(item);
    	}

    	return success;
	}
}
