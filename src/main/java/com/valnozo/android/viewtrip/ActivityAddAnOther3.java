/*
 * Collects name, address, telephone, reference and details text for the itinerary item being built
 * and stores it in the shared trip data before opening the trip summary. onCreate reads the trip
 * and type extras and sets the theme and layout. It then finds the views, wires the Next button,
 * and applies labels and colours, in that order. On Next, the fields are merged into the last
 * entry of the items list in AppController's tripToAdd map, or into a new entry when the list is
 * empty. The map is then stored back so that the summary screen can read it.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityAddAnOther3 extends ManticActivity {
	private static final String TAG = "ActivityAddAnOther3";
	
	boolean isEditNotAdd = false;
	long tripId = -1;
	String type, tripName;
	
	private ScrollView scrollView;
	private TextView nameLabel, detailsLabel, addressLabel, phoneLabel, refLabel;
	private EditText nameField, addressField, phoneField, refField, detailsField;
	private Button nextButton;
	private LinearLayout mainLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The theme is read before the layout and used by applyTheme; a null theme leaves the
		// layout's own colours.
		theme = VersionTheme.currentTheme(getApplicationContext());
		
		// These extras are only forwarded to the summary screen; type also selects the title and
		// the label strings.
		isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
		tripId = getIntent().getLongExtra("tripId", -1);
		type = getIntent().getStringExtra("type");
		tripName = getIntent().getStringExtra("tripName");
		mTitle = "Add "+AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
		
		setContentView(R.layout.activity_add_another_3);
		
		instantiateNavElements();
		
		//populate the interface elements
		findElements();
		// findElements must run first, because the click listener and the apply methods use the
		// fields it sets.
		configureElements(false);
		applyStrings();
		applyTheme();
		
	}
	
	
	@Override
	protected void onStop(){
		super.onStop();
		
		if (progressIndicator != null) 
			stopProgress(TAG);
	}
	
	@Override
	protected void findElements(){
		nameLabel = (TextView)findViewById(R.id.nameLabel);
		nameField = (EditText)findViewById(R.id.nameField);
		addressLabel = (TextView)findViewById(R.id.addressLabel);
		addressField = (EditText)findViewById(R.id.addressField);
		phoneLabel = (TextView)findViewById(R.id.phoneLabel);
		phoneField = (EditText)findViewById(R.id.phoneField);
		refLabel = (TextView)findViewById(R.id.refLabel);
		refField = (EditText)findViewById(R.id.refField);
		detailsLabel = (TextView)findViewById(R.id.detailsLabel);
		detailsField = (EditText)findViewById(R.id.detailsField);
		nextButton = (Button)findViewById(R.id.nextButton);
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean isIntro){
		super.configureElements(isIntro);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//set the text
            	HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
        		// With no trip under construction, a new map is seeded with the trip id and name
        		// and stored on AppController below.
        		if (tripToAdd == null) {
        			tripToAdd = new HashMap<String, Object>();
        			tripToAdd.put("tripId", new Long(tripId));
        			tripToAdd.put("tripName", tripName);            			
        		}        		        		
        		ArrayList<HashMap<String,String>> items = (ArrayList<HashMap<String, String>>)tripToAdd.get("items");
        		if (items == null)
        			items = new ArrayList<HashMap<String,String>>();
        		// With two items, which is 1, and the text is merged into the second item, which
        		// keeps keys set by earlier steps such as endDateServer. With no items, which is
        		// -1.
        		int which = items.size();
        		which --;
        		HashMap<String, String> currentItem = null;
        		if (which > -1 && which < items.size()) {
        			currentItem = items.get(which);        			
        		}             		
    			// This also covers a null entry at the last index, which is then replaced by the
    			// new map.
    			if (currentItem == null) {
    				currentItem = new HashMap<String, String>();
    			}
    			if (currentItem != null) {
    				//add the additional info
    				if (nameField.getText() != null) { currentItem.put("name", nameField.getText().toString()); }
    				if (addressField.getText() != null) { currentItem.put("address", addressField.getText().toString()); }
    				if (phoneField.getText() != null) { currentItem.put("telephone", phoneField.getText().toString()); }
    				if (refField.getText() != null) { currentItem.put("reference", refField.getText().toString()); }
    				if (detailsField.getText() != null) { currentItem.put("details", detailsField.getText().toString()); }
    				
    				// which is -1 only when the list was empty, so the new map is appended as the
    				// first item.
    				if (which > -1) {//replace
    					items.set(which, currentItem);
    				} else {
						items.add(currentItem);	//add
					}
    			}        			
        		// Stored back because the map and the list may both have been created in this
        		// handler.
        		tripToAdd.put("items", items);
        		AppController.sharedInstance().tripToAdd = tripToAdd;
        		
        		// Every item type that reaches this screen goes on to the same summary screen.
        		Intent nextScreen = new Intent(ActivityAddAnOther3.this, ActivityAddATripSummary.class);
        		nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
        		nextScreen.putExtra("tripId", tripId);
        		nextScreen.putExtra("type", type);
        		nextScreen.putExtra("tripName", tripName);
        		startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
            }
        });
	}
	
	private void applyTheme() {
		if (theme != null) {
			nameLabel.setTextColor(theme.getTextColorForFormLabels());
			addressLabel.setTextColor(theme.getTextColorForFormLabels());
			phoneLabel.setTextColor(theme.getTextColorForFormLabels());
			refLabel.setTextColor(theme.getTextColorForFormLabels());
			detailsLabel.setTextColor(theme.getTextColorForFormLabels());
		}
	}
	
	private void applyStrings() {
		String nameString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Name", getApplicationContext());
		String addressString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Address", getApplicationContext());
		String phoneString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Telephone", getApplicationContext());
		String refString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Reference", getApplicationContext());
		String detailsString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Details", getApplicationContext());
		// A label keeps its layout text when the lookup returns null or an empty string.
		if (nameString != null && nameString.length() > 0) nameLabel.setText(nameString);
		if (addressString != null && addressString.length() > 0) addressLabel.setText(addressString);
		if (phoneString != null && phoneString.length() > 0) phoneLabel.setText(phoneString);
		if (refString != null && refString.length() > 0) refLabel.setText(refString);
		if (detailsString != null && detailsString.length() > 0) detailsLabel.setText(detailsString);
	}
}
