/*
 * Screens share state through the AppController singleton. onStart and onStop keep a count of
 * started screens, so returning from the background after too long sends the member to sign in
 * again. navigateTo either opens a screen straight away or, when the cached data is missing or
 * stale, starts a DataManager thread. That thread's Handler stops the progress dialog and opens
 * the screen on the UI thread. Result codes travel back through onActivityResult, each screen
 * finishing and passing the code on, until the home screen or the trip summary keeps it.
 */
package com.valnozo.android.viewtrip;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of every screen: the theme, the action bar title, the navigation menu, the progress
 * indicator, navigation to the app's pages, and the passing of result codes back to the screen
 * that handles them.
 */
public class ManticActivity extends Activity {

	private static final String TAG = "ManticActivity";

	/**
	 * Set in onCreate; each use in this class checks it for null before styling.
	 */
	protected VersionTheme theme;
	/**
	 * While null, restoreActionBar leaves the bar's title and colour as they are.
	 */
	protected String mTitle;
	/**
	 * Created on the first startProgress and then reused; not cancelable, so it stays up until the
	 * fetch's handler dismisses it.
	 */
	protected ProgressDialog progressIndicator;
	/**
	 * True from when a push message dialog is shown until its button is pressed; the click handler
	 * clears it and then calls doIt.
	 */
	protected boolean waitForDialogToBeClosed = false;
	protected ImageView mainBackgroundImage;

