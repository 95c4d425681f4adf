package com.valnozo.android.viewtrip;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen that shows the current date in the theme's text colour.
 */
public class ActivityExample extends ManticActivity {

	private static final String TAG = "ActivityExample";

	private TextView helloTextView;
	private LinearLayout mainLayout;

	// Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set the title
		this.mTitle = this.getString(R.string.title_Example);
		
		// Get a reference to the current global theme
		this.theme = VersionTheme.currentTheme(this.getApplicationContext());

		// Wire up the layout and elements
		this.setContentView(R.layout.activity_example);
		// The content view must be set before the element lookups, since findViewById searches it.
		// configureElements and applyTheme then use the views found here, so they must run after.
		this.instantiateNavElements();
		this.findElements();
		this.configureElements(false);
		this.applyTheme();

		// Initialisation complete...
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Hide the progress indicator (in case we returned from an activity whilst loading data)
		if (this.progressIndicator != null) {
			this.stopProgress(TAG);
		}
	}

	// Internal

	@Override
	protected void findElements() {
		
		// Add per-activity elements here...
		this.helloTextView = (TextView)findViewById(R.id.helloTextView);
		this.mainLayout = (LinearLayout)findViewById(R.id.mainLayout);

		super.findElements();
	}

	@Override
	protected void configureElements(boolean showIntro) {
		
		super.configureElements(showIntro);

		this.helloTextView.setText(getDateAsText());
	}
	
	private void applyTheme() {
		
		if (this.theme != null) {
			
			// Apply to this activity...
			this.helloTextView.setTextColor(theme.getTextColorForStandardScreen());
		}
	}

	private String getDateAsText() {

		// Day and month names come from the default locale. dd pads the day to two digits, so the
		// fifth shows as "05".
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM dd yyyy");
		return sdf.format(new Date());
	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.example_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;
		
		int id = item.getItemId();

		// The three test items are handled here and return true. Any other item returns whatever
		// the base class decides.
		if (id == R.id.action_start) {
			// Test
			this.startProgress(TAG);
		}
		else if (id == R.id.action_stop) {
			// Test
			this.stopProgress(TAG);
		}
		else if (id == R.id.action_refresh) {
			// Test
			Utils.displayMessage(this, "Menu", "You chose refresh");
		}
		else {
			// Other options...
			retVal = super.onOptionsItemSelected(item);
		}
		
		return (retVal);
	}

}
