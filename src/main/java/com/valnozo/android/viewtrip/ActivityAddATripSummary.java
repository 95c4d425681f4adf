/*
 * Ends the wizard by showing the shared draft in AppController.sharedInstance().tripToAdd as a
 * name field and a list of its flights followed by its other items, then submitting it. Submit
 * turns the draft into JSON, overwrites its tripName with the field's current text and posts it as
 * a CreateTrip action. addHandler reports the outcome, and dismissing the success dialog returns
 * BACK_TO_START_OPEN_TRIP_LIST and closes the screen. The add button reopens ActivityAddATrip1 as
 * a later pass, so the draft is kept and extended. Here edit and add mode differ in titles and
 * wording, and the flag is passed back to the first step.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddATripSummary extends ManticActivity {
	
	private static final String TAG = "ActivityAddATripSummary";
	
	private LinearLayout mainLayout;
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	
	private TextView introLabel;
	private Button submitButton;
	private EditText nameField;
	private Button addButton;
	private ListView listView;
	
	boolean isEditNotAdd = false;
	long tripId = -1;
	boolean deleting = false;
	/**
	 * Holds the rows gathered from the draft, flights first; configureElements appends to it and
	 * onCreate calls it once, so each draft entry appears once.
	 */
	ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
	
	public ActivityAddATripSummary() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityBarTitle(R.string.title_Add_a_trip);
		Intent launchIntent = getIntent();
		isEditNotAdd = launchIntent.getBooleanExtra("isEditNotAdd", false);
		// Is -1 when the extra is absent; it goes back to the first step and to
		// nullTripLastUpdated.
		tripId = launchIntent.getLongExtra("tripId", -1);

		//Styling
		theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_add_a_trip_summary);
		
		// The views must be found before configureElements and applyTheme use them.
		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}
	
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) stopProgress(TAG);
	}
	
	protected void findElements() {
		introLabel = (TextView)findViewById(R.id.introLabel);
		submitButton = (Button)findViewById(R.id.submitButton);
		nameField = (EditText)findViewById(R.id.nameField);
		addButton = (Button)findViewById(R.id.addButton);
		listView = (ListView)findViewById(R.id.listView);
		
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		topLayout = (LinearLayout)findViewById(R.id.topLayout);
		bottomLayout = (LinearLayout)findViewById(R.id.bottomLayout);
		
		super.findElements();
	}
	
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		
		//list divider
		if (theme.getSeparatorColorStandard() != VersionTheme.nullColor) {
			listView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
			listView.setDividerHeight(2);
		}
		else {
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			listView.setDividerHeight(0);
		}
				
		//populate the list, if necessary
		HashMap<String, Object> tripToAdd = AppController.sharedInstance().tripToAdd;
		// With no draft the name field keeps its layout state and the list stays empty.
		if (tripToAdd != null) {
			
			// A stored tripName that is not a String fails the cast; the exception is swallowed
			// and the field is left as it was.
			try {
				String tripName = (String) tripToAdd.get("tripName");
				if (tripName != null) {
					nameField.setText(tripName);
					nameField.setTextColor(getResources().getColor(R.color.textColorForTextFields));
				}
			} catch (Exception e) {
			}
			
			// An empty name shows the not-set hint and switches the text to the dimmer label
			// color.
			if (nameField.getText() == null || nameField.getText().length() == 0) {
				nameField.setHint(getString(R.string.label_Trip_name_not_set));
				nameField.setTextColor(getResources().getColor(R.color.tableCellLabel3Color));
			}
			
			// Flights are added before other items, so they head the list whatever order they were
			// added in.
			ArrayList<HashMap<String,String>> flights = (ArrayList<HashMap<String, String>>) tripToAdd.get("flights");
			if (flights != null && !flights.isEmpty()) {
				for (HashMap<String, String> oneFlight : flights) {
					items.add(oneFlight);
				}
			}
			ArrayList<HashMap<String,String>> theItems = (ArrayList<HashMap<String, String>>) tripToAdd.get("items");
			if (theItems != null && !theItems.isEmpty()) {
				for (HashMap<String, String> anItem : theItems) {
					items.add(anItem);
				}
			}
		}
		
		if (isEditNotAdd) {
			setActivityBarTitle(R.string.title_Edit_your_trip);
			introLabel.setText(getString(R.string.trip_edit_Your_trip_so_far));
			submitButton.setText(getString(R.string.trip_edit_Submit));
		}
		else {
			setActivityBarTitle(R.string.title_Add_a_trip);
			introLabel.setText(getString(R.string.trip_add_Your_trip_so_far));
			submitButton.setText(getString(R.string.trip_add_Submit));
		}

		submitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				closeKeyboard();
				JSONObject json =  Utils.createJSONFromTripToAdd(AppController.sharedInstance().tripToAdd);
				if (nameField.getText() != null) {
					try {
						// The field text overrides the draft's name, so a name typed on this
						// screen is the one posted, although the draft map itself is not updated.
						json.put("tripName", nameField.getText().toString());
					} catch (JSONException e) {
						Utils.error(TAG, "trouble adding tripName to json", e);
					}
				}
				
				// Started with start(); its result comes back through addHandler.
				DataManagerPost dmp = new DataManagerPost(json, Enums.JSONAction.CreateTrip.rawValue(), addHandler);
				dmp.start();				
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				closeKeyboard();
				Intent nextScreen = new Intent(ActivityAddATripSummary.this, ActivityAddATrip1.class);
				nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
				nextScreen.putExtra("tripId", tripId);
				// isFirstGo false makes the first step keep the draft and report how many items it
				// holds.
				nextScreen.putExtra("isFirstGo", false);
				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
			}
		});
		
		// Each row map uses the keys in from; draft entries without a type get no row.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		if (items != null && !items.isEmpty()) {
			for (HashMap<String, String> item : items) {
				HashMap<String, String> map = new HashMap<String, String>();
				String type = item.get("type");
				if (type != null) {
					// Uses the same icon_<type> naming as the first step's grid.
					map.put("image", "icon_" + type);
					if (type.equals("flight")) {
						// For example serviceNo "XY100", depPortIATA "LHR" and arrPortIATA "JFK"
						// give "XY100 LHR - JFK "; a missing part is left out together with its
						// spacing.
						StringBuilder summary = new StringBuilder();
						if (item.get("serviceNo") != null) {
							summary.append(item.get("serviceNo")); summary.append(" ");
						}
						if (item.get("depPortIATA") != null) {
							summary.append(item.get("depPortIATA")); summary.append(" ");
						}
						if (item.get("arrPortIATA") != null) {
							summary.append("- "); summary.append(item.get("arrPortIATA")); summary.append(" ");
						}
						if (item.get("depDateDisplay") != null) {
							summary.append(item.get("depDateDisplay")); summary.append(" ");
						}
						map.put("titleText", summary.toString());
					}
					else {
						// Other items show the name, then the start date, each followed by a
						// space.
						StringBuilder summary = new StringBuilder();
						if (item.get("name") != null) {
							summary.append(item.get("name")); summary.append(" ");
						}
						if (item.get("startDateDisplay") != null) {
							summary.append(item.get("startDateDisplay")); summary.append(" ");
						}
						map.put("titleText", summary.toString());
					}
					list.add(map);
				}
			}
		}
		else {
			// Reached when the list has no items, e.g. after the first step's name-only path,
			// which always sets nameChanged to true.
			boolean nameChanged = getIntent().getBooleanExtra("nameChanged", false);
			if (nameChanged) {
				introLabel.setText("Name changed");
			}
			else {
				introLabel.setText("");
			}
		}
		// Keys and view ids pair up by position: "image" goes to iconView and "titleText" to
		// titleText.
		String from[] = {"image","titleText"};
		int to[] = {R.id.iconView,R.id.titleText};
		ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), list, R.layout.listrow_icon_oneline_simple, from, to, this, theme);
		adapter.setIconTintColor(1);
		// Header style 1 is used only when the theme has a background image.
		if (theme.getBackgroundImageNameForStandardScreen() != null) {
			adapter.setHeaderStyle(1);
		}
		adapter.setTableStyle(1);

		listView.setAdapter(adapter);
		
		closeKeyboard();
	}
	
	private void applyTheme() {
		if (theme != null) {
			introLabel.setTextColor(theme.getTextColorForStandardScreen());
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				listView.setBackgroundColor(theme.getTableCellLabel1Color2());
			}
		}
	}
	
	/**
	 * Close the input method
	 */
	private void closeKeyboard() {
		// Acts only when some view has focus; HIDE_NOT_ALWAYS leaves a keyboard open if it was
		// shown with SHOW_FORCED.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager)
					this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	//addHandler
	private final Handler addHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			// The progress indicator is stopped first, whatever the result.
			stopProgress(TAG);
			if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
				Bundle data = msg.getData();
				// The dialog shows the "message" string from the reply bundle, and
				// nullTripLastUpdated runs for this tripId as soon as the dialog appears, not when
				// it is dismissed.
				String message = data.getString("message");
				Utils.displayMessage(ActivityAddATripSummary.this, getString(R.string.alert_title_Success), message, alertListener);
				AppController.sharedInstance().nullTripLastUpdated(tripId, ActivityAddATripSummary.this);
			}
			else {
				// Any other message code is reported as a connection failure; the screen stays
				// open and the draft is left untouched.
				Utils.displayCantConnectMessage(ActivityAddATripSummary.this);
			}
		}
	};
	
	private DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// BACK_TO_START_OPEN_TRIP_LIST is returned only after the success dialog is dismissed.
			setResult(Constants.BACK_TO_START_OPEN_TRIP_LIST);
			finish();
		}
	};
	
}
