/*
 * Port search screen used twice in the add-flight flow: first to pick the departure port, then,
 * relaunched as a new instance of itself with isArr set, to pick the arrival port. Typing two or
 * more characters queries the server for matching ports on a background thread, and the JSON reply
 * is turned into list rows on the UI thread. Tapping a row either starts the arrival-port
 * instance, carrying the chosen departure port, or starts the next add-flight screen. That screen
 * gets both ports, the date, the trip id and the flags gathered so far.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddAFlight1 extends ManticActivity {
    private static final String TAG = "ActivityAddAFlight1";

    private TextView instructionLabel;

    private EditText depPortField;

    private ListView listView;
    private LinearLayout mainLayout;
    private LinearLayout topLayout;

    boolean isEditNotAdd = false;

    long tripId = -1;

    String depDate;
    String depPortIATA;
    String depPortName;
    String depPortId;

    String arrPortIATA;
    String arrPortName;
    String arrPortId;

    /**
     * isArr selects which port this instance picks; isReturn is only read from the intent and
     * passed on unchanged.
     */
    boolean isArr = false;
    boolean isReturn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Add_a_flight);

        isEditNotAdd = getIntent().getBooleanExtra("isEditNotAdd", false);
        tripId = getIntent().getLongExtra("tripId", -1);
        depDate = getIntent().getStringExtra("depDate");

        // These are null on the departure pass and filled on the arrival pass, where they come
        // from the departure row chosen in the previous instance.
        depPortIATA = getIntent().getStringExtra("depPortIATA");
        depPortName = getIntent().getStringExtra("depPortName");
        depPortId =  getIntent().getStringExtra("depPortId");
        isArr =  getIntent().getBooleanExtra("isArr", isArr);
        isReturn =  getIntent().getBooleanExtra("isReturn", isReturn);

        theme = VersionTheme.currentTheme(getApplicationContext());
		setContentView(R.layout.activity_add_a_flight_1);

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

	@Override
	protected void findElements() {
		instructionLabel = (TextView) findViewById(R.id.instructionLabel);
        depPortField = (EditText) findViewById(R.id.depPortField);
        listView = (ListView) findViewById(R.id.listView);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);

		super.findElements();  // nav elements
	}

	@Override
	protected void configureElements(boolean isIntro) {
		super.configureElements(isIntro);

        depPortField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searching starts at two characters; every later edit sends a new request, and
                // whichever reply finishes last replaces the rows.
                if (depPortField.getText() != null && depPortField.getText().length() > 1) {
                    getPortsLike(depPortField.getText().toString());
                }
            }
        });

        // The same layout serves both passes, so only the instruction text differs.
        if (isArr) {
            instructionLabel.setText(getString(R.string.instruction_Arr_port));
        }
        else {
            instructionLabel.setText(getString(R.string.instruction_Dep_port));
        }
	}

	private void applyTheme() {
		if (theme != null) { 
			instructionLabel.setTextColor(theme.getTextColorForStandardScreen());
            listView.setBackgroundColor(getResources().getColor(R.color.transparent));
            // With a theme separator colour the dividers are drawn in it; otherwise they are
            // transparent but keep the same 2-pixel height, so row spacing does not change.
            if (theme.getSeparatorColor() != VersionTheme.nullColor) {
                listView.setDivider(new ColorDrawable(theme.getSeparatorColor()));
                listView.setDividerHeight(2);
            }
            else {
                listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
                listView.setDividerHeight(2);
            }
		}
        // The click listener is set outside the theme check, so rows stay tappable even when no
        // theme is loaded.
        listView.setOnItemClickListener(listViewListener);
	}

    /**
     * Both fields are replaced on each reply; list backs the adapter and the click handler alike,
     * so a tap reads the rows currently shown.
     */
    private JSONArray ports;
    private ArrayList <HashMap<String, String>> list;
    public void getPortsLike(String like) {
        // Builds the query on the secure base URL; for example, brand 6, sub-brand 4, an English
        // locale and the text "New York" give
        // "<brand>=6&<subBrand>=4&lang=en&<action>=<getPorts>&like=New+York".
        StringBuilder secureUrlBuilder = new StringBuilder();
        secureUrlBuilder.append(Constants.SERVER_SECURE_BASE_URL);
        secureUrlBuilder.append(Enums.JSONParameter.Brand.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(VersionConstants.sharedinstance().brand());

        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.SubBrand.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(VersionConstants.sharedinstance().subBrand());

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Only English and German are sent as lang; any other locale leaves the parameter out.
        if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
            secureUrlBuilder.append("&");
            secureUrlBuilder.append("lang");
            secureUrlBuilder.append("=");
            secureUrlBuilder.append(lang);
        }

        secureUrlBuilder.append("&");
        secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
        secureUrlBuilder.append("=");
        secureUrlBuilder.append(Enums.JSONAction.GetPorts.rawValue());

        secureUrlBuilder.append("&like=");
        try {
            secureUrlBuilder.append(URLEncoder.encode(like, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            secureUrlBuilder.append(like.replace(" ", "%20"));
        }

        final String url = secureUrlBuilder.toString();
        // The network call runs off the UI thread. A null reply leaves the current list untouched,
        // and a parsed reply is passed back through runOnUiThread because populateTable touches
        // views.
        new Thread(new Runnable() {
            public void run() {
                final JSONObject jo = Utils.getJSONFromUrl(url);
                if (jo != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            populateTable(jo);
                        }
                    });
                }
            }
        }).start();
    }

    private void populateTable(JSONObject jo) {
        list = new ArrayList <HashMap<String, String>> ();
        // A reply without a ports array yields an empty list, which clears the rows shown.
        ports = Utils.getArrayFromJSON(jo, "ports");
        if (ports != null) {
            for (int p = 0;  p < ports.length();  p++) {
                try {
                    JSONObject port = ports.getJSONObject(p);
                    if (port != null) {
                        HashMap<String, String> map = new HashMap<String,String>();
                        // The id is kept as text, with -1 when missing, because the map and the
                        // intent extras built from it carry strings.
                        map.put("id", "" + Utils.getLongFromJSON(port, "id", -1));
                        String iata = Utils.getStringFromJSON(port, "iata", "");
                        String name = Utils.getStringFromJSON(port, "name", "");
                        String titleText = name;
                        // The IATA code is appended only when present and not already in the name;
                        // for example, name "Munich" with iata "MUC" shows "Munich (MUC)", while
                        // "MUC Airport" is shown as is.
                        if (iata.length() > 0 && titleText.indexOf(iata) == -1) {
                            titleText += " (" + iata + ")";
                        }
                        map.put("iata", iata);
                        map.put("name", name);
                        map.put("titleText", titleText);

                        list.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only titleText is shown in a row; iata, id and name stay in the map for the click
        // handler.
        String[] from = new String[] {"titleText"};
        int[] to = new int[] {R.id.titleText};

        // Create a simple adapter and associate it with the list view
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.listrow_oneline_simple, from, to);
        listView.setAdapter(adapter);
    }

    AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against a null list before any reply arrives and against a position past the
            // end of the list.
            if (list != null && position < list.size()) {
                HashMap<String, String> map = list.get(position);
                if (map != null) {
                    closeKeyboard();
                    if (!isArr) {    // this is the departure port
                        // The departure pass starts a fresh instance of this screen in arrival
                        // mode, forwarding the tapped port's IATA code, id and name as the
                        // departure port.
                        Intent nextScreen = new Intent(ActivityAddAFlight1.this, ActivityAddAFlight1.class);
                        nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
                        nextScreen.putExtra("tripId", tripId);
                        nextScreen.putExtra("depDate", depDate);

                        nextScreen.putExtra("depPortIATA", map.get("iata"));
                        nextScreen.putExtra("depPortId", map.get("id"));
                        nextScreen.putExtra("depPortName", map.get("name"));
                        nextScreen.putExtra("isArr", true);
                        nextScreen.putExtra("isReturn", isReturn);
                        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                    }
                    else {                      // this is the arrival port
                        // The arrival pass takes the arrival values from the tapped row and the
                        // departure values from this instance's own extras.
                        Intent nextScreen = new Intent(ActivityAddAFlight1.this, ActivityAddAFlight2.class);
                        nextScreen.putExtra("isEditNotAdd", isEditNotAdd);
                        nextScreen.putExtra("tripId", tripId);
                        nextScreen.putExtra("depDate", depDate);

                        nextScreen.putExtra("depPortIATA", depPortIATA);
                        nextScreen.putExtra("depPortId", depPortId);
                        nextScreen.putExtra("depPortName", depPortName);


                        nextScreen.putExtra("arrPortIATA", map.get("iata"));
                        nextScreen.putExtra("arrPortId", map.get("id"));
                        nextScreen.putExtra("arrPortName", map.get("name"));
                        nextScreen.putExtra("isReturn", isReturn);

                        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                    }
                }
            }
        }
    };

    private void closeKeyboard() {    // close the soft keyboard if it is open
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED; with no
            // focused view there is no window token, so nothing is hidden.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
