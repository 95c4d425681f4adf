/*
 * Shows one form that edits the member's name, email and mobile, and a second form that changes
 * the password. onCreate picks the theme, looks up the views, fills the profile fields from the
 * stored member JSON and builds the password hint. Each button checks its own form, stops at the
 * first failing field and marks that label red. When every check passes, it shows progress under
 * TAG and starts a data manager with the matching Handler. Each Handler ends that progress and
 * shows the outcome, and a successful password change closes the screen with a result that asks to
 * return to login.
 */
package com.valnozo.android.viewtrip;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class ActivityUpdateDetails extends ManticActivity {
    private static final String TAG = "ActivityUpdateDetails";

    private TextView instructionLabel;
    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView emailLabel;
    private TextView mobileLabel;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText mobileField;
    private Button updateButton;
    private String html;

    private TextView currentPasswordLabel;
    private EditText currentPasswordField;
    private TextView newPasswordLabel;
    private EditText newPasswordField;
    private TextView confirmPasswordLabel;
    private EditText confirmPasswordField;
    private Button passwordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityBarTitle(R.string.title_Update_details);

        // Inside a trip the regular theme is used, and otherwise the intro theme. This choice must
        // come before applyTheme and the click listeners, because they read this.theme.
        if (AppController.sharedInstance().isInTrip()) {
            this.theme = VersionTheme.currentTheme(this.getApplicationContext());
        } else {
            this.theme = VersionTheme.currentIntroTheme(this.getApplicationContext());
        }

        // The layout must be set before findElements, since findViewById finds nothing earlier and
        // the fields would stay null for configureElements and applyTheme.
        setContentView(R.layout.activity_update_details);

        instantiateNavElements();
        findElements();

        // Brand 6 with sub-brand 2 and brand 11 with sub-brand 0 pass false to configureElements,
        // and every other combination passes true.
        boolean introInd = true;
        if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2) {
            introInd = false;
        } else if (VersionConstants.sharedinstance().brand() == 11  && VersionConstants.sharedinstance().subBrand() == 0) {
            introInd = false;
        }
        configureElements(introInd);
        applyTheme();

        // Hides a soft keyboard left open by a focused view as the screen opens.
        closeKeyboard();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ends a progress indicator still running from a submit when the screen stops; if none was
        // ever created there is nothing to stop.
        if (this.progressIndicator != null) {
            this.stopProgress(TAG);
        }
    }

    @Override
    protected void findElements() {
        this.instructionLabel = (TextView)findViewById(R.id.instructionLabel);
        this.firstNameLabel = (TextView)findViewById(R.id.firstNameLabel);
        this.lastNameLabel = (TextView)findViewById(R.id.lastNameLabel);
        this.emailLabel = (TextView)findViewById(R.id.emailLabel);
        this.mobileLabel = (TextView)findViewById(R.id.mobileLabel);

        this.firstNameField = (EditText)findViewById(R.id.firstNameField);
        this.lastNameField = (EditText)findViewById(R.id.lastNameField);
        this.emailField = (EditText)findViewById(R.id.emailField);
        this.mobileField = (EditText)findViewById(R.id.mobileField);
        // The update-details button is the view with id submitButton.
        this.updateButton = (Button)findViewById(R.id.submitButton);

        this.currentPasswordLabel = (TextView)findViewById(R.id.currentPasswordLabel);
        this.currentPasswordField = (EditText)findViewById(R.id.currentPasswordField);
        this.newPasswordLabel = (TextView)findViewById(R.id.newPasswordLabel);
        this.newPasswordField = (EditText)findViewById(R.id.newPasswordField);
        this.confirmPasswordLabel = (TextView)findViewById(R.id.confirmPasswordLabel);
        this.confirmPasswordField = (EditText)findViewById(R.id.confirmPasswordField);
        this.passwordButton = (Button)findViewById(R.id.passwordButton);

        // This class's views are looked up first, and then the base class runs its own lookup.
        super.findElements();
    }

    @Override
    protected void configureElements(boolean introScreenWithConstraint) {
        // The base configuration runs first, and then this override adds the form data, the hint
        // and the two listeners.
        super.configureElements(introScreenWithConstraint);

        JSONObject memberJSON = AppController.sharedInstance().memberDetails();
        // With no stored member JSON the four fields keep their layout contents, and any missing
        // key fills its field with an empty string.
        if (memberJSON != null) {
            this.firstNameField.setText(Utils.getStringFromJSON(memberJSON, "givenName", ""));
            this.lastNameField.setText(Utils.getStringFromJSON(memberJSON, "familyName", ""));
            this.emailField.setText(Utils.getStringFromJSON(memberJSON, "email", ""));
            this.mobileField.setText(Utils.getStringFromJSON(memberJSON, "mobile", ""));
        }

        this.updateButton.setOnClickListener(this.buttonListener);

        // Builds the new-password hint from the base text with ~REPLACE~ set to the minimum
        // length, plus at most one extra sentence chosen by the rules. For example, a minimum of 8
        // with both upper case and a number required gives the base text with 8 and
        // placeholder_Password_4. Only upper case adds _2, only a number adds _3, and neither adds
        // nothing.
        StringBuilder msg = new StringBuilder();
        msg.append(getString(R.string.placeholder_Password).replace("~REPLACE~", ""+VersionSettings.sharedInstance(this.getApplicationContext()).getMinCharsInPassword()));
        if (VersionSettings.sharedInstance(this.getApplicationContext()).isPasswordRequiresUpperCaseLetter() && VersionSettings.sharedInstance(this.getApplicationContext()).isPasswordRequiresNumber()) {
            msg.append(" ");
            msg.append(getString(R.string.placeholder_Password_4));
        } else if (VersionSettings.sharedInstance(this.getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
            msg.append(" ");
            msg.append(getString(R.string.placeholder_Password_2));
        } else if (VersionSettings.sharedInstance(this.getApplicationContext()).isPasswordRequiresNumber()) {
            msg.append(" ");
            msg.append(getString(R.string.placeholder_Password_3));
        }
        this.newPasswordField.setHint(msg.toString());

        this.passwordButton.setOnClickListener(this.passwordButtonListener);
    }

    private void applyTheme() {
        // With no theme the labels keep their layout colors.
        if (theme != null) {
            this.instructionLabel.setTextColor(theme.getTextColorForStandardScreen());

            this.firstNameLabel.setTextColor(theme.getTextColorForFormLabels());
            this.lastNameLabel.setTextColor(theme.getTextColorForFormLabels());
            this.mobileLabel.setTextColor(theme.getTextColorForFormLabels());
            this.emailLabel.setTextColor(theme.getTextColorForFormLabels());
            this.currentPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
            this.newPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
            this.confirmPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
        }
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();

            // Labels go back to the theme's label color before validating, so only the field that
            // fails this time is shown in red. The last-name label is never marked, so it is not
            // reset.
            emailLabel.setTextColor(theme.getTextColorForFormLabels());
            firstNameLabel.setTextColor(theme.getTextColorForFormLabels());
            mobileLabel.setTextColor(theme.getTextColorForFormLabels());

            // Each field is read as an empty string when its text is null, so the length checks
            // below never see null.
            String email = "";
            if (emailField.getText() != null) {
                email = emailField.getText().toString();
            }

            String mobile = "";
            if (mobileField.getText() != null) {
                // The mobile number is cleaned before it is checked, and it is sent in its cleaned
                // form.
                mobile = Utils.cleanMobileNumber(mobileField.getText().toString());
            }

            String lastName = "";
            if (lastNameField.getText() != null) {
                lastName = lastNameField.getText().toString();
            }

            String firstName = "";
            if (firstNameField.getText() != null) {
                firstName = firstNameField.getText().toString();
            }

            // Checks run in order and only the first failure is reported: first name, then email
            // present, then email format, then mobile. The mobile is optional and is checked only
            // when it is non-empty after cleaning, and last name is never checked. For example, an
            // empty first name together with a bad email shows just the first-name alert.
            if (firstName.length() < 1) {
                firstNameLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_First_name_missing));
            } else if (email.length() < 1) {
                emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_Email_missing));
            } else if (!Utils.validateEmail(email)) {
                emailLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_Email_invalid));
            } else if (mobile.length() > 0 && !Utils.validMobileNo(mobile)) {
                mobileLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayErrorMessage(ActivityUpdateDetails.this, getString(R.string.alert_Mobile_invalid));
            } else {
                // Only first name, last name, mobile and email are given, and the other parameters
                // are passed as null.
                DataManagerUpdateDetails dmud = new DataManagerUpdateDetails(ActivityUpdateDetails.this, handler, getApplicationContext(), firstName,
                        null, lastName, null, null, null, null, null, null, null, mobile, email);
                // Progress starts before the manager runs, and the handler ends it when a message
                // reaches it.
                startProgress(TAG);
                dmud.start();
            }
        }
    };

    private View.OnClickListener passwordButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();

            currentPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
            newPasswordLabel.setTextColor(theme.getTextColorForFormLabels());
            confirmPasswordLabel.setTextColor(theme.getTextColorForFormLabels());

            String currentPassword = "";
            if (currentPasswordField.getText() != null) {
                currentPassword = currentPasswordField.getText().toString();
            }

            String newPassword = "";
            if (newPasswordField.getText() != null) {
                newPassword = newPasswordField.getText().toString();
            }

            String confirmPassword = "";
            if (confirmPasswordField.getText() != null) {
                confirmPassword = confirmPasswordField.getText().toString();
            }

            // The checks follow the same first-failure order as the details form: current
            // password, new password present, new password rules, confirmation present, and
            // confirmation equal to the new password.
            if (currentPassword.length() < 1) {
                currentPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error),
                        getString(R.string.alert_Password_missing) + " (" + getString(R.string.label_Password_current) + ")");
            } else if (newPassword.length() < 1) {
                newPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error),
                        getString(R.string.alert_Password_missing) + " (" + getString(R.string.label_Password_new) + ")");
            } else if (!Utils.validatePassword(newPassword)) {
                newPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));

                // The rules alert appends each rule on its own, unlike the hint in
                // configureElements. With a minimum of 8 and both upper case and a number
                // required, it is the missing-password text, " (", the minimum text with 8, a
                // space and the uppercase text, a space and the number text, then ")" and a
                // newline.
                StringBuilder msg = new StringBuilder();
                msg.append(getString(R.string.alert_Password_missing));
                msg.append(" (");
                msg.append(getString(R.string.password_min_characters).replace("~REPLACE~", ""+VersionSettings.sharedInstance(getApplicationContext()).getMinCharsInPassword()));
                if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresUpperCaseLetter()) {
                    msg.append(" ");
                    msg.append(getString(R.string.password_uppercase));
                }
                if (VersionSettings.sharedInstance(getApplicationContext()).isPasswordRequiresNumber()) {
                    msg.append(" ");
                    msg.append(getString(R.string.password_number));
                }
                msg.append(")");
                msg.append("\n");
                Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), msg.toString());
            } else if (confirmPassword.length() < 1) {
                confirmPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error),
                        getString(R.string.alert_Password_missing) + " (" + getString(R.string.label_Password_confirm_new) + ")");
            } else if (!confirmPassword.equals(newPassword)) {
                confirmPasswordLabel.setTextColor(getResources().getColor(R.color.textColorForStatusBad));
                Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Passwords_not_matching));
            } else {
                DataManagerChangePassword dmcp = new DataManagerChangePassword(ActivityUpdateDetails.this, passwordHandler, getApplicationContext(), currentPassword, newPassword);
                startProgress(TAG);
                dmcp.start();
            }
        }
    };

    /**
     * Each message ends the progress first. MESSAGE_DISPLAY_ERROR shows the string under the
     * "error" key of the message data, success and no-results show fixed alerts, and any other
     * code shows the can't-connect message.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            stopProgress(TAG);

            if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                Utils.displayErrorMessage(ActivityUpdateDetails.this, msg.getData().getString("error"));
            } else {
                if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
                    Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Success), getString(R.string.alert_Update_details));
                } else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
                    Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Update_details_failure));
                } else {
                    Utils.displayCantConnectMessage(ActivityUpdateDetails.this);
                }
            }
        }
    };

    private final Handler passwordHandler = new Handler() {
        public void handleMessage(Message msg) {
            stopProgress(TAG);

            if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                Utils.displayErrorMessage(ActivityUpdateDetails.this, msg.getData().getString("error"));
            } else {
                if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
                    // After a successful change, the user returns to login only when the success
                    // dialog is clicked.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goToLogin();
                        }
                    };
                    Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Success), getString(R.string.alert_Update_password), listener);
                } else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
                    Utils.displayMessage(ActivityUpdateDetails.this, getString(R.string.alert_title_Error), getString(R.string.alert_Update_password_failure));
                } else {
                    Utils.displayCantConnectMessage(ActivityUpdateDetails.this);
                }
            }
        }
    };

    private void closeKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void goToLogin() {
        // The result code is set for the starting activity before finish() closes this screen.
        setResult(Constants.BACK_TO_START_OPEN_LOGIN);
        finish();
    }
}
