/*
 * Shows a promotion as an HTML page in a WebView. onCreate reads the title, type and a store key
 * from the intent and fetches the promotion JSON kept under that key in AppController. It then
 * wires the views and calls setUpWebView, which turns the JSON into a page styled with the theme's
 * CSS. The page's closing section depends on the pAccept field: a click-to-call phone link, a
 * barcode image, or nothing.
 */
package com.valnozo.android.viewtrip;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

public class ActivityPromo extends ManticActivity {
	private static final String TAG = "ActivityPromo";
	
	private WebView webView;

	private String type;
	private String html;
	
	private JSONObject json;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitle = getIntent().getStringExtra("title");
		// An absent title becomes empty; setUpWebView later replaces it with the JSON's title
		// whenever a payload exists.
		if (mTitle == null) mTitle = "";
		
		// The payload is read from the shared store, and removed there when the screen is done
		// (onDestroy), so a recreated screen reads it again. A missing key leaves json null.
		String jsonKey = getIntent().getStringExtra("jsonKey");
		if (jsonKey != null) {
			json = AppController.sharedInstance().getTempJSON(jsonKey);
		}
		
		if (json != null) {
		}
		
		theme = VersionTheme.currentTheme(getApplicationContext());
		
		String t = getIntent().getStringExtra("type");
		// Without the extra, type keeps its current value, which is null on a fresh instance.
		if (t != null) type = t;
		
		setContentView(R.layout.activity_promo);
		instantiateNavElements();
		findElements();
		configureElements(false);
		
		// This must follow findElements, which assigns webView, and theme must already be set
		// because the page CSS comes from it.
		setUpWebView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) stopProgress(TAG);
	}
	
	protected void findElements() {
		webView = (WebView) findViewById(R.id.webView);
		
		super.findElements();
	}
	
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	private void setUpWebView() {
		StringBuilder htmlBuilder = new StringBuilder();
		// With no payload the builder stays empty, and an empty page is loaded.
		if (json != null) {
			htmlBuilder.append("<html><head><style>");
			htmlBuilder.append(theme.css());
			htmlBuilder.append("</style></head><body>");
			
			mTitle = Utils.getStringFromJSON(json, "title", "");
			
			String pAccept = Utils.getStringFromJSON(json, "pAccept", "");
			
			String pImage = Utils.getStringFromJSON(json, "pImage300", null);
			if (pImage != null) {
				htmlBuilder.append("<div style=\"text-align:center; margin: 10pt 0 10pt 0;\"><img src=\"");
				htmlBuilder.append(Constants.SERVER_WEB_DOMAIN);
				// The image path is appended to SERVER_WEB_DOMAIN and HTML-encoded so it cannot
				// close the src attribute early.
				htmlBuilder.append(TextUtils.htmlEncode(pImage));
				htmlBuilder.append("\"></div>");
			}
			
			String pPage2 = Utils.getStringFromJSON(json, "pPage2", null);
			if (pPage2 != null) {
				htmlBuilder.append("<div class=\"desc\" style=\"margin-top:10pt\">");
				// This is appended without encoding, so the payload's own markup renders as part
				// of the page.
				htmlBuilder.append(pPage2);
				htmlBuilder.append("</div>");
			}
			
			if (pAccept.equals("CLICK_TO_CALL")) {
				String pPhone = Utils.getStringFromJSON(json, "pPhone", null);
				if (pPhone != null) {
					// Spaces and hyphens are stripped for the tel: link, so "12 34-56" dials
					// 123456, while the visible link text keeps the original form.
					String cleanPPhone = TextUtils.htmlEncode(pPhone.replace(" ", "").replace("-", ""));
					htmlBuilder.append("<div class=\"desc\">");
					htmlBuilder.append("<div class=\"subTitle\">");
					htmlBuilder.append(getString(R.string.instruction_Click_to_call));
					htmlBuilder.append("</div>");
					htmlBuilder.append("<table><tr>");
					htmlBuilder.append("<td>");
					htmlBuilder.append("<a href=\"tel:");
					htmlBuilder.append(cleanPPhone);
					htmlBuilder.append("\">");
					htmlBuilder.append("<img src=\"icon_phone.png\" style=\"width:50px; height: 50px\"/>");
					htmlBuilder.append("</a></td>");
					htmlBuilder.append("<td style=\"padding-left:10pt\">");
					htmlBuilder.append("<a style=\"font-size:16pt\" href=\"tel:");
					htmlBuilder.append(cleanPPhone);
					htmlBuilder.append("\">");
					htmlBuilder.append(TextUtils.htmlEncode(pPhone));
					htmlBuilder.append("</a>");
					htmlBuilder.append("</td></tr></table>");
					htmlBuilder.append("</div>");
				}
			} else if (pAccept.equals("BARCODE")) {
				String pBarcodeType = Utils.getStringFromJSON(json, "pBarcodeType", null);
				String pBarcode = Utils.getStringFromJSON(json, "pBarcode", null);
				
				// Both fields are needed; if either is missing, no barcode is shown.
				if (pBarcodeType != null && pBarcode != null) {
					htmlBuilder.append("<div style=\"text-align:center\">");
					htmlBuilder.append("<img src=\"");
					htmlBuilder.append(Constants.SERVER_WEB_DOMAIN);
					htmlBuilder.append("/barcode/barcode?headless=true&type=");
					htmlBuilder.append(TextUtils.htmlEncode(pBarcodeType));
					htmlBuilder.append("&data=");
					htmlBuilder.append(TextUtils.htmlEncode(pBarcode));
					htmlBuilder.append("\"/>");
					htmlBuilder.append("</div>");
				}
			}
		}
		html = htmlBuilder.toString();
		// The asset base URL lets the relative icon_phone.png load from the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}

}
