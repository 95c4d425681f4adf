/*
 * Collects sign-up details, checks them, and submits them for a new account. onCreate inflates the
 * layout; findElements binds the views; configureElements marks the required labels, builds the
 * password hint from the configured rules and attaches the button listener; applyTheme colours the
 * labels. Each step uses what the one before set. A tap validates first name, email and password,
 * colouring failing labels and gathering messages, and only when none fail starts a
 * DataManagerSignUp with signUpHandler. signUpHandler stops progress and shows a dialog per reply
 * code, and OK on either success dialog returns BACK_TO_START_OPEN_LOGIN and closes the screen.
 */
package com.valnozo.android.viewtrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivitySignUp extends ManticActivity {
	private final static String TAG = "ActivitySignUp";

	/**
	 * Labels are kept as fields so the button listener can recolour them on each tap;
	 * requiredLabel and notesLabel only ever get the theme's standard screen text colour.
	 */
	private TextView firstNameLabel, lastNameLabel, emailLabel, passwordLabel, mobileLabel, requiredLabel, notesLabel;
	private EditText firstNameField, lastNameField, emailField, passwordField, mobileField;
	private Button signUpButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = getString(R.string.title_Register);
		// The intro variant of the theme is used here, and its label colours are read again by
		// applyTheme and by the button listener.
		theme = VersionTheme.currentIntroTheme(getApplicationContext());

		// Must come before findElements, since findViewById only finds views once the layout has
		// been inflated.
		setContentView(R.layout.activity_signup);

		findElements();
		configureElements(true);
		applyTheme();
	}

	protected void onStop(){
		super.onStop();
		// Stops any progress still shown for a pending sign-up when the screen leaves view; the
		// guard skips the call when no indicator exists.
		if (progressIndicator != null) {
			stopProgress("ActivitySignUp");
		}
	}

	protected void findElements() {
		firstNameLabel = (TextView) findViewById(R.id.firstNameLabel);
		lastNameLabel = (TextView) findViewById(R.id.lastNamelabel);
		emailLabel = (TextView) findViewById(R.id.emailLabel);
		mobileLabel = (TextView) findViewById(R.id.mobileLabel);
		passwordLabel = (TextView) findViewById(R.id.passwordLabel);
		requiredLabel = (TextView) findViewById(R.id.requiredLabel); // form notes
		notesLabel = (TextView) findViewById(R.id.notesLabel); // form notes

		firstNameField = (EditText) findViewById(R.id.firstNameField);
		lastNameField = (EditText) findViewById(R.id.lastNameField);
		emailField = (EditText) findViewById(R.id.emailField);
		mobileField = (EditText) findViewById(R.id.mobileField);
		passwordField = (EditText) findViewById(R.id.passwordField);

		signUpButton = (Button) findViewById(R.id.signUpButton);

		// Configure overall layout after elements found
		super.findElements();
	}

	protected void configureElements(boolean isIntro) {
		// Configure overall layout style first
		super.configureElements(isIntro);

		// configure specific elements below

		signUpButton.setOnClickListener(buttonListener);
	
		// Only first name, email and password get the asterisk, matching the three fields the
		// button listener checks; last name and mobile stay optional.
		firstNameLabel.setText(getString(R.string.label_First_name) + " *");

		// When brand() returns 9 the email label also carries a dagger mark after the asterisk.
		if (VersionConstants.sharedinstance().brand() == 9) {
			emailLabel.setText(getString(R.string.label_Email_address) + " * \u2020"); // dagger
		} else {
			emailLabel.setText(getString(R.string.label_Email_address) + " *");
		}

		passwordLabel.setText(getString(R.string.label_Password) + " *");
		
		StringBuilder msg = new StringBuilder();
		
		// The hint is the placeholder text with ~REPLACE~ swapped for the minimum length, plus at
		// most one extra phrase: _4 when both an uppercase letter and a number are required, _2
		// for uppercase only, _3 for number only. With a minimum of 8 and both rules on, the hint
		// is the placeholder containing 8, a space, then placeholder_Password_4.
		msg.append(getString(R.string.placeholder_Password).replace("~REPLACE~", "" + VersionSettings.sharedInstance(getApplicationContext()).getMinCharsInPassword()));
		if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter() &&
				VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
			msg.append(" ").append(getString(R.string.placeholder_Password_4));
		} else if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
			msg.append(" ").append(getString(R.string.placeholder_Password_2));
		} else if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
			msg.append(" ").append(getString(R.string.placeholder_Password_3));
		}
		passwordField.setHint(msg.toString());

		emailField.setHint(getString(R.string.placeholder_Email));
	}

	private void applyTheme() {
		if (theme != null) {
			firstNameLabel.setTextColor(theme.getTextColorForFormLabels());
			lastNameLabel.setTextColor(theme.getTextColorForFormLabels());
			emailLabel.setTextColor(theme.getTextColorForFormLabels());
			mobileLabel.setTextColor(theme.getTextColorForFormLabels());
			passwordLabel.setTextColor(theme.getTextColorForFormLabels());
			requiredLabel.setTextColor(theme.getTextColorForStandardScreen());
			notesLabel.setTextColor(theme.getTextColorForStandardScreen());
		}
	}

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// validate data first
			// If any fail, show error message, and return without taking any action
			// If all validate successfully, attempt to call endpoint for new register

			firstNameLabel.setTextColor(theme.getTextColorForFormLabels());
			// Together with the first-name line above, this resets the three checked labels to the
			// form colour before checking, so a field corrected since the last tap loses its error
			// colour.
			emailLabel.setTextColor(theme.getTextColorForFormLabels());
			passwordLabel.setTextColor(theme.getTextColorForFormLabels());
			
			// Gathers one message per failing field; an empty builder after all three checks is
			// the only condition for submitting.
			StringBuilder msg = new StringBuilder();

			Editable firstName = firstNameField.getText();
			// A null or empty Editable counts as missing; the text is not trimmed for this check.
			if (firstName == null || firstName.length() == 0) {
				msg.append(getString(R.string.alert_First_name_missing)).append("\n");
				firstNameLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
			}
			String firstNameString = Utils.stringFromEditable(firstName);

			Editable email = emailField.getText();
			if (email == null || email.length() == 0) {
				msg.append(getString(R.string.alert_Email_missing)).append("\n");
				emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
			} else if (!Utils.validateEmail(email.toString().trim())) {
				msg.append(getString(R.string.alert_Email_invalid)).append("\n");
				emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
			}
			String emailString = Utils.stringFromEditable(email);

			Editable password = passwordField.getText();
			if (password == null || password.length() == 0) {
				msg.append(getString(R.string.alert_Password_missing));
				passwordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
			} else if (!Utils.validatePassword(password.toString().trim())) {
				msg.append(getString(R.string.alert_Password_missing));
				msg.append(" (");
				msg.append(getString(R.string.password_min_characters).replace("~REPLACE~", "" + VersionSettings.sharedInstance(getApplicationContext()).getMinCharsInPassword()));
				// and then the extra requirements, if any
				if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
					msg.append(" ").append(getString(R.string.password_uppercase));
				}
				if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
					msg.append(" ").append(getString(R.string.password_number));
				}
				msg.append(")");
				msg.append("\n");
				passwordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
			}

			// Any gathered message means at least one field failed: the combined text is shown and
			// nothing is sent.
			if (msg.length() > 0) {
				Utils.displayMessage(ActivitySignUp.this, getString(R.string.alert_title_Error), msg.toString());
			} else {
				// build string from edit text fields (preserving case-sensitivity etc)
				String passwordString = Utils.stringFromEditable(password);

				// last name - don't validate - can be anything
				// mobile number - don't validate - can be anything
				String lastNameString = Utils.stringFromEditable(lastNameField.getText());
				// Last name and mobile are read only at submit time, since nothing checks them.
				String mobileString = Utils.stringFromEditable(mobileField.getText());
				
				// All fields validate - sign-up
				DataManagerSignUp dmsu = new DataManagerSignUp(ActivitySignUp.this, signUpHandler, getApplicationContext(), emailString, passwordString, firstNameString, lastNameString, mobileString);
				startProgress("ActivitySignUp");
				dmsu.start();	
			}
		}
	};

	/**
	 * Built with the no-argument constructor during activity creation, so it is tied to the main
	 * thread's looper and handleMessage runs there. Progress is stopped for every message,
	 * including codes no branch matches.
	 */
	private final Handler signUpHandler = new Handler() {
		public void handleMessage(Message msg) {
			stopProgress("ActivitySignUp");

			// Plain success asks the user to sign in; the activation branch below differs only in
			// its message text.
			if(msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
				// success
				AlertDialog.Builder adb = new AlertDialog.Builder(ActivitySignUp.this);

				String title = getString(R.string.alert_title_Success);
				Spannable spannable = new SpannableString(title);
				// The span colours the whole title, from index 0 to its length, in the app tint.
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				adb.setTitle(spannable);
				adb.setMessage("You have successfully signed up. Please sign in to your new account.");
				adb.setPositiveButton(getString(R.string.button_OK), dismissListener);
				AlertDialog dialog = adb.show();
				// The divider is looked up by name in the android package; the null check leaves
				// the dialog as it is when no such view is found.
				int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
				View divider = dialog.findViewById(dividerId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(R.color.appTintColor));
				} 
			} else if(msg.what == Constants.MESSAGE_WHAT_ACTIVATION_NEEDED) {
				// this is signup that needs email activation i.e. user doesn't get logged in automatically
				AlertDialog.Builder adb = new AlertDialog.Builder(ActivitySignUp.this);

				String title = getString(R.string.alert_title_Success);
				Spannable spannable = new SpannableString(title);
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				adb.setTitle(spannable);
				adb.setMessage(getString(R.string.alert_Activate_email));
				adb.setPositiveButton(getString(R.string.button_OK), dismissListener);
				AlertDialog dialog = adb.show();
				int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
				View divider = dialog.findViewById(dividerId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(R.color.appTintColor));
				} 
			} else if(msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
				// The error text travels in the message's Bundle under the key "error".
				String errorString = msg.getData().getString("error");
				Utils.displayErrorMessage(ActivitySignUp.this, errorString);

			} else if(msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
				// fail - can't connect
				Utils.displayCantConnectMessage(ActivitySignUp.this);
			}
		}
	};


	// sets the result and closes this screen
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int id) {
			// Runs from the OK button of both success dialogs, so the caller gets
			// BACK_TO_START_OPEN_LOGIN after either kind of success.
			setResult(Constants.BACK_TO_START_OPEN_LOGIN);
			finish();
		}

	};
	
}
