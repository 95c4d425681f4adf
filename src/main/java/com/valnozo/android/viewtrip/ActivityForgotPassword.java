/*
 * Lets the user ask for a password reset by email. A submit click checks the typed address, then
 * starts a DataManagerRequestPassword that reports back through this activity's handler, with a
 * progress indicator shown meanwhile. The handler clears progress and acts on the result. On
 * success it opens a returned reset link in ActivityURL, or shows the server text or a default
 * text; dismissing that alert sends the login result back and closes the screen. On failure it
 * shows an alert and the user stays here.
 */
package com.valnozo.android.viewtrip;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityForgotPassword extends ManticActivity {
	private static final String TAG = "ActivityForgorPassword";

    private TextView instructionsLabel;
    private TextView emailLabel;;
    private EditText emailField;;
    private Button submitButton;
    
    /**
     * Attached only to success alerts, so only a successful request hands
     * Constants.BACK_TO_START_OPEN_LOGIN to the caller and closes this screen; failure alerts omit
     * it and leave the form open for another try.
     */
    DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			setResult(Constants.BACK_TO_START_OPEN_LOGIN);
			finish();
		}
	};
    
    /**
     * Receives the outcome of DataManagerRequestPassword, chosen by msg.what; the progress raised
     * on submit is cleared first, so an unrecognised what value just clears it and shows nothing.
     */
    private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgress(TAG);
			if(msg.what == Constants.MESSAGE_WHAT_SUCCESS){
				// Set once a link or server text has been used, so the fixed "Password sent" text
				// appears only when the data had neither.
				boolean msgShown = false;
				if (msg.getData() != null) {
					String url = msg.getData().getString("vtForgotPasswordLink");
					if (url != null) {
						// A returned link wins over a "msg" text; progress is raised again because
						// another screen is being opened on top of this one.
						startProgress(TAG);
						Intent nextScreen = new Intent(ActivityForgotPassword.this, ActivityURL.class);
						nextScreen.putExtra("url", url);
						nextScreen.putExtra("title", "Password reset");
						startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
						msgShown = true;
					} else {
						String message = msg.getData().getString("msg");
						if (message != null) {
							Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Success),message,alertListener);
							msgShown = true;
						}
					}
				}
				if (!msgShown) {
					Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Success),"Password sent", alertListener);
				}
			}
			else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
				boolean msgShown = false;
				if (msg.getData() != null) {
					String message = msg.getData().getString("msg");
					if (message != null) {
						Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Sorry), message);
						msgShown = true;
					}
				}
				if (!msgShown) {
					Utils.displayMessage(ActivityForgotPassword.this, getString(R.string.alert_title_Sorry),"Unable to send password");
				}
			}
			else if(msg.what == Constants.MESSAGE_DISPLAY_ERROR){
				Utils.displayErrorMessage(ActivityForgotPassword.this, msg.getData().getString("error"));
			}
			else if(msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT){
				Utils.displayCantConnectMessage(ActivityForgotPassword.this);
			}
		}
		
	};

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (v.equals(submitButton)) {
				Editable email = emailField.getText();
				String emailString = Utils.stringFromEditable(email);
				String message = null;
				// The blank check comes first, so an empty field gets the "missing" text rather
				// than the "invalid" one.
				if ((emailString == null) || (emailString.length() == 0)) {
					message = getString(R.string.alert_Email_missing);
				} else if (!Utils.validateEmail(emailString)) {
					message = getString(R.string.alert_Email_invalid);
				}

				// Only input that passed both checks reaches the network; otherwise the error
				// alert is shown and nothing is sent.
				if (message == null) {
					DataManagerRequestPassword dmrp = new DataManagerRequestPassword(
							ActivityForgotPassword.this, handler, ActivityForgotPassword.this,
							emailField.getText().toString());
					startProgress(TAG);
					dmrp.start();
				} else {
					Utils.displayMessage(ActivityForgotPassword.this,getString(R.string.alert_title_Error), message);
				}
			}
		  
		}
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.button_Forgot_password);
        theme = VersionTheme.currentIntroTheme(getApplicationContext());

        setContentView(R.layout.activity_forgot_password);
        
        findElements();
        // findElements must run first, because configureElements attaches the listener to
        // submitButton, which is assigned there.
        configureElements(true);
        applyTheme();
        
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	// Clears any indicator still showing when the screen stops, such as the one raised before
    	// opening the reset link.
    	if(progressIndicator != null){
    		stopProgress(TAG);
    	}
    }

    @Override
	protected void findElements() {
    	instructionsLabel = (TextView) findViewById(R.id.instructionlabel);
        emailLabel = (TextView) findViewById(R.id.emailLabel);
        emailField = (EditText) findViewById(R.id.emailField);
        submitButton = (Button) findViewById(R.id.submitButton);
        
        super.findElements();
	}
    
    @Override
    protected void configureElements(boolean isIntro){
    	super.configureElements(isIntro);
    	
    	submitButton.setOnClickListener(buttonListener);
    }
    
   private void applyTheme(){
	   if (theme != null) {
	   }
   }
}