	/**
	 * Null when the layout has no menuListView; then the up arrow is hidden and the home button
	 * falls through to the superclass.
	 */
	private ManticMenuListView menuListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screens that set no theme of their own get the current one.
		theme = VersionTheme.currentTheme(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppController app = AppController.sharedInstance();
		int minutes = VersionSettings.sharedInstance(getApplicationContext()).getForceSignInOnMinimizeAfter();
		// The post-increment makes this true only for the first screen started while none was, and
		// wentAwayAt stays -1 until some screen has stopped. Example: the last screen stops at
		// 100000 ms, the next starts at 400000 ms with minutes 3: 300000 > 180000, so sign-in is
		// forced. A setting above the maximum never forces it.
		boolean returning = app.startedScreens++ == 0 && app.wentAwayAt > -1;
		// Back after longer than the setting allows: the member signs in again.
		if (returning && !(this instanceof ActivityMain)
				&& minutes <= VersionSettings.sharedInstance(getApplicationContext()).forceSignInOnMinimizeMaxValue
				&& SystemClock.elapsedRealtime() - app.wentAwayAt > minutes * 60000L) {
			// Passing null removes the UUID preference; CLEAR_TOP finishes any screens above an
			// existing ActivityMain.
			AppController.sharedInstance().setMemberUUID(null);
			Intent signIn = new Intent(this, ActivityMain.class);
			signIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(signIn);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume records the foreground screen's intent in AppController.
		AppController.sharedInstance().currentIntent = getIntent();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stamped only when the last started screen stops; elapsedRealtime keeps counting during
		// sleep and ignores wall-clock changes.
		if (--AppController.sharedInstance().startedScreens == 0) {
			AppController.sharedInstance().wentAwayAt = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * A screen handed its JSON under the "jsonKey" extra reads it from AppController's temporary
	 * store, where it stays while the screen lives, so a recreated screen reads it again. It is
	 * removed when the screen finishes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			// A screen started without the extra passes a null key.
			AppController.sharedInstance().removeTempJSON(getIntent().getStringExtra("jsonKey"));
		}
	}

	// Elements

	protected void findElements() {
		// Null on layouts without this view; configureElements checks for that.
		mainBackgroundImage = (ImageView) findViewById(R.id.mainBackgroundImage);
	}

	protected void configureElements(boolean isIntro) {
		// Applied first, so the title and colours show before the background image loads.
		restoreActionBar();

		if (mainBackgroundImage != null && theme != null) {
			String imageName = isIntro ? theme.getBackgroundImageNameForIntroScreen() : theme.getBackgroundImageNameForStandardScreen();
			if (imageName != null) {
				Bitmap bmp = Utils.getImageFromLocalOrRemote(this, imageName, "png", true, true, 2000L);
				if (bmp != null) {
					mainBackgroundImage.setImageBitmap(bmp);
				}
			}
		}

		// A push notification's message is shown when its screen opens; doIt waits until it is closed.
		Intent intent = getIntent();
		// The extras are removed so that later calls with the same intent, which AppController
		// also holds, do not show the message again.
		if (intent != null && intent.getIntExtra(Constants.PASS_KEY_MESSAGE, -1) == Constants.PASS_MESSAGE) {
			String message = intent.getStringExtra(Constants.PASS_KEY_NOTIFICATION);
			intent.removeExtra(Constants.PASS_KEY_MESSAGE);
			intent.removeExtra(Constants.PASS_KEY_NOTIFICATION);
			waitForDialogToBeClosed = true;
			Utils.displayMessage(this, null, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					waitForDialogToBeClosed = false;
					doIt();
				}
			});
		}
	}

	/**
	 * Fills the navigation menu, opened from the action bar, with the items of VersionSettings.
	 */
	protected void instantiateNavElements() {
		menuListView = (ManticMenuListView) findViewById(R.id.menuListView);
		if (menuListView != null) {
			// Each item's "page" value is an Enums.Page raw value; icon1, text1 and footer fill
			// the three views in the order given.
			final ArrayList<HashMap<String, String>> items = VersionSettings.sharedInstance(getApplicationContext()).menuItems();
			ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), items,
					R.layout.listrow_icon_oneline_secondary_with_footer,
					new String[] {"icon1", "text1", "footer"},
					new int[] {R.id.iconView, R.id.titleText, R.id.sectionFooter},
					this, theme);
			menuListView.setAdapter(adapter);
			if (theme != null) {
				menuListView.setTheme(theme, true, 1);
			}
			menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Hidden before navigating, so the menu is closed when the user comes back.
					menuListView.setVisibility(View.GONE);
					navigateTo(items.get(position).get("page"));
				}
			});
		}
		// Called again because menuListView is now known, which decides whether the up arrow
		// shows.
		restoreActionBar();
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (mTitle != null) {
				SpannableString title = new SpannableString(mTitle);
				if (theme != null) {
					title.setSpan(new ForegroundColorSpan(theme.getNavBarTitleColor()), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					actionBar.setBackgroundDrawable(new ColorDrawable(theme.getNavBarBarTintColor()));
				}
				actionBar.setTitle(title);
			}
			// Tapping the up arrow arrives in onOptionsItemSelected as android.R.id.home, which
			// toggles the menu.
			actionBar.setDisplayHomeAsUpEnabled(menuListView != null);
		}
	}

	protected void setActivityBarTitle(int resId) {
		// Kept so that later restoreActionBar calls apply the same title again.
		mTitle = getString(resId);
		restoreActionBar();
	}

	public VersionTheme getVersionTheme() {
		return theme;
	}

	/**
	 * Run once the screen may go on: straight away, or when a dialog shown at the start is closed.
	 */
	public void doIt() {
	}

	// Progress

	protected void startProgress(String tag) {
		if (progressIndicator == null) {
			progressIndicator = new ProgressDialog(this);
			progressIndicator.setCancelable(false);
		}
		// One dialog serves every tag, so a second call while it shows does nothing; a finishing
		// screen gets no dialog.
		if (!progressIndicator.isShowing() && !isFinishing()) {
			progressIndicator.show();
		}
	}

	protected void stopProgress(String tag) {
		// Safe to call before any startProgress: with no indicator nothing happens.
		if (progressIndicator != null && progressIndicator.isShowing()) {
			progressIndicator.dismiss();
		}
	}

	// Menu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && menuListView != null) {
			menuListView.setVisibility(menuListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Navigation

	/**
	 * Opens the screen of an Enums.Page raw value. A page with no screen does nothing.
	 */
	protected void navigateTo(String page) {
		// Stays null for pages handled inside their own branch; only the plain pages set it for
		// the block at the end.
		Class<?> screen = null;
		Intent nextScreen;

		if (Enums.Page.About.rawValue().equals(page)) {
			nextScreen = new Intent(this, ActivityAbout.class);
			nextScreen.putExtra("html", Utils.getStringFromLocalOrRemoteFile(this, "About", "html", true, 30000L));
			// Every screen is started with request code 201; onActivityResult goes by the result
			// code alone.
			startActivityForResult(nextScreen, 201);
		}
		else if (Enums.Page.Terms.rawValue().equals(page)) {
			nextScreen = new Intent(this, ActivityHTML.class);
			nextScreen.putExtra("title", getString(R.string.title_Terms));
			nextScreen.putExtra("html", Utils.getStringFromLocalOrRemoteFile(this, "Terms", "html", true, 30000L));
			startActivityForResult(nextScreen, 201);
		}
		else if (Enums.Page.Currency.rawValue().equals(page)) {
			// Null when no rates are younger than the update period; currencyHandler then opens
			// the converter after the fetch.
			if (AppController.sharedInstance().currencyJSON(true) == null) {
				startProgress(TAG);
				new DataManagerCurrency(this, currencyHandler, getApplicationContext()).start();
			}
			else {
				startActivityForResult(new Intent(this, ActivityCurrency.class), 201);
			}
		}
		else if (Enums.Page.Weather.rawValue().equals(page)) {
			goToWeather();
		}
		else if (Enums.Page.LastViewedTrip.rawValue().equals(page)) {
			long tripId = AppController.sharedInstance().getLastViewedTripId();
			// With no last viewed trip (-1), the menu choice does nothing.
			if (tripId > -1) {
				if (AppController.sharedInstance().tripJSON(tripId, true) == null) {
					startProgress(TAG);
					// setTripJSON stores the fetched id as the last viewed trip, which tripHandler
					// reads back.
					new DataManagerGetTrip(this, tripHandler, getApplicationContext(), String.valueOf(tripId)).start();
				}
				else {
					openTrip(tripId);
				}
			}
		}
		else if (Enums.Page.TravelAgentGuide.rawValue().equals(page)) {
			String code = getString(R.string.defaultAgencyCode);
			if (AppController.sharedInstance().agencyGuideJSON(code, true) == null) {
				startProgress(TAG);
				new DataManagerLoadAgencyGuide(this, agencyGuideHandler, getApplicationContext(), code).start();
			}
			else {
				openAgencyGuide(code);
			}
		}
		else if (Enums.Page.Home.rawValue().equals(page) || Enums.Page.Welcome.rawValue().equals(page)) {
			// BACK_TO_START passes down the back stack until a home screen keeps it.
			if (!isHomeScreen()) {
				setResult(Constants.BACK_TO_START);
				finish();
			}
		}
		else if (Enums.Page.TripHome.rawValue().equals(page)) {
			if (!(this instanceof ActivityTripSummary)) {
				setResult(Constants.BACK_TO_START_OPEN_TRIP_HOME);
				finish();
			}
		}
		else if (Enums.Page.ContactUs.rawValue().equals(page)) screen = ActivityContactUs.class;
		else if (Enums.Page.Example.rawValue().equals(page)) screen = ActivityExample.class;
		else if (Enums.Page.Feedback.rawValue().equals(page)) screen = ActivityFeedback.class;
		else if (Enums.Page.Settings.rawValue().equals(page)) screen = ActivitySettings.class;
		else if (Enums.Page.UpdateDetails.rawValue().equals(page)) screen = ActivityUpdateDetails.class;
		else if (Enums.Page.Trips.rawValue().equals(page)) screen = ActivityTripList.class;
		else if (Enums.Page.TravelGuide.rawValue().equals(page)) screen = ActivityTravelGuideChoice.class;
		else if (Enums.Page.ReportLocation.rawValue().equals(page)) screen = ActivityReportLocation.class;
		else if (Enums.Page.ParkingReminder.rawValue().equals(page)) screen = ActivityParking.class;

		// The screen already showing is not opened again on top of itself.
		if (screen != null && !screen.isInstance(this)) {
			startActivityForResult(new Intent(this, screen), 201);
		}
	}

	/**
	 * The weather of the current trip, fetched first when there is no copy.
	 */
	protected void goToWeather() {
		long tripId = AppController.sharedInstance().tripID();
		if (AppController.sharedInstance().weatherJSON(tripId, true) == null) {
			startProgress(TAG);
			new DataManagerGetWeather(this, weatherHandler, getApplicationContext(), tripId).start();
		}
		else {
			openWeather();
		}
	}

	protected void startExternalActivity(Context context, String url, String failureText) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Needed when context is not an Activity, since starting an activity from a
			// non-Activity context needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// Reached when no installed app can open the URL.
			Utils.displayMessage(this, null, failureText);
		}
	}

	/**
	 * A code among CLOSE_APP and the BACK_* codes goes back screen by screen until one handles it.
	 * The home screen stays for BACK_TO_START and BACK_TO_START_OPEN_MORE and opens the last trip
	 * for BACK_TO_START_OPEN_TRIP_HOME, where the trip's home stays. DO_NOTHING does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only codes from CLOSE_APP to BACK_FROM_FACEBOOK_CONNECT_SUCCESS, inclusive, travel back;
		// any other stops here.
		if (resultCode < Constants.CLOSE_APP || resultCode > Constants.BACK_FROM_FACEBOOK_CONNECT_SUCCESS) {
			return;
		}
		if (isHomeScreen() && (resultCode == Constants.BACK_TO_START || resultCode == Constants.BACK_TO_START_OPEN_MORE)) {
			return;
		}
		if (isHomeScreen() && resultCode == Constants.BACK_TO_START_OPEN_TRIP_HOME) {
			navigateTo(Enums.Page.LastViewedTrip.rawValue());
			return;
		}
		if (this instanceof ActivityTripSummary && resultCode == Constants.BACK_TO_START_OPEN_TRIP_HOME) {
			return;
		}
		// Example: Settings over the trip summary over home, and Home is picked: Settings finishes
		// with BACK_TO_START, the trip summary passes it on and finishes, and home keeps it.
		setResult(resultCode);
		finish();
	}

	private boolean isHomeScreen() {
		// Either of the two home layouts counts as the start of the back stack.
		return this instanceof ActivityFourSquares || this instanceof ActivityFourSquaresWithIcons;
	}

	private void openTrip(long tripId) {
		// The shared and booker flags are kept as they were; only the id and the in-trip mark
		// change.
		AppController.sharedInstance().setTripID(tripId, AppController.sharedInstance().tripViewedAsShared, AppController.sharedInstance().tripViewedAsBooker);
		AppController.sharedInstance().setInTrip(true);
		Intent nextScreen = new Intent(this, ActivityTripSummary.class);
		nextScreen.putExtra("tripId", tripId);
		startActivityForResult(nextScreen, 201);
	}

	private void openAgencyGuide(String code) {
		Intent nextScreen = new Intent(this, ActivityAgencyGuide1.class);
		nextScreen.putExtra("code", code);
		startActivityForResult(nextScreen, 201);
	}

	private void openWeather() {
		Intent nextScreen = new Intent(this, ActivityWeather.class);
		nextScreen.putExtra("tripId", AppController.sharedInstance().tripID());
		startActivityForResult(nextScreen, 201);
	}

	/**
	 * Shows the failure of a fetch; true when it succeeded.
	 */
	private boolean fetched(Message msg) {
		stopProgress(TAG);
		// what 1 is success; 6 carries a server message under "error"; any other value shows the
		// can't-connect message.
		if (msg.what == 1) {
			return true;
		}
		if (msg.what == 6) {
			Utils.displayErrorMessage(this, msg.getData().getString("error"));
		}
		else {
			Utils.displayCantConnectMessage(this);
		}
		return false;
	}

	/**
	 * Created on the thread that builds the screen, so the DataManager thread's messages are
	 * handled on the UI thread, where dialogs and startActivity may be used.
	 */
	private final Handler tripHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (fetched(msg)) {
				openTrip(AppController.sharedInstance().getLastViewedTripId());
			}
		}
	};

	private final Handler agencyGuideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (fetched(msg)) {
				// The code comes from the reply's data, not from the request.
				openAgencyGuide(msg.getData().getString("code"));
			}
		}
	};

	private final Handler weatherHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (fetched(msg)) {
				openWeather();
			}
		}
	};

	/**
	 * The converter opens either way; a failed fetch passes it the reason.
	 */
	private final Handler currencyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgress(TAG);
			Intent nextScreen = new Intent(ManticActivity.this, ActivityCurrency.class);
			// Same what values as fetched; success opens the converter with no message.
			if (msg.what == 6) {
				nextScreen.putExtra("msg", msg.getData().getString("error"));
			}
			else if (msg.what != 1) {
				nextScreen.putExtra("msg", getString(R.string.alert_Cant_connect));
			}
			startActivityForResult(nextScreen, 201);
		}
	};
}
