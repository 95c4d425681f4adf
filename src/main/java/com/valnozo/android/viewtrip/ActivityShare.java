/*
 * Lets the user share the current trip with a person by name and email, and shows who it is
 * already shared with alongside device contacts that have an email address. onCreate fills
 * currentShares from the cached trip JSON and originalContactsList from the contacts provider
 * before the views are built, and configureElements turns both into adapter rows. The share button
 * checks the fields and starts DataManagerShareTrip. Long-pressing a current share starts
 * DataManagerUnShareTrip, and both report to shareHandler. A successful reply triggers
 * DataManagerGetTrip, whose reply in tripHandler reloads currentShares and rebuilds both lists.
 */
package com.valnozo.android.viewtrip;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.LongSparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShare extends ManticActivity {
    private static final String TAG = "ActivityShare";
    private TextView topLabel;
    private TextView individualLabel;
    private EditText nameField;
    private EditText emailField;
    private Button shareButton;
    private ListView currentListView;
    private ListView contactsListView;
    private ArrayList<HashMap<String, String>> currentList;
    private ArrayList<HashMap<String, String>> contactsList;
    /**
     * The trip's "shares" array, or null until a trip holding that key is loaded. Context menu
     * item ids carry a list position that is used as an index into this array.
     */
    private JSONArray currentShares;
    /**
     * Contacts with at least one email, in cursor order, each listed once. It is filled only in
     * onCreate, so contact changes made while the screen is open are not picked up.
     */
    private List<AddressBookContact> originalContactsList;

    /**
     * The checks run in order (empty email, empty name, email format), and only the first one that
     * fails is reported. The share request starts only when all three pass.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (emailField.getText() == null || emailField.getText().length() == 0) {
                Utils.displayMessage(ActivityShare.this, getString(R.string.alert_title_Error), getString(R.string.alert_Share_no_email));
            }
            else if (nameField.getText() == null || nameField.getText().length() == 0) {
                Utils.displayMessage(ActivityShare.this, getString(R.string.alert_title_Error), getString(R.string.alert_Please_complete_all_fields));
            }
            else if (!Utils.validateEmail(emailField.getText().toString())) {
                Utils.displayMessage(ActivityShare.this, getString(R.string.alert_title_Error), getString(R.string.alert_Email_invalid));
            }
            else {
                // The result is posted to shareHandler, which shows the outcome and refreshes the
                // trip.
                DataManagerShareTrip dmst = new DataManagerShareTrip(ActivityShare.this, shareHandler, getApplicationContext(), nameField.getText().toString(), emailField.getText().toString());
                dmst.start();
            }
        }
    };

    /**
     * Runs after the trip has been fetched again and does not look at msg.what. It re-reads the
     * cached trip JSON and rebuilds both adapters, so the dividers and contact rows are also
     * reset.
     */
    private final Handler tripHandler = new Handler() {
        public void handleMessage(Message msg) {
            stopProgress("ActivityShare");
            // If the refreshed trip lacks a "shares" key, loadShares leaves the previous
            // currentShares in place.
            loadShares();
            configureCurrentList();
            configureContactsList();
        }
    };

    /**
     * Serves both share and unshare replies. Only success refetches the trip, and any unlisted
     * what value only stops the progress indicator.
     */
    private final Handler shareHandler = new Handler() {
        public void handleMessage(Message msg) {
            stopProgress("ActivityShare");
            if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
                Utils.displayMessage(ActivityShare.this, getString(R.string.title_Share_a_trip), msg.getData().getString("message"));
                // The trip id is turned into a string by concatenating it to an empty string.
                DataManagerGetTrip dmGetTrip = new DataManagerGetTrip(ActivityShare.this, tripHandler, getApplicationContext(), "" + AppController.sharedInstance().tripID());
                dmGetTrip.start();
            }
            else if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                Utils.displayErrorMessage(ActivityShare.this, msg.getData().getString("error"));
            }
            else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
                Utils.displayCantConnectMessage(ActivityShare.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityBarTitle(R.string.title_Share_a_trip);
        // theme must be set before configureElements and applyTheme, because configureCurrentList
        // and the adapters read it.
        theme = VersionTheme.currentIntroTheme(getApplicationContext());
        // Both data sources are loaded before the views exist so that configureElements can build
        // the rows straight away. The contacts query runs synchronously here.
        loadShares();
        loadContacts();
        setContentView(R.layout.activity_share);
        instantiateNavElements();
        findElements();
        configureElements(false);
        applyTheme();
    }

    /**
     * Replaces currentShares only when the cached trip exists and has a "shares" key. Otherwise
     * the field keeps its earlier value, which may be null.
     */
    protected void loadShares() {
        JSONObject tripJSON = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);

        if (tripJSON != null) {
            if (tripJSON.has("shares")) {
                currentShares = Utils.getArrayFromJSON(tripJSON, "shares");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops any running indicator so it does not remain after the screen is no longer visible.
        if (progressIndicator != null) {
            stopProgress("ActivityShare");
        }
    }

    @Override
    protected void findElements() {
        topLabel = findViewById(R.id.topLabel);
        individualLabel = findViewById(R.id.individualLabel);
        nameField = findViewById(R.id.nameField);
        emailField = findViewById(R.id.emailField);
        shareButton = findViewById(R.id.shareButton);
        currentListView = findViewById(R.id.currentList);
        contactsListView = findViewById(R.id.contactsList);
        super.findElements();
    }

    @Override
    protected void configureElements(boolean isIntro) {
        super.configureElements(isIntro);

        shareButton.setOnClickListener(buttonListener);

        topLabel.setText(getString(R.string.instruction_Share));
        configureCurrentList();
        configureContactsList();
    }

    private void configureCurrentList() {
        // Divider color and height are set for both lists here, so configureContactsList does not
        // set them again.
        if (theme.getSeparatorColorStandard() != VersionTheme.nullColor) {
            currentListView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
            currentListView.setDividerHeight(2);
            contactsListView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
            contactsListView.setDividerHeight(2);
        }
        else {
            currentListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            currentListView.setDividerHeight(2);
            contactsListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            contactsListView.setDividerHeight(2);
        }

        // The adapter maps the keys image, titleText and sectionHeader to the matching row view
        // ids.
        currentList = populateCurrentList();

        ManticAdapterNoTheme listAA = new ManticAdapterNoTheme(
                getApplicationContext(),
                currentList,
                R.layout.listrow_small,
                new String[] {"image", "titleText", "sectionHeader"},
                new int[] {R.id.iconView, R.id.titleText, R.id.sectionHeader},
                ActivityShare.this,
                theme);
        currentListView.setAdapter(listAA);
        // Tapping a current share does nothing; unsharing is reached through the long-press menu.
        currentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        currentListView.setScrollbarFadingEnabled(false);
        // Only the current-shares list gets a context menu.
        registerForContextMenu(currentListView);
    }

    private ArrayList<HashMap<String, String>> populateCurrentList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        if (currentShares != null && currentShares.length() > 0) {
            for (int c = 0; c < currentShares.length(); c++) {
                JSONObject share = null;
                try {
                    // A share that fails to parse is skipped, and no row is added for it.
                    share = currentShares.getJSONObject(c);
                }
                catch (JSONException e) {
                }

                if (share != null) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    String firstName = Utils.getStringFromJSON(share, "firstName", "");
                    String lastName = Utils.getStringFromJSON(share, "lastName", "");
                    String email = Utils.getStringFromJSON(share, "email", "");
                    // Missing fields fall back to "", so a share holding only an email shows two
                    // leading spaces before the address.
                    map.put("titleText", firstName + " " + lastName + " " + email);
                    // The header is tied to index 0, so if that share fails to parse, no row gets
                    // a header.
                    if (c == 0) {
                        map.put("sectionHeader", getString(R.string.subtitle_Currently_shared_with));
                    }
                    else {
                        map.put("sectionHeader", "");
                    }
                    map.put("image", "none");
                    list.add(map);
                }
            }
        }
        else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("titleText", getString(R.string.subtitle_Not_shared));
            map.put("image", "none");
            list.add(map);
        }

        return list;
    }

    /**
     * Rebuilds the contact rows from originalContactsList. Tapping a row copies its name and email
     * into the form.
     */
    private void configureContactsList() {
        contactsList = populateContactsList();

        ManticAdapterNoTheme listAA = new ManticAdapterNoTheme(
                getApplicationContext(),
                contactsList,
                R.layout.listrow_small,
                new String[] {"image", "titleText", "sectionHeader"},
                new int[] {R.id.iconView, R.id.titleText, R.id.sectionHeader},
                ActivityShare.this,
                theme);
        contactsListView.setAdapter(listAA);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "No contacts" placeholder has no name or email keys, so tapping it sets both
                // fields to null, which a TextView shows as empty.
                if (contactsList != null && position < contactsList.size()) {
                    HashMap<String, String> map = contactsList.get(position);
                    nameField.setText(map.get("name"));
                    emailField.setText(map.get("email"));
                    // Focus moves to the share button, but sending still needs a tap. The quick
                    // message shows the contacts disclaimer each time.
                    shareButton.setFocusable(true);
                    shareButton.setFocusableInTouchMode(true);
                    shareButton.requestFocus();
                    Utils.displayQuickMessage(ActivityShare.this, getString(R.string.contacts_disclaimer));
                }
            }
        });
        contactsListView.setScrollbarFadingEnabled(false);
    }

    private ArrayList<HashMap<String, String>> populateContactsList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        if (originalContactsList != null && originalContactsList.size() > 0) {
            for (int c = 0; c < originalContactsList.size(); c++) {
                AddressBookContact contact = null;
                try {
                    contact = originalContactsList.get(c);
                }
                catch(Exception e) {
                }

                if (contact != null) {
                    ArrayList<String> emails = contact.getEmails();
                    String name = contact.getName();

                    // Contacts with a null name or no emails add no rows. A name cleared to "" in
                    // loadContacts is still listed.
                    if (name != null && emails != null && emails.size() > 0) {
                        for(int e = 0; e < emails.size(); e++) {
                            String email = emails.get(e);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("titleText", name + " " + email);
                            map.put("name", name);
                            map.put("email", email);
                            if (c == 0 && e == 0) {
                                map.put("sectionHeader", getString(R.string.subtitle_Share_with_a_contact));
                            }
                            else {
                                map.put("sectionHeader", "");
                            }
                            map.put("image", "none");
                            list.add(map);
                        }
                    }
                }
            }
        }
        else {
            HashMap<String, String> map = new HashMap<String, String>();
            // This placeholder text is a literal, unlike the string resources used for the other
            // labels.
            map.put("titleText", "No contacts");
            map.put("image", "none");
            list.add(map);
        }

        return list;
    }

    /**
     * Colors the two labels only when a theme is present.
     */
    private void applyTheme() {
        if (theme != null) {
            topLabel.setTextColor(theme.getTextColorForStandardScreen());
            individualLabel.setTextColor(theme.getTextColorForFormLabels());
        }
    }

    /**
     * The menu item's id is set to the long-pressed position so that onContextItemSelected can
     * find the matching share. No item is added when there are no shares, so the "Not shared" row
     * offers nothing.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (currentShares != null && currentShares.length() > 0) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = acmi.position;
            menu.setHeaderTitle(null);
            menu.add(0, pos, 0, "Unshare");
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean response = false;
        // The item is matched by its title. Its id carries the list position, not a fixed command
        // id.
        if (item.getTitle()=="Unshare") {
            int pos = item.getItemId();
            try {
                // Bounds-checks the position against currentShares before indexing into it.
                if (currentShares != null && pos > -1 && pos < currentShares.length()) {
                    JSONObject share = currentShares.getJSONObject(pos);

                    if (share != null) {
                        // A share without an "id" triggers no request, but the item is still
                        // reported as handled.
                        String id = Utils.getStringFromJSON(share, "id", null);

                        if (id != null) {
                            DataManagerUnShareTrip dmust = new DataManagerUnShareTrip(ActivityShare.this, shareHandler, getApplicationContext(), id);
                            // The indicator starts before the request so that shareHandler's
                            // stopProgress has something to stop.
                            startProgress("ActivityShare");
                            dmust.start();
                        }
                }
                }
            }
            catch (JSONException e) {
                Utils.error(TAG, "", e);
            }

            response=true;
        }
        else {
            response=super.onContextItemSelected(item);
        }
        return response;
    }

    /**
     * Reads rows from the contacts Data table and groups them by CONTACT_ID in a LongSparseArray,
     * so each contact is built once and collects all of its emails. The list keeps contacts in the
     * order their first email row appears.
     */
    private void loadContacts() {
        originalContactsList = new LinkedList<AddressBookContact>();
        LongSparseArray<AddressBookContact> array = new LongSparseArray<AddressBookContact>();

        final String[] projection = new String[] {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,      //for emails
                ContactsContract.CommonDataKinds.Email.TYPE   //for emails
        };

        // Both placeholders receive the email item type, so only email rows match.
        final String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
        // Only email rows
        final String[] selectionArgs = new String[] {
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,    //for email
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };
        //Sort result by name
        final String sortOrder = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;

        Uri uri = ContactsContract.Data.CONTENT_URI;
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        // Column indexes are looked up once, before the loop, and then reused for every row.
        final int mimeTypeIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
        final int idIdx = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        final int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        final int dataIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
        final int typeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

        AddressBookContact addressBookContact;

        while (cursor.moveToNext()) {
            long id = cursor.getLong(idIdx);
            addressBookContact = array.get(id);
            if (addressBookContact == null) {
                // The display name is taken from the first row seen for this contact id.
                addressBookContact = new AddressBookContact(id, cursor.getString(nameIdx), getResources());
                array.put(id, addressBookContact);
            }
            int type = cursor.getInt(typeIdx);
            String data = cursor.getString(dataIdx);
            String mimeType = cursor.getString(mimeTypeIdx);
            if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                addressBookContact.addEmail(data);
                // When the display name is just the email address, the name is cleared, so the
                // contact row does not show the address twice.
                if (data.equals(addressBookContact.getName())) {
                    addressBookContact.setName("");
                }
            }
            // A contact with several emails appears on several rows; list it once
            if (addressBookContact.getEmails() != null && addressBookContact.getEmails().size() > 0
                    && !originalContactsList.contains(addressBookContact)) {
                originalContactsList.add(addressBookContact);
            }
        }
        // The cursor is closed only after every row has been read.
        cursor.close();
    }
}
