/*
 * Shows the app's settings screen and keeps each control in step with the stored values in
 * VersionSettings and AppController. onCreate picks one of two layouts by brand and sub-brand,
 * looks up the views, and then calls configureElements. configureElements sets each control from
 * stored state, attaches listeners that write every change back at once, and hides rows whose key
 * is absent from the settingsOptions array. The order matters: the layout must be inflated before
 * findElements, and findElements must run before configureElements, which uses every view field.
 * The offline switch can end the activity with a result code that tells the caller where to go
 * next.
 */
package com.valnozo.android.viewtrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Provides an interface for the user to change preferences for the app and
 * manage their account
 * 
 * 
 */
public class ActivitySettings extends ManticActivity {

	/** Log tag */
	private static final String TAG = "ActivitySettings";

	/**
	 * Keys matched against entries of the settingsOptions string array; a row stays visible only
	 * when its key appears there.
	 */
	private static final String OPTION_FORCE_SIGNIN_CLOSES = "FORCE_SIGNIN_CLOSES";
	private static final String OPTION_TEMPERATURE = "TEMPERATURE_SCALE";
	private static final String OPTION_AM_PM = "AM_PM";
	private static final String OPTION_DISTANCE = "DISTANCE_UNITS";
	private static final String OPTION_OFFLINE = "OFFLINE_MODE";
	private static final String OPTION_FORCE_SIGNIN_MINIMIZED = "FORCE_SIGNIN_MINIMIZED";

	/**
	 * Loaded in onCreate before configureElements, which loops over it, so it must not be read
	 * earlier.
	 */
	private String[] settings;

	private Switch forceSignInSwitch;
	private LinearLayout forceSignInLayout;
	private Switch temperatureSwitch;
	private LinearLayout temperatureLayout;
	private Switch ampmSwitch;
	private LinearLayout ampmLayout;
	private Switch distanceSwitch;
	private LinearLayout distanceLayout;
	private Switch offlineSwitch;
	private LinearLayout offlineLayout;
	private Switch notificationsSwitch;
	private LinearLayout notificationsLayout;
	private LinearLayout minimizeLayout;
	private SeekBar minimizeSlider;
	private TextView minimizeMinutesLabel;
	/**
	 * Set by the offline dialog's Cancel handler while it unchecks the switch in code, so the
	 * switch's unchecked branch does not treat that as the user leaving offline mode and finish
	 * the activity.
	 */
	private boolean temporarilyIgnore = false;

	/**
	 * Handler passed to the GCM data manager; its messages are ignored.
	 */
	private final Handler registrationCallBack = new Handler() {

		@Override
		public void handleMessage(Message msg) {

		}
	};

