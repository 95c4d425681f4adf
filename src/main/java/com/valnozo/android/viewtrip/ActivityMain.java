/*
 * Runs the sign-in screen that decides where the app starts. After the views are found and
 * configured, doIt sends the user down one of three paths: the offline trip list, a silent sign-in
 * using the remembered member (with the bottom refresh panel shown), or the email and password
 * form. All three buttons share one listener that calls handleButtonClick, which either starts
 * DataManagerSignIn or opens the sign-up or forgot-password screens. Sign-in results arrive as
 * Messages on signinHandler, which opens the four-squares home screen on success and otherwise
 * restores the form or shows an error. onActivityResult repeats the login and silent sign-in paths
 * when a child screen returns one of the back-to-start codes.
 */
package com.valnozo.android.viewtrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivityMain extends ManticActivity {
	private static String TAG = "ActivityMain";
	/**
	 * True only while a sign-in started with null credentials is running; signinHandler reads it
	 * so that a failed silent attempt just reveals the form instead of showing an error.
	 */
	private boolean fromRefresh = false;
	private RelativeLayout topLayout;
	private RelativeLayout bottomLayout;
	private LinearLayout signInBox;
	private TextView emailLabel;
	private EditText emailField;
	private TextView passwordLabel;
	private EditText passwordField;
	private Button signInButton;
	private Button registerButton;
	private TextView refreshLabel;
	private ProgressBar refreshActivity;
	private Button forgotPasswordButton;
	private LinearLayout logoSection;
	/**
	 * Email captured when the sign-in button is pressed; the resend-activation dialog uses this
	 * value, so later edits to the field do not change the address sent.
	 */
	private String tempEmail;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.version_app_name);
        
        setContentView(R.layout.activity_main);            
        theme = VersionTheme.currentIntroTheme(getApplicationContext());	

        // findElements must run before configureElements, which dereferences the looked-up views
        // and may call doIt, which in turn touches emailField and both layouts.
        findElements();
        configureElements(true);
        if (progressIndicator != null) {
        }
             
        AppController.sharedInstance().sharedOfflineDictionary(this);   
        // Also cleared in onRestart and in the activity-result handling, so coming back to this
        // screen always resets the in-trip flag.
        AppController.sharedInstance().setInTrip(false);
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	
    	// Returning here always shows the form and re-enables the sign-in button that
    	// handleButtonClick disabled; doIt is not called again, so no automatic sign-in happens on
    	// restart.
    	bottomLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);   
  		refreshActivity.setVisibility(View.INVISIBLE);
      	signInButton.setEnabled(true);

        AppController.sharedInstance().setInTrip(false);
    }
    
    @Override
    public void onStop() {
    	// Saved before super.onStop, pairing with the sharedOfflineDictionary call in onCreate.
    	AppController.sharedInstance().saveOfflineDictionary(this);   	
    	super.onStop();
    }
    
    @Override
    protected void findElements() {
    	topLayout = (RelativeLayout) findViewById(R.id.topLayout);
    	bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
    	signInBox = (LinearLayout) findViewById(R.id.signInBox);
    	emailLabel = (TextView) findViewById(R.id.email_address_label);
    	emailField = (EditText) findViewById(R.id.email_address_field);
    	passwordLabel = (TextView) findViewById(R.id.password_label);
    	passwordField = (EditText) findViewById(R.id.password_field);
    	signInButton = (Button) findViewById(R.id.signin_button);
    	registerButton = (Button) findViewById(R.id.register_button);
    	forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
    	refreshLabel = (TextView) findViewById(R.id.refresh_label);
    	refreshActivity = (ProgressBar) findViewById(R.id.refresh_activity);
    	logoSection = (LinearLayout) findViewById(R.id.logoSection); 
    	
    	super.findElements();
    }
    
    @Override
    protected void configureElements(boolean isIntro) {
    	super.configureElements(isIntro);
    	
		refreshActivity.setVisibility(View.INVISIBLE);
		
		signInButton.setClickable(true);
		signInButton.setOnClickListener(buttonHandler);
		registerButton.setClickable(true);
		registerButton.setOnClickListener(buttonHandler);
		forgotPasswordButton.setClickable(true);
		forgotPasswordButton.setOnClickListener(buttonHandler);
		
		if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5) {
			emailLabel.setTextColor(getResources().getColor(R.color.navBarTitleColor));
			passwordLabel.setTextColor(getResources().getColor(R.color.navBarTitleColor));
			refreshLabel.setTextColor(getResources().getColor(R.color.navBarTitleColor));
		}
		
		// waitForDialogToBeClosed comes from the parent; while it is set, the start-up routing in
		// doIt is skipped here.
		if (!waitForDialogToBeClosed) {
			doIt();
		}
		
		if (theme != null) {
			forgotPasswordButton.setTextColor(getResources().getColor(R.color.textColorForIntroScreen));
		}
		
		if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2) {
	    	logoSection.setVisibility(View.VISIBLE);
		}
	}
    
    @Override
    public void doIt() {
		if (AppController.sharedInstance().memberEmail() != null) {
			emailField.setText(AppController.sharedInstance().memberEmail());
		}
    	if (AppController.sharedInstance().offlineMode()) {
			Intent nextScreen = new Intent(this, ActivityOfflineTripList.class);
			startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
		}
		else if (!VersionSettings.sharedInstance(getApplicationContext()).forceSigninOnClose() && AppController.sharedInstance().memberEmail() != null && AppController.sharedInstance().memberUUID() != null && AppController.sharedInstance().memberId() > -1) {
    		topLayout.setVisibility(View.GONE);
    		bottomLayout.setVisibility(View.VISIBLE);    
        	refreshActivity.setVisibility(View.VISIBLE);
        	
        	fromRefresh = true;
			// Passing null email and password means no typed credentials are used; the result
			// comes back on signinHandler with fromRefresh set.
			DataManagerSignIn dm = new DataManagerSignIn(this, signinHandler, getApplicationContext(), null, null);
			dm.start();
    	}
    	else {
    		bottomLayout.setVisibility(View.GONE);
	        topLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Any button press first hides the keyboard and leaves offline mode, then dispatches on the
     * identity of the clicked view.
     */
    private void handleButtonClick(View v) {
    	closeKeyboard();
    	
    	if (AppController.sharedInstance().offlineMode()) {
    		AppController.sharedInstance().setOfflineMode(false);
    		Utils.displayQuickMessage(this, "You are no longer in offline mode");
    	}
    	if (v.equals(signInButton)) {
    		fromRefresh = false;
    		// The progress started here is stopped in signinHandler. The button stays disabled
    		// until that handler or onRestart re-enables it, which blocks a second concurrent
    		// sign-in.
    		startProgress(TAG);
    		DataManagerSignIn dm = new DataManagerSignIn(this, signinHandler, getApplicationContext(), emailField.getText().toString(), passwordField.getText().toString());
    		tempEmail = emailField.getText().toString();
    		dm.start();
        	signInButton.setEnabled(false);
    	}
    	else if (v.equals(registerButton)) {
    		if (VersionSettings.sharedInstance(getApplicationContext()).isShowsSignUpIntroPage()) {
    			Intent nextScreen = new Intent(this, ActivitySignUpIntro.class);
    	    	// The intro HTML is fetched on the click thread before the next screen starts, and
    	    	// is passed to it as the "html" extra.
    	    	String html = Utils.getStringFromLocalOrRemoteFile(this, "SignUpIntro", "html", true, 30000L);
    	    	nextScreen.putExtra("html", html);
    			startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    		}
    		else {
    			Intent nextScreen = new Intent(this, ActivitySignUp.class);
    			startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    		}
    	}
    	else if (v.equals(forgotPasswordButton)) {
    		Intent nextScreen = new Intent(this, ActivityForgotPassword.class);
			startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    	}
    }
    
    /**
     * Created with no Looper argument during activity construction, so messages are handled on the
     * main thread. It always resets the progress UI first and then branches on msg.what, with the
     * fromRefresh check taking priority over the specific error codes.
     */
    private final Handler signinHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		stopProgress(TAG);
    		signInButton.setEnabled(true);
	    	refreshActivity.setVisibility(View.INVISIBLE);
    		stopProgress(TAG);
	    	if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
	    		if (VersionSettings.sharedInstance(getApplicationContext()).isHasIconsOnFourSquares()) {
	    			startActivityForResult(new Intent(ActivityMain.this, ActivityFourSquaresWithIcons.class), Constants.OPEN_NO_MESSAGE);
	    		}
	    		else {
	    			startActivityForResult(new Intent(ActivityMain.this, ActivityFourSquares.class), Constants.OPEN_NO_MESSAGE);
	    		}
	    	}
	    	else if (fromRefresh) {
	    		bottomLayout.setVisibility(View.GONE);
	    		topLayout.setVisibility(View.VISIBLE);
	     		fromRefresh = false;
	    	}
	    	else {
	    		if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
	    			String errorMsg = msg.getData().getString("error");
	    			// Error text containing "activate" or the German "aktivieren" is treated as an
	    			// account-not-activated error, and the user is offered a resend instead of the
	    			// plain error message.
	    			if (errorMsg.indexOf("activate") > -1 || errorMsg.indexOf("aktivieren") > -1) {
	    				// offer to resend activation email
	    				try {
	    					AlertDialog.Builder adb = new AlertDialog.Builder(ActivityMain.this);

		    				String title = getString(R.string.alert_title_Error);
		    				// Initialize a new foreground color span instance 
		    				Spannable spannable = new SpannableString(title);
		    				// The span runs from 0 to title.length(), so it tints the whole title
		    				// with appTintColor.
		    				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
		    				adb.setTitle(spannable);
		    				adb.setMessage(errorMsg);
		    				adb.setPositiveButton(getString(R.string.button_OK), null);
		    				adb.setNeutralButton(getString(R.string.button_Resend_email), new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    		        		Utils.debug(TAG, "activation button clicked");
		    						// The resend goes to the email captured at sign-in time, and
		    						// its outcome is reported through resendHandler.
		    						DataManagerResendActivation dmra = new DataManagerResendActivation(ActivityMain.this, resendHandler, tempEmail);
		    						dmra.start();
		    		            }
		    				});
		    				AlertDialog dialog = adb.show();
		    				// The platform's "titleDivider" id is looked up by name; where the
		    				// dialog has no such view, findViewById yields null and the tint is
		    				// skipped.
		    				int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		    				View titleDivider = dialog.findViewById(titleDividerId);
		    				if (titleDivider != null) {
		    				    titleDivider.setBackgroundColor(getResources().getColor(R.color.appTintColor));
		    				}
	    				}
	    				catch (Exception e) {
	    					// Any failure while building the dialog is only logged, so in that
	    					// case the user sees no message.
	    					Utils.error(TAG, e.toString());
	    				}
	    			}
	    			else {
	     				Utils.displayErrorMessage(ActivityMain.this, msg.getData().getString("error"));
	    			}
	    		}
	    		else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
	    			// With no cached homeJSON the user only gets a can't-connect message.
	    			// Otherwise the home screen opens anyway, with
	    			// PASS_CANTCONNECT_SAVEDDATA_MESSAGE as its "msg" extra.
	    			if (AppController.sharedInstance().homeJSON() == null) {
	    				Utils.displayCantConnectMessage(ActivityMain.this);
	    			}
	    			else {
			    		if (VersionSettings.sharedInstance(getApplicationContext()).isHasIconsOnFourSquares()) {
			    			Intent newIntent = new Intent(ActivityMain.this, ActivityFourSquaresWithIcons.class);
			    			newIntent.putExtra("msg", Constants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
			    			startActivityForResult(newIntent, Constants.OPEN_NO_MESSAGE);
			        	}
			        	else {
			        		Intent newIntent = new Intent(ActivityMain.this, ActivityFourSquares.class);
			    			newIntent.putExtra("msg", Constants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
			        		startActivityForResult(newIntent, Constants.OPEN_NO_MESSAGE);
			    		}
	    			}
	    		}
	    		else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
		    		// Any msg.what not handled above gets no feedback beyond the progress reset.
		    		Utils.displayMessage(ActivityMain.this, getString(R.string.alert_title_Error), getString(R.string.alert_Cant_log_in));
	    		}
	    	}
    	}
    };
       
    /**
     * Follows the same reset-then-branch pattern as signinHandler: on success it shows the
     * "message" string with a null title, and any other code it does not test is ignored.
     */
    private final Handler resendHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		stopProgress(TAG);
    		signInButton.setEnabled(true);
	    	refreshActivity.setVisibility(View.INVISIBLE);
    		stopProgress(TAG);
	    	if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
	    		String goodMsg = msg.getData().getString("message");
	    		Utils.displayMessage(ActivityMain.this, null, goodMsg);
	    	}
	    	else {
	    		if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
	    			Utils.displayErrorMessage(ActivityMain.this, msg.getData().getString("error"));
	    		}
	    		else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
	    			Utils.displayCantConnectMessage(ActivityMain.this);
	    		}
	    	}
    	}
    };
	 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// BACK_TO_START_OPEN_LOGIN re-applies the start-up routing minus the silent sign-in;
    	// BACK_TO_START_OPEN_TRIP_LIST forces a silent sign-in, as in doIt's second branch; every
    	// other code goes to super unchanged.
    	if (resultCode == Constants.BACK_TO_START_OPEN_LOGIN) {
	    	if (AppController.sharedInstance().offlineMode()) {
				Intent nextScreen = new Intent(this, ActivityOfflineTripList.class);
				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
			}
			else {
	    		bottomLayout.setVisibility(View.GONE);
		        topLayout.setVisibility(View.VISIBLE);
		        fromRefresh = false;
			}
	    	// super receives DO_NOTHING in place of BACK_TO_START_OPEN_LOGIN, so it cannot act on
	    	// the original code.
	    	super.onActivityResult(requestCode, Constants.DO_NOTHING, data);
    	}
    	else if (resultCode == Constants.BACK_TO_START_OPEN_TRIP_LIST) {
    		topLayout.setVisibility(View.GONE);
	        bottomLayout.setVisibility(View.VISIBLE);
	        refreshActivity.setVisibility(View.VISIBLE);
	        
	        fromRefresh = true;
			DataManagerSignIn dm = new DataManagerSignIn(this, signinHandler, getApplicationContext(), null, null);
			dm.start();
	        
    	}
    	else {
            super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * The field initializer runs at construction, before onCreate, so the listener exists when
     * configureElements attaches it to the buttons.
     */
    private View.OnClickListener buttonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	System.out.println("button clicked");
        	handleButtonClick(v);
        	
	    }
    }; 
    
    private void closeKeyboard() {
    	// The window token comes from the focused view; with nothing focused the method does
    	// nothing.
    	View view = getCurrentFocus();
    	if (view != null) {
    	    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
    	    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

}
