/*
 * Shows a home screen of four tappable tiles, each filled from one entry of the shared quadrats
 * JSON array by index 0 to 3: a title, an icon bitmap, a tint permission and an action string.
 * onCreate loads the quadrats and theme. findElements and configureElements then bind the views,
 * attach a click and a touch listener to each tile and paint every tile unpressed. The touch
 * listener swaps icon tint and text color between pressed and unpressed as a finger goes down,
 * leaves the tile or lifts. The click listener resets the tile and passes its action to
 * commitAction, which opens a screen, loads the agency guide in the background for
 * agencyGuideHandler, or calls navigateTo.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFourSquaresWithIcons extends ManticActivity
{
	/**
	 * Used both as the log tag and as the name given to startProgress and stopProgress, so
	 * progress started here is stopped under the same name.
	 */
	private static String TAG = "ActivityFourSquaresWithIcons";

    private LinearLayout button0;
    private LinearLayout button1;
    private LinearLayout button2;
    private LinearLayout button3;
    private LinearLayout logoSection;
    private LinearLayout quadHolder;
	private ImageView button0icon;
	private ImageView button1icon;
	private ImageView button2icon;
	private ImageView button3icon;
	private TextView button0text;
	private TextView button1text;
	private TextView button2text;
	private TextView button3text;
	/**
	 * Bounds of the last tile to get ACTION_DOWN, in its parent's coordinates; one field is shared
	 * by the touch listeners of all four tiles.
	 */
	private Rect rect;
    /**
     * Index 0 to 3 matches button0 to button3; every lookup checks the length first, so a shorter
     * array gives empty titles and actions rather than an exception.
     */
    private JSONArray quadrats;
    private Bundle passedBundle;
    /**
     * Fallback tint permission, used when an entry is out of range, lacks okToTintIcon, or is a
     * LAST_TRIP entry with no viewed trip.
     */
    private boolean okToTintIcons = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
        mTitle = getString(R.string.title_Welcome);

	    setContentView(R.layout.activity_foursquares_withicons);

        // Order matters: configureElements reads quadrats and theme to fill titles and tint icons,
        // and dereferences the view fields that findElements sets, so all three must come first.
        quadrats = AppController.sharedInstance().quadrats();
        theme = VersionTheme.currentIntroTheme(getApplicationContext());
        instantiateNavElements();
        findElements();
        // Passed to the superclass's configureElements; it is false only for brand 6 with
        // sub-brand 2.
        boolean isIntro = true;
        if((VersionConstants.sharedinstance().brand() == 6)
                && (VersionConstants.sharedinstance().subBrand() == 2)) {
            isIntro = false;
        }
        configureElements(isIntro);
        // PASS_CANTCONNECT_SAVEDDATA_MESSAGE in the "msg" extra means the caller could not connect, so saved data is being shown.
        if(getIntent().getIntExtra("msg", -1) == Constants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE)
            Utils.displayCantConnectSavedDataMessage(this);

		if((VersionConstants.sharedinstance().brand() == 6)
        && (VersionConstants.sharedinstance().subBrand() == 6)) {
            // Only for brand 6 with sub-brand 6; if the fetch returns null, the layout's own
            // background image stays.
            Bitmap bmp = Utils.getImageFromLocalOrRemote(this, "cityscape_bottom_fade", "png", true, true, 60000L);
            if(bmp != null) {
                mainBackgroundImage.setImageBitmap(bmp);  // sets bitmap
            }
        }

        String firstUse = Utils.getStringPreference(Constants.ST_FIRST_USE, this);
        String c2dmKey = AppController.sharedInstance().getMC2dmKey();
        // Registration runs on first launch or while no key is stored. The first-use flag is
        // written even when Play Services is unavailable, so later launches retry only while the
        // key is still null.
        if((firstUse == null) || (c2dmKey == null)) {
            if (Utils.checkPlayServices(this)) {
                // Start IntentService to register this application with GCM.
                Intent mGRS = new Intent(this, ManticGcmRegistrationService.class);
                startService(mGRS);
            }
            Utils.setStringPreference(Constants.ST_FIRST_USE, this, "true");
        }

        // Let AppController know this isn't an active trip
        AppController.sharedInstance().setInTrip(false);

    }
	
	@Override
	protected void onStop() 
	{
	   super.onStop();
	   // Stops a progress indicator that commitAction may have started for the trip list or the
	   // agency guide load, before this screen goes to the background.
	   if(progressIndicator != null)
		   stopProgress(TAG);
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // The in-trip flag is cleared on every return to this screen, not only at creation, and
        // the nav elements are built again.
        AppController.sharedInstance().setInTrip(false);
        instantiateNavElements();
    }

    /**
     * Binds the four tiles with their icon and text children, plus the logo section and the tile
     * holder, then lets the superclass bind its own elements.
     */
    protected void findElements()
    {
        button0 = (LinearLayout)findViewById(R.id.button0);
        button1 = (LinearLayout)findViewById(R.id.button1);
        button2 = (LinearLayout)findViewById(R.id.button2);
        button3 = (LinearLayout)findViewById(R.id.button3);
        logoSection = (LinearLayout)findViewById(R.id.logoSection);
        quadHolder = (LinearLayout)findViewById(R.id.QuadHolder);

		button0icon = (ImageView)findViewById(R.id.button0icon);
		button1icon = (ImageView)findViewById(R.id.button1icon);
		button2icon = (ImageView)findViewById(R.id.button2icon);
		button3icon = (ImageView)findViewById(R.id.button3icon);
		button0text = (TextView)findViewById(R.id.button0text);
		button1text = (TextView)findViewById(R.id.button1text);
		button2text = (TextView)findViewById(R.id.button2text);
		button3text = (TextView)findViewById(R.id.button3text);

        super.findElements();
    }
	
	/**
	 * Sets up layout, listeners, titles, text sizes and colors; it needs findElements to have run
	 * and quadrats and theme to be set.
	 */
	protected void configureElements(boolean isIntro)
	{
        super.configureElements(isIntro);

        // On screens under 580dp tall the logo section is removed and the holder's padding zeroed,
        // so the tiles get that space.
        if(Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() < 580.f) {
            logoSection.setVisibility(View.GONE);
            quadHolder.setPadding(0, 0, 0, 0);
        }
		
		// Each tile gets its own listener instances. The touch listener only changes colors and
		// returns false, so the click listener still gets the tap.
		button0.setClickable(true);
		button0.setOnClickListener(new ButtonHandler());
		button0.setOnTouchListener(new TouchListener());

		button1.setClickable(true);
		button1.setOnClickListener(new ButtonHandler());
		button1.setOnTouchListener(new TouchListener());

		button2.setClickable(true);
		button2.setOnClickListener(new ButtonHandler());
		button2.setOnTouchListener(new TouchListener());

		button3.setClickable(true);
		button3.setOnClickListener(new ButtonHandler());
		button3.setOnTouchListener(new TouchListener());

        // Since && binds tighter than ||, this is three brand and sub-brand pairs; those show
        // titles upper-cased, all others show them as given.
        if((VersionConstants.sharedinstance().brand() == 9) && (VersionConstants.sharedinstance().subBrand() == 0) ||
                (VersionConstants.sharedinstance().brand() == 9) && (VersionConstants.sharedinstance().subBrand() == 1) ||
                (VersionConstants.sharedinstance().brand() == 11) && (VersionConstants.sharedinstance().subBrand() == 0))
        {
                button0text.setText(getTitleFromQuadrat(0).toUpperCase());
                button1text.setText(getTitleFromQuadrat(1).toUpperCase());
                button2text.setText(getTitleFromQuadrat(2).toUpperCase());
                button3text.setText(getTitleFromQuadrat(3).toUpperCase());
        } else {
                button0text.setText(getTitleFromQuadrat(0));
                button1text.setText(getTitleFromQuadrat(1));
                button2text.setText(getTitleFromQuadrat(2));
                button3text.setText(getTitleFromQuadrat(3));
        }

		// A title over 20 characters gets a size of 400 divided by its length in sp, using integer
		// division: 25 characters gives 16sp and 40 gives 10sp, with at most 19sp at 21
		// characters. Shorter titles keep the layout's size.
		if( button0text.getText() != null && button0text.getText().length() > 20 ) {
			button0text.setTextSize( TypedValue.COMPLEX_UNIT_SP, 400/button0text.getText().length() );
		}
		if( button1text.getText() != null && button1text.getText().length() > 20 ){
			button1text.setTextSize( TypedValue.COMPLEX_UNIT_SP, 400/button1text.getText().length()  );
		}
		if( button2text.getText() != null && button2text.getText().length() > 20 ){
			button2text.setTextSize( TypedValue.COMPLEX_UNIT_SP, 400/button2text.getText().length()  );
		}
		if( button3text.getText() != null && button3text.getText().length() > 20 ){
			button3text.setTextSize( TypedValue.COMPLEX_UNIT_SP, 400/button3text.getText().length()  );
		}

		// Every tile starts in its unpressed look.
		setIconColor(button0, false);
		setIconColor(button1, false);
		setIconColor(button2, false);
		setIconColor(button3, false);
        setTextColor(button0, false);
        setTextColor(button1, false);
        setTextColor(button2, false);
        setTextColor(button3, false);
    }

    /**
     * Picks the text view by comparing the view's identity with the four tiles; null or any other
     * view changes nothing.
     */
    private void setTextColor(View v, boolean pressed) {
        if(v != null) {
            if (v == button0) {
                if (!pressed) {
                    button0text.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
                } else {
                    button0text.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
                }
            } else if(v == button1) {
                if (!pressed) {
                    button1text.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
                } else {
                    button1text.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
                }
            }  else if(v == button2) {
                if (!pressed) {
                    button2text.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
                } else {
                    button2text.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
                }
            }  else if(v == button3) {
                if (!pressed) {
                    button3text.setTextColor(getResources().getColor(R.color.textColorForButtonTranslucent));
                } else {
                    button3text.setTextColor(getResources().getColor(R.color.textColorForButtonPressedTranslucent));
                }
            }
        }
    }

	/**
	 * Reloads the bitmap through getImageFromQuadrat on each call, and so on each touch event that
	 * reaches here. It shows the bitmap plain first and then tints it when allowed. If the bitmap
	 * is null, the icon view keeps what it showed before.
	 */
	private void setIconColor(View v, boolean pressed)
	{
		if(v != null) {
			if(v == button0) {
                Bitmap bitmap0 = getImageFromQuadrat(0);
                if(bitmap0 != null) {
                    button0icon.setImageBitmap(bitmap0);
                    // Tinting needs a theme tint color other than nullColor and the entry's
                    // permission. The pressed branch uses the pressed color but is gated on the
                    // unpressed color being set. When either check fails, the plain bitmap set
                    // just above stays.
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(0)) {
                        changeBitmapColor(bitmap0, button0icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(0)) {
                        changeBitmapColor(bitmap0, button0icon, theme.getQuadratIconTintColorPressed());
                    }
                }
			} else if(v == button1) {
                Bitmap bitmap1 = getImageFromQuadrat(1);
                if(bitmap1 != null) {
                    button1icon.setImageBitmap(bitmap1);
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(1)) {
                        changeBitmapColor(bitmap1, button1icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(1)) {
                        changeBitmapColor(bitmap1, button1icon, theme.getQuadratIconTintColorPressed());
                    }
                }
			} else if(v == button2) {
                Bitmap bitmap2 = getImageFromQuadrat(2);
                if(bitmap2 != null) {
                    button2icon.setImageBitmap(bitmap2);
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(2)) {
                        changeBitmapColor(bitmap2, button2icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(2)) {
                        changeBitmapColor(bitmap2, button2icon, theme.getQuadratIconTintColorPressed());
                    }
                }
			} else if(v == button3) {
                Bitmap bitmap3 = getImageFromQuadrat(3);
                if(bitmap3 != null) {
                    button3icon.setImageBitmap(bitmap3);
                    if (!pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(3)) {
                        changeBitmapColor(bitmap3, button3icon, theme.getQuadratIconTintColor());
                    } else if (pressed && theme.getQuadratIconTintColor() != VersionTheme.nullColor &&
                            getTintIconFromQuadrat(3)) {
                        changeBitmapColor(bitmap3, button3icon, theme.getQuadratIconTintColorPressed());
                    }
                }
			}
		}
	}

    /**
     * Tints by copying the icon and drawing the copy through a LightingColorFilter: each RGB
     * channel is scaled by the matching channel of color (out of 255), then 1 is added to blue only. For
     * example, color 0xFF8000 keeps red, halves green and drops blue to 1. The copy is one pixel
     * narrower and shorter than the source. It is set on the view before the canvas draws into it.
     */
    private void changeBitmapColor(Bitmap sourceBitmap, ImageView image, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() -1 , sourceBitmap.getHeight() -1);

        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);

        image.setImageBitmap(resultBitmap);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
    }

    /**
     * Returns "" after logging when the index is past the end or a key is missing. Title is read
     * before action, so a missing action key also gives "". A LAST_TRIP entry is titled Terms
     * while no trip has been viewed (id -1).
     */
    private String getTitleFromQuadrat(int which) {
        try {
            if(quadrats.length() > which) {
                JSONObject quadrat = quadrats.getJSONObject(which);
                String title = quadrat.getString("title");

                // If there's no last viewed trip, title is "Terms"
                if (quadrat.getString("action").equals("LAST_TRIP")) {
                    if (AppController.sharedInstance().getLastViewedTripId() == -1)
                        title = getString(R.string.title_Terms);
                }
                return title;
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }
        return "";
    }

    /**
     * Returns "TERMS" for a LAST_TRIP entry while no trip has been viewed. It returns "" for an
     * out-of-range index or a missing action key, and commitAction then passes that "" on to
     * navigateTo.
     */
    private String getActionFromQuadrat(int which) {
        try {
            String action;
            if(quadrats.length() > which) {
                JSONObject quadrat = quadrats.getJSONObject(which);

                try {
                    Utils.debug(TAG, quadrat.toString());
                } catch (Exception e) {
                    Utils.error(TAG, "", e);
                }

                action = quadrat.getString("action");

                // If there's no last viewed trip, the button goes to Terms
                if (action.equals("LAST_TRIP")) {
                    if (AppController.sharedInstance().getLastViewedTripId() == -1)
                        action = "TERMS";
                }
            } else {
                action = "";
            }
            return action;
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }
        return "";
    }

    /**
     * Returns the entry's okToTintIcon value. It falls back to okToTintIcons when the index is out
     * of range, a key is missing, or the entry is LAST_TRIP with no viewed trip.
     */
    private boolean getTintIconFromQuadrat(int which) {
        try {
            if(quadrats.length() > which) {
                JSONObject quadrat = quadrats.getJSONObject(which);

                // If there's no last viewed trip, use the default tint setting
                if (quadrat.getString("action").equals("LAST_TRIP")) {
                    if (AppController.sharedInstance().getLastViewedTripId() == -1)
                        return okToTintIcons;
                }
                return quadrat.getBoolean("okToTintIcon");
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
        }
        return okToTintIcons;
    }

    /**
     * Resolves a name in order: the entry's image, then a name chosen by its action, then
     * quadrat_generic. It then loads that name as a png.
     */
    private Bitmap getImageFromQuadrat(int which) {
        String imageString = "";
        boolean imageIsShared = true;
        String actionString = null;
        try {
            if(quadrats.length() > which) {
                JSONObject quadrat = quadrats.getJSONObject(which);
                try {
                    Utils.debug(TAG, quadrat.toString());
                } catch (Exception e) {
                    Utils.error(TAG, "", e);
                }

                // Read in its own try, so a missing action key leaves actionString null without
                // skipping the image lookup below.
                try {
                    actionString = quadrat.getString("action");
                } catch (Exception e) {
                }

                if ((actionString != null) && actionString.equals("LAST_TRIP")) {
                    if (AppController.sharedInstance().getLastViewedTripId() == -1) {}
                }
                // If image or imageIsShared is missing, the catch below clears imageString and
                // resets imageIsShared, but actionString keeps its value, so the fallback by
                // action still applies. For example, an entry with action CURRENCY and no image
                // loads quadrat_currency.
                imageString = quadrat.getString("image");
                imageIsShared = quadrat.getBoolean("imageIsShared");
            }
        } catch (JSONException e) {
            Utils.error(TAG, "", e);
            imageString = "";
            imageIsShared = true;
        }
        if(imageString == null)
            imageString = "";
        // An empty name with a known action picks a name by that action; an unknown action gets
        // quadrat_generic.
        if((imageString.length() == 0) && (actionString != null)) {
            if(actionString.equals("TRIP_LIST"))
                imageString = "quadrat_trip_list";
            else if(actionString.equals("LAST_TRIP"))
                imageString = "quadrat_last_trip";
            else if(actionString.equals("AGENCY_GUIDE"))
                imageString = "quadrat_guide";
            else if(actionString.equals("CONTACT_US"))
                imageString = "quadrat_contact";
            else if(actionString.equals("CURRENCY"))
                imageString = "quadrat_currency";
            else
                imageString = "quadrat_generic";
        }
        // Covers an out-of-range index or a null action: index 3 in a three-entry array ends as
        // quadrat_generic.
        if((imageString.length() == 0))
            imageString = "quadrat_generic";  // Don't leave empty!

        Bitmap bmp = null;
        if(imageString.length() > 0)
        {
            // imageIsShared defaults to true, so the third argument is true only when an entry
            // explicitly sets imageIsShared to false.
            bmp = Utils.getImageFromLocalOrRemote(this, imageString, "png",
                    (imageIsShared ? false : true), true, 30000L, false, false);
        }
        return bmp;
    }

    // Centralization Section ======================================================================

    private void handleButtonClick(View v) {
        // The tile goes back to its unpressed look before its action runs.
        setIconColor(v, false);
        setTextColor(v, false);

        if(v.equals(button0)) {
            commitAction(0, getActionFromQuadrat(0));
        } else if(v.equals(button1)) {
            commitAction(1, getActionFromQuadrat(1));
        } else if(v.equals(button2)) {
            commitAction(2, getActionFromQuadrat(2));
        } else if(v.equals(button3)) {
            commitAction(3, getActionFromQuadrat(3));
        }
    }

    /**
     * Here which indexes quadrats for the URL keys and page is the action string. Page is compared
     * with the raw values of four Enums.Page members, and any other value, the empty string
     * included, goes to navigateTo.
     */
    private void commitAction(int which, String page) {
        JSONObject quadrat = null;
        if(quadrats.length() > which) {
            try {
                quadrat = quadrats.getJSONObject(which);
            } catch (JSONException e) {
                Utils.error(TAG, "", e);
            }
        }
        // The progress started here is stopped in onStop when the trip list covers this screen.
        if(page.equals(Enums.Page.Trips.rawValue())) {
            startProgress(TAG);
            Intent nextScreen = new Intent(this, ActivityTripList.class);
            startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
        } else if(page.equals(Enums.Page.TravelAgentGuide.rawValue())) {
            String code = getString(R.string.defaultAgencyCode);
            if(code != null) {
                // A cached guide opens at once. Otherwise a loader is started with
                // agencyGuideHandler, which stops the progress and opens the guide when its
                // message arrives.
                if(AppController.sharedInstance().agencyGuideJSON(code, true) == null) {
                    DataManagerLoadAgencyGuide dmlag = new DataManagerLoadAgencyGuide(this, agencyGuideHandler, getApplicationContext(), code);
                    startProgress(TAG);
                    dmlag.start();
                } else {
                    Intent nextScreen = new Intent(this, ActivityAgencyGuide1.class);
                    nextScreen.putExtra("code", code);
                    startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                }
            }
        } else if(page.equals(Enums.Page.CustomUrl.rawValue())) {
            // Any exception, from a missing key or from no entry at this index, is logged and
            // nothing opens.
            try {
                String urlString = quadrat.getString("url2");
                String failureString = quadrat.getString("failureText");
                startExternalActivity(getApplicationContext(), urlString, failureString);
            } catch(Exception e) {
                Utils.error(TAG, "", e);
            }
        } else if(page.equals(Enums.Page.Url.rawValue())) {
            try {
                String urlString = quadrat.getString("url");
                String title = quadrat.getString("title");
                Intent nextScreen = new Intent(this, ActivityURL.class);
                nextScreen.putExtra("url", urlString);
                // The title extra is added only when the title is not null.
                if (title != null)
                    nextScreen.putExtra("title", title);
                startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
            } catch (JSONException e) {
                Utils.error(TAG, "", e);
            }
        } else {
            navigateTo(page);
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * handleMessage runs there. Progress is stopped first in every case. The three error codes
     * show a message; no-results also shows the can't-connect message. Any other what counts as
     * success and opens the guide with the code from the message bundle.
     */
    private final Handler agencyGuideHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            ActivityFourSquaresWithIcons.this.stopProgress(TAG);
            if(msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                Utils.displayErrorMessage(ActivityFourSquaresWithIcons.this, msg.getData().getString("error"));
            } else if(msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
                Utils.displayCantConnectMessage(ActivityFourSquaresWithIcons.this);
            } else if(msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
                Utils.displayCantConnectMessage(ActivityFourSquaresWithIcons.this);
            } else {
                Bundle b = msg.getData();
                String code = b.getString("code");
                Intent nextScreen = new Intent(ActivityFourSquaresWithIcons.this, ActivityAgencyGuide1.class);
                nextScreen.putExtra("code", code);
                startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
            }
        }
    };

    // Listener Classes ============================================================================

    private class ButtonHandler implements View.OnClickListener {
        /**
         * Every tap is forwarded to handleButtonClick, which looks up the tile's action by
         * comparing the view with the four tiles.
         */
        public void onClick(final View v) {
            handleButtonClick(v);
        }
    }

    /**
     * ACTION_DOWN records the bounds and then falls through to the final branch, which shows the
     * tile pressed.
     */
    private class TouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, final MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }

            // Lift, cancel and hover exit all restore the unpressed look.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_UP) {
                setIconColor(v, false);
                setTextColor(v, false);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (rect != null) {
                    // Adding the view's position to the touch point turns it into parent
                    // coordinates to match rect. For example, a tile at left 100 touched at x 30
                    // gives 130, which is inside a rect spanning 100 to 300. A move never sets
                    // pressed, so a finger that leaves and comes back leaves the tile unpressed.
                    if (!rect.contains(Math.round(v.getX() + event.getX()), Math.round(v.getY() + event.getY()))) {
                        setIconColor(v, false);
                        setTextColor(v, false);
                    }
                }
            } else {
                // Down, along with any action not handled above, shows the pressed look.
                setIconColor(v, true);
                setTextColor(v, true);
            }

            // Returning false leaves the event unconsumed, so the view's own handling still runs
            // and the click listener fires.
            return false;
        }
    }

}
