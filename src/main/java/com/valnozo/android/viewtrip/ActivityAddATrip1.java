/*
 * Runs the first step of a wizard that builds a new trip, or edits to one, in the shared draft map
 * AppController.sharedInstance().tripToAdd, under the keys "tripName", "tripId", "flights" and
 * "items". onCreate reads the launch extras, then either starts a fresh draft on the first pass or
 * counts the flights and items the draft already holds, and lays out a grid with one image button
 * per itinerary type. A flight button opens the flight screen. Any other type is stored in type,
 * and goToNext opens the general item form once the country list is present, loading it through
 * countriesHandler if needed. Changing the name can reveal a button whose goToLast jumps straight
 * to the summary.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityAddATrip1 extends ManticActivity {
	
	private static final String TAG = "ActivityAddATrip1";
	
	private LinearLayout mainLayout;
	private LinearLayout topLayout;
	private LinearLayout middleLayout;
	private LinearLayout bottomLayout;
	private TextView introLabel;
	private TextView introLabel2;
	private TextView nameLabel;
	private TextView itemLabel;
	private EditText nameField;
	private Button justNameButton;
	
	private GridLayout gridLayout;
	
	/**
	 * isEditNotAdd chooses the edit or add titles, labels and type list; isFirstGo is false when
	 * the summary's add button reopens this screen and keeps the draft.
	 */
	boolean isEditNotAdd = false;
	boolean isFirstGo = true;
	/**
	 * Holds the number of flights plus other items already in the draft, shown in the intro on
	 * later passes; it stays 0 on a first pass.
	 */
	int itemsAdded = 0;
	long tripId = -1;
	String tripName = null;
	/**
	 * Keeps the name as launched, so the text watcher can tell whether the user has changed it;
	 * tripName itself may later be replaced by the draft's name.
	 */
	String originalTripName = null;
	/**
	 * Set only by non-flight buttons, then passed on to the item form and the summary.
	 */
	String type = null;
	
	public ActivityAddATrip1() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setActivityBarTitle(R.string.title_Add_a_trip);
		//Styling
		theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_add_a_trip_1);
		
		Intent launchIntent = getIntent();
		isEditNotAdd = launchIntent.getBooleanExtra("isEditNotAdd", false);
		isFirstGo = launchIntent.getBooleanExtra("isFirstGo", true);
		tripId = launchIntent.getLongExtra("tripId", -1);
		tripName = launchIntent.getStringExtra("tripName");
		originalTripName = tripName;
		
		// A first pass replaces any earlier draft, so entries left from an abandoned wizard are
		// dropped; tripId is -1 when the extra is absent.
		if (isFirstGo) {
			AppController.sharedInstance().tripToAdd = new HashMap<String, Object>();
			AppController.sharedInstance().tripToAdd.put("tripId", new Long(tripId));
		}
		else {
			// On later passes the draft's name wins over the launch extra, and both lists are
			// counted, e.g. two flights and one hotel give itemsAdded 3.
			if (AppController.sharedInstance().tripToAdd != null) {
				if (AppController.sharedInstance().tripToAdd.get("tripName") != null) {
					tripName = (String)AppController.sharedInstance().tripToAdd.get("tripName");
				}
				ArrayList<HashMap<String,String>> flights = (ArrayList<HashMap<String,String>>) AppController.sharedInstance().tripToAdd.get("flights");
				if (flights != null) {
					itemsAdded += flights.size();
				}
				ArrayList<HashMap<String,String>> items = (ArrayList<HashMap<String,String>>) AppController.sharedInstance().tripToAdd.get("items");
				if (items != null) {
					itemsAdded += items.size();
				}
			}
		}
		// The resource array replaces the inline default list before configureElements builds one
		// button per entry.
		if (isEditNotAdd) {
			itineraryTypes = getResources().getStringArray(R.array.itineraryTypesEditTrip);
		}
		else {
			itineraryTypes = getResources().getStringArray(R.array.itineraryTypesAddTrip);
		}
		// Order matters: the views must be found before configureElements attaches listeners and
		// before applyTheme and applyStrings color and fill them.
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
		applyStrings();
    }
	
	/**
	 * Stops the progress indicator, if one exists, whenever the screen leaves view.
	 */
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) stopProgress(TAG);
	}
	
	protected void findElements() {
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		topLayout = (LinearLayout)findViewById(R.id.topLayout);
		middleLayout = (LinearLayout)findViewById(R.id.middleLayout);
		bottomLayout = (LinearLayout)findViewById(R.id.bottomLayout);
		introLabel = (TextView)findViewById(R.id.introLabel);
		introLabel2 = (TextView)findViewById(R.id.introLabel2);
		nameLabel = (TextView)findViewById(R.id.nameLabel);
		itemLabel = (TextView)findViewById(R.id.itemLabel);
		justNameButton = (Button)findViewById(R.id.justNameButton);
		nameField = (EditText)findViewById(R.id.nameField);
		
		gridLayout = (GridLayout)findViewById(R.id.gridLayout);
		
		super.findElements();
	}

	private String[] itineraryTypes = {"flight","hotel","car_hire","train","taxi"};
	
	protected void configureElements(boolean isIntro) {
		
		justNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToLast();
			}
		});
		// The button starts hidden, and only the text watcher reveals it.
		justNameButton.setVisibility(View.GONE);
		
		super.configureElements(isIntro);
		//set the trip name
		if (tripName != null) {
			// This runs before the watcher is attached, so it does not count as a change; the
			// later setText in applyStrings does pass through the watcher.
			nameField.setText(tripName);
		}
		
		//Text field listener
		nameField.addTextChangedListener(new TextWatcher() {
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        //E.g. if your original text was "abc" and you delete the b, then
		        //The parameters are s="abc", start=1, count=1, after=0
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		        //called when text is changed.
		        //Parameter definitions are same, except s is now the resulting string

		    }

		    // An empty field leaves tripName at its last non-empty value. The button appears only
		    // when the text differs from the launch name and the screen is editing or on a later
		    // pass, so a first pass of a new trip never shows it; once shown, nothing here hides
		    // it again.
		    public void afterTextChanged(Editable s) {
		    	if (nameField.getText() != null && nameField.getText().length() > 0) {
		    		tripName = nameField.getText().toString();
		    		boolean nameChanged = true;
		    		if (tripName != null && originalTripName != null) {
		    			if (tripName.equals(originalTripName)) {
		    				nameChanged = false;
		    			}
		    		}
		    		//If name has changed, and this is either edit mode or not the first pass, show the justNameButton
		    		if (nameChanged && (isEditNotAdd || !isFirstGo)) {
		    			justNameButton.setVisibility(View.VISIBLE);
		    		}
		    	}
		    }
		});
		
		//This following lays out the image buttons that let the user select the type of new item to add.
		float screenWidth = Measurements.sharedInstance(getApplicationContext()).getScreenWidthDP();
		Utils.debug(TAG,"screenWidth = " + screenWidth);
		// Allows 100dp and then 70dp per column, e.g. a 360dp screen gives (360-100)/70 = 3.7,
		// truncated to 3 columns; 380dp or wider gives at least 4, and the count is capped at 4.
		int columnCount = (int) ((screenWidth - 100)/70);
		if (columnCount <= 4) {
			gridLayout.setColumnCount(columnCount);
		}
		else {
			gridLayout.setColumnCount(4);
		}

		for (int i = 0; i < itineraryTypes.length; i++) {
			ManticImageButton mib = new ManticImageButton(getApplicationContext());

			int iconTintColor = 2;
			// The tint code is 2, except for a single brand and sub-brand pair, which uses 1.
			if (VersionConstants.sharedinstance().brand() == 12 && VersionConstants.sharedinstance().subBrand() == 0) {
				iconTintColor = 1;
			}

			final boolean isPlain = true;
			String xmlSuffix = null;

			Drawable d = null;
			if (!isPlain) {
				try {
					d = getResources().getDrawable(getResources().getIdentifier("icon_" + itineraryTypes[i] + xmlSuffix,"drawable",getPackageName()));
				} catch (Exception e) {
				}
			}
			if (d != null) {
				mib.setImage(d);
			}
			else {
				// Finds the icon by name, e.g. type "hotel" resolves the drawable icon_hotel.
				mib.setImage(getResources().getDrawable(getResources().getIdentifier("icon_" + itineraryTypes[i], "drawable", getPackageName())));
			}
			// The label comes from the string itinerary_type_<type>; a lookup failure is caught,
			// so the button is still added to the grid.
			try {
				mib.setSingleText(getString(getResources().getIdentifier("itinerary_type_"+itineraryTypes[i], "string", getPackageName())));
			} catch (Exception e) {
			}
			mib.setIconTintColor(iconTintColor);
			mib.setActivity(this);
			// The identifier is what imageButtonClickListener reads to pick the next screen.
			mib.setIdentifier(itineraryTypes[i]);
			mib.setListener(imageButtonClickListener);
			mib.applyValues();
			//Here we add the icon button to the gridLayout
			gridLayout.addView(mib);
		}
		
	}
	
	private void applyTheme() {
		if (theme != null) {
			introLabel.setTextColor(theme.getTextColorForStandardScreen());
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				introLabel2.setTextColor(theme.getTableCellLabel3Color2());
			}
			else {
				introLabel2.setTextColor(theme.getTableCellLabel3Color());
			}
			nameLabel.setTextColor(theme.getTextColorForFormLabels());
			itemLabel.setTextColor(theme.getTextColorForFormLabels());
		}
	}
	
	private void applyStrings() {
		if (isEditNotAdd) {
			setActivityBarTitle(R.string.title_Edit_your_trip);
		}
		else {
			setActivityBarTitle(R.string.title_Add_a_trip);
		}
		if (isFirstGo) {
			if (isEditNotAdd) {
				introLabel.setText(getString(R.string.label_Edit_trip_intro));
				introLabel2.setText(getString(R.string.label_Edit_trip_intro2));
			}
			else {
				introLabel.setText(getString(R.string.label_Add_trip_intro));
				introLabel2.setText(getString(R.string.label_Add_trip_intro2));
			}
		}
		else {
			introLabel.setText(itemsAdded + " " + getString(R.string.label_items_added));
			introLabel2.setText(getString(R.string.label_Add_your_next_item));
		}
		//If tripName - for instance, if they've changed the name, then show it
		//And for the justName button, say "Just change the name"
		if (tripName != null) {
			// Setting the text here fires the watcher, so a draft name that differs from the
			// launch name can reveal the name-only button straight away in edit mode or on a later
			// pass.
			nameField.setText(tripName);
			// Gives the button its name-only wording in the same cases in which the watcher may
			// reveal it.
			if (isEditNotAdd || !isFirstGo) {
				justNameButton.setText(getString(R.string.button_Name_change_only));
			}
		}
	}
	
	//Listener for image buttons
	View.OnClickListener imageButtonClickListener = new View.OnClickListener() {
		// The clicked view is the layout that wraps the button, so the type is read from its image
		// button; any exception, such as a failed cast, is logged and the click leads nowhere. The
		// draft's name and id are refreshed first, so later screens see the current field text.
		public void onClick(View v) {
			try {
				ManticClickableLayout mic = (ManticClickableLayout) v;
				ManticImageButton mib = mic.getImageButton();
				if (mib.getIdentifier() != null) {
					//If tripToAdd is already instantiated, keep it, otherwise instantiate it.
					if (AppController.sharedInstance().tripToAdd == null) AppController.sharedInstance().tripToAdd = new HashMap<String,Object>();
					HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;

					tripToAdd.put("tripName", tripName);
					tripToAdd.put("tripId", new Long(tripId));
					if (mib.getIdentifier().equals("flight")) {
						Intent nextScreen = new Intent(ActivityAddATrip1.this, ActivityAddAFlight0.class);
						nextScreen.putExtra("tripId", tripId);
						nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
						// Flights use their own screen and need no country list, and type is left
						// as it was.
						startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
					}
					else {
						type = mib.getIdentifier();
						//if we have to instantiate countries
						if (AppController.sharedInstance().countries() == null) {
							// The loader reports back to countriesHandler, so the user stays on
							// this screen until it answers.
							DataManagerGetCountries dmgc = new DataManagerGetCountries(ActivityAddATrip1.this, countriesHandler, getApplicationContext(), tripId);
							dmgc.start();
						}
						else {
							//Go straight to the next screen
							goToNext();
						}
					}
				}
			} catch (Exception e) {
				Utils.error(TAG, "", e);
			}
		}
	};

	
	//Handler for countries in DB
	private final Handler countriesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			stopProgress(TAG);
			// Goes on after a success message, or when countries are present despite another
			// result; otherwise the screen stays where it is, with the progress stopped and no
			// message.
			if (msg.what == Constants.MESSAGE_WHAT_SUCCESS || AppController.sharedInstance().countries() != null) {
				goToNext();
			}
		}
	};
	
	/*
	 * Go to the next page - general form
	 */
	private void goToNext() {
		// Carries the mode flags, the name and the selected type; it is reached only once the
		// country list is present.
		Intent nextScreen = new Intent(ActivityAddATrip1.this, ActivityAddAnOther_0.class);
		nextScreen.putExtra("tripId", tripId);
		nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
		nextScreen.putExtra("isFirstGo", isFirstGo);
		nextScreen.putExtra("tripName", tripName);
		nextScreen.putExtra("type", type);
		startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
	}

	/*
	 * Go straight to the last page - the summary
	 */
	private void goToLast() {
		// As for the item buttons, a draft is started when there is none (e.g. it was lost on a
		// return visit), and it gets the name and the trip id.
		if (AppController.sharedInstance().tripToAdd == null) AppController.sharedInstance().tripToAdd = new HashMap<String,Object>();
		HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
		tripToAdd.put("tripName", tripName);
		tripToAdd.put("tripId", new Long(tripId));
		
		//Summary
		Intent nextScreen = new Intent(ActivityAddATrip1.this, ActivityAddATripSummary.class);
		nextScreen.putExtra("tripId", tripId);
		nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
		nextScreen.putExtra("isFirstGo", isFirstGo);
		nextScreen.putExtra("tripName", tripName);
		// Always true from this path; the summary reads it only to label a draft that has no
		// items.
		nextScreen.putExtra("nameChanged", true);
		nextScreen.putExtra("type", type);
		startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
	}



}
