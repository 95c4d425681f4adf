/*
 * Lets the user pick a country for an itinerary item from an autocomplete field filled from the
 * country records the shared AppController returns. It then passes the chosen country's id, name
 * and code, along with the trip extras, to ActivityAddAnOther_1. onCreate loads the country array
 * before building the views, because configureElements fills the dropdown from it. The next button
 * starts hidden and is shown only after a dropdown pick maps back to a country record through
 * selectCountry. A text watcher rewrites typed text starting with "engl", "scot" or "wales" to
 * United Kingdom.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddAnOther_0 extends ManticActivity {
	
	private static final String TAG = "ActivityAddAnOther0";
	
	//data
	boolean isEditNotAdd = false;
	/**
	 * Defaults to true when the intent lacks it, and is only forwarded to the next screen.
	 */
	boolean isFirstGo = true;
	long tripId = -1;
	String tripName = null;
	String type = null;
	/**
	 * Chooses the destination wording for the instruction label and is forwarded to the next
	 * screen.
	 */
	boolean isDestination = false;
	/**
	 * Set on each dropdown pick and stays null until a pick matches a record, which is why the
	 * next button stays hidden until then.
	 */
	JSONObject selectedCountry;
	JSONArray countries;
	ArrayList<String> countryList;
	//data
	
	//views
	private LinearLayout mainLayout;
	private TextView instructionLabel;
	private Button nextButton;
	private AutoCompleteTextView countryField;
	//view


	//Activity Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = VersionTheme.currentTheme(this.getApplicationContext());
		isEditNotAdd = this.getIntent().getBooleanExtra("isEditNotAdd", false);	
		isFirstGo = this.getIntent().getBooleanExtra("isFirstGo",true);
		tripId = this.getIntent().getLongExtra("tripId", -1);
		tripName = this.getIntent().getStringExtra("tripName");
		type = this.getIntent().getStringExtra("type");
		isDestination = this.getIntent().getBooleanExtra("isDestination", false);
		mTitle = "Add "+AppStrings.presentablenameForItineraryItemType(type, getApplicationContext());
		// Must be loaded before configureElements runs, because it builds the dropdown list from
		// this array.
		countries = AppController.sharedInstance().countries();
		setContentView(R.layout.activity_add_another_0);
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (progressIndicator!=null) {
			this.stopProgress(TAG);
		}
		
	}
	//Activity Lifecycle

	//View Setup
	@Override
	protected void findElements() {
		instructionLabel = (TextView)findViewById(R.id.instructionLabel);
		countryField = (AutoCompleteTextView)findViewById(R.id.countryField);
		nextButton = (Button) findViewById(R.id.nextButton);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		// Hidden until an item click yields a country, so selectedCountry is set before the next
		// handler reads it.
		nextButton.setVisibility(Button.GONE);
		
		// With no type, the instruction label keeps its layout text.
		if (type != null) {
			if (!isDestination) {
				instructionLabel.setText(AppStrings.getStringForItineraryItemType(type, "itinerary_add_Which_country", getApplicationContext()));
			}else {
				instructionLabel.setText(AppStrings.getStringForItineraryItemType(type, "itinerary_add_Which_country_dest", getApplicationContext()));
			}
		}
		
		populateCountrySpinner();
		
		countryField.addTextChangedListener(new TextWatcher() {

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {

        	   // Matching ignores case and only looks at the start, so "Scotland" and "scot" both
        	   // become "United Kingdom" while "New England" stays. Setting the text fires this
        	   // method again, but "united kingdom" starts with none of the three prefixes, so it
        	   // does not loop.
        	   if (s.toString().toLowerCase().indexOf("engl") == 0) {
        		   countryField.setText("United Kingdom");
        	   }else if (s.toString().toLowerCase().indexOf("scot") == 0) {
         		   countryField.setText("United Kingdom");
         	   }else if (s.toString().toLowerCase().indexOf("wales") == 0) {
         		   countryField.setText("United Kingdom");
         	   }
            
           }

           @Override
           public void beforeTextChanged(CharSequence s, int start, int count,
                   int after) {

           }

           @Override
           public void afterTextChanged(Editable s) {
        	   
           }
       });
		
		countryField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Picking an entry puts its full shown text in the field, for example "Netherlands
				// - Holland", which selectCountry maps back to the "Netherlands" record.
				selectedCountry = selectCountry();
				
				// If no record matches, the button keeps whatever state it had before.
				if (selectedCountry != null) {
					nextButton.setEnabled(true);
					nextButton.setVisibility(Button.VISIBLE);
				}
				
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				Intent nextScreen = new Intent(ActivityAddAnOther_0.this, ActivityAddAnOther_1.class);
				nextScreen.putExtra("tripId", tripId);
				nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
				nextScreen.putExtra("isFirstGo", isFirstGo);
				nextScreen.putExtra("tripName", tripName);
				nextScreen.putExtra("isDestination", isDestination);
				nextScreen.putExtra("type",type);
				
				// Missing keys fall back to -1 for the id and null for the name and code.
				nextScreen.putExtra("countryId", 
						Utils.getLongFromJSON(selectedCountry, "id", -1L));
				nextScreen.putExtra("countryName", 
						Utils.getStringFromJSON(selectedCountry, "name", null));
				nextScreen.putExtra("countryCode",
						Utils.getStringFromJSON(selectedCountry, "code", null));

				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

			}
		});

	}
	
	private void applyTheme(){
		if (theme != null){
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
		}

	}
	
	private void populateCountrySpinner() {
				
		// The adapter filters this list as the user types, and each dropdown row uses the
		// autocomple_drop_down_item layout.
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
				R.layout.autocomple_drop_down_item, populateCountryList());
				
		countryField.setAdapter(countryAdapter);
	}
	
	private ArrayList<String> populateCountryList() {
	
		// Rebuilt from scratch on each call, replacing any earlier list.
		countryList = new ArrayList<String>();
		
		if (countries != null) {
			for (int c = 0; c<countries.length();c++) {
				JSONObject country = null;
				// An entry that cannot be read as an object leaves country null and is skipped.
				try {
					country = countries.getJSONObject(c);
				} catch (JSONException e) {
				
				}
				
				if (country != null) {
					String countryName = Utils.getStringFromJSON(country, "name", "");
					
					if (countryName != null) {
						// Aliases are appended to the shown name so the adapter's filter, which
						// also matches the start of any space-separated word, finds "Holland",
						// "USA" or "UK". selectCountry still finds the record because the shown
						// text starts with the plain name and " - ".
						if (countryName.equals("United States of America")) {
							countryName = countryName+" - USA";
						}else if (countryName.equals("United Kingdom")) {
							countryName = countryName+" - Great Britain - UK";
						}else if (countryName.equals("Netherlands")) {
							countryName = countryName + " - Holland";
						}
						
						// When two records give the same shown name after aliases are added, that
						// name appears only once.
						if (!countryList.contains(countryName)) {
							countryList.add(countryName);
						}
					}
				}	
				
			}
		}
		
		return countryList;
	
	}
	
	/**
	 * Returns the first record, in array order, whose name is the field text, alone or followed by
	 * its aliases (" - USA"), or null when none matches.
	 */
	private JSONObject selectCountry() {
		
		// The comparison below is exact and case-sensitive, so text that is neither a full name
		// nor a name followed by its aliases returns null.
		String countryName = countryField.getText().toString();
		
		for (int i=0;i<countries.length();i++) {
			try {
				JSONObject jsonObject = countries.getJSONObject(i);
				if (jsonObject != null) {
					String aCountryName = Utils.getStringFromJSON(jsonObject, "name", "");
					// "United Kingdom - Great Britain - UK" starts with "United Kingdom - ", so it
					// matches that record. The " - " suffix keeps text "Nigeria" from matching a
					// record named "Niger".
					if (countryName.equals(aCountryName) || countryName.startsWith(aCountryName + " - ")) {
						return jsonObject;
					}
				}
			}catch (JSONException e) {
				
			}
			
		}
		
		return null;
	}
	
	//View Setup

}
