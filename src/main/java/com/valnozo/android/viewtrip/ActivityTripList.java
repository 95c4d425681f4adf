/*
 * Shows the signed-in user's trips in one ListView that switches among four tabs: current, past,
 * shared and booked. The trip arrays come from the AppController singleton. configureElements
 * turns each array into row maps through populateList and builds one ManticAdapter per tab.
 * handleTabClick swaps which adapter the list shows and records selectedTab. Tapping a row
 * resolves the trip id in the selected tab's array, then either opens the trip summary at once or
 * fetches the trip in the background and opens it from tripHandler. Delete and refresh both end in
 * a background sign-in whose handler reloads the arrays and rebuilds every adapter.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTripList extends ManticActivity {

    private final static String TAG = "ActivityTripList";

    /**
     * Tab identifiers kept in selectedTab. They are also passed to populateList as the row type,
     * where SHARED and BOOKED take their detail text from bookingName instead of tripName.
     */
    private final static int CURRENT = 1;
    private final static int PAST = 2;
    private final static int SHARED = 3;
    private final static int BOOKED = 4;

    // instance variables and objects
    private ManticAdapter tripsCurrentAA;
    private ManticAdapter tripsPastAA;
    private ManticAdapter tripsSharedAA;
    private ManticAdapter tripsBookedAA;
    private ListView tripListView;
    private TextView tableHeader;
    private Button tab0;
    private Button tab1;
    private Button tab2;
    private Button tab3;
    private JSONArray tripsListCurrent;
    private JSONArray tripsListPast;
    private JSONArray tripsListShared;
    private JSONArray tripsListBooked;

    /**
     * Row maps that back the four adapters, rebuilt on every configureElements call. listCurrent
     * is also what the Delete context item indexes by row position.
     */
    ArrayList<HashMap<String, String>> listCurrent = null;
    ArrayList<HashMap<String, String>> listPast = null;
    ArrayList<HashMap<String, String>> listShared = null;
    ArrayList<HashMap<String, String>> listBooked = null;

    /**
     * Starts as CURRENT to match configureElements, which marks tab0 as selected.
     */
    private int selectedTab = CURRENT;
    /**
     * Id of the trip last tapped, -1 until one is parsed. tripHandler reads it after the fetch
     * finishes, so it must be set before DataManagerGetTrip is started.
     */
    private long selectedTripId = -1;
    /**
     * Passed to super.configureElements. onCreate clears it for certain brand and sub-brand pairs
     * before the first configureElements call.
     */
    private boolean isIntro = true;

    /**
     * Receives the DataManagerGetTrip result. On success it records the trip in AppController with
     * shared and booked flags taken from selectedTab, marks the app as in a trip, and opens the
     * summary with the id as an extra. The progress indicator is not stopped on this path; onStop
     * stops it once this screen is covered.
     */
    private final Handler tripHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
                Intent nextScreen = new Intent(ActivityTripList.this, ActivityTripSummary.class);

                AppController.sharedInstance().setTripID(selectedTripId, selectedTab == SHARED, selectedTab == BOOKED);
                AppController.sharedInstance().setInTrip(true);
                if (selectedTab == SHARED) {
                    AppController.sharedInstance().tripViewedAsShared = true;
                }
                else {
                    AppController.sharedInstance().tripViewedAsShared = false;
                }
                if (selectedTab == BOOKED) {
                    AppController.sharedInstance().tripViewedAsBooker = true;
                }
                else {
                    AppController.sharedInstance().tripViewedAsBooker = false;
                }
                nextScreen.putExtra("tripId", selectedTripId);
                startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

            } else if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                // The error text arrives in the message Bundle under the key "error".
                stopProgress("ActivityTripList");
                Bundle b = msg.getData();
                String errorString = b.getString("error");
                Utils.displayErrorMessage(ActivityTripList.this, errorString);
            } else {
                // Any other message code gets a generic apology, with no detail from the fetch.
                stopProgress("ActivityTripList");
                Utils.displayMessage(ActivityTripList.this, getString(R.string.alert_title_Sorry), "We are currently unable to display this trip");
            }
        }
    };

    /**
     * Receives the DataManagerDeleteTrip result. Success chains straight into refresh, which
     * starts its own progress that signinHandler later stops; failure only stops progress and
     * shows no message.
     */
    private final Handler deleteHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
                refresh();
            } else {
                stopProgress("ActivityTripList");
            }
        }
    };

    /**
     * Finishes a refresh. Progress is stopped before the result is checked, so it ends on both
     * success and failure. On failure the previously loaded lists stay on screen.
     */
    private final Handler signinHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            stopProgress("ActivityTripList");

            if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {

                tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
                tripsListPast = AppController.sharedInstance().tripsListPast();
                tripsListShared = AppController.sharedInstance().tripsListShared();
                tripsListBooked = AppController.sharedInstance().tripsListBooked();

                configureElements();

                // Called after configureElements so all four tab selections are reset and the list
                // returns to the current tab, whichever tab was showing before the refresh.
                handleTabClick(tab0);
            }
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to this screen, for example from the trip summary, clears the in-trip flag
        // that opening a trip set.
        AppController.sharedInstance().setInTrip(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.menu_Trip_list);

        // The arrays must be loaded before configureElements, because populateList and the
        // empty-list checks read these fields.
        tripsListCurrent = AppController.sharedInstance().tripsListCurrent();
        tripsListPast = AppController.sharedInstance().tripsListPast();
        tripsListShared = AppController.sharedInstance().tripsListShared();
        tripsListBooked = AppController.sharedInstance().tripsListBooked();


        // The layout must be inflated before findElements looks up the views, and findElements
        // must run before configureElements uses them.
        setContentView(R.layout.activity_triplist);
        findElements();

        // these brand/sub-brand combinations don't use the intro style
        if ((VersionConstants.sharedinstance().brand() == 6 &&
                VersionConstants.sharedinstance().subBrand() == 2)
                ||
            (VersionConstants.sharedinstance().brand() == 6 &&
                VersionConstants.sharedinstance().subBrand() == 0)
            ||
            (VersionConstants.sharedinstance().brand() == 6 &&
                VersionConstants.sharedinstance().subBrand() == 5)
                ||
                (VersionConstants.sharedinstance().brand() == 6 &&
                        VersionConstants.sharedinstance().subBrand() == 4)
            ||
            (VersionConstants.sharedinstance().brand() == 14 &&
                    VersionConstants.sharedinstance().subBrand() == 0)
            ||
                (VersionConstants.sharedinstance().brand() == 3 &&
                        VersionConstants.sharedinstance().subBrand() == 1) )
        {
                // Brand 6 matches only sub-brands 0, 2, 4 and 5, so for example brand 6 with
                // sub-brand 1 keeps the intro style.
                isIntro = false;
        }

        configureElements();
        instantiateNavElements();

        AppController.sharedInstance().setInTrip(false);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops any indicator still running when the screen is hidden, such as the one left up
        // when tripHandler or the direct path opens the trip summary.
        if (progressIndicator != null)
            stopProgress("ActivityTripList");
    }

    protected void findElements() {
        // Registering the list for a context menu makes a long press on a row reach
        // onCreateContextMenu.
        tripListView = (ListView) findViewById(R.id.tripList);
        // tell Activity where to get menu
        registerForContextMenu(tripListView);

        tab0 = (Button) findViewById(R.id.tab0);
        tab1 = (Button) findViewById(R.id.tab1);
        tab2 = (Button) findViewById(R.id.tab2);
        tab3 = (Button) findViewById(R.id.tab3);

        tableHeader = (TextView) findViewById(R.id.tripListHeader);

        super.findElements();

    }

    /**
     * Rebuilds all four adapters from the current arrays and leaves the current-trips adapter
     * attached. It runs from onCreate and again from signinHandler. It marks tab0 as selected
     * without clearing the other tabs; after a refresh, handleTabClick(tab0) clears and resets
     * them.
     */
    protected void configureElements() {

        super.configureElements(isIntro  );

        // Style 1 by default. It becomes 3 only when the theme's special label colour differs from
        // its normal label colour, and all four adapters get the same value.
        int tableStyle = 1;

        if (theme.getTableCellLabel1ColorSpecial() != theme.getTableCellLabel1Color()) {
            tableStyle = 3;
        }

        Utils.debug(TAG, "tableStyle is " + tableStyle);

        // With a themed separator colour the divider is a 2-pixel line in that colour; otherwise
        // it is transparent with height 0.
        if (theme.getSeparatorColor() != VersionTheme.nullColor) {
            tripListView.setDivider(new ColorDrawable(theme
                    .getSeparatorColor()));
            tripListView.setDividerHeight(2);
        } else {
            tripListView.setDivider(new ColorDrawable(this.getResources()
                    .getColor(R.color.transparent)));
            tripListView.setDividerHeight(0);
        }
       // populate current TripList

        listCurrent = populateList(CURRENT, tripsListCurrent);

          // The key array and the view-id array pair up by index: "image" fills iconView, and so
          // on through "shareImage" filling share_image. The two arrays must keep the same length
          // and order.
          tripsCurrentAA = new ManticAdapter(getApplicationContext(),
                listCurrent, R.layout.listrow_triplist, new String[]{"image",
                "titleText", "dateText", "detailText", "shareText", "shareImage"}, new int[]{
                R.id.iconView, R.id.titleText, R.id.dateText,
                R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsCurrentAA.setTableStyle(tableStyle);
        tripsCurrentAA.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Header style 1 is set only when the theme names a background image for standard screens;
        // the same test repeats for each adapter.
        if (theme.getBackgroundImageNameForStandardScreen() != null) {
            tripsCurrentAA.setHeaderStyle(1);
        }
        tripListView.setAdapter(tripsCurrentAA);
        tripListView.setSelector(R.drawable.fancy_selector);

        // The empty-list message is decided from the JSON array, not the parsed rows, using the
        // same test as the current branch of handleTabClick.
        if (tripsListCurrent == null || tripsListCurrent.length() == 0) {
            tableHeader.setText(R.string.triplist_no_current);
            tableHeader.setVisibility(View.VISIBLE);
        } else {
            tableHeader.setVisibility(View.GONE);
        }

        // populate past TripList
        listPast = populateList(PAST, tripsListPast);
        tripsPastAA = new ManticAdapter(getApplicationContext(), listPast,
                R.layout.listrow_triplist, new String[]{"image",
                "titleText", "dateText", "detailText", "shareText", "shareImage"}, new int[]{
                R.id.iconView, R.id.titleText, R.id.dateText,
                R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsPastAA.setTableStyle(tableStyle);
        tripsPastAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (theme.getBackgroundImageNameForStandardScreen() != null) {
            tripsPastAA.setHeaderStyle(1);
        }

        // populate shared trips list
        listShared = populateList(SHARED, tripsListShared);
        tripsSharedAA = new ManticAdapter(getApplicationContext(), listShared,
                R.layout.listrow_triplist, new String[]{"image",
                "titleText", "dateText", "detailText", "shareText", "shareImage"}, new int[]{
                R.id.iconView, R.id.titleText, R.id.dateText,
                R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsSharedAA.setTableStyle(tableStyle);
        tripsSharedAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (theme.getBackgroundImageNameForStandardScreen() != null) {
            tripsSharedAA.setHeaderStyle(1);
        }

        // populate booked trips list
        listBooked = populateList(BOOKED, tripsListBooked);
        // The booked tab is hidden when there are no booked rows, and shown again when a refresh
        // brings some.
        if (listBooked == null || listBooked.isEmpty()) {
            // The test uses the parsed rows, so a booked array whose every entry fails to parse
            // also hides the tab.
            tab3.setVisibility(View.GONE);
        } else {
            tab3.setVisibility(View.VISIBLE);
        }
        tripsBookedAA = new ManticAdapter(getApplicationContext(), listBooked,
                R.layout.listrow_triplist, new String[]{"image",
                "titleText", "dateText", "detailText", "shareText", "shareImage"}, new int[]{
                R.id.iconView, R.id.titleText, R.id.dateText,
                R.id.detailText, R.id.share_text, R.id.share_image}, this, theme);
        tripsBookedAA.setTableStyle(tableStyle);
        tripsBookedAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (theme.getBackgroundImageNameForStandardScreen() != null) {
            tripsBookedAA.setHeaderStyle(1);
        }

        // One listener serves every tab. The tapped position is resolved against the array of
        // whichever tab is selected at click time.
        tripListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
            {
                handleTripListClick(position);
            }
        });

        // Each configureElements call attaches fresh TabHandler instances, replacing the listeners
        // set on the previous call.
        tab0.setClickable(true);
        tab0.setOnClickListener(new TabHandler());
        tab0.setSelected(true);
        tab1.setClickable(true);
        tab1.setOnClickListener(new TabHandler());
        tab2.setClickable(true);
        tab2.setOnClickListener(new TabHandler());

        tab3.setClickable(true);
        tab3.setOnClickListener(new TabHandler());
    }

    /**
     * Routes every tab click to handleTabClick, which tells the tabs apart by comparing the
     * clicked view with the four button fields.
     */
    private class TabHandler implements View.OnClickListener {
        public void onClick(View v)
        {
            handleTabClick(v);
        }
    }


    /**
     * Clears all four selection states, then selects the matching tab, attaches its adapter and
     * updates selectedTab. A view that matches none of the tabs leaves all four unselected and
     * selectedTab unchanged.
     */
    private void handleTabClick(View v)
    {
        tab0.setSelected(false);
        tab1.setSelected(false);
        tab2.setSelected(false);
        tab3.setSelected(false);

        if (v.equals(tab0)) {
            selectedTab = CURRENT;
            tab0.setSelected(true);
            // populate current TripList
            tripListView.setAdapter(tripsCurrentAA);
            // The adapter is read back from the list so the notify goes to the adapter just
            // attached.
            final BaseAdapter currentAdapter = (BaseAdapter)tripListView.getAdapter();
            currentAdapter.notifyDataSetChanged();
            if (tripsListCurrent == null || tripsListCurrent.length() == 0) {
                tableHeader.setText(R.string.triplist_no_current);
                tableHeader.setVisibility(View.VISIBLE);
            } else {
                tableHeader.setVisibility(View.GONE);
            }
        } else if (v.equals(tab1)) {
            selectedTab = PAST;
            tab1.setSelected(true);
            // populate past TripList
            tripListView.setAdapter(tripsPastAA);
            final BaseAdapter pastAdapter = (BaseAdapter)tripListView.getAdapter();
            pastAdapter.notifyDataSetChanged();
            if (tripsListPast == null || tripsListPast.length() == 0) {
                tableHeader.setText(R.string.triplist_no_past);
                tableHeader.setVisibility(View.VISIBLE);
            } else {
                tableHeader.setVisibility(View.GONE);
            }
        } else if (v.equals(tab2)) {
            selectedTab = SHARED;
            tab2.setSelected(true);
            // populate shared TripList
            tripListView.setAdapter(tripsSharedAA);
            final BaseAdapter shareAdapter = (BaseAdapter)tripListView.getAdapter();
            shareAdapter.notifyDataSetChanged();
            if (tripsListShared == null || tripsListShared.length() == 0) {
                tableHeader.setText(R.string.triplist_no_shared);
                tableHeader.setVisibility(View.VISIBLE);
            } else {
                tableHeader.setVisibility(View.GONE);
            }
        } else if (v.equals(tab3)) {
            selectedTab = BOOKED;
            // The booked branch hides the header and shows no empty-list message;
            // configureElements hides tab3 itself when there are no booked rows.
            tableHeader.setVisibility(View.GONE);
            tab3.setSelected(true);
            // populate booked TripList
            tripListView.setAdapter(tripsBookedAA);
            final BaseAdapter bookedAdapter = (BaseAdapter)tripListView.getAdapter();
            bookedAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Turns each JSON trip into a map of display strings keyed like the adapter's key array, plus
     * "idString". It never returns null, and a null array gives an empty list. An entry that is
     * not an object, or that lacks "id" or "dateUni", is skipped whole by the outer catch. Later
     * rows then sit one position earlier than their entries in the array.
     */
    private ArrayList<HashMap<String, String>> populateList(int type, JSONArray trips)
    {
        int tripCount = 0;
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        if (trips != null) {
            JSONObject trip = null;
            HashMap<String, String> tempTrip;

            for (int i = 0; i < trips.length(); i++) {

                tripCount += 1;

                try {
                    trip = trips.getJSONObject(i);
                    String tripIdString = trip.getString("id");
                    String agencyName = "";

                    try
                    {
                        String agencyParam = trip.getString("agencyName");
                        if (agencyParam != null)
                        {
                            agencyName = agencyParam;
                        }
                    }
                    catch (Exception e) { }


                    // The id stays -1 when the string is not an int. For example, "abc" stores
                    // idString "-1", which Delete refuses because it only acts on ids above -1. An
                    // id beyond int range also gives -1.
                    long tripId = -1;
                    try {
                        tripId = Integer.valueOf(tripIdString);
                    }
                    catch (java.lang.NumberFormatException e) {}

                    tempTrip = new HashMap<String, String>();
                    tempTrip.put("idString", "" + tripId);
                    String theImage = "" + getResources().getIdentifier("trip",
                            "drawable", getPackageName());

                    tempTrip.put("image", theImage);

                    String uniTripName = null;
                    try {
                        uniTripName = trip.getString("userTripName");
                    }
                    catch (Exception e) {
                        uniTripName = null;
                    }

                    // With no userTripName the row has no "titleText" key at all. Brand 11 with
                    // sub-brand 0 shows the name in upper case.
                    if (uniTripName != null) {
                        if (VersionConstants.sharedinstance().brand() == 11 &&
                            VersionConstants.sharedinstance().subBrand() == 0)
                            tempTrip.put("titleText", uniTripName.toUpperCase());
                        else
                            tempTrip.put("titleText", uniTripName);

                    }


                    // Shared and booked rows show bookingName, defaulting to empty; current and
                    // past rows show tripName, or empty when it is missing.
                    if (type == BOOKED || type == SHARED) {
                        String bookingName = Utils.getStringFromJSON(trip, "bookingName", "");
                        tempTrip.put("detailText", bookingName);
                    }
                    else {
                        String tripDesc = null;
                        try {
                            tripDesc = trip.getString("tripName");
                        }
                        catch (Exception e) {
                            tripDesc = null;
                        }

                        if (tripDesc != null) {

                            tempTrip.put("detailText", tripDesc);
                        }
                        else {
                            tempTrip.put("detailText", "");
                        }
                    }
                    // "dateUni" is required; getString throws when it is missing and the whole
                    // trip is skipped.
                    tempTrip.put("dateText", trip.getString("dateUni"));


                    String imageName = null;
                    try {
            imageName = trip.getString("image");
                    } catch (JSONException e1) {
                        imageName = null;
                    }
                    if (imageName != null)  {
            // The image key carries the name with a prefix: for example, "paris.jpg" becomes
            // "get__f_t_paris.jpg". A missing image gives an empty string.
            tempTrip.put("image", "get__f_t_" + imageName);
                    } else {
                        tempTrip.put("image", "");
                    }

                    // The share count becomes text: three shares give shareText "3" and shareImage
                    // "share". No shares, or a missing array, leave both empty.
                    JSONArray shares = Utils.getArrayFromJSON(trip, "shares");
                    if (shares != null && shares.length() > 0) {
                        tempTrip.put("shareText", "" + shares.length());
                        tempTrip.put("shareImage", "share");
                    }
                    else {
                        tempTrip.put("shareText", "");
                        tempTrip.put("shareImage", "");
                    }
                    list.add(tempTrip);

                } catch (JSONException e) {  }
            }
        }
        return list;
    }


    /**
     * A long press builds View, Delete and Cancel items, but only on the current tab and only for
     * the trip list. Each item's id is the pressed row position, which is how
     * onContextItemSelected knows the row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // only the context menu for the current trips
        if (selectedTab != CURRENT) {
            return;
        }

        // only support context menus with the tripListView view
        if (v.getId() != tripListView.getId())
            return;

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int pos = acmi.position;
        menu.setHeaderTitle("Select an option");
        menu.add(0, pos, 0, "View");
        menu.add(0, pos, 1, "Delete");
        menu.add(0, pos, 2, "Cancel");

    }

    /**
     * Dispatches on the item title. Delete looks up the row in listCurrent and starts a background
     * delete reported to deleteHandler. View reuses handleTripListClick with the row position.
     * Cancel and anything else return false so the event is not treated as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        /**
         * Handle the context menu item click...
         */

        if (item.getTitle() == "Delete") {
            int index = item.getItemId();

            HashMap<String, String> theTrip = listCurrent.get(index);

            if (theTrip != null) {
                String idString = theTrip.get("idString");

                if (idString != null) {

                    // -1 is the value populateList stores for an id it could not parse, so such
                    // rows are never sent for deletion.
                    if (Integer.parseInt(idString) > -1) {
                        startProgress("ActivityTripList");

                        DataManagerDeleteTrip dmdt = new DataManagerDeleteTrip(this,
                                deleteHandler, getApplicationContext(),
                                idString);
                        dmdt.start();
                    }
                }
            }
        } else if (item.getTitle() == "View") {
            int index = item.getItemId();

            handleTripListClick(index);
        } else {

            return false;
        }

        return true;
    }

    /**
     * Opens the trip at the given position in the selected tab's list
     */
    public void handleTripListClick(int position)
    {
        // Progress starts before the lookup. The array is picked from selectedTab, so position
        // indexes the raw JSON array rather than the row maps.
        startProgress("ActivityTripList");
        //get the trip info
        JSONArray trips;
        if (selectedTab == BOOKED) {
            trips = tripsListBooked;
    }
    else if (selectedTab == PAST)
    {
      trips = tripsListPast;
}
else if (selectedTab == SHARED) {
    trips = tripsListShared;
}
else {
    trips = tripsListCurrent;
}
    // A position at or past the end of the array does nothing further.
    if (trips != null && trips.length() > position) {

        JSONObject trip = null;

        try {
            trip = trips.getJSONObject(position);
        }
        catch (JSONException e) { }

        if (trip != null) {
            String tripIdString = null;

            try {
                tripIdString = trip.getString("id");
            }
            catch (JSONException e) {
            }

            if (tripIdString != null) {
                // set up the DataManager to get the trip info

                try {
                    // The id is trimmed before parsing, so " 42 " gives 42.
                    selectedTripId = Long.valueOf(tripIdString.trim());
                } catch (java.lang.NumberFormatException e) {
                    Utils.error(TAG, "", e);
                }

                // check to see if we already have the trip
                JSONObject tripJSON = AppController.sharedInstance()
                        .tripJSON(selectedTripId, true);

                // A null result means the trip is not held locally, so it is fetched in the
                // background and tripHandler finishes opening it.
                if (tripJSON == null) {
                    // we don't have the trip so go get it
                    if (selectedTab == SHARED) {
                        // The viewing flags are set before the fetch starts, and tripHandler sets
                        // them again on success.
                        AppController.sharedInstance().tripViewedAsShared = true;
                    }
                    else {
                        AppController.sharedInstance().tripViewedAsShared = false;
                    }
                    if (selectedTab == BOOKED) {
                        AppController.sharedInstance().tripViewedAsBooker = true;
                    }
                    else {
                        AppController.sharedInstance().tripViewedAsBooker = false;
                    }
                    // The fetch gets the id string as read from the JSON, without the trim applied
                    // when parsing it.
                    DataManagerGetTrip dmGetTrip = new DataManagerGetTrip(
                            this, tripHandler, getApplicationContext(),
                            tripIdString);
                    dmGetTrip.start();

                } else {
                    // we already have the trip, so go directly to it
                    Intent nextScreen = new Intent(ActivityTripList.this,
                            ActivityTripSummary.class);

                    // This direct path repeats the success branch of tripHandler step for step; a
                    // change to one needs the same change in the other.
                    AppController.sharedInstance().setTripID(
                            selectedTripId, selectedTab == SHARED, selectedTab == BOOKED);
                    AppController.sharedInstance().setInTrip(true);
                    if (selectedTab == SHARED) {
                        AppController.sharedInstance().tripViewedAsShared = true;
                    }
                    else {
                        AppController.sharedInstance().tripViewedAsShared = false;
                    }
                    if (selectedTab == BOOKED) {
                        AppController.sharedInstance().tripViewedAsBooker = true;
                    }
                    else {
                        AppController.sharedInstance().tripViewedAsBooker = false;
                    }
                    nextScreen.putExtra("tripId", selectedTripId);
                    startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

                }
            }
        }
    }
}


@Override
public boolean onCreateOptionsMenu(final Menu menu)
{
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.trip_list_menu, menu);
    // restoreActionBar runs after the menu is inflated, each time the options menu is created.
    restoreActionBar();
    return true;
}

    /**
     * Handles the add, refresh and help items. Any other item falls through to the superclass, and
     * its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handle item selection
        boolean retVal = false;
        int id = item.getItemId();

        if (id == R.id.action_add) {
            addTrip();
            retVal = true;
        }
        else if (id == R.id.action_refresh) {
            refresh();
            retVal = true;
        }
        else if (id == R.id.action_help) {
            help();
            retVal = true;
        }

        if (! retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private void addTrip() {
        Intent nextScreen = new Intent(ActivityTripList.this, ActivityAddATrip1.class);
        // Opened for a result so the trip screens' result codes come back through
        // onActivityResult.
        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    }

    private void refresh() {
        // Runs a background sign-in whose signinHandler reloads the four arrays, rebuilds the
        // adapters and stops this progress.
        startProgress("ActivityTripList");
        DataManagerSignIn dm = new DataManagerSignIn(this, signinHandler,
                        getApplicationContext(), null, null);
        dm.start();
    }

    private void help() {
        Utils.displayMessage(this, null, getString(R.string.trip_list_help));
    }


/**
 * Switches on the result code only and ignores the request code. Each back-to-start code and
 * CLOSE_APP is passed up with setResult before finishing, so it carries on down the stack.
 * BACK_TO_START_OPEN_TRIP_LIST stops here instead and refreshes. Codes not listed do nothing.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (resultCode) {
    case Constants.CLOSE_APP:
        Intent result = new Intent();
        setResult(Constants.CLOSE_APP, result);
        finish();
        break;

    case Constants.BACK_TO_START:
        setResult(Constants.BACK_TO_START);
        finish();
        break;

            case Constants.BACK_TO_START_OPEN_MORE:
                setResult(Constants.BACK_TO_START_OPEN_MORE);
                finish();
                break;

            case Constants.BACK_TO_START_OPEN_LOGIN:
                setResult(Constants.BACK_TO_START_OPEN_LOGIN);
                finish();
                break;

            case Constants.BACK_TO_START_OPEN_TRIP_HOME:
                setResult(Constants.BACK_TO_START_OPEN_TRIP_HOME);
                finish();
                break;

            case Constants.BACK_TO_START_OPEN_TRIP_LIST:
                setResult(Constants.BACK_TO_START_OPEN_TRIP_LIST);
                refresh();
                break;


    }
}

}
