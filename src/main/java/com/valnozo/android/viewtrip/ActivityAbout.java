/*
 * Shows an About screen with a title, a version line, a contact prompt whose button opens the
 * contact screen, and an HTML page passed in the launching intent under the "html" extra. onCreate
 * reads the HTML and inserts the theme's CSS before inflating the layout. It then looks up the
 * views, configures them, applies theme colours and finally loads the HTML into the WebView. The
 * theme and progress indicator fields come from the base activity, and onStop stops any progress
 * shown under this screen's tag.
 */
package com.valnozo.android.viewtrip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class ActivityAbout extends ManticActivity {
    private static final String TAG = "ActivityAbout";

	private WebView webView;

    private LinearLayout mainLayout;
    private TextView topLabel;
    private TextView versionLabel;
    private TextView contactUsLabel;

    private Button contactUsButton;


    private String html;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.menu_About);

        html = getIntent().getStringExtra("html");
        theme = VersionTheme.currentTheme(getApplicationContext());
        // The CSS placeholder is replaced only when both the HTML and a theme exist; a missing
        // extra leaves html null, and setUpWebView then loads nothing.
        if (html != null && theme != null) {
            html = html.replace("<!—CSS—>", theme.css());
        }

		setContentView(R.layout.activity_about);

        instantiateNavElements();
        // Views must be looked up before configureElements and applyTheme run, because both
        // dereference these fields and would hit nulls otherwise.
        findElements();
        configureElements(true);
		applyTheme();
        setUpWebView();
	}

	@Override
	protected void onStop() {
		super.onStop();
        // Progress is stopped only if an indicator was created, so leaving the screen without ever
        // showing one does nothing here.
        if (progressIndicator != null) {
            stopProgress(TAG);
        }
	}

	@Override
	protected void findElements() {
		webView = (WebView) findViewById(R.id.webView);
		topLabel = (TextView) findViewById(R.id.topLabel);
		versionLabel = (TextView) findViewById(R.id.versionLabel);
		contactUsLabel = (TextView) findViewById(R.id.contactUsLabel);
		contactUsButton = (Button) findViewById(R.id.contactUsButton);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		super.findElements();  // nav elements
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		topLabel.setText(R.string.version_app_name);

		String versionString = getString(R.string.text_About_version);
		versionString += " ";
		versionString += getString(R.string.version_app_version);
        versionString += " ";
        versionString += getString(R.string.version_app_version_extension);
        // The null check protects indexOf; accounts whose email contains @staff.example also get
        // the update version and shared version, giving text shaped like "<version text> <app
        // version> <extension> update <update version> <shared version>".
        if( AppController.sharedInstance().memberEmail() != null && AppController.sharedInstance().memberEmail().indexOf("@staff.example") > -1) {
            versionString += " update ";
            versionString += AppController.sharedInstance().updateVersion();
            versionString += " ";
            versionString += AppController.sharedVersion;
        }

		versionLabel.setText(versionString);
		contactUsLabel.setText(R.string.text_About_contact);

		contactUsButton.setOnClickListener(buttonListener);
	}

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
					Intent nextScreen = new Intent(ActivityAbout.this, ActivityContactUs.class);
					// Request code OPEN_NO_MESSAGE is used for every screen started from these activities.
					startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
		}
	};

	private void applyTheme() {
		if (theme != null) { 
			// Brand 6 sub-brand 4 colours the three labels with the table-cell label colour, and
			// every other brand uses the standard screen text colour; without a theme the labels
			// keep their layout colours.
			if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
				topLabel.setTextColor(theme.getTableCellLabel1Color());
				versionLabel.setTextColor(theme.getTableCellLabel1Color());
				contactUsLabel.setTextColor(theme.getTableCellLabel1Color());
			} else {
				topLabel.setTextColor(theme.getTextColorForStandardScreen());
				versionLabel.setTextColor(theme.getTextColorForStandardScreen());
				contactUsLabel.setTextColor(theme.getTextColorForStandardScreen());
			}
		}
		// The white background is set for these three brand and sub-brand pairs even when no theme
		// was found.
		if (   (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 1)
            || (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4)
            || (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0)
                ) {
			mainLayout.setBackgroundColor(Color.WHITE);
		}
	}
    @SuppressWarnings("deprecation")
	private void setUpWebView() {
        if (html != null) {
            // The asset base URL lets relative links in the HTML resolve to files bundled in the
            // app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    }
}
