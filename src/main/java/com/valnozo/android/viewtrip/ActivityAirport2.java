/*
 * Lists one level of airport guide subcategories and lets the user drill down further. The
 * category object arrives through AppController's temporary store under the intent's jsonKey.
 * catKey names the array to list here, and subCatKey names the array the next level will list.
 * Tapping a row either opens an HTML page built from the entry when it has a description, or
 * starts another ActivityAirport2 with the tapped entry stored under a new key, so the same screen
 * serves each deeper level.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAirport2 extends ManticActivity {

    private static final String TAG = "ActivityAirport2";

    private ManticListViewWithSections listView;
    private ArrayList<HashMap<String, String>> list;

    //-- navigation parameters
    private String categoryTitle = "";
    /**
     * Used when the intent has no catKey, and this is the value ActivityAirport1 sends.
     */
    private String catKey = "subCategories";
    private String subCatKey = "categories3";

    private JSONObject json;
    JSONArray categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.title_Airport_guide);

        if (AppController.sharedInstance().isInTrip()) {
            theme = VersionTheme.currentTheme(getApplicationContext());
        }else{
            theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }
        setContentView(R.layout.activity_airport1);
        instantiateNavElements();

        String ck = getIntent().getStringExtra("catKey");
        if (ck != null) {
            catKey = ck;
        }
        // The chain runs "subCategories" to child "categories3", then "categories3" to child
        // "categories4"; any other catKey keeps "categories3" for the child.
        if (catKey.equals("categories3")) {
            subCatKey = "categories4";
        }

        // The JSON is taken from AppController's temporary store and removed when the screen is
        // done (onDestroy), so a recreated screen reads it again. With no JSON, categories stays null and the list is empty.
        String jsonKey = getIntent().getStringExtra("jsonKey");
        json = AppController.sharedInstance().getTempJSON(jsonKey);

        if (json != null) {
            // Stays null when the object has no array under catKey, which leaves the list empty.
            categories = Utils.getArrayFromJSON(json, catKey);
            String cat = Utils.getStringFromJSON(json, "category",null);
            if (cat != null) {
                categoryTitle = cat;
            }
        }

        findElements();
        configureElements(false);
        applyTheme();

    }

    @Override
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

        // One-line rows bind only the title and header, so the "image" value that populateList
        // puts in each map is not shown here.
        ManticAdapter listAA = new ManticAdapter(getApplicationContext(), list,
                R.layout.listrow_oneline_secondary,
                new String[]{"titleText", "sectionHeader"},
                new int[]{R.id.titleText, R.id.sectionHeader}, this, theme);
        listAA.setTableStyle(2);
        //-- header style suited to a background image
        if (theme.getBackgroundImageNameForStandardScreen() != null) {
            listAA.setHeaderStyle(1);
        }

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
                JSONObject catJSON = null;
                try {
                    // The position doubles as the array index because populateList adds rows in
                    // array order.
                    catJSON = categories.getJSONObject(position);
                }catch (JSONException ex) {
                    //-- do nothing
                }
                if (catJSON != null) {
                    String category = Utils.getStringFromJSON(catJSON, "category", "");
                    String desc = Utils.getStringFromJSON(catJSON, "desc", null);
                    // A description marks a leaf shown as HTML; otherwise the tapped entry becomes
                    // the next level.
                    if (desc != null) {
                        Intent nextScreen = new Intent(ActivityAirport2.this, ActivityHTML.class);

                        String openHours = Utils.getStringFromJSON(catJSON, "openHours", null);
                        String telephone = Utils.getStringFromJSON(catJSON, "telephone", null);
                        String mainImage = Utils.getStringFromJSON(catJSON, "mainImage", null);
                        int mainImageHeight = Utils.getIntFromJSON(catJSON, "mainImageHeight", -1);
                        int mainImageWidth = Utils.getIntFromJSON(catJSON, "mainImageWidth", -1);
                        String html = Utils.buildAirportHTMLPage(ActivityAirport2.this, theme, category,  desc,  openHours,  telephone,  mainImage,  mainImageHeight, mainImageWidth);
                        nextScreen.putExtra("html", html);
                        // onCreate in this class never changes mTitle, so the HTML screen gets the
                        // airport guide title.
                        nextScreen.putExtra("title", mTitle);
                        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                    } else {
                        // The screen starts itself again, one level deeper, with subCatKey as that
                        // level's catKey.
                        Intent nextScreen = new Intent(ActivityAirport2.this, ActivityAirport2.class);
                        nextScreen.putExtra("catKey", subCatKey);
                        // A random whole number from 0 to 10,000,000 in decimal; for example, 0.05
                        // from Math.random() gives "500000".
                        String jsonKey = "" + Math.round(Math.random() * 10000000);
                        nextScreen.putExtra("jsonKey", jsonKey);
                        // Stored before the start call so the new screen's onCreate finds it.
                        AppController.sharedInstance().setTempJSON(jsonKey, catJSON);
                        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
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
                    // The title is null when the entry has no "category" field.
                    String title = Utils.getStringFromJSON(category, "category", null);
                    map.put("titleText", title);
                    // Only the first row gets the section title, so the header appears once above
                    // the list.
                    if (c == 0) {
                        map.put("sectionHeader", getString(R.string.title_Sections));
                    }else{
                        map.put("sectionHeader", "");
                    }
                    map.put("image", "none");
                    list.add(map);
                }
            }
        }

        return list;
    }

}
