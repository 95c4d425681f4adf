/*
 * Shows a feedback form, prefills it from the stored member details and sends the entered name,
 * email and details through DataManagerLeaveFeedback. onCreate must look up the views before
 * configureElements and applyTheme run, because both use the fields that findElements sets. The
 * send listener checks the fields, starts the progress indicator and starts the data manager with
 * this activity's handler. The handler then receives the outcome as a Message, stops the progress
 * indicator and shows a success or error alert.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class ActivityFeedback extends ManticActivity {

	/**
	 * The same tag is passed to every startProgress and stopProgress call in this activity.
	 */
	private static final String TAG = "ActivityAbout";

	private TextView instructionLabel;
	private TextView nameLabel;
	private TextView emailLabel;
	private TextView detailsLabel;
	private EditText nameField;
	private EditText emailField;
	private EditText detailsField;
	private Button sendButton;

	// Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set the ActionBar title
		this.setActivityBarTitle(R.string.title_Feedback);
		
		// Get a reference to the current global theme
		this.theme = VersionTheme.currentTheme(this.getApplicationContext());

		// Wire up the layout and elements
		this.setContentView(R.layout.activity_feedback);
		this.instantiateNavElements();
		this.findElements();
		// Only brand 6 with sub-brand 2 and brand 11 with sub-brand 0 get false; any other pair,
		// such as brand 6 with sub-brand 0, configures with the intro.
		boolean configureForIntro = false;
		int brand = VersionConstants.sharedinstance().brand();
		int subBrand = VersionConstants.sharedinstance().subBrand();
		if (brand == 6 && subBrand == 2
		||  brand == 11 && subBrand == 0) {
			// These brand variants are configured without the intro.
			configureForIntro = false;	
		}
		else {
			configureForIntro = true;
		}
		this.configureElements(configureForIntro);
		this.applyTheme();

		// Initialisation complete...
	}

	/**
	 * onStop also stops the progress indicator, so one started by a send that is still running
	 * does not stay visible.
	 */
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
		this.instructionLabel = (TextView)findViewById(R.id.instructionLabel);
		this.nameLabel = (TextView)findViewById(R.id.nameLabel);
		this.emailLabel = (TextView)findViewById(R.id.emailLabel);
		this.detailsLabel = (TextView)findViewById(R.id.detailsLabel);
		this.nameField = (EditText)findViewById(R.id.nameField);
		this.emailField = (EditText)findViewById(R.id.emailField);
		this.detailsField = (EditText)findViewById(R.id.detailsField);
		this.sendButton = (Button)findViewById(R.id.sendButton);

		// The superclass lookup runs after this activity's own views have been found.
		super.findElements();
	}

	@Override
	protected void configureElements(boolean showIntro) {
		
		super.configureElements(showIntro);

		// Content
		this.instructionLabel.setText(R.string.instruction_Feedback);
		this.nameLabel.setText(R.string.label_Name);
		this.emailLabel.setText(R.string.label_Email_address);
		this.detailsLabel.setText(R.string.label_Details);
		
		// Prefill the fields from the member details
		String name = "";
		// If there are no member details, the name and email fields keep whatever the layout gives
		// them.
		JSONObject memberJSON = AppController.sharedInstance().memberDetails();
		if (memberJSON != null) {
			
			String givenName = Utils.getStringFromJSON(memberJSON, "givenName", "");
			// The name is built as given name, a space, then family name, so missing keys still
			// leave the space. With givenName "Ann" and no familyName, the field shows "Ann ".
			name += givenName;
			name += " ";
			String familyName = Utils.getStringFromJSON(memberJSON, "familyName", "");
			name += familyName;		
			this.nameField.setText(name);
			
			String email = Utils.getStringFromJSON(memberJSON, "email", "");
			this.emailField.setText(email);
		}

		// Interaction
		this.sendButton.setOnClickListener(buttonListener);
	}

	private void applyTheme() {
		
		if (this.theme != null) {
			
			// Apply to this activity...
			this.instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
			this.nameLabel.setTextColor(theme.getTextColorForFormLabels());
			this.emailLabel.setTextColor(theme.getTextColorForFormLabels());
			this.detailsLabel.setTextColor(theme.getTextColorForFormLabels());
		}
	}

	// Target

	protected final Handler handler = new Handler()
	{
		// The "Leave Feedback" operation has completed
		@Override
		public void handleMessage(Message msg)
		{
			// Hide the progress indicator
			stopProgress(TAG);

			// On success, the "~REPLACE~" marker in the confirmation text is replaced by the id
			// taken from the message bundle. Other message codes not listed here show no alert but
			// still stop the progress indicator.
			if (msg.what==Constants.MESSAGE_WHAT_SUCCESS)
			{
				Bundle bundle = msg.getData();
				String id = bundle.getString("id");

				// Confirm
				Utils.displayMessage(ActivityFeedback.this,
						ActivityFeedback.this.getString(R.string.alert_title_Success),
						ActivityFeedback.this.getString(R.string.alert_Feedback_received).replace("~REPLACE~", id));

			} else if (msg.what==Constants.MESSAGE_WHAT_CANT_CONNECT) {

				// Error
				Utils.displayCantConnectMessage(ActivityFeedback.this);

			} else if (msg.what==Constants.MESSAGE_WHAT_NO_RESULTS) {

				// Error
				Utils.displayMessage(ActivityFeedback.this,
						ActivityFeedback.this.getString(R.string.alert_title_Error),
						ActivityFeedback.this.getString(R.string.alert_Feedback_failed));

			}
		}
	};

	// Button Listeners

	private OnClickListener buttonListener = new OnClickListener()
	{

		// The fields are checked in order: name, then email, then details. Checking stops at the
		// first empty field, which turns its label red; labels of later fields keep their current
		// colour. For example, with the name filled and the email empty, the name label is reset,
		// the email label turns red and the details label is left unchanged. Text made only of
		// spaces counts as filled.
		@Override
		public void onClick(View v) {

			// Close keyboard
			closeKeyboard();

			// Validate the input fields
			boolean fieldsValid = false;		
			if (
				nameField.getText() != null &&
				nameField.getText().length() > 0)
			{
				nameLabel.setTextColor(theme.getTextColorForFormLabels());
				if (
					emailField.getText() != null &&
					emailField.getText().length() > 0)
				{
					emailLabel.setTextColor(theme.getTextColorForFormLabels());

					if (detailsField.getText() != null &&
						detailsField.getText().length() > 0)
					{
						detailsLabel.setTextColor(theme.getTextColorForFormLabels());

						fieldsValid = true;

						// Animate progress
						startProgress(TAG);

						// Perform operation
						DataManagerLeaveFeedback dml = new DataManagerLeaveFeedback(
								ActivityFeedback.this,
								handler,
								getApplicationContext(),
								nameField.getText().toString(),
								emailField.getText().toString(),
								detailsField.getText().toString());
						// The result is not returned here; it arrives later as a Message to the
						// handler.
						dml.start();

					}
					else {

						detailsLabel.setTextColor(Color.RED);
					}
				}
				else {

					emailLabel.setTextColor(Color.RED);
				}
			}
			else {

				nameLabel.setTextColor(Color.RED);
			}

			// The progress indicator is only started on the valid path, so this stop pairs with
			// the alert asking the user to complete every field.
			if (!fieldsValid) {

				// Hide the animation
				stopProgress(TAG);

				// Not valid...
				Utils.displayMessage(ActivityFeedback.this, null,
						ActivityFeedback.this.getString(R.string.alert_Please_complete_all_fields));

				return;
			}

		}
	};

	// Helpers

	private void closeKeyboard() {
		
		View focusView = this.getCurrentFocus();
		// When no view has focus there is no window token to pass, so nothing is hidden.
		if (focusView != null) {
			
			InputMethodManager manager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

}
