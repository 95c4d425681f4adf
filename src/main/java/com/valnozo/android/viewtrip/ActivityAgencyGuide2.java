/*
 * Shows one nested level of the travel guide as a list of categories, started both from the
 * top-level guide screen and from itself for deeper levels. onCreate reads a category JSON from
 * the shared temporary store under the "jsonKey" extra and titles the screen with its category
 * name. It then takes the child array named by the "catKey" extra. Clicking a category with a
 * description opens an HTML page. Any other category is stored in the temporary store under a new
 * key, and this screen starts again with the next level's key.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAgencyGuide2 extends ManticActivity {

	private static final String TAG = "ActivityAgencyGuide2";

	private JSONObject json;
	private String code;

	JSONArray categories;
	JSONArray usefulNumbers;

	private ArrayList<HashMap<String, String>> list;

	private ManticListViewWithSections listView;

	/**
	 * Name of the array this screen lists; it stays subCategories when the starting intent gives
	 * none.
	 */
	private String catKey = "subCategories";

	/**
	 * Key handed to child screens as their catKey.
	 */
	private String subCatKey = "categories3";

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setActivityBarTitle(R.string.title_Travel_advice);

		if (AppController.sharedInstance().isInTrip()) {

			theme = VersionTheme.currentTheme(getApplicationContext());

		} else {

			theme = VersionTheme.currentIntroTheme(getApplicationContext());

		}

		setContentView(R.layout.activity_agencyguide2);

		instantiateNavElements();

		String ck = getIntent().getStringExtra("catKey");

		if (ck != null) {

			catKey = ck;

		}

		// Each level passes the key of the next nesting level on to its children
		if (catKey.equals("categories3")) {

			// Worked chain: a screen given subCategories passes categories3, that one passes
			// categories4, and a screen given categories4 keeps the default and passes
			// categories3.
			subCatKey = "categories4";

		}

		code = getIntent().getStringExtra("code");

		String msg = getIntent().getStringExtra("msg");

		if (msg != null) {

			Utils.displayMessage(this, null, msg);

		}

		String jsonKey = getIntent().getStringExtra("jsonKey");

		// The entry is removed when the screen is done (onDestroy), so a recreated screen reads it
		// again. A missing key leaves json null and the list empty.
		json = AppController.sharedInstance().getTempJSON(jsonKey);

		if (json != null) {

			String name = Utils.getStringFromJSON(json, "category", null);

			if (name != null) {

				mTitle = name;

			}

			// A missing array leaves categories null and the list empty.
			categories = Utils.getArrayFromJSON(json, catKey);

		}

		// Views are found after the JSON is read but before configureElements, which dereferences
		// listView.
		findElements();

		configureElements(false);

		applyTheme();

	}

	protected void onStop() {

		super.onStop();

		if (progressIndicator != null) {

			stopProgress(TAG);

		}

	}

	protected void findElements() {

		listView = (ManticListViewWithSections) findViewById(R.id.listView);

		super.findElements();

	}

	protected void configureElements(boolean isIntro) {

		super.configureElements(isIntro);

		listView.setDividerColor(theme.getSeparatorColorSecondary());

		listView.setTheme(theme, true);

		list = populateList();

		// Only title and header are bound to the one-line row; the type key stays in the maps for
		// the click listener.
		String[] mapKeys = new String[] { "titleText", "sectionHeader" };

		int[] mapValues = new int[] { R.id.titleText, R.id.sectionHeader };

		ManticAdapter listAA = new ManticAdapter(getApplicationContext(), list,
				R.layout.listrow_oneline_secondary, mapKeys, mapValues, this, theme);

		listAA.setTableStyle(2);

		listView.setAdapter(listAA);

		if (theme.getBackgroundImageNameForStandardScreen() != null) {

			// The alternative header style is used only when the theme has a background image for
			// standard screens.
			listAA.setHeaderStyle(1);

		}

		listView.setOnItemClickListener(listViewListener);

	}

	private void applyTheme() {

		if (theme != null) {

		}

	}

	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> a, View v, int i, long rowId) {

			// Position i indexes both list and, for category rows, categories; this relies on
			// populateList adding category rows first and in array order.
			HashMap<String, String> map = list.get(i);

			if (map != null) {

				String type = map.get("type");

				String value = map.get("titleText");

				String detail = map.get("detailText");

				if (type != null && value != null) {

					if (type.equals("telephone")) {

						String uri = "tel:" + Utils.cleanMobileNumber(detail);

						try {

							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));

							startActivity(callIntent);

						} catch (Exception ex) {

							// A failure to start the dialer is shown as a message rather than
							// thrown.
							Utils.displayMessage(ActivityAgencyGuide2.this, getString(R.string.alert_title_Sorry),
									"Your device is unable to make calls");

						}

					} else if (type.equals("category")) {

						JSONObject catJSON = null;

						try {

							catJSON = categories.getJSONObject(i);

						} catch (JSONException e) {

						}

						if (catJSON != null) {

							String category = Utils.getStringFromJSON(catJSON, "category", "");

							String desc = Utils.getStringFromJSON(catJSON, "desc", null);

							// A category with a description is shown as a page, otherwise its sub-categories are listed
							if (desc != null) {

								Intent nextScreen = new Intent(ActivityAgencyGuide2.this, ActivityHTML.class);

								String openHours = Utils.getStringFromJSON(catJSON, "openHours", null);

								String telephone = Utils.getStringFromJSON(catJSON, "telephone", null);

								String mainImage = Utils.getStringFromJSON(catJSON, "mainImage", null);

								int mainImageHeight = Utils.getIntFromJSON(catJSON, "mainImageHeight", -1);

								int mainImageWidth = Utils.getIntFromJSON(catJSON, "mainImageWidth", -1);

								String html = Utils.buildAirportHTMLPage(ActivityAgencyGuide2.this, theme, category,
										desc, openHours, telephone, mainImage, mainImageHeight, mainImageWidth);

								nextScreen.putExtra("html", html);

								nextScreen.putExtra("title", mTitle);

								startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

							} else {

								Intent nextScreen = new Intent(ActivityAgencyGuide2.this, ActivityAgencyGuide2.class);

								// Random key under which catJSON is handed over, from 0 to
								// 10000000; for example Math.random() giving 0.1234567 yields the
								// key "1234567".
								String jsonKey = "" + Math.round(Math.random() * 10000000);

								// The child screen lists the array named by subCatKey inside the
								// clicked category.
								nextScreen.putExtra("catKey", subCatKey);

								nextScreen.putExtra("jsonKey", jsonKey);

								nextScreen.putExtra("title", mTitle);

								// Stored before the screen starts, so that its onCreate finds the
								// category under jsonKey.
								AppController.sharedInstance().setTempJSON(jsonKey, catJSON);

								startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

							}

						}

					}

				}

			}

		}

	};

	private ArrayList<HashMap<String, String>> populateList() {

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		if (categories != null && categories.length() > 0) {

			for (int c = 0; c < categories.length(); c++) {

				JSONObject category = null;

				try {

					category = categories.getJSONObject(c);

				} catch (JSONException e) {

				}

				if (category != null) {

					HashMap<String, String> map = new HashMap<String, String>();

					// A category without a "category" field gets a null title, and the click
					// listener then ignores its row.
					String title = Utils.getStringFromJSON(category, "category", null);

					map.put("titleText", title);

					// Only the first row of each section carries a header text; the others get an
					// empty string.
					if (c == 0) {

						map.put("sectionHeader", getString(R.string.title_Sections));

					} else {

						map.put("sectionHeader", "");

					}

					map.put("image", "none");

					map.put("type", "category");

					list.add(map);

				}

			}

		}

		if (usefulNumbers != null && usefulNumbers.length() > 0) {

			for (int i = 0; i < usefulNumbers.length(); i++) {

				JSONObject usefulNumber = null;

				try {

					usefulNumber = usefulNumbers.getJSONObject(i);

				} catch (JSONException e) {

				}

				if (usefulNumber != null) {

					HashMap<String, String> map = new HashMap<String, String>();

					// The phone number itself is the row title here; a missing one gives a null
					// title, which the click listener ignores.
					String title = Utils.getStringFromJSON(usefulNumber, "phone", null);

					map.put("titleText", title);

					if (i == 0) {

						map.put("sectionHeader", getString(R.string.title_Useful_numbers));

					} else {

						map.put("sectionHeader", "");

					}

					map.put("image", "icon_phone");

					map.put("type", "telephone");

					list.add(map);

				}

			}

		}

		return list;

	}

}
