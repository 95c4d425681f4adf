/*
 * Shows alternative flights grouped by route, or tells the user there are none and closes the
 * screen. onCreate takes the JSON object from AppController's temporary store by the intent's
 * jsonKey and pulls out alternateServices. configureElements then has populateList build one row
 * map per service, and it sets the adapter only when at least one row exists. Consecutive services
 * on the same "from - to" route share one section header.
 */
package com.valnozo.android.viewtrip;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAlternativeFlights extends ManticActivity {

    private static final String TAG = "ActivityAlternativeFlights";

    ArrayList<HashMap<String,String>> list;
    /**
     * Null when there is no jsonKey, no stored JSON, or no "alternateServices" array.
     */
    JSONArray alternateServices;

    private ManticListViewWithSections listView;
    private LinearLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityBarTitle(R.string.title_Alternative_flights);

        // This screen always takes the main theme, whatever the trip state.
        theme = VersionTheme.currentTheme(getApplicationContext());

        // Read from AppController's temporary store, and removed there when the screen is done
        // (onDestroy), so a recreated screen reads it again. It must be parsed before
        // configureElements, which builds the list from alternateServices.
        String jsonKey = getIntent().getStringExtra("jsonKey");
        JSONObject json = null;
        if (jsonKey != null) {
            json = AppController.sharedInstance().getTempJSON(jsonKey);
        }

        if (json != null) {
            alternateServices = Utils.getArrayFromJSON(json, "alternateServices");
        }

        setContentView(R.layout.activity_alternative_flights);
        instantiateNavElements();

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
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        listView = (ManticListViewWithSections)findViewById(R.id.listView);

        super.findElements();
    }

    protected void configureElements(boolean isIntro) {
        super.configureElements(isIntro);

        // The primary separator colour and a set divider height are used here.
        listView.setDividerHeightToUse(2);
        listView.setDividerColor(theme.getSeparatorColor());

        list = populateList();

        // An empty list leaves the list view without an adapter, and the dialog raised in
        // populateList handles that case.
        if (list != null && !list.isEmpty()) {
            ManticAdapterWithImage listAA = new ManticAdapterWithImage(getApplicationContext(), list,
                    R.layout.listrow_alternative_flight,
                    new String[]{"image", "fromLabel", "toLabel", "timeLabel", "dateLabel", "serviceNoLabel", "sectionHeader"},
                    new int[]{R.id.iconView, R.id.fromLabel, R.id.toLabel, R.id.timeLabel, R.id.dateLabel, R.id.serviceNoLabel, R.id.sectionHeader}, this, theme);
            //-- header style suited to a background image
            if (theme.getBackgroundImageNameForStandardScreen() != null) {
                listAA.setHeaderStyle(1);
            }
            listView.setAdapter(listAA);
        }

    }

    private void applyTheme() {
        if (theme != null) {
        }
    }

    private ArrayList<HashMap<String, String>> populateList() {
        ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String, String>>();

        if (alternateServices != null && alternateServices.length() > 0) {
            // Starts as "", which never equals a built route since that always contains " - ", so
            // the first parsed row always gets a header.
            String lastRoute = "";
            for (int i = 0; i < alternateServices.length(); i++) {
                try {
                    JSONObject as = alternateServices.getJSONObject(i);
                    if (as != null) {
                        String toString = Utils.getStringFromJSON(as, "to", "");
                        String depTime = Utils.getStringFromJSON(as, "depTime", "");
                        String fromString = Utils.getStringFromJSON(as, "from", "");
                        String carrierIcon = Utils.getStringFromJSON(as, "carrierIcon", null);
                        String serviceNo = Utils.getStringFromJSON(as, "serviceNo", "");
                        String carrier = Utils.getStringFromJSON(as, "carrier", "");
                        String depDateUni = Utils.getStringFromJSON(as, "depDateUni", "");

                        HashMap<String,String> map = new HashMap<String, String>();
                        // For example, routes A-B, A-B, A-C give the headers "A - B", "", "A - C";
                        // a route that returns after a different one gets its header again.
                        if (!lastRoute.equals(fromString + " - " + toString)) {
                            //-- section header
                            map.put("sectionHeader", fromString + " - " + toString );
                            lastRoute = fromString + " - " + toString;
                        }else{
                            map.put("sectionHeader", "");
                        }
                        map.put("timeLabel", depTime);
                        map.put("fromLabel", fromString);
                        map.put("toLabel", toString);
                        map.put("dateLabel", depDateUni);
                        // Joined with a space, so "123" and "AB" give "123 AB"; with both fields
                        // absent the label is a single space.
                        map.put("serviceNoLabel", serviceNo + " " + carrier);

                        // Rows without a carrierIcon get no "image" entry at all; otherwise the
                        // prefix is joined to the icon name as given.
                        if (carrierIcon != null) {
                            map.put("image", "get__f_t_" + carrierIcon);
                        }
                        list.add(map);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // Runs during onCreate through configureElements when the array is null or empty;
            // pressing the dialog button finishes the screen.
            Utils.displayMessage(this, getString(R.string.alert_title_Sorry), getString(R.string.alert_No_results), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //-- close screen
                    ActivityAlternativeFlights.this.finish();
                }
            });
        }

        return list;
    }

}
