/*
 * Lists a trip's daily weather, grouped city by city. onCreate reads the trip id from the Intent.
 * configureElements then styles the list, takes the trip's weather JSON from AppController and
 * flattens it with populateList into one map per day. It binds those maps to the sectioned list
 * view through an image adapter. The first day of each named city carries the city as its section
 * header. Every JSON read fails soft, so missing or malformed data gives fewer rows rather than an
 * error.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWeather extends ManticActivity {
    private static final String TAG = "ActivityWeather";

    private ManticListViewWithSections listView;

    private long tripId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.theme = VersionTheme.currentTheme(this.getApplicationContext());
        this.mTitle = getString(R.string.title_Weather);

        Intent intent = getIntent();
        // A missing extra leaves the id at -1, and that value is still passed to weatherJSON.
        this.tripId = intent.getLongExtra("tripId", -1);

        setContentView(R.layout.activity_weather);

        instantiateNavElements();
        findElements();
        configureElements(false);
    }

    @Override
    protected void findElements() {
        this.listView = (ManticListViewWithSections)findViewById(R.id.weatherListView);
        if (this.listView == null) {
        }

        super.findElements();
    }

    @Override
    protected void configureElements(boolean introWithConstraint) {
        super.configureElements(introWithConstraint);

        // A theme separator color draws dividers of height 2 in that color. Without one
        // (nullColor) the dividers are transparent with height 0.
        if (this.theme.getSeparatorColor() != VersionTheme.nullColor) {
            this.listView.setDivider(new ColorDrawable(this.theme.getSeparatorColor()));
            this.listView.setDividerHeightToUse(2);
        } else {
            this.listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            this.listView.setDividerHeightToUse(0);
        }
        this.listView.setTheme(this.theme, false);

        // No JSON, or no "weather" array in it, leaves weatherArray null, and populateList then
        // returns an empty list, so the list shows no rows.
        JSONObject jo = AppController.sharedInstance().weatherJSON(this.tripId, false);
        JSONArray weatherArray = null;

        if (jo != null) {
            try {
                weatherArray = jo.getJSONArray("weather");
            } catch (JSONException e) {}
        }

        ArrayList<HashMap<String, String>> list = populateList(weatherArray);

        // The key and view-id arrays pair by position: image to iconView, titleText, dayText and
        // the two detail texts to their same-named views, and sectionHeader to sectionHeader.
        ManticAdapterWithImage weatherAA = new ManticAdapterWithImage(this.getApplicationContext(), list, R.layout.listrow_weather,
                new String[] {"image", "titleText", "dayText", "detailText", "detailText2", "sectionHeader"},
                new int[] {R.id.iconView, R.id.titleText, R.id.dayText, R.id.detailText, R.id.detailText2, R.id.sectionHeader}, this, this.theme);

        weatherAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        weatherAA.setIconTintColor(5);

        // Only themes with a standard-screen background image switch the adapter's header style.
        if (this.theme.getBackgroundImageNameForStandardScreen() != null) {
            weatherAA.setHeaderStyle(1);
        }

        this.listView.setAdapter(weatherAA);
        // A transparent selector, so a tapped row shows no highlight.
        this.listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Builds one map per daily entry across all cities, in the JSON's order. A city without a
     * weatherDaily array, and any entry that is not an object, adds no row.
     */
    private ArrayList<HashMap<String, String>> populateList(JSONArray weatherArray) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        if (weatherArray != null && weatherArray.length() > 0) {
            for (int w = 0; w < weatherArray.length(); w++) {
                JSONObject weather = null;
                try {
                    weather = weatherArray.getJSONObject(w);
                } catch (JSONException e) {}

                if (weather != null) {
                    // A null city name means that none of that city's days gets a header.
                    String cityName = Utils.getStringFromJSON(weather, "cityName", null);

                    JSONArray weatherDailys = null;
                    try {
                        weatherDailys = weather.getJSONArray("weatherDaily");
                    } catch (JSONException e) {}

                    if (weatherDailys != null) {
                        boolean headed = false;
                        for (int i = 0; i < weatherDailys.length(); i++) {
                            JSONObject weatherDaily = null;
                            try {
                                weatherDaily = weatherDailys.getJSONObject(i);
                            } catch (JSONException e) {}

                            if (weatherDaily != null) {
                                HashMap<String, String> map = new HashMap<String, String>();

                                // Only the first listed day of each city carries the city name as
                                // its header; the later days get "". Brand 11 shows the name in
                                // upper case.
                                if (!headed && cityName != null) {
                                    headed = true;
                                    if (VersionConstants.sharedinstance().brand() == 11) {
                                        map.put("sectionHeader", cityName.toUpperCase());
                                    } else {
                                        map.put("sectionHeader", cityName);
                                    }
                                } else {
                                    map.put("sectionHeader", "");
                                }

                                String displayDesc = Utils.getStringFromJSON(weatherDaily, "displayDesc", "");
                                map.put("titleText", displayDesc);

                                String day = Utils.getStringFromJSON(weatherDaily, "day", "");
                                map.put("dayText", day);

                                // -999 marks a missing reading, and only values above it are
                                // printed, so a real reading of -999 or lower is also left out.
                                int maxC = -999;
                                try {
                                    maxC = weatherDaily.getInt("maxC");
                                } catch (JSONException e) {}

                                int maxF = -999;
                                try {
                                    maxF = weatherDaily.getInt("maxF");
                                } catch (JSONException e) {}

                                // The preferred scale comes first and the other follows in
                                // brackets, but only when the preferred reading exists. For
                                // example, with Celsius preferred, maxC 24 and maxF 75 give "24°C
                                // (75°F)". Only maxC gives "24°C " with a trailing space, and only
                                // maxF gives an empty string.
                                StringBuilder maxTemp = new StringBuilder();
                                if (VersionSettings.sharedInstance(this.getApplicationContext()).getPreferredTemperatureScale() == Enums.Temperature.Celcius) {
                                    if (maxC > -999) {
                                        maxTemp.append(maxC);
                                        maxTemp.append("°C ");

                                        if (maxF > -999) {
                                            maxTemp.append("(");
                                            maxTemp.append(maxF);
                                            maxTemp.append("°F)");
                                        }
                                    }
                                } else {
                                    if (maxF > -999) {
                                        maxTemp.append(maxF);
                                        maxTemp.append("°F ");

                                        if (maxC > -999) {
                                            maxTemp.append("(");
                                            maxTemp.append(maxC);
                                            maxTemp.append("°C)");
                                        }
                                    }
                                }
                                map.put("detailText", maxTemp.toString());

                                int minC = -999;
                                try {
                                    minC = weatherDaily.getInt("minC");
                                } catch (JSONException e) {}

                                int minF = -999;
                                try {
                                    minF = weatherDaily.getInt("minF");
                                } catch (JSONException e) {}

                                // The minimum is built the same way as the maximum, from the same
                                // preferred scale.
                                StringBuilder minTemp = new StringBuilder();
                                if (VersionSettings.sharedInstance(this.getApplicationContext()).getPreferredTemperatureScale() == Enums.Temperature.Celcius) {
                                    if (minC > -999) {
                                        minTemp.append(minC);
                                        minTemp.append("°C ");

                                        if (minF > -999) {
                                            minTemp.append("(");
                                            minTemp.append(minF);
                                            minTemp.append("°F)");
                                        }
                                    }
                                } else {
                                    if (minF > -999) {
                                        minTemp.append(minF);
                                        minTemp.append("°F ");

                                        if (minC > -999) {
                                            minTemp.append("(");
                                            minTemp.append(minC);
                                            minTemp.append("°C)");
                                        }
                                    }
                                }
                                // The short minimum word is always prefixed, so with no usable
                                // minimum the text is just that word and a space.
                                map.put("detailText2", getString(R.string.word_minimum_short) + " " + minTemp.toString());

                                String imageString = Utils.getStringFromJSON(weatherDaily, "image", null);
                                if (imageString != null) {
                                    // Removes ".png", so for example "sun.png" becomes "sun". With
                                    // no image key the map has no image entry at all.
                                    map.put("image", imageString.replace(".png", ""));
                                }

                                list.add(map);
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

}
