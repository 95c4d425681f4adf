/*
 * Shows the top level of a travel guide as a sectioned list. onCreate loads the guide JSON: in
 * offline mode it comes from the shared temporary store under the "jsonKey" extra, otherwise it is
 * fetched by guide code. It then shows the guide's large image and reads the categories and useful
 * numbers from its travelAgentGuide object. populateList turns those two arrays into row maps,
 * categories first, and configureElements binds them to the list. On a click, a phone row opens
 * the dialer and a category opens either an HTML page or the next level in ActivityAgencyGuide2,
 * which gets its data through the temporary store.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAgencyGuide1 extends ManticActivity {

	private static final String TAG = "ActivityAgencyGuide1";

	/**
	 * Guide JSON for this screen; when nothing is found it stays null, which leaves the list empty
	 * and the top image as the layout defines it.
	 */
	private JSONObject json;
	private String code;

	/**
	 * Both arrays come from the travelAgentGuide object and stay null when it is absent;
	 * populateList and the click listener both read them.
	 */
	JSONArray categories;
	JSONArray usefulNumbers;

	/**
	 * Row maps built by populateList; the click listener indexes this same list by clicked
	 * position, so it must be the list handed to the adapter.
	 */
	private ArrayList<HashMap<String, String>> list;

	private ManticListViewWithSections listView;

	private ImageView topImage;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setActivityBarTitle(R.string.title_Travel_guide);

		// Inside a trip the trip theme is used, otherwise the intro theme; configureElements reads
		// theme, so it has to be set before that call.
		if (AppController.sharedInstance().isInTrip()) {

			theme = VersionTheme.currentTheme(getApplicationContext());

		} else {

			theme = VersionTheme.currentIntroTheme(getApplicationContext());

		}

		setContentView(R.layout.activity_agencyguide1);

		instantiateNavElements();

		// Views must be found before configureElements, which dereferences listView.
		findElements();

		code = getIntent().getStringExtra("code");

		String msg = getIntent().getStringExtra("msg");

		if (msg != null) {

			Utils.displayMessage(this, null, msg);

		}

		// In offline mode the guide is handed over through the temporary JSON store
		if (AppController.sharedInstance().offlineMode()) {

			String jsonKey = getIntent().getStringExtra("jsonKey");

			if (jsonKey != null) {

				// The entry is removed when the screen is done (onDestroy), so a recreated screen
				// reads it again.
				json = AppController.sharedInstance().getTempJSON(jsonKey);

			}

		} else {

			json = AppController.sharedInstance().agencyGuideJSON(code, false);

		}

		if (json != null) {

			// A missing image, or one that cannot be loaded locally or remotely, hides the top
			// image instead of leaving an empty area.
			String image = Utils.getStringFromJSON(json, "imageBig", null);

			if (image != null) {

				Bitmap bmp = Utils.getImageFromLocalOrRemote(this, image, "png", false, true, 30000, true, false);

				if (topImage != null) {

					if (bmp != null) {

						topImage.setImageBitmap(bmp);

						topImage.setVisibility(View.VISIBLE);

					} else {

						topImage.setVisibility(View.GONE);

					}

				}

			} else {

				if (topImage != null) {

					topImage.setVisibility(View.GONE);

				}

			}

			JSONObject travelAgentGuide = Utils.getObjectFromJSON(json, "travelAgentGuide");

			if (travelAgentGuide != null) {

				// The screen title comes from the guide's own name, and only when a
				// travelAgentGuide object is present.
				String name = Utils.getStringFromJSON(json, "name", null);

				if (name != null) {

					mTitle = name;

				}

				categories = Utils.getArrayFromJSON(travelAgentGuide, "categories");

				usefulNumbers = Utils.getArrayFromJSON(travelAgentGuide, "usefulNumbers");

			}

		}

		// Runs even when json is null; populateList then returns an empty list and the screen
		// shows no rows.
		configureElements(false);

		applyTheme();

	}

	protected void onStop() {

		super.onStop();

		// Progress is stopped only when an indicator exists, so a running indicator does not
		// outlive the visible screen.
		if (progressIndicator != null) {

			stopProgress(TAG);

		}

	}

	protected void findElements() {

		topImage = (ImageView) findViewById(R.id.topImage);
		listView = (ManticListViewWithSections) findViewById(R.id.listView);

		super.findElements();

	}

	protected void configureElements(boolean isIntro) {

		super.configureElements(isIntro);

		listView.setDividerColor(theme.getSeparatorColorSecondary());

		listView.setTheme(theme, true);

		list = populateList();

		// Each map key is bound to the view id at the same position, so image fills iconView and
		// detailText fills detailText. The type key is not bound; only the click listener reads
		// it.
		String[] mapKeys = new String[] { "image", "titleText", "detailText", "sectionHeader" };

		int[] mapValues = new int[] { R.id.iconView, R.id.titleText, R.id.detailText, R.id.sectionHeader };

		ManticAdapterWithImage listAA = new ManticAdapterWithImage(getApplicationContext(), list,
				R.layout.listrow_icon_two_line_secondary, mapKeys, mapValues, this, theme);

		// The alternative header style is used only when the theme has a background image for
		// standard screens.
		if (theme.getBackgroundImageNameForStandardScreen() != null) {

			listAA.setHeaderStyle(1);

		}

		listAA.setTableStyle(2);

		listAA.setIconTintColor(2);

		listView.setAdapter(listAA);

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

						// The number to dial comes from detailText, which holds the useful
						// number's phone; ACTION_DIAL only opens the dialer, and a failure to
						// start it is shown as a message rather than thrown.
						String uri = "tel:" + Utils.cleanMobileNumber(detail);

						try {

							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));

							startActivity(callIntent);

						} catch (Exception ex) {

							Utils.displayMessage(ActivityAgencyGuide1.this, getString(R.string.alert_title_Sorry),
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

								Intent nextScreen = new Intent(ActivityAgencyGuide1.this, ActivityHTML.class);

								String openHours = Utils.getStringFromJSON(catJSON, "openHours", null);

								String telephone = Utils.getStringFromJSON(catJSON, "telephone", null);

								String mainImage = Utils.getStringFromJSON(catJSON, "mainImage", null);

								int mainImageHeight = Utils.getIntFromJSON(catJSON, "mainImageHeight", -1);

								int mainImageWidth = Utils.getIntFromJSON(catJSON, "mainImageWidth", -1);

								String html = Utils.buildAirportHTMLPage(ActivityAgencyGuide1.this, theme, category,
										desc, openHours, telephone, mainImage, mainImageHeight, mainImageWidth);

								nextScreen.putExtra("html", html);

								nextScreen.putExtra("title", mTitle);

								startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

							} else {

								Intent nextScreen = new Intent(ActivityAgencyGuide1.this, ActivityAgencyGuide2.class);

								// Random key under which catJSON is handed over, from 0 to
								// 10000000; for example Math.random() giving 0.1234567 yields the
								// key "1234567".
								String jsonKey = "" + Math.round(Math.random() * 10000000);

								// The next level lists this category's subCategories array.
								nextScreen.putExtra("catKey", "subCategories");

								nextScreen.putExtra("jsonKey", jsonKey);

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

					map.put("detailText", "");

					// Category rows show no icon; useful-number rows use the phone icon.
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

					// Missing name or phone fall back to empty strings, so telephone rows always
					// have a non-null title and the click listener accepts them.
					String title = Utils.getStringFromJSON(usefulNumber, "name", "");

					String phone = Utils.getStringFromJSON(usefulNumber, "phone", "");

					map.put("titleText", title);

					map.put("detailText", phone);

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