	/*
	 * Activity life cycle callback.
	 * 
	 * 
	 * @see
	 * com.valnozo.android.viewtrip.ManticActivity#onCreate(android.os.Bundle
	 * )
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityBarTitle(R.string.menu_Settings);

		theme = VersionTheme.currentTheme(getApplicationContext());
		// Must be read before configureElements, which decides row visibility from this array.
		settings = getResources().getStringArray(R.array.settingsOptions);

		// Both layouts must define every id looked up in findElements, because configureElements
		// uses each view field without a null check.
		if (VersionConstants.sharedinstance().brand() == 6
				&& VersionConstants.sharedinstance().subBrand() == 4)
			setContentView(R.layout.activity_settings2);
		else
			setContentView(R.layout.activity_settings);

		// findViewById searches the view set just above, so these lookups only work after
		// setContentView.
		instantiateNavElements();
		findElements();

		// isIntro becomes false only for the brand and sub-brand pairs (6,2), (6,5) and (11,0);
		// the value is passed on to super.configureElements.
		boolean isIntro = true;
		if ((VersionConstants.sharedinstance().brand() == 6 && VersionConstants
				.sharedinstance().subBrand() == 2)
				|| (VersionConstants.sharedinstance().brand() == 6 && VersionConstants
						.sharedinstance().subBrand() == 5)
				|| (VersionConstants.sharedinstance().brand() == 11 && VersionConstants
						.sharedinstance().subBrand() == 0))
			isIntro = false;

		configureElements(isIntro);
		applyTheme();
	}

	/*
	 * Activity life cycle callback.
	 * 
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// Stops any progress indicator still showing once the screen is no longer visible.
		if (progressIndicator != null)
			stopProgress("ActivitySettings");
	}

	/*
	 * Data collection from view objects for later configuration.
	 * 
	 * 
	 * @see
	 * com.valnozo.android.viewtrip.ManticActivity#findElements()
	 */
	@Override
	protected void findElements() {

		forceSignInSwitch = (Switch) findViewById(R.id.forceSignInSwitch);
		forceSignInLayout = (LinearLayout) findViewById(R.id.forceSignInLayout);
		temperatureSwitch = (Switch) findViewById(R.id.temperatureSwitch);
		temperatureLayout = (LinearLayout) findViewById(R.id.temperatureLayout);
		ampmSwitch = (Switch) findViewById(R.id.ampmSwitch);
		ampmLayout = (LinearLayout) findViewById(R.id.ampmLayout);
		distanceSwitch = (Switch) findViewById(R.id.distanceSwitch);
		distanceLayout = (LinearLayout) findViewById(R.id.distanceLayout);
		offlineSwitch = (Switch) findViewById(R.id.offlineSwitch);
		offlineLayout = (LinearLayout) findViewById(R.id.offlineLayout);
		notificationsSwitch = (Switch) findViewById(R.id.notificationsSwitch);
		notificationsLayout = (LinearLayout) findViewById(R.id.notificationsLayout);
		minimizeLayout = (LinearLayout) findViewById(R.id.minimizeLayout);
		minimizeSlider = (SeekBar) findViewById(R.id.minimizeSlider);
		minimizeMinutesLabel = (TextView) findViewById(R.id.minimizeMinutesLabel);

		super.findElements();
	}

