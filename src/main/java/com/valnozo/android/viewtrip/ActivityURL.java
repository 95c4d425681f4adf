/*
 * Shows a web page in a WebView, taking the address, title and optional info text from Intent
 * extras. The progress indicator follows page-load progress, and the back key steps through the
 * page history before leaving the screen.
 */
package com.valnozo.android.viewtrip;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class ActivityURL extends ManticActivity {

    private final static String TAG = "ActivityURL";

    private String url;
    private String infoString;
    private WebView webView;
    private TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing title extra becomes an empty string.
        mTitle = getIntent().getStringExtra("title");
        if (mTitle == null) {
            mTitle = "";
        }
        url = getIntent().getStringExtra("url");
        theme = VersionTheme.currentTheme(getApplicationContext());

        // The info extra is optional; without it infoString stays null and configureElements hides
        // the info view.
        String infoS = getIntent().getStringExtra("info");
        if (infoS != null) {
            infoString = infoS;
        }

        setContentView(R.layout.activity_url);
        instantiateNavElements();

        findElements();
        // Runs after findElements, because it uses webView and infoView.
        configureElements(false);

        setUpWebView();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressIndicator != null)
            stopProgress(TAG);
    }

    protected void findElements() {

        webView = (WebView) findViewById(R.id.webView);
        infoView =  (TextView) findViewById(R.id.infoView);

        super.findElements();

    }

    protected void configureElements(boolean isIntro) {
        super.configureElements(isIntro);

        WebViewClient webViewclient = new WebViewClient();
        // force all links to load in the ActivityURL

        webView.setWebViewClient(webViewclient);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // show the progress indicator while the page loads
        webView.setWebChromeClient(new WebChromeClient() {
            // Progress runs from 0 to 100. Below 100 it starts the indicator; at 100 it stops the
            // indicator and clears the window title.
            public void onProgressChanged (WebView view, int progress)
            {
                if (progress >= 100) {
                    stopProgress(TAG);
                    setTitle("");
                }
                else {
                    startProgress(TAG);
                }
            }
        });

        WebView.OnKeyListener myWebViewKeyListener = new WebView.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event)
            {
                // Returning false leaves every key event unhandled here, so it reaches the normal
                // handling, including onKeyDown.
                return false;
            }
        };
        webView.setOnKeyListener(myWebViewKeyListener);

        // A null or empty info string hides the view; otherwise the text is shown.
        if (infoString == null || infoString.length() == 0) {
            infoView.setVisibility(View.GONE);
        }
        else {
            infoView.setText(infoString);
        }


    }


    private void setUpWebView() {

        // With no url extra the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }

    }


    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean retVal = false;

        // Back with page history goes back one page and consumes the event; otherwise the default
        // handling runs and can close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

            webView.goBack();

            retVal = true;

        } else {

            retVal = super.onKeyDown(keyCode, event);
        }

        return retVal;
    }



}
