/*
 * Shows sign-up introduction HTML passed in the launching intent, and opens ActivitySignUp for a
 * result when the register button is tapped. onCreate reads the "html" extra, puts the theme's CSS
 * in place of a marker in it, inflates the layout, binds and configures the views, and finally
 * loads the HTML into the WebView.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class ActivitySignUpIntro extends ManticActivity {
	private final static String TAG = "ActivitySignUpIntro";

	private Button registerButton;
	private WebView webView;
	private String html;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = getString(R.string.title_SignUpIntro);
		html = getIntent().getStringExtra("html"); // extract html
		theme = VersionTheme.currentTheme(getApplicationContext());

		// add style to the html
		if (html != null && theme != null) {
			// Runs only when both the HTML and the theme exist; if the marker is absent, replace
			// leaves the text unchanged.
			html = html.replace("<!\u2014CSS\u2014>", theme.css());
		} 

		setContentView(R.layout.activity_signup_intro);

		findElements();
		configureElements(true);
		applyTheme();
		
		setUpWebView();
	}

	protected void onStop(){
		super.onStop();
		if (progressIndicator != null) {
			stopProgress("ActivitySignUpIntro");
		}
	}


	protected void findElements() {
		webView = (WebView) findViewById(R.id.webView);
		registerButton = (Button) findViewById(R.id.signUpButton);

		// Configure overall layout after elements found
		super.findElements();
	}

	protected void configureElements(boolean isIntro) {
		// Configure overall layout style first
		super.configureElements(isIntro);
		
		// configure specific elements below
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		registerButton.setOnClickListener(buttonListener);
	}

	private void applyTheme() {
		if (theme != null) {
			// nothing needed here yet
		}
	}

	private void setUpWebView() {
		if (html != null) {
			// Using the asset folder as base URL lets relative links and images in the HTML
			// resolve to app assets; with no HTML the WebView stays empty.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		}
	}

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent nextScreen = new Intent(ActivitySignUpIntro.this, ActivitySignUp.class);
			// ActivitySignUp reports BACK_TO_START_OPEN_LOGIN under request code OPEN_NO_MESSAGE once sign-up finishes.
			startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
		}
	};
}