	/*
	 * Initial data configuration for view objects.
	 * 
	 * 
	 * @see
	 * com.valnozo.android.viewtrip.ManticActivity#configureElements(
	 * boolean)
	 */
	@Override
	protected void configureElements(boolean isIntro) {

		super.configureElements(isIntro);

		// Each switch is set from stored state before its listener is attached, so this initial
		// setChecked does not write the value back.
		forceSignInSwitch.setChecked(VersionSettings
				.sharedInstance(getApplicationContext())
				.forceSigninOnClose());

		forceSignInSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				VersionSettings
						.sharedInstance(getApplicationContext())
						.setUserSettingForceSigninOnClose(isChecked);
			}
		});

		// A checked switch means Fahrenheit; any stored scale other than Celcius shows as checked.
		if (VersionSettings.sharedInstance(getApplicationContext())
				.getPreferredTemperatureScale()
				.equals(Enums.Temperature.Celcius)) {
			temperatureSwitch.setChecked(false);
		} else {
			temperatureSwitch.setChecked(true);
		}

		temperatureSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The enum's abbreviation string is stored, not the enum itself.
						if (isChecked)
							VersionSettings.sharedInstance(
									getApplicationContext())
									.setUserSettingTemperatureScale(
											Enums.Temperature.Fahrenheit
													.abbreviation());
						else
							VersionSettings.sharedInstance(
									getApplicationContext())
									.setUserSettingTemperatureScale(
											Enums.Temperature.Celcius
													.abbreviation());
					}

				});

		if (VersionSettings.sharedInstance(getApplicationContext())
				.isUsesAMPM()) {
			ampmSwitch.setChecked(true);
		} else {
			ampmSwitch.setChecked(false);
		}

		ampmSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				VersionSettings.sharedInstance(getApplicationContext())
						.setUsAMPM(isChecked);
			}

		});

		// Only the exact string "imperial" shows as checked; any other stored value shows as
		// metric.
		if (VersionSettings.sharedInstance(getApplicationContext())
				.getPreferredDistanceUnits()
				.equals("imperial")) {
			distanceSwitch.setChecked(true);
		} else {
			distanceSwitch.setChecked(false);
		}

		distanceSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							VersionSettings.sharedInstance(
									getApplicationContext())
									.setUsDistanceUnits("imperial");
						else
							VersionSettings.sharedInstance(
									getApplicationContext())
									.setUsDistanceUnits("metric");
					}

				});

		// The offline row is shown only when offline data exists or offline mode is already on,
		// and it can still be hidden later if the settings array lacks its key.
		if (AppController.sharedInstance().hasOfflineData(this)
				|| AppController.sharedInstance().offlineMode()) {

			offlineLayout.setVisibility(View.VISIBLE);

			if (AppController.sharedInstance().offlineMode()) {
				offlineSwitch.setChecked(true);
			} else {
				offlineSwitch.setChecked(false);
			}

			offlineSwitch
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Turning offline mode on saves it at once and then asks for
							// confirmation: OK finishes with BACK_TO_START_OPEN_LOGIN, while
							// Cancel restores the previous state.
							if (isChecked) {
								AppController.sharedInstance().setOfflineMode(
										isChecked);
								AppController.sharedInstance().justChangedOfflineMode = true;
								AlertDialog.Builder adb = new AlertDialog.Builder(
										ActivitySettings.this);
								String title = getString(R.string.settings_Offline_mode);
								// The title is tinted across its whole length with appTintColor;
								// if the string is empty, the dialog gets no title.
								if (title != null && title.length() > 0) {
									Spannable spannable = new SpannableString(
											title);
									spannable
											.setSpan(
													new ForegroundColorSpan(
															getResources()
																	.getColor(
																			R.color.appTintColor)),
													0,
													title.length(),
													Spannable.SPAN_INCLUSIVE_INCLUSIVE);
									adb.setTitle(spannable);
								}

								adb.setMessage(getString(R.string.explanation_offline_mode_2)
										+ "\n"
										+ getString(R.string.explanation_offline_mode_3));
								adb.setPositiveButton(
										getString(R.string.button_OK),
										new OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												setResult(Constants.BACK_TO_START_OPEN_LOGIN);
												finish();

											}
										});

								adb.setNegativeButton(
										getString(R.string.button_Cancel),
										new OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// setChecked(false) calls this same listener
												// synchronously while offline mode is still on, so
												// the flag sends that call to the plain else branch,
												// and it is cleared afterwards so later unchecks by
												// the user act normally.
												temporarilyIgnore = true;
												offlineSwitch
														.setChecked(false);
												AppController.sharedInstance()
														.setOfflineMode(false);
												AppController.sharedInstance().justChangedOfflineMode = false;
												temporarilyIgnore = false;
											}
										});
								adb.show();
							} else {
								// An uncheck by the user while offline mode is on leaves offline
								// mode and finishes with BACK_TO_START_OPEN_TRIP_LIST. An uncheck
								// made during the Cancel handler only stores false.
								if (AppController.sharedInstance()
										.offlineMode() && !temporarilyIgnore) {
									AppController.sharedInstance()
											.setOfflineMode(isChecked);
									AppController.sharedInstance().justChangedOfflineMode = true;
									setResult(Constants.BACK_TO_START_OPEN_TRIP_LIST);
									finish();
								} else
									AppController.sharedInstance()
											.setOfflineMode(isChecked);
							}
						}

					});
		} else {
			offlineLayout.setVisibility(View.GONE);
		}

		// The notifications row is always shown; the settings array has no key for it.
		notificationsLayout.setVisibility(View.VISIBLE);

		if (AppController.sharedInstance().c2dmOn()) {
			notificationsSwitch.setChecked(true);
		} else {
			notificationsSwitch.setChecked(false);
		}

		notificationsSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning on starts the registration service only when
						// Utils.checkPlayServices returns true; if it does not, no service is
						// started here.
						if (isChecked) {
							if (Utils.checkPlayServices(ActivitySettings.this)) {

								Intent mGRS = new Intent(ActivitySettings.this,
										ManticGcmRegistrationService.class);

								startService(mGRS);
							}
						} else {
							// Turning off starts DataManagerGcm with the handler whose messages
							// are ignored, and clears the stored flag at once without waiting for
							// it.
							DataManagerGcm dataManagerGcm = new DataManagerGcm(
									registrationCallBack, null);
							dataManagerGcm.start();
							AppController.sharedInstance().setC2DMOn(false);
						}
					}

				});

		// The slider runs from 0 to forceSignInOnMinimizeMaxValue + 1, so its upper end reaches
		// the range that changeMinutesToString labels "never".
		minimizeSlider.setMax(VersionSettings
				.sharedInstance(getApplicationContext())
				.forceSignInOnMinimizeMaxValue + 1);
		// The stored value is set before the listener is attached, so opening the screen does not
		// clamp or rewrite it, and the first label is built from that raw value.
		minimizeSlider.setProgress(VersionSettings
				.sharedInstance(getApplicationContext())
				.getForceSignInOnMinimizeAfter());
		minimizeMinutesLabel.setText(changeMinutesToString(minimizeSlider
				.getProgress()));
		minimizeSlider
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Values under 10 are raised to 10 for both the label and the stored
						// setting, while the thumb stays where it is; for example, progress 4
						// shows "10" plus the minutes word and stores 10.
						int p = progress;
						if (p < 10)
							p = 10;

						minimizeMinutesLabel.setText(changeMinutesToString(p));
						VersionSettings.sharedInstance(getApplicationContext())
								.setForceSignInOnMinimizeAfter(p);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

		boolean showForceSigninOnClose = false;
		boolean showForceSigninOnMinimize = false;
		boolean showTemperature = false;
		boolean showAMPM = false;
		boolean showDistance = false;
		boolean showOffline = false;

		// Unknown entries are ignored, and repeated keys have no further effect.
		for (int i = 0; i < settings.length; i++) {
			if (settings[i].equals(OPTION_FORCE_SIGNIN_CLOSES)) {
				showForceSigninOnClose = true;
			} else if (settings[i].equals(OPTION_TEMPERATURE)) {
				showTemperature = true;
			} else if (settings[i].equals(OPTION_AM_PM)) {
				showAMPM = true;
			} else if (settings[i].equals(OPTION_DISTANCE)) {
				showDistance = true;
			} else if (settings[i].equals(OPTION_OFFLINE)) {
				showOffline = true;
			} else if (settings[i].equals(OPTION_FORCE_SIGNIN_MINIMIZED)) {
				showForceSigninOnMinimize = true;
			}
		}

		// Rows are hidden only after their listeners are attached, so hidden controls keep their
		// listeners.
		if (!showForceSigninOnClose)
			forceSignInLayout.setVisibility(View.GONE);

		if (!showTemperature)
			temperatureLayout.setVisibility(View.GONE);

		if (!showAMPM)
			ampmLayout.setVisibility(View.GONE);

		if (!showDistance)
			distanceLayout.setVisibility(View.GONE);

		if (!showOffline)
			offlineLayout.setVisibility(View.GONE);

		if (!showForceSigninOnMinimize)
			minimizeLayout.setVisibility(View.GONE);
	}

	/**
	 * Apply visual theme for this activity.
	 */
	private void applyTheme() {

		// theme is assigned in onCreate just before this call.
		if (theme != null) {

		}
	}

	/**
	 * Internal convenience method to convert a number of minutes into a string.
	 * 
	 * @param minutes
	 *            the minutes.
	 * @return a string representation.
	 */
	private String changeMinutesToString(int minutes) {

		String s = null;

		// Values at or above forceSignInOnMinimizeMaxValue give the fixed literal "never"; the
		// other two branches use localized words.
		if (minutes >= VersionSettings
				.sharedInstance(getApplicationContext())
				.forceSignInOnMinimizeMaxValue) {
			s = "never";
		} else if (minutes >= 60) {
			// Integer division drops leftover minutes: 90 gives 1 hour, and 119 also gives 1.
			int hours = minutes / 60;
			s = hours + " " + getString(R.string.word_hours);
		} else {
			// Values under 60 are shown as whole minutes; for example, 45 gives "45" followed by
			// the minutes word.
			s = minutes + " " + getString(R.string.word_minutes);
		}
		return s;
	}

}
