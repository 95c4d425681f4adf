/*
 * Collects a train itinerary item's name, from, to, reference and details text and stores it in
 * the trip map held by the shared AppController, then opens the trip summary screen. onCreate
 * reads the trip id, item type and trip name from the launching intent, then finds the views,
 * wires the next button, and sets the label texts and colours. The next button's handler creates
 * the shared trip map if there is none. It writes the field values into the last entry of its
 * "items" list, or into a new entry when the list is empty, and forwards the same intent extras to
 * ActivityAddATripSummary.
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

public class ActivityAddAnOther3Train extends ManticActivity {

	private static final String TAG = "ActivityAddAnOther3Train";
	
	//data
	boolean isEditNotAdd = false;
	/**
	 * -1 is the default when the intent carries no "tripId"; the value is stored into a newly made
	 * trip map and forwarded unchanged.
	 */
	long tripId = -1;
	String type;
	String tripName;
	//data
	
	//views
	private LinearLayout mainLayout;
	private TextView nameLabel, fromLabel, toLabel, refLabel, detailsLabel;
	private EditText nameField, fromField, toField, refField, detailsField;
	private Button nextButton;

	ScrollView scrollView;
	//view


	//Activity Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = VersionTheme.currentTheme(this.getApplicationContext());
		isEditNotAdd = this.getIntent().getBooleanExtra("isEditNotAdd", false);
		tripId = this.getIntent().getLongExtra("tripId", -1);
		type = this.getIntent().getStringExtra("type");
		tripName = this.getIntent().getStringExtra("tripName");
		// Depends on type, read just above; the title text comes from AppStrings for that item
		// type.
		mTitle = "Add "+AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
		setContentView(R.layout.activity_add_another_3_train);
		// findElements must run after setContentView and before configureElements, applyStrings
		// and applyTheme, because those three use the view fields it assigns.
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyStrings();
		applyTheme();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The progress indicator is stopped only when one exists.
		if (progressIndicator!=null) {
			this.stopProgress(TAG);
		}

	}
	//Activity Lifecycle

	//View Setup
	@Override
	protected void findElements() {

		nameLabel = (TextView)findViewById(R.id.nameLabel);
		nameField= (EditText)findViewById(R.id.nameField);
		fromLabel = (TextView)findViewById(R.id.fromLabel);
		fromField= (EditText)findViewById(R.id.fromField);
		toLabel = (TextView)findViewById(R.id.toLabel);
		toField = (EditText)findViewById(R.id.toField);
		refLabel = (TextView)findViewById(R.id.refLabel);
		refField= (EditText)findViewById(R.id.refField);
		detailsLabel = (TextView)findViewById(R.id.detailsLabel);
		detailsField = (EditText)findViewById(R.id.detailsField);


		nextButton = (Button) findViewById(R.id.nextButton);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				 // This is a local reference to the shared map; a newly made map only becomes
				 // shared when it is assigned back to AppController below.
				 HashMap<String,Object> tripToAdd = AppController.sharedInstance().tripToAdd;
				 
				 // With no trip in progress, a new map is seeded with the trip id, boxed as a
				 // Long, and the trip name from the intent.
				 if(tripToAdd == null) {
					 tripToAdd = new HashMap<String,Object>();
					 tripToAdd.put("tripId", new Long(tripId));
					 tripToAdd.put("tripName", tripName);
				 }

				 ArrayList<HashMap<String,String>> items = (ArrayList<HashMap<String,String>>)tripToAdd.get("items");
				 if (items == null) {
					 items = new ArrayList<HashMap<String,String>>();
				 }
				 
				 HashMap<String,String> currentItem = null;
				 // which is the index of the last item: with 3 items it is 2, and with none it is
				 // -1, so an empty list gets a fresh item instead of a reused one.
				 int which = items.size();
				 which = which - 1;
				 if (which > -1 && which < items.size()) {
					 currentItem = items.get(which);
				 }
				 if (currentItem == null) {
					 currentItem = new HashMap<String,String>();
				 }
				 
				 if (currentItem != null) {
					 
					 // Each field's text is written under its own key, overwriting any value the
					 // reused last item already held.
					 if (nameField.getText() != null) {
						 currentItem.put("name", nameField.getText().toString());
					 }	
					 if (fromField.getText() != null) {
						 currentItem.put("from", fromField.getText().toString());
					 }
					 if (toField.getText() != null) {
						 currentItem.put("to", toField.getText().toString());
					 }
					 if (refField.getText() != null) {
						 currentItem.put("reference", refField.getText().toString());
					 }
					 if (detailsField.getText() != null) {
						 currentItem.put("details", detailsField.getText().toString());
					 }
					 
					 // A reused item is put back at its own index, for example index 2 of 3; a new
					 // item (which is -1) is appended as the list's first entry.
					 if (which > -1) {
						 items.set(which, currentItem);
					 }else {
						 items.add(currentItem);
					 }
				 }
				 
				// Storing the list back is needed when it was just created, since only the map
				// keeps it.
				tripToAdd.put("items", items);
				
				AppController.sharedInstance().tripToAdd = tripToAdd;
				 
				Intent nextScreen = new Intent(ActivityAddAnOther3Train.this, ActivityAddATripSummary.class);
				nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
				nextScreen.putExtra("tripId", tripId);
				nextScreen.putExtra("type", type);
				nextScreen.putExtra("tripName", tripName);


				// The same four extras are passed on, so the summary screen gets the edit flag,
				// trip id, type and name unchanged.
				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

			}
		});
		

	}
	
	private void applyTheme(){
		if (theme != null){
			
			// Only the five labels are recoloured, all with the form-label colour; the edit fields
			// keep their layout styling.
			nameLabel.setTextColor(theme.getTextColorForFormLabels());
			fromLabel.setTextColor(theme.getTextColorForFormLabels());
			toLabel.setTextColor(theme.getTextColorForFormLabels());
			refLabel.setTextColor(theme.getTextColorForFormLabels());
			detailsLabel.setTextColor(theme.getTextColorForFormLabels());
			
		}

	}
	
	/**
	 * This method looks up localized string for field labels etc
	 */
	private void applyStrings(){

		String nameString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Name", getApplicationContext());
		String fromString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_From", getApplicationContext());;
		String toString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_To", getApplicationContext());;
		String refString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Reference", getApplicationContext());
		String detailsString = AppStrings.getStringForItineraryItemType(type, "itinerary_label_Details", getApplicationContext());

		// A label keeps its layout text when the lookup returns null or an empty string.
		if (nameString != null && nameString.length() > 0) {
			nameLabel.setText(nameString);
		}
		if (fromString != null && fromString.length() > 0) {
			fromLabel.setText(fromString);
		}
		if (toString != null && toString.length() > 0) {
			toLabel.setText(toString);
		}
		if (refString != null && refString.length() > 0) {
			refLabel.setText(refString);
		}

		if (detailsString != null && detailsString.length() > 0) {
			detailsLabel.setText(detailsString);
		}
	}
	//View Setup




}
