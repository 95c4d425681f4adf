/*
 * Shows a terminal guide as one sectioned list, with the guide's categories first and then its
 * useful phone numbers. onCreate picks the theme, reads the terminal and direction from the intent
 * and loads the guide JSON. It fills the categories and usefulNumbers arrays before findElements
 * and configureElements build rows from them. Each row map carries a "type" entry that the click
 * listener uses to tell numbers from categories. Tapping a number opens the dialer. Tapping a
 * category opens an HTML page if it has a description, or else hands the category object to
 * ActivityAirport2 through AppController's temporary JSON store under a new key.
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

public class ActivityAirport1 extends ManticActivity {

    /**
     * Passed to stopProgress in onStop.
     */
    private static final String TAG = "ActivityAirport1";

    private ManticListViewWithSections listView;
    /**
     * The same rows handed to the adapter, kept so the click listener can look a tapped row up by
     * its position.
     */
    private ArrayList<HashMap<String, String>> list;

    /**
     * Stays -1 when the intent has no terminalId; it is passed to airportJSON unchanged.
     */
    private long terminalId = -1;
    private String direction = null;

    private JSONObject json;

    /**
     * Read by populateList to build rows and again by the click listener at tap time; null
     * whenever the guide or its array is absent.
     */
    JSONArray categories;
    JSONArray usefulNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.title_Airport_guide);

        // In a trip the main theme is used, otherwise the intro theme; it must be set before
        // configureElements, which reads separator colours from it.
        if (AppController.sharedInstance().isInTrip()) {
            theme = VersionTheme.currentTheme(getApplicationContext());
        }else{
            theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }

        setContentView(R.layout.activity_airport1);
        instantiateNavElements();

        direction = getIntent().getStringExtra("direction");
        terminalId = getIntent().getLongExtra("terminalId", -1);

        // An optional message from the calling screen, shown once as the screen opens.
        String msg = getIntent().getStringExtra("msg");
        if (msg != null) {
            Utils.displayMessage(this, null, msg);
        }

        // Offline, the guide arrives through AppController's temporary store under jsonKey and is
        // removed when the screen is done (onDestroy), so a recreated screen reads it again. Online, it is fetched by terminal and
        // direction. If neither yields JSON, both arrays stay null and the list is empty.
        if (AppController.sharedInstance().offlineMode()) {
            String jsonKey = getIntent().getStringExtra("jsonKey");
            if (jsonKey != null) {
                json = AppController.sharedInstance().getTempJSON(jsonKey);
            }
        }else{
            json = AppController.sharedInstance().airportJSON(terminalId, direction, false);
        }

        if (json != null) {
            JSONObject terminalGuide = Utils.getObjectFromJSON(json, "terminalGuide");
            if (terminalGuide != null) {
                // The title keeps the string resource unless the guide supplies a name.
                String name = Utils.getStringFromJSON(terminalGuide, "name", null);
                if (name != null) {
                    mTitle = name;
                }
                categories = Utils.getArrayFromJSON(terminalGuide, "categories");
                usefulNumbers = Utils.getArrayFromJSON(terminalGuide, "usefulNumbers");
            }
        }

        // Views are found first because configureElements uses listView, and by this point the
        // arrays it lists are already parsed.
        findElements();
        configureElements(false);
        applyTheme();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The indicator may never have been created, so it is stopped only when it exists.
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

        // Rebuilt on every configureElements call; the listener indexes this field, so it must
        // match what the adapter shows.
        list = populateList();

        // The key array and the view id array pair up by position, so "image" fills iconView,
        // "titleText" fills titleText, and so on.
        ManticAdapterWithImage listAA = new ManticAdapterWithImage(getApplicationContext(), list,
                R.layout.listrow_icon_two_line_secondary,
                new String[]{"image", "titleText", "detailText", "sectionHeader"},
                new int[]{R.id.iconView, R.id.titleText, R.id.detailText, R.id.sectionHeader}, this, theme);

        //-- header style suited to a background image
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> map = list.get(position);
        if (map != null) {
            String type = map.get("type");
            String value = map.get("titleText");
            String detail = map.get("detailText");
            // Rows whose titleText is null, such as a category without a "category" name, ignore
            // taps.
            if (type != null && value != null) {
                if (type.equals("telephone")) {
                    // Dials detailText, which holds the phone string, after Utils cleans it into a
                    // form for the tel: URI.
                    String uri = "tel:" + Utils.cleanMobileNumber(detail);
                    Intent intent;
                    // Starting the dial intent can throw, for example when no app handles it, and
                    // the user then gets a message instead.
                    try {
                        intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                        startActivity(intent);
                    } catch (Exception e) {
                        Utils.displayMessage(ActivityAirport1.this, getString(R.string.alert_title_Sorry), "Your device is unable to make calls");
                    }
                } else if (type.equals("category")) {
                    JSONObject catJSON = null;
                    try {
                        // The tap position is used directly as an index into categories, because
                        // category rows are added to the list first and in array order.
                        catJSON = categories.getJSONObject(position);
                    } catch (JSONException ex) {
                        //-- do nothing
                    }
                    if (catJSON != null) {
                        String category = Utils.getStringFromJSON(catJSON, "category", "");
                        String desc = Utils.getStringFromJSON(catJSON, "desc", null);
                        // A description marks a leaf entry shown as an HTML page; without one the
                        // entry is drilled into.
                        if (desc != null) {
                            Intent nextScreen = new Intent(ActivityAirport1.this, ActivityHTML.class);
                            String openHours = Utils.getStringFromJSON(catJSON, "openHours", null);
                            String telephone = Utils.getStringFromJSON(catJSON, "telephone", null);
                            String mainImage = Utils.getStringFromJSON(catJSON, "mainImage", null);
                            int mainImageHeight = Utils.getIntFromJSON(catJSON, "mainImageHeight", -1);
                            int mainImageWidth = Utils.getIntFromJSON(catJSON, "mainImageWidth", -1);
                            // Image sizes that are absent arrive here as -1.
                            String html = Utils.buildAirportHTMLPage(ActivityAirport1.this, theme, category,  desc,  openHours,  telephone,  mainImage,  mainImageHeight, mainImageWidth);
                            nextScreen.putExtra("html", html );
                            // mTitle is the guide's name when the JSON had one.
                            nextScreen.putExtra("title", mTitle);
                            startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                        } else {
                            Intent nextScreen = new Intent(ActivityAirport1.this, ActivityAirport2.class);
                            // The key is a random whole number from 0 to 10,000,000 in decimal;
                            // for example, Math.random() returning 0.4237 gives "4237000".
                            String jsonKey = "" + Math.round(Math.random() * 10000000);
                            // Tells ActivityAirport2 which array of the category object to list.
                            nextScreen.putExtra("catKey", "subCategories");
                            nextScreen.putExtra("jsonKey", jsonKey);
                            // Stored before the screen starts so that its onCreate can read it
                            // under the same key.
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

        //-------------------------------------------
        //-- Categories
        if (categories != null && categories.length() > 0) {
            for (int c=0; c<categories.length(); c++) {
                JSONObject category = null;
                try {
                    category = categories.getJSONObject(c);
                } catch (JSONException ex) {
                    //-- do nothing
                }
                if (category != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    String title = Utils.getStringFromJSON(category, "category", null);
                    map.put("titleText", title);
                    map.put("detailText", "");
                    // Only the first row of the group carries a section title, and the rest get ""
                    // so the adapter shows the header once.
                    if (c == 0) {
                        map.put("sectionHeader", getString(R.string.title_Sections));
                    }else{
                        map.put("sectionHeader", "");
                    }
                    // Category rows have no icon and an empty detail line.
                    map.put("image", "none");
                    map.put("type", "category");
                    list.add(map);
                }
            }
        }

        //-------------------------------------------
        //-- Useful numbers
        if (usefulNumbers != null && usefulNumbers.length() > 0) {
            for (int i = 0; i < usefulNumbers.length(); i++) {
                JSONObject usefulNumber = null;
                try {
                    usefulNumber = usefulNumbers.getJSONObject(i);
                } catch (JSONException ex) {
                    //-- do nothing
                }
                if (usefulNumber != null) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    // Both default to "", so number rows always have a non-null titleText and pass
                    // the listener's check.
                    String title = Utils.getStringFromJSON(usefulNumber, "name", "");
                    String phone = Utils.getStringFromJSON(usefulNumber, "phone", "");
                    map.put("titleText", title);
                    map.put("detailText", phone);
                    // The first number row opens the second section.
                    if (i == 0) {
                        map.put("sectionHeader", getString(R.string.title_Useful_numbers));
                    }else{
                        map.put("sectionHeader", "");
                    }
                    // The "telephone" type sends taps on these rows to the dialer branch.
                    map.put("image", "icon_phone");
                    map.put("type", "telephone");
                    list.add(map);
                }
            }
        }

        return list;
    }

}
