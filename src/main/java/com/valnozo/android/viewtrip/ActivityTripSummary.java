/*
 * Builds the trip summary screen from the trip JSON that AppController holds for the launching
 * tripId. The screen has a horizontally scrolling row of page fragments: an abstract card, then
 * one page per flight, trip-gap or other itinerary segment. Below it sits a column with one tile
 * grid per page. configureElements walks the JSON once, and for each page it adds it first calls
 * embedTiles with that page's number, so gridLayouts stays index-aligned with the carousel and its
 * dots. Scrolling, dot taps and trip-gap closes all end in movePage or settleScroll plus
 * revealTiles, which keep the visible grid matched to the page in view. Click listeners read a
 * tile's or page's JSON and open child screens, handing large JSON over through AppController temp
 * storage under a random key, while background loaders report back through Handlers on the main
 * thread.
 */
package com.valnozo.android.viewtrip;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.GridLayout.Spec;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip summary screen: a horizontally paged carousel with one fragment per page, and below it one
 * grid of tiles per page. Only the grid for the current page is shown. Every child screen is
 * started with request code OPEN_NO_MESSAGE.
 */
public class ActivityTripSummary extends ManticActivity {

    /**
     * Key for every startProgress and stopProgress call in this class and the log tag for every
     * Utils.debug and Utils.error call.
     */
    private static final String TAG                         = "ActivityTripSummary";

    /**
     * Pixel offset of the page that settleScroll or movePage last scrolled to: page number times
     * segment width in pixels. For example, page 2 with 300 px segments gives 600.
     */
    int scrollTo = 0;

    /**
     * scrollInner is the row that receives every page fragment, since each transaction adds to
     * R.id.scrollInner. verticalScrollInner is the column that receives the tile grids in page
     * order, skipping pages that have no grid.
     */
    private LinearLayout                            scrollInner, verticalScrollInner;
    /**
     * Carousel container. Its scroll callbacks feed scrollX and scrollY, and the end of a drag or
     * fling triggers settleScroll through horizScrollListener.
     */
    private ManticHorizontalScrollViewObservable    horizontalScrollView;
    /**
     * Row of dots, one per carousel page. Each dot carries its page index as its tag, and
     * pageListener reads that tag back.
     */
    private ManticPageIndicator                     pageIndicator;
    /**
     * Shared screen and segment sizes. It is set only in configureElements when trip JSON exists,
     * and settleScroll and movePage use it to turn page numbers into pixel offsets.
     */
    private Measurements                            measurements;
    /**
     * Pixel padding put on both ends of scrollInner so the first and last pages can be scrolled
     * into the same position as the middle ones. configureElements shows the worked value.
     */
    private float                                   paddingLeft              = 0f;
    /**
     * Promo tiles added in front of the tiles of page currentPage.
     */
    private JSONArray                               currentPromos            = null;
    /**
     * Trip name from the abstract's userTripName. It becomes the screen title when it is
     * non-empty, and editListener hands it to the edit screen.
     */
    private String                                  tripName;
    /**
     * Trip id from the launching Intent, -1 when the extra is absent. It selects the cached trip
     * JSON in onCreate, goes to the edit screen and is sent as text by refresh.
     */
    private long                                    tripId                   = -1;
    /**
     * HTML fragment from the abstract's ticketing field. When it is null, configureElements
     * creates no invoice button, and invoiceListener shows the can't-connect message instead.
     */
    private String                                  invoice;

    /**
     * One entry per carousel page, in page order: the page's tile grid, or null when the page has
     * no showable tile. embedTiles inserts at the page's index, so list position equals carousel
     * position. tgCloseListener removes the entry of a closed page to keep that true.
     */
    private ArrayList<GridLayout>                   gridLayouts;

    /**
     * Index in the itinerary segments array of the first segment overlapping the next 24 hours. It
     * stays 0 when no segment does, or when segments are missing, so segment 0's page is then
     * treated as current.
     */
    private int                                     currentItem;

    /**
     * Carousel page of segment currentItem; -1 until the segments' pages are built.
     */
    private int                                     currentPage              = -1;

    /**
     * Whole trip JSON taken from AppController in onCreate. When it is null, configureElements
     * builds no pages, grids or dots.
     */
    public JSONObject                               json;

    /**
     * Handles taps on a trip-gap page's big button and on the page body. Both view kinds carry a
     * JSON object. A non-empty url wins and opens in the web screen, titled by longString or else
     * buttonString. Otherwise a non-null page value goes to navigateTo. With neither, the tap does
     * nothing.
     */
    private OnClickListener                         tgBigButtonListener      = new OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick(View v) {
                                                                                     // Any exception from a cast or a JSON read is caught
                                                                                     // at the end and dropped, so a malformed tile does
                                                                                     // nothing when tapped.
                                                                                     try {
                                                                                         // The comparison is on the exact class, so a
                                                                                         // subclass of ManticSegmentButton would match
                                                                                         // neither branch.
                                                                                         if (v.getClass().equals(ManticSegmentButton.class)) {
                                                                                             ManticSegmentButton bb = (ManticSegmentButton) v;
                                                                                             // getSegment returns the page fragment the button
                                                                                             // belongs to. For trip-gap pages its JSON is the
                                                                                             // type object picked in configureElements, passed in
                                                                                             // through seg.setJson(randomTypeObject).
                                                                                             ManticFragmentSegment fs = bb.getSegment();
                                                                                             if (fs != null) {
                                                                                                 JSONObject tileDetails = fs.getJson();
                                                                                                 if (tileDetails != null) {

                                                                                                     String title = Utils
                                                                                                             .getStringFromJSON(tileDetails,
                                                                                                                                "longString",
                                                                                                                                null);
                                                                                                     // A missing longString falls back to buttonString
                                                                                                     // and then to the empty string, so title is never
                                                                                                     // null when it reaches the Intent.
                                                                                                     if (title == null) {
                                                                                                         title = Utils
                                                                                                                 .getStringFromJSON(tileDetails,
                                                                                                                                    "buttonString",
                                                                                                                                    "");
                                                                                                     }
                                                                                                     // url and page default to null, so the checks below
                                                                                                     // can tell a missing field from a present one.
                                                                                                     String link = Utils
                                                                                                             .getStringFromJSON(tileDetails,
                                                                                                                                "url",
                                                                                                                                null);
                                                                                                     String page = Utils
                                                                                                             .getStringFromJSON(tileDetails,
                                                                                                                                "page",
                                                                                                                                null);

                                                                                                     // An empty url counts as absent. For example, url ""
                                                                                                     // together with a page value goes to navigateTo
                                                                                                     // instead of the web screen.
                                                                                                     if (link != null && link.length() > 0) {
                                                                                                         Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                                 ActivityURL.class);
                                                                                                         nextScreen.putExtra("url", link);
                                                                                                         nextScreen.putExtra("title", title);
                                                                                                         startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                                     } else if (page != null) {
                                                                                                         // navigateTo is inherited from ManticActivity and
                                                                                                         // receives the page string unchanged.
                                                                                                         navigateTo(page);
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                                         } else if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                             // Tile-body branch: the clickable layout carries the
                                                                                             // tile JSON itself and follows the same
                                                                                             // url-then-page rule as the button branch.
                                                                                             ManticClickableLayout bb = (ManticClickableLayout) v;
                                                                                             JSONObject tileDetails = bb.getJson();
                                                                                             if (tileDetails != null) {

                                                                                                 String title = Utils.getStringFromJSON(tileDetails,
                                                                                                                                        "longString",
                                                                                                                                        null);
                                                                                                 if (title == null) {
                                                                                                     title = Utils.getStringFromJSON(tileDetails,
                                                                                                                                     "buttonString",
                                                                                                                                     "");
                                                                                                 }
                                                                                                 String link = Utils.getStringFromJSON(tileDetails,
                                                                                                                                       "url",
                                                                                                                                       null);
                                                                                                 String page = Utils.getStringFromJSON(tileDetails,
                                                                                                                                       "page",
                                                                                                                                       null);

                                                                                                 // Same precedence as above: a non-empty url is
                                                                                                 // opened, and page is only consulted when there is
                                                                                                 // none.
                                                                                                 if (link != null && link.length() > 0) {
                                                                                                     Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                             ActivityURL.class);
                                                                                                     nextScreen.putExtra("url", link);
                                                                                                     nextScreen.putExtra("title", title);
                                                                                                     startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                                 } else if (page != null) {
                                                                                                     navigateTo(page);
                                                                                                 }

                                                                                             }

                                                                                         }
                                                                                     } catch (Exception e) {
                                                                                     }

                                                                                 }
                                                                             };
    /**
     * Closes a trip-gap page. It records the page's type with AppController so later builds leave
     * it out of the random pick. It then removes the page fragment, its grid and its dot, and
     * moves to the page that now sits in its place.
     */
    private OnClickListener                         tgCloseListener          = new OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick(View v) {
                                                                                     try {
                                                                                         // The cast has no class check. A view of another
                                                                                         // class throws ClassCastException, which the catch
                                                                                         // at the end absorbs, so nothing is closed.
                                                                                         ManticSegmentButton bb = (ManticSegmentButton) v;
                                                                                         ManticFragmentSegment fs = bb.getSegment();
                                                                                         if (fs != null) {
                                                                                             // The fragment's JSON is the chosen trip-gap type
                                                                                             // object, whose "type" field names the type being
                                                                                             // closed.
                                                                                             JSONObject segmentJSON = fs.getJson();
                                                                                             String type = null;
                                                                                             if (segmentJSON != null) {
                                                                                                 type = Utils.getStringFromJSON(segmentJSON, "type", null);
                                                                                             }
                                                                                             if (type != null) {
                                                                                                 // The type is recorded before the fragment lookup,
                                                                                                 // so it is ignored in later builds even when no
                                                                                                 // fragment is found under the tag.
                                                                                                 AppController.sharedInstance().addIgnoreTG(type);
                                                                                                 FragmentManager mFM = getFragmentManager();
                                                                                                 // The tag is the random tagid given when the
                                                                                                 // fragment was added in configureElements. Two pages
                                                                                                 // of the same type therefore have different tags.
                                                                                                 Fragment f = mFM.findFragmentByTag(fs.getTagid());
                                                                                                 if (f != null) {
                                                                                                     // Removal happens only when the tagged fragment is
                                                                                                     // still attached. A missing "type" or tag leaves the
                                                                                                     // page in place. The page's place is read from its view,
                                                                                                     // as pages closed before it moved it down.
                                                                                                     int which = scrollInner.indexOfChild(f.getView());
                                                                                                     // The index above has to be read before this removal
                                                                                                     // runs. Once the transaction executes, the view
                                                                                                     // leaves scrollInner and indexOfChild would return
                                                                                                     // -1.
                                                                                                     mFM.beginTransaction().remove(f).commit();
                                                                                                     if (which > -1
                                                                                                             && which < gridLayouts.size()) {
                                                                                                         // Removes the closed page's grid, its view and its dot, then shows
                                                                                                         // the page that takes the closed one's place. Only an
                                                                                                         // index inside the list is removed.
                                                                                                         verticalScrollInner.removeView(gridLayouts.remove(which));
                                                                                                         // Closing the last page moves to the new last page.
                                                                                                         // For example, with four pages, closing index 3
                                                                                                         // leaves three entries and shows index 2. Closing a
                                                                                                         // middle page shows the page that slid into its
                                                                                                         // slot.
                                                                                                         which = Math.min(which, gridLayouts.size() - 1);
                                                                                                         // Passes the new page count and pageListener to the
                                                                                                         // indicator, so the dots match the shorter list.
                                                                                                         pageIndicator.setColumnCount(gridLayouts.size(), pageListener);
                                                                                                         // Scroll position and grid visibility are updated
                                                                                                         // together, as at every page change in this class.
                                                                                                         movePage(which);
                                                                                                         revealTiles(which);
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     } catch (Exception e) {
                                                                                     }

                                                                                 }
                                                                             };

    /**
     * Receives the result of refresh(). On success the activity finishes and restarts itself with
     * its own Intent, so the same tripId is reused and onCreate rebuilds every page from the trip
     * JSON AppController then holds. Any other message only stops progress. The Handler is created
     * without a Looper argument, so it runs on the thread that constructs the activity, the main
     * thread, where views may be touched.
     */
    private final Handler                           tripHandler              = new Handler() {
                                                                                 @Override
                                                                                 public void handleMessage(Message msg) {

                                                                                     if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {

                                                                                         // finish() comes before startActivity, so the
                                                                                         // restarted screen takes this one's place rather
                                                                                         // than stacking above it.
                                                                                         finish();
                                                                                         startActivity(getIntent());

                                                                                     } else {
                                                                                         // Failure
                                                                                         stopProgress(TAG);

                                                                                     }

                                                                                 }
                                                                             };

    /**
     * Receives the result of the DataManagerRequestTravelAdvisory that travelAdvisoryListener
     * starts. Errors show a message, and a no-results reply is shown like a failed connection. Any
     * other message is treated as success: the advisory JSON stored under the message's jsonKey is
     * turned into HTML and opened in the HTML screen.
     */
    private final Handler                           advisoryHandler          = new Handler() {
                                                                                 @Override
                                                                                 public void handleMessage(Message msg) {
                                                                                     stopProgress(TAG);
                                                                                     // The error text travels in the message data under
                                                                                     // "error".
                                                                                     if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                                                                                         Utils.displayErrorMessage(ActivityTripSummary.this,
                                                                                                                   msg.getData().getString("error"));
                                                                                     } else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
                                                                                         Utils.displayCantConnectMessage(ActivityTripSummary.this);
                                                                                     } else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
                                                                                         Utils.displayCantConnectMessage(ActivityTripSummary.this);
                                                                                     } else {
                                                                                         // jsonKey names the AppController temp entry that
                                                                                         // holds the advisory JSON for this reply.
                                                                                         String key = msg.getData().getString("jsonKey");
                                                                                         Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityHTML.class);
                                                                                         nextScreen.putExtra("title",
                                                                                                             getString(R.string.title_Travel_advice));
                                                                                         // The HTML is built with the current theme from the
                                                                                         // stored advisory JSON before that entry is removed.
                                                                                         nextScreen
                                                                                                 .putExtra("html",
                                                                                                           Utils.buildHTMLForFCOTravelAdvisory(AppController
                                                                                                                                                       .sharedInstance()
                                                                                                                                                       .getTempJSON(key),
                                                                                                                                               theme));
                                                                                         // The entry is removed once its HTML is built. The
                                                                                         // HTML screen receives the finished string, not the
                                                                                         // key.
                                                                                         AppController.sharedInstance().removeTempJSON(key);
                                                                                         startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Receives the result of the DataManagerLoadAgencyGuide that agencyGuideListener starts when
     * no stored guide exists. Errors show a message, and success opens the agency guide screen
     * with the code returned in the message data.
     */
    private final Handler                           agencyGuideHandler       = new Handler() {
                                                                                 @Override
                                                                                 public void handleMessage(Message msg) {
                                                                                     stopProgress(TAG);
                                                                                     if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                                                                                         Utils.displayErrorMessage(ActivityTripSummary.this,
                                                                                                                   msg.getData().getString("error"));
                                                                                     } else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
                                                                                         Utils.displayCantConnectMessage(ActivityTripSummary.this);
                                                                                     } else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
                                                                                         Utils.displayCantConnectMessage(ActivityTripSummary.this);
                                                                                     } else {
                                                                                         // The code comes back in the message rather than
                                                                                         // from the tapped tile, so the guide opened is the
                                                                                         // one that was loaded.
                                                                                         String code = msg.getData().getString("code");
                                                                                         Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityAgencyGuide1.class);
                                                                                         nextScreen.putExtra("code", code);
                                                                                         startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens a promo tile. When pAccept is DIRECT_TO_URL, pDUrl opens in the web screen. When
     * pAccept has any other value, the whole tile goes to the promo screen through a temp-JSON
     * key. A tile without pAccept, or a view that is not a clickable layout, does nothing.
     */
    View.OnClickListener                            promoListener            = new View.OnClickListener() {
                                                                                 public void onClick(View v) {

                                                                                     if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                         JSONObject tileJSON = mcl.getJson();
                                                                                         if (tileJSON != null) {
                                                                                             // pAccept decides which promo flow runs. Null means
                                                                                             // the tile is not acted on.
                                                                                             String pAccept = Utils.getStringFromJSON(tileJSON,
                                                                                                                                      "pAccept",
                                                                                                                                      null);

                                                                                             if (pAccept != null) {
                                                                                                 if (pAccept.equals("DIRECT_TO_URL")) {
                                                                                                     String pDUrl = Utils.getStringFromJSON(tileJSON,
                                                                                                                                            "pDUrl",
                                                                                                                                            null);
                                                                                                     // The title falls back from title to pTag, the same
                                                                                                     // field embedTiles shows on the tile's first line.
                                                                                                     // When both are missing the title is empty.
                                                                                                     String title = Utils.getStringFromJSON(tileJSON,
                                                                                                                                            "title",
                                                                                                                                            "");
                                                                                                     if (title.length() == 0) {
                                                                                                         title = Utils.getStringFromJSON(tileJSON,
                                                                                                                                         "pTag",
                                                                                                                                         "");
                                                                                                     }
                                                                                                     // Without pDUrl nothing opens and no progress is
                                                                                                     // started.
                                                                                                     if (pDUrl != null) {
                                                                                                         // Progress starts before the web screen opens, and
                                                                                                         // onStop stops it once that screen hides this one.
                                                                                                         startProgress(TAG);
                                                                                                         // A path starting with "/" is made absolute. For
                                                                                                         // example, "/offers/1" becomes SERVER_WEB_DOMAIN
                                                                                                         // followed by "/offers/1". Any other text is used as
                                                                                                         // given.
                                                                                                         if (pDUrl.startsWith("/")) {
                                                                                                             pDUrl = Constants.SERVER_WEB_DOMAIN + pDUrl;
                                                                                                         }
                                                                                                         Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                                 ActivityURL.class);
                                                                                                         nextScreen.putExtra("url", pDUrl);
                                                                                                         nextScreen.putExtra("title", title);
                                                                                                         startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                                     }
                                                                                                 } else {
                                                                                                     // Random key from 0 to 10,000,000 as text. The tile
                                                                                                     // JSON is parked in AppController under it because
                                                                                                     // the promo screen receives only the key through the
                                                                                                     // jsonKey extra.
                                                                                                     String key = "" + Math.round(Math.random() * 10000000);
                                                                                                     AppController.sharedInstance().setTempJSON(key, tileJSON);
                                                                                                     Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                             ActivityPromo.class);
                                                                                                     nextScreen.putExtra("jsonKey", key);
                                                                                                     startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     }

                                                                                 }
                                                                             };

    /**
     * Opens airline check-in. When the trip is viewed as shared, a not-owner message shows
     * instead. From a flight page's button, the URL and info come from the flight fragment. From a
     * tile, they come from the tile's url and info fields. Without a URL nothing opens.
     */
    View.OnClickListener                            checkInListener          = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (!AppController.sharedInstance().tripViewedAsShared) {

                                                                                         String url = null;
                                                                                         String info = null;
                                                                                         // The check-in title from resources is always used,
                                                                                         // whichever view was tapped.
                                                                                         String title = getString(R.string.title_Check_in);
                                                                                         if (v.getClass().equals(ManticSegmentButton.class)) {
                                                                                             ManticSegmentButton sb = (ManticSegmentButton) v;
                                                                                             // The cast relies on check-in buttons sitting only
                                                                                             // on flight pages. configureElements attaches
                                                                                             // checkInListener to page buttons only on
                                                                                             // ManticFragmentSegmentFlight.
                                                                                             ManticFragmentSegmentFlight fs = (ManticFragmentSegmentFlight) sb
                                                                                                     .getSegment();
                                                                                             if (fs != null) {
                                                                                                 url = fs.getCheckInURL();
                                                                                                 info = fs.getCheckInInfo();
                                                                                             }

                                                                                         } else if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                             // CHECK_IN tiles reach this branch, since
                                                                                             // getOnClickListenerForAction maps that action here.
                                                                                             ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                             JSONObject tileJSON = mcl.getJson();
                                                                                             if (tileJSON != null) {
                                                                                                 url = Utils.getStringFromJSON(tileJSON, "url", null);
                                                                                                 info = Utils.getStringFromJSON(tileJSON, "info", null);
                                                                                             }
                                                                                         }

                                                                                         if (url != null) {
                                                                                             Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                     ActivityURL.class);
                                                                                             nextScreen.putExtra("url", url);
                                                                                             // info is optional and is only added to the Intent
                                                                                             // when present.
                                                                                             if (info != null) {
                                                                                                 nextScreen.putExtra("info", info);
                                                                                             }
                                                                                             if (title != null) {
                                                                                                 nextScreen.putExtra("title", title);
                                                                                             }
                                                                                             startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                         }
                                                                                     } else {
                                                                                         Utils.displayMessage(ActivityTripSummary.this,
                                                                                                              null,
                                                                                                              getString(R.string.alert_Share_not_owner));
                                                                                     }

                                                                                 }
                                                                             };

    /**
     * Opens the timeline screen. It is also the whole-card listener of the abstract page.
     */
    View.OnClickListener                            timelineListener         = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityTimeline.class);
                                                                                     startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);

                                                                                 }
                                                                             };

    /**
     * Opens the add-a-trip flow in edit mode for this trip, passing its id and name. Shared
     * viewers get the not-owner message instead.
     */
    View.OnClickListener                            editListener             = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (!AppController.sharedInstance().tripViewedAsShared) {
                                                                                         Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityAddATrip1.class);
                                                                                         // isEditNotAdd and isFirstGo are read by the
                                                                                         // add-a-trip screen. This class only sets them to
                                                                                         // true.
                                                                                         nextScreen.putExtra("isEditNotAdd", true);
                                                                                         nextScreen.putExtra("tripId", tripId);
                                                                                         nextScreen.putExtra("isFirstGo", true);
                                                                                         nextScreen.putExtra("tripName", tripName);
                                                                                         startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                     } else {
                                                                                         Utils.displayMessage(ActivityTripSummary.this,
                                                                                                              null,
                                                                                                              getString(R.string.alert_Share_not_owner));
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens sharing for the trip owner. configureElements already leaves the Share button off for
     * shared viewers, and the message branch here is a second guard.
     */
    View.OnClickListener                            shareListener            = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (!AppController.sharedInstance().tripViewedAsShared) {
                                                                                         Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityShare.class);
                                                                                         startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                     } else {
                                                                                         Utils.displayMessage(ActivityTripSummary.this,
                                                                                                              null,
                                                                                                              getString(R.string.alert_Share_not_owner));
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens the travel guide choice screen. It serves the abstract's TRAVEL_GUIDE link, the second
     * button of every non-parking itinerary page, and TRAVEL_GUIDE tiles.
     */
    View.OnClickListener                            travelGuideListener      = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityTravelGuideChoice.class);
                                                                                     startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                 }
                                                                             };

    /**
     * Shows the abstract's ticketing HTML, wrapped into a full page by Utils.buildStandardHTMLPage
     * with the current theme. Shared viewers get the not-owner message. A trip without ticketing
     * data gets the can't-connect message.
     */
    View.OnClickListener                            invoiceListener          = new View.OnClickListener() {
                                                                                 public void onClick(View v) {

                                                                                     if (!AppController.sharedInstance().tripViewedAsShared) {
                                                                                         if (invoice != null) {
                                                                                             Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityHTML.class);
                                                                                             // Logs the raw invoice HTML at debug level under
                                                                                             // TAG.
                                                                                             Utils.debug(TAG, invoice);
                                                                                             nextScreen
                                                                                                     .putExtra("html",
                                                                                                               Utils.buildStandardHTMLPage(ActivityTripSummary.this,
                                                                                                                                           theme,
                                                                                                                                           invoice));
                                                                                             nextScreen.putExtra("title", getString(R.string.button_Invoice));
                                                                                             startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                         } else {
                                                                                             Utils.displayCantConnectMessage(ActivityTripSummary.this);
                                                                                         }
                                                                                     } else {
                                                                                         Utils.displayMessage(ActivityTripSummary.this,
                                                                                                              null,
                                                                                                              getString(R.string.alert_Share_not_owner));
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Starts a background travel-advisory request for the tapped tile's city. The outcome arrives
     * in advisoryHandler, not here. Page buttons are not handled, only tile views.
     */
    View.OnClickListener                            travelAdvisoryListener   = new View.OnClickListener() {
                                                                                 public void onClick(View v) {

                                                                                     if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                         JSONObject tileJSON = mcl.getJson();
                                                                                         if (tileJSON != null) {
                                                                                             // cityID defaults to -1 when the tile lacks it. The
                                                                                             // request is still started with that value.
                                                                                             long cityID = Utils.getLongFromJSON(tileJSON, "cityID", -1);
                                                                                             DataManagerRequestTravelAdvisory dbrta = new DataManagerRequestTravelAdvisory(
                                                                                                     ActivityTripSummary.this,
                                                                                                     advisoryHandler,
                                                                                                     getApplicationContext(),
                                                                                                     cityID);
                                                                                             dbrta.start();
                                                                                         }

                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Goes to the contact page through the inherited navigateTo, using the page's raw value.
     */
    View.OnClickListener                            contactUsListener        = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     navigateTo(Enums.Page.ContactUs.rawValue());
                                                                                 }
                                                                             };

    /**
     * Opens the report-location screen for trip owners, with progress started first and stopped in
     * onStop. embedTiles only creates tiles with this action when canUseGooglemaps() is true.
     */
    View.OnClickListener                            reportLocationListener   = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (!AppController.sharedInstance().tripViewedAsShared) {
                                                                                         startProgress(TAG);
                                                                                         Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityReportLocation.class);
                                                                                         startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                     } else {
                                                                                         Utils.displayMessage(ActivityTripSummary.this,
                                                                                                              null,
                                                                                                              getString(R.string.alert_Share_not_owner));
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens the traffic list and hands over the whole tile JSON through a temp-JSON key.
     */
    View.OnClickListener                            trafficListener          = new View.OnClickListener() {
                                                                                 public void onClick(View v) {

                                                                                     if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                         JSONObject tileJSON = mcl.getJson();
                                                                                         if (tileJSON != null) {
                                                                                             Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                     ActivityTrafficList.class);
                                                                                             // Key and stored JSON are both in place before
                                                                                             // startActivityForResult, so the traffic screen can
                                                                                             // find the entry once it starts.
                                                                                             String key = "" + Math.round(Math.random() * 10000000);
                                                                                             nextScreen.putExtra("jsonKey", key);
                                                                                             AppController.sharedInstance().setTempJSON(key, tileJSON);
                                                                                             startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                         }

                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens the tile's url in the web screen with the tile's title.
     */
    View.OnClickListener                            urlListener              = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                         JSONObject tileJSON = mcl.getJson();
                                                                                         if (tileJSON != null) {
                                                                                             try {
                                                                                                 // getString throws when the key is missing, so a
                                                                                                 // tile lacking url or title is only logged and
                                                                                                 // nothing opens.
                                                                                                 String url = tileJSON.getString("url");
                                                                                                 String title = tileJSON.getString("title");
                                                                                                 Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                         ActivityURL.class);
                                                                                                 nextScreen.putExtra("url", url);
                                                                                                 if (title != null) {
                                                                                                     nextScreen.putExtra("title", title);
                                                                                                 }
                                                                                                 startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                             } catch (JSONException e) {
                                                                                                 Utils.error(TAG, "", e);
                                                                                             }

                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Hands the tile's url2 and failureText to the inherited startExternalActivity. A missing
     * field, or any exception from that call, is logged and nothing starts. embedTiles only
     * creates CUSTOM_URL tiles when canUseGooglemaps() is true.
     */
    View.OnClickListener                            customUrlListener        = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                         JSONObject tileJSON = mcl.getJson();
                                                                                         if (tileJSON != null) {
                                                                                             try {
                                                                                                 String url2 = tileJSON.getString("url2");
                                                                                                 String failureText = tileJSON.getString("failureText");

                                                                                                 startExternalActivity(getApplicationContext(),
                                                                                                                       url2,
                                                                                                                       failureText);
                                                                                             } catch (Exception e) {
                                                                                                 Utils.error(TAG, "", e);
                                                                                             }

                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Parking tile. With no saved reminders, it opens the parking screen to create one. Otherwise
     * it builds and shows a dialog for each reminder, offering Map when the coordinates are known,
     * Close, and New reminder. Shared viewers get the not-owner message.
     */
    View.OnClickListener                            parkingListener          = new View.OnClickListener() {
                                                                                 public void onClick(View v) {

                                                                                     if (!AppController.sharedInstance().tripViewedAsShared) {
                                                                                         if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                             ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                             JSONObject tileJSON = mcl.getJson();
                                                                                             if (tileJSON != null) {
                                                                                                 JSONArray reminders = Utils.getArrayFromJSON(tileJSON,
                                                                                                                                              "reminders");
                                                                                                 // Both a missing reminders array and an empty one
                                                                                                 // lead straight to the parking screen.
                                                                                                 if (reminders == null || reminders.length() == 0) {

                                                                                                     Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                             ActivityParking.class);
                                                                                                     startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                                 } else {
                                                                                                     String[] prs = new String[reminders.length()];
                                                                                                     // Declared final so the Map button's inner listener
                                                                                                     // can capture it. Entry r is filled only when
                                                                                                     // reminder r parses.
                                                                                                     final JSONObject[] parkingReminders = new JSONObject[reminders
                                                                                                             .length()];
                                                                                                     for (int r = 0; r < reminders.length(); r++) {
                                                                                                         // A new builder on each pass makes each reminder its
                                                                                                         // own dialog. With two reminders, two dialogs are
                                                                                                         // shown one after the other, and the later one sits
                                                                                                         // on top.
                                                                                                         AlertDialog.Builder adb = new AlertDialog.Builder(ActivityTripSummary.this);
                                                                                                         String title = getString(R.string.title_Parking_reminder);
                                                                                                         // The title is coloured with the app tint over its
                                                                                                         // full length by a ForegroundColorSpan.
                                                                                                         Spannable text = new SpannableString(title);
                                                                                                         text.setSpan(new ForegroundColorSpan(getResources()
                                                                                                                              .getColor(R.color.appTintColor)),
                                                                                                                      0,
                                                                                                                      title.length(),
                                                                                                                      Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                                                                         adb.setTitle(text);
                                                                                                         // Collects the dialog text as the name, a line
                                                                                                         // break, then the bay. For example, name "Level 2"
                                                                                                         // and bay "B14" give two lines.
                                                                                                         StringBuilder sb = new StringBuilder();
                                                                                                         try {
                                                                                                             JSONObject reminder = reminders
                                                                                                                     .getJSONObject(r);
                                                                                                             parkingReminders[r] = reminder;
                                                                                                             final String name = Utils
                                                                                                                     .getStringFromJSON(reminder,
                                                                                                                                        "name",
                                                                                                                                        "");
                                                                                                             sb.append(name);
                                                                                                             sb.append("\n");
                                                                                                             final String bay = Utils
                                                                                                                     .getStringFromJSON(reminder,
                                                                                                                                        "bay",
                                                                                                                                        "");
                                                                                                             sb.append(bay);
                                                                                                             // 181 is used as the default so that a missing
                                                                                                             // coordinate fails the < 180 test below and no Map
                                                                                                             // button is added. For example, latitude 51.47 with
                                                                                                             // longitude absent gives 51.47 and 181, so the
                                                                                                             // dialog offers only Close and New reminder.
                                                                                                             final double latitude = Utils
                                                                                                                     .getDoubleFromJSON(reminder,
                                                                                                                                        "latitude",
                                                                                                                                        181);
                                                                                                             final double longitude = Utils
                                                                                                                     .getDoubleFromJSON(reminder,
                                                                                                                                        "longitude",
                                                                                                                                        181);
                                                                                                             // The Map button also needs
                                                                                                             // VersionSettings.canUseGooglemaps() to be true.
                                                                                                             if (latitude < 180 && longitude < 180
                                                                                                                     && VersionSettings
                                                                                                                             .canUseGooglemaps()) {
                                                                                                                 adb.setPositiveButton(
                                                                                                                                       getString(R.string.button_Map),
                                                                                                                                       new DialogInterface.OnClickListener() {

                                                                                                                                           public void onClick(DialogInterface dialog,
                                                                                                                                                               int which) {
                                                                                                                                               // Tests the captured final copies again, so they are
                                                                                                                                               // the same values that were checked when the button
                                                                                                                                               // was added.
                                                                                                                                               if (parkingReminders != null
                                                                                                                                                       && latitude < 180
                                                                                                                                                       && longitude < 180) {
                                                                                                                                                   Intent nextScreen = new Intent(
                                                                                                                                                                                  ActivityTripSummary.this,
                                                                                                                                                                                  ActivityMap.class);
                                                                                                                                                   nextScreen
                                                                                                                                                           .putExtra("latitude",
                                                                                                                                                                     latitude);
                                                                                                                                                   nextScreen
                                                                                                                                                           .putExtra("longitude",
                                                                                                                                                                     longitude);
                                                                                                                                                   // The marker text joins name and bay with a space.
                                                                                                                                                   nextScreen
                                                                                                                                                           .putExtra("markerTitle",
                                                                                                                                                                     name
                                                                                                                                                                             + " "
                                                                                                                                                                             + bay);
                                                                                                                                                   // The map opens at the Venue zoom level with the
                                                                                                                                                   // parking pin.
                                                                                                                                                   nextScreen
                                                                                                                                                           .putExtra("zoom",
                                                                                                                                                                     Enums.MapZoom.Venue
                                                                                                                                                                             .floatValue());
                                                                                                                                                   nextScreen.putExtra("pin",
                                                                                                                                                                       "parking_pin");
                                                                                                                                                   startActivityForResult(
                                                                                                                                                                          nextScreen,
                                                                                                                                                                          Constants.OPEN_NO_MESSAGE);
                                                                                                                                               }
                                                                                                                                               // The dialog is dismissed whether or not the map was
                                                                                                                                               // opened.
                                                                                                                                               dialog.dismiss();
                                                                                                                                           }

                                                                                                                                       });
                                                                                                             }
                                                                                                             prs[r] = sb.toString();
                                                                                                         } catch (JSONException e) {
                                                                                                         }

                                                                                                         // This runs even after a JSONException for this
                                                                                                         // reminder. An unreadable reminder still gets a
                                                                                                         // dialog, with an empty message and only Close and
                                                                                                         // New reminder.
                                                                                                         adb.setMessage(sb.toString());
                                                                                                         adb.setNegativeButton(getString(R.string.button_Close),
                                                                                                                               new DialogInterface.OnClickListener() {

                                                                                                                                   public void onClick(DialogInterface dialog,
                                                                                                                                                       int which) {
                                                                                                                                       dialog.dismiss();
                                                                                                                                   }

                                                                                                                               });
                                                                                                         // The neutral button label is literal text, not a
                                                                                                         // string resource.
                                                                                                         adb.setNeutralButton("New reminder",
                                                                                                                              new DialogInterface.OnClickListener() {

                                                                                                                                  public void onClick(DialogInterface dialog,
                                                                                                                                                      int which) {
                                                                                                                                      // Dismisses this dialog, then opens the parking
                                                                                                                                      // screen to add another reminder.
                                                                                                                                      dialog.dismiss();

                                                                                                                                      Intent nextScreen = new Intent(
                                                                                                                                              ActivityTripSummary.this,
                                                                                                                                              ActivityParking.class);
                                                                                                                                      startActivityForResult(nextScreen,
                                                                                                                                                             Constants.OPEN_NO_MESSAGE);
                                                                                                                                  }

                                                                                                                              });
                                                                                                         // show() creates the dialog's views, so the divider
                                                                                                         // lookup below has to come after it.
                                                                                                         AlertDialog dialog = adb.show();
                                                                                                         // Tint the title divider
                                                                                                         int dividerId = getResources()
                                                                                                                 .getIdentifier("titleDivider",
                                                                                                                                "id",
                                                                                                                                "android");
                                                                                                         // The platform may have no view under that id, in
                                                                                                         // which case the divider is skipped.
                                                                                                         View divider = dialog.findViewById(dividerId);
                                                                                                         if (divider != null) {
                                                                                                             divider.setBackgroundColor(getResources()
                                                                                                                     .getColor(R.color.appTintColor));
                                                                                                         }
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     } else {
                                                                                         Utils.displayMessage(ActivityTripSummary.this,
                                                                                                              null,
                                                                                                              getString(R.string.alert_Share_not_owner));
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens the details screen for a non-flight itinerary item, from either its page button or its
     * tile. The title is the type's presentable name in sentence case, and the body is HTML built
     * from the item JSON. Flight items, and items without JSON or type, open nothing here. Flight
     * pages use flightDetailsListener.
     */
    View.OnClickListener                            detailsListener          = new View.OnClickListener() {
                                                                                 public void onClick(View v) {

                                                                                     JSONObject tileDetails = null;
                                                                                     String type = null;

                                                                                     if (v.getClass().equals(ManticSegmentButton.class)) {
                                                                                         ManticSegmentButton sb = (ManticSegmentButton) v;
                                                                                         ManticFragmentSegment fs = sb
                                                                                                 .getSegment();
                                                                                         if (fs != null) {

                                                                                             // For a page button, the JSON and type come from the
                                                                                             // page fragment, which configureElements gave the
                                                                                             // whole segment JSON and type.
                                                                                             tileDetails = fs.getJson();
                                                                                             type = fs.getSegmentType();
                                                                                         }
                                                                                     } else if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         // For a tile, the JSON and type come from the tile
                                                                                         // itself.
                                                                                         ManticClickableLayout sb = (ManticClickableLayout) v;
                                                                                         tileDetails = sb.getJson();
                                                                                         type = sb.getType();
                                                                                     }

                                                                                     if (tileDetails != null) {
                                                                                         if (type != null) {
                                                                                             // Flight items are left to flightDetailsListener, so
                                                                                             // a flight tile wired to this listener opens
                                                                                             // nothing.
                                                                                             if (!type.equals("flight")) {

                                                                                                 Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                         ActivityHTML.class);
                                                                                                 nextScreen.putExtra("title", Utils
                                                                                                         .toSentenceCase(AppStrings
                                                                                                                 .presentablenameForItineraryItemType(type,
                                                                                                                                                      getApplicationContext())));

                                                                                                 // The HTML is built from the full item JSON with the
                                                                                                 // current theme.
                                                                                                 String html = Utils.buildItineraryItemHTML(tileDetails,
                                                                                                                                            theme);
                                                                                                 nextScreen.putExtra("html", html);

                                                                                                 // The item's sub-items are scanned for latitude,
                                                                                                 // longitude and name, matching subType while
                                                                                                 // ignoring case, so the details screen can offer a
                                                                                                 // map.
                                                                                                 JSONArray subs = Utils.getArrayFromJSON(tileDetails,
                                                                                                                                         "itinerarySubItems");
                                                                                                 Double lat = null;
                                                                                                 Double lon = null;
                                                                                                 String name = null;
                                                                                                 if (subs != null) {
                                                                                                     if (subs != null) {
                                                                                                         for (int si = 0; si < subs.length(); si++) {
                                                                                                             JSONObject sub = null;
                                                                                                             try {
                                                                                                                 sub = subs.getJSONObject(si);
                                                                                                             } catch (JSONException e) {
                                                                                                             }
                                                                                                             if (sub != null) {
                                                                                                                 if (Utils
                                                                                                                         .getStringFromJSON(sub,
                                                                                                                                            "subType",
                                                                                                                                            "")
                                                                                                                         .equalsIgnoreCase("Latitude")) {
                                                                                                                     String latString = Utils
                                                                                                                             .getStringFromJSON(sub,
                                                                                                                                                "value",
                                                                                                                                                null);
                                                                                                                     if (latString != null) {
                                                                                                                         try {
                                                                                                                             // A value that is not a number is logged and leaves
                                                                                                                             // lat null, which keeps the map extras off.
                                                                                                                             lat = new Double(latString);
                                                                                                                         } catch (NumberFormatException e) {
                                                                                                                             Utils.error(TAG,
                                                                                                                                         "can't get Double from "
                                                                                                                                                 + latString,
                                                                                                                                         e);
                                                                                                                         }
                                                                                                                     }
                                                                                                                 } else if (Utils
                                                                                                                         .getStringFromJSON(sub,
                                                                                                                                            "subType",
                                                                                                                                            "")
                                                                                                                         .equalsIgnoreCase("Longitude")) {
                                                                                                                     String lonString = Utils
                                                                                                                             .getStringFromJSON(sub,
                                                                                                                                                "value",
                                                                                                                                                null);
                                                                                                                     if (lonString != null) {
                                                                                                                         try {
                                                                                                                             lon = new Double(lonString);
                                                                                                                         } catch (NumberFormatException e) {
                                                                                                                             Utils.error(TAG,
                                                                                                                                         "can't get Double from "
                                                                                                                                                 + lonString,
                                                                                                                                         e);
                                                                                                                         }
                                                                                                                     }
                                                                                                                 } else if (Utils
                                                                                                                         .getStringFromJSON(sub,
                                                                                                                                            "subType",
                                                                                                                                            "")
                                                                                                                         .equalsIgnoreCase("name")) {
                                                                                                                     name = Utils.getStringFromJSON(sub,
                                                                                                                                                    "value",
                                                                                                                                                    null);
                                                                                                                 }

                                                                                                                 // Until all three are found, a later sub-item of the
                                                                                                                 // same kind overwrites an earlier one. Once
                                                                                                                 // latitude, longitude and name are all set, the scan
                                                                                                                 // stops.
                                                                                                                 if (lat != null && lon != null
                                                                                                                         && name != null) {
                                                                                                                     break;
                                                                                                                 }
                                                                                                             }

                                                                                                         }
                                                                                                     }
                                                                                                     // Map extras need both coordinates and
                                                                                                     // canUseGooglemaps(). name may still be null, and is
                                                                                                     // then put as null under mapName.
                                                                                                     if (lat != null && lon != null
                                                                                                             && VersionSettings.canUseGooglemaps()) {
                                                                                                         nextScreen.putExtra("latitude", lat);
                                                                                                         nextScreen.putExtra("longitude", lon);
                                                                                                         nextScreen.putExtra("mapName", name);
                                                                                                         nextScreen.putExtra("type", type);
                                                                                                     }

                                                                                                 }

                                                                                                 // The screen opens whether or not map extras were
                                                                                                 // added.
                                                                                                 startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens the flight detail screen from a flight page button or a flight tile, handing over the
     * page's or tile's JSON through a temp-JSON key. The flight page's whole-card tap also comes
     * here.
     */
    View.OnClickListener                            flightDetailsListener    = new View.OnClickListener() {
                                                                                 public void onClick(View v) {

                                                                                     if (v.getClass().equals(ManticSegmentButton.class)) {
                                                                                         ManticSegmentButton sb = (ManticSegmentButton) v;
                                                                                         ManticFragmentSegment fs = sb
                                                                                                 .getSegment();
                                                                                         if (fs != null) {

                                                                                             String type = fs.getSegmentType();
                                                                                             // For a page button, the JSON is the whole flight
                                                                                             // segment that configureElements passed to
                                                                                             // seg.setJson.
                                                                                             JSONObject tileDetails = fs.getJson();
                                                                                             if (tileDetails != null) {
                                                                                                 Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                         ActivityFlight.class);
                                                                                                 // Random key from 0 to 10,000,000 as text. The
                                                                                                 // flight screen receives only this key.
                                                                                                 String key = "" + Math.round(Math.random() * 10000000);
                                                                                                 AppController.sharedInstance().setTempJSON(key,
                                                                                                                                            tileDetails);
                                                                                                 nextScreen.putExtra("jsonKey", key);
                                                                                                 startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                             }
                                                                                         }
                                                                                     } else if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         // For a tile, the tile's own JSON is handed over the
                                                                                         // same way.
                                                                                         ManticClickableLayout layout = (ManticClickableLayout) v;
                                                                                         JSONObject tileDetails = layout.getJson();
                                                                                         if (tileDetails != null) {
                                                                                             Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                     ActivityFlight.class);
                                                                                             String key = "" + Math.round(Math.random() * 10000000);
                                                                                             AppController.sharedInstance().setTempJSON(key,
                                                                                                                                        tileDetails);
                                                                                             nextScreen.putExtra("jsonKey", key);
                                                                                             startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Goes to the currency page through navigateTo.
     */
    View.OnClickListener                            currencyListener         = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     navigateTo(Enums.Page.Currency.rawValue());
                                                                                 }
                                                                             };

    /**
     * Opens the tile's eventsURL in the web screen titled Events. A tile without eventsURL does
     * nothing.
     */
    View.OnClickListener                            eventListener            = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                         JSONObject tileJSON = mcl.getJson();
                                                                                         if (tileJSON != null) {
                                                                                             String url = Utils.getStringFromJSON(tileJSON,
                                                                                                                                  "eventsURL",
                                                                                                                                  null);

                                                                                             if (url != null) {
                                                                                                 Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                         ActivityURL.class);
                                                                                                 nextScreen.putExtra("url", url);
                                                                                                 nextScreen.putExtra("title",
                                                                                                                     getString(R.string.title_Events));
                                                                                                 startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Opens the map at a page's stored coordinates, titled with its marker title. Flight and hotel
     * pages also pass the Airport zoom level and their own pin name. Other types open with
     * coordinates and title only. Only page buttons are handled.
     */
    View.OnClickListener                            mapListener              = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (v.getClass().equals(ManticSegmentButton.class)) {
                                                                                         ManticSegmentButton sb = (ManticSegmentButton) v;
                                                                                         ManticFragmentSegment fs = sb
                                                                                                 .getSegment();
                                                                                         if (fs != null) {
                                                                                             String type = fs.getSegmentType();
                                                                                             // Both coordinates must be set on the fragment.
                                                                                             // configureElements only adds the Map button after
                                                                                             // setting them.
                                                                                             if (fs.getLatitude() != null && fs.getLongitude() != null) {
                                                                                                 Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                         ActivityMap.class);
                                                                                                 nextScreen.putExtra("latitude",
                                                                                                                     fs.getLatitude().doubleValue());
                                                                                                 nextScreen.putExtra("longitude",
                                                                                                                     fs.getLongitude().doubleValue());
                                                                                                 nextScreen.putExtra("markerTitle",
                                                                                                                     fs.getMapMarkerTitle());
                                                                                                 if (type.equals("flight")) {
                                                                                                     nextScreen.putExtra("zoom",
                                                                                                                         Enums.MapZoom.Airport
                                                                                                                                 .floatValue());
                                                                                                     nextScreen.putExtra("pin", "airport_pin");
                                                                                                 } else if (type.equals("hotel")) {
                                                                                                     nextScreen.putExtra("zoom",
                                                                                                                         Enums.MapZoom.Airport
                                                                                                                                 .floatValue());
                                                                                                     nextScreen.putExtra("pin", "hotel_pin");
                                                                                                 }
                                                                                                 startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Agency guide tile. A stored guide for the tile's code, looked up with the flag true, opens
     * at once. Otherwise progress starts and DataManagerLoadAgencyGuide loads the guide, and
     * agencyGuideHandler opens the screen when the load ends. A tile without a code does nothing.
     */
    View.OnClickListener                            agencyGuideListener      = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                         ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                         JSONObject tileJSON = mcl.getJson();
                                                                                         if (tileJSON != null) {
                                                                                             String code = Utils.getStringFromJSON(tileJSON,
                                                                                                                                   "code",
                                                                                                                                   null);
                                                                                             if (code != null) {
                                                                                                 JSONObject agencyGuideJSON = AppController
                                                                                                         .sharedInstance()
                                                                                                         .agencyGuideJSON(code, true);
                                                                                                 if (agencyGuideJSON == null) {
                                                                                                     DataManagerLoadAgencyGuide dmlag = new DataManagerLoadAgencyGuide(
                                                                                                             ActivityTripSummary.this,
                                                                                                             agencyGuideHandler,
                                                                                                             getApplicationContext(),
                                                                                                             code);
                                                                                                     // Progress starts before the load, and
                                                                                                     // agencyGuideHandler stops it for every outcome.
                                                                                                     startProgress(TAG);
                                                                                                     dmlag.start();

                                                                                                 } else {
                                                                                                     Intent nextScreen = new Intent(ActivityTripSummary.this,
                                                                                                             ActivityAgencyGuide1.class);
                                                                                                     nextScreen.putExtra("code", code);
                                                                                                     startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Delegates to the inherited goToWeather. It is used by the abstract's WEATHER link and by
     * WEATHER tiles.
     */
    OnClickListener                                 weatherListener          = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     goToWeather();
                                                                                 }
                                                                             };

    // The page index of each indicator dot is stored as its tag
    public OnClickListener                          pageListener             = new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     // A dot without a tag is ignored.
                                                                                     if (v.getTag() != null) {
                                                                                         int which = -1;
                                                                                         try {
                                                                                             // A tag that is not an Integer throws
                                                                                             // ClassCastException, which is caught here. which
                                                                                             // stays -1, so nothing moves.
                                                                                             which = (Integer) v.getTag();
                                                                                         } catch (Exception e) {
                                                                                         }
                                                                                         if (which > -1) {
                                                                                             // A dot tap scrolls and swaps grids directly,
                                                                                             // without waiting for settleScroll.
                                                                                             movePage(which);
                                                                                             revealTiles(which);
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Scroll observer for the carousel. Every scroll step records the offsets, and the end of a
     * scroll posts settleScroll, which snaps to the nearest page.
     */
    ManticHorizontalScrollViewObservable.OnScrollListener horizScrollListener = new ManticHorizontalScrollViewObservable.OnScrollListener() {
                                                                                 @Override
                                                                                 public void onScrollChanged(ManticHorizontalScrollViewObservable scrollView,
                                                                                                             int x,
                                                                                                             int y,
                                                                                                             int oldx,
                                                                                                             int oldy) {
                                                                                     // Kept for settleScroll, which rounds scrollX to a
                                                                                     // page. scrollY is passed back unchanged to every
                                                                                     // smoothScrollTo call.
                                                                                     scrollX = x;
                                                                                     scrollY = y;
                                                                                 }

                                                                                 @Override
                                                                                 public void onEndScroll(ManticHorizontalScrollViewObservable scrollView) {
                                                                                     // Posting defers the snap to a later message on the
                                                                                     // view's queue, after this callback has returned.
                                                                                     horizontalScrollView.post(new Runnable() {
                                                                                         @Override
                                                                                         public void run() {
                                                                                             settleScroll();
                                                                                         }
                                                                                     });
                                                                                 }

                                                                             };
    /**
     * Last carousel scroll offsets in pixels, written by horizScrollListener.
     */
    private int                                     scrollX, scrollY;

    /**
     * Sets the theme and default title first, then reads the trip JSON for the Intent's tripId
     * from AppController with the flag false, then sets the layout. setContentView has to come
     * before findElements, which looks views up by id. findElements has to come before
     * configureElements, which fills those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = VersionTheme.currentTheme(getApplicationContext());
        mTitle = getString(R.string.title_Trip_summary);

        tripId = getIntent().getLongExtra("tripId", -1);
        // A null result leaves json null, and the screen then shows no pages, grids or dots.
        json = AppController.sharedInstance().tripJSON(tripId, false);
        if (json != null) {

        }
        setContentView(R.layout.activity_tripsummary);
        findElements();
        configureElements(false);
        // Marks in AppController that a trip screen is open, after the pages have been queued.
        AppController.sharedInstance().setInTrip(true);
        instantiateNavElements();
    }

    /**
     * Stops a progress indicator once this screen is hidden. Such an indicator may come from the
     * promo URL or report-location taps, which start progress before opening a child screen, or
     * from a load still running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressIndicator != null) {
            stopProgress(TAG);
        }

    };

    /**
     * Looks up this screen's own views first, then lets the base class find its views.
     */
    @Override
    protected void findElements() {

        scrollInner = (LinearLayout) findViewById(R.id.scrollInner);
        verticalScrollInner = (LinearLayout) findViewById(R.id.verticalScrollInner);
        horizontalScrollView = (ManticHorizontalScrollViewObservable) findViewById(R.id.horizontalScroll);
        pageIndicator = (ManticPageIndicator) findViewById(R.id.pageIndicator);
        super.findElements();
    }

    /**
     * Snaps the carousel to the nearest page after a scroll ends. It divides scrollX by the
     * segment width in pixels, rounds, and clamps below at 0. For example, a 300 px segment with
     * scrollX 470 gives 1.57, rounded to 2, so it scrolls to 600 and highlights page 2's dot and
     * grid. There is no upper clamp, but revealTiles ignores an out-of-range page. Nothing happens
     * before measurements is set.
     */
    private void settleScroll() {
        if (measurements != null) {
            float segmentWidth = measurements.getSegmentWidth();
            // Math.round on a float returns a long here because scrollX / segmentWidth is promoted
            // to double by the division with a float. The result fits an int for any real scroll
            // width.
            long numScrolled = Math.round((scrollX) / segmentWidth);
            if (numScrolled < 0) {
                numScrolled = 0;
            }
            scrollTo = (int) ((numScrolled) * segmentWidth);
            horizontalScrollView.smoothScrollTo(scrollTo, scrollY);
            pageIndicator.highlightPage((int) numScrolled);
            revealTiles((int) numScrolled);
        }
    }

    /**
     * Scrolls to page which's offset, which times the segment width in pixels, and highlights its
     * dot. Callers follow it with revealTiles. No range check is made. measurements is non-null
     * here, because the dots and trip-gap close controls that call this are only created in
     * configureElements after measurements is set.
     */
    private void movePage(int which) {
        float segmentWidth = measurements.getSegmentWidth();
        scrollTo = (int) ((which) * segmentWidth);
        horizontalScrollView.smoothScrollTo(scrollTo, scrollY);
        pageIndicator.highlightPage(which);

    }

    /**
     * Builds the whole screen from json in one pass: carousel padding, the current segment, the
     * abstract page, one page per itinerary segment, the page dots, and a one-time alert. Pages
     * are numbered by numSegments in the order they are added. Each page's embedTiles call uses
     * that same number before it is incremented, which keeps gridLayouts aligned with the
     * carousel. An exception not caught locally is logged at the end and stops building there, and
     * pages already committed stay.
     */
    @Override
    protected void configureElements(boolean isIntro) {
        super.configureElements(isIntro);

        // The scroll listener and dot colour are set even when json is null.
        horizontalScrollView.setOnScrollListener(horizScrollListener);
        pageIndicator.setHighlightedCircleColor(getResources().getColor(R.color.navBarBarTintColor));
        if (json != null) {
            FragmentManager mFM = getFragmentManager();
            int numSegments = 0;

            // measurements is assigned here, before any dot or trip-gap close control exists,
            // which is what lets movePage use it without a null check.
            measurements = Measurements.sharedInstance(getApplicationContext());

            float screenWidth = measurements.getScreenWidthDP();
            float segmentWidth = measurements.getSegmentWidthDP();

            // Side padding puts a page in the middle: half of screen width minus segment width, in
            // dp, then scaled to pixels. For example, a 360 dp screen and 300 dp segment give 30
            // dp, which at density 3 is 90 px on each side. Math.round returns an int, so an odd
            // difference is halved by integer division: 61 dp gives 30, not 30.5.
            paddingLeft = Math.round(screenWidth - segmentWidth) / 2;
            paddingLeft = paddingLeft * measurements.getDensity();
            scrollInner.setPadding(Math.round(paddingLeft), 0, Math.round(paddingLeft), 0);

            try {

                long firsttimestamp = -1;
                long now = System.currentTimeMillis();
                // A segment is current when it starts before this time tomorrow and has not yet
                // ended.
                long tomorrow = now + Constants.ONE_DAY_MS;

                JSONArray segments = null;
                JSONObject itineraryObject = null;
                // A trip without an itinerary object, or without segments in it, keeps segments
                // null, and then no segment pages and no dots are built.
                try {
                    itineraryObject = json.getJSONObject("itinerary");
                } catch (JSONException e) {
                }
                if (itineraryObject != null) {
                    try {
                        segments = itineraryObject.getJSONArray("segments");
                    } catch (JSONException e) {
                    }

                    if (segments != null) {
                        for (int i = 0; i < segments.length(); i++) {
                            JSONObject seg = null;
                            try {
                                seg = segments.getJSONObject(i);
                            } catch (JSONException e) {
                            }
                            if (seg != null) {
                                long starttimestamp = Utils.getLongFromJSON(seg, "timestamp", -1);
                                long endtimestamp = Utils.getLongFromJSON(seg, "end_timestamp", -1);
                                if (firsttimestamp == -1 || starttimestamp < firsttimestamp) {
                                    firsttimestamp = starttimestamp;
                                }

                                // The first segment overlapping the next 24 hours wins. For
                                // example, a hotel that started yesterday and ends in two days
                                // matches, while a flight starting in 30 hours does not. A segment
                                // without end_timestamp reads -1, which is never after now, so it
                                // is never current.
                                if (starttimestamp < tomorrow && endtimestamp > now) {
                                    currentItem = i;
                                    break;
                                }
                            }

                        }
                    }
                }

                JSONObject abstractObject = null;
                try {
                    abstractObject = json.getJSONObject("abstract");
                } catch (JSONException e) {
                }

                // Read before any page is built, because embedTiles uses it while building the
                // current segment's page.
                currentPromos = Utils.getArrayFromJSON(json, "currentPromos");

                if (abstractObject != null) {
                    // When the abstract exists, its card is page 0, since it is added before any
                    // segment page.
                    ManticFragmentSegmentAbstract seg = new ManticFragmentSegmentAbstract();
                    seg.setTheme(theme);
                    seg.setJson(abstractObject);
                    seg.setSegmentType("abstract");

                    String image = null;
                    try {
                        image = abstractObject.getString("image");
                    } catch (JSONException e) {
                    }
                    if (image != null) {
                        // The image name gets a "_large" suffix. For example, "paris" becomes
                        // "paris_large".
                        seg.setMainImageFileName(image + "_large");
                    }
                    // daysToGo defaults to 9999 when it is missing or not an int.
                    int daysToGo = 9999;
                    try {
                        daysToGo = abstractObject.getInt("daysToGo");
                    } catch (JSONException e) {
                    }

                    // An empty userTripName keeps the default title set in onCreate.
                    tripName = Utils.getStringFromJSON(abstractObject, "userTripName", "");
                    if (tripName.length() > 0) {
                        mTitle = tripName;
                        setTitle(tripName);
                    }
                    // null when ticketing is missing. That also keeps the TICKETING link from
                    // producing a button below.
                    invoice = Utils.getStringFromJSON(abstractObject, "ticketing", null);
                    seg.setNumDaysToGo(daysToGo);
                    JSONArray links = null;
                    try {
                        links = abstractObject.getJSONArray("links");
                    } catch (JSONException e) {
                    }
                    if (links != null) {
                        // At most the first four links become buttons, in slots 1 to 4 by their
                        // position in the array. Some links leave their slot unset rather than
                        // shifting later links left: an unknown type, SHARE, EDIT or TICKETING for
                        // a shared viewer, and TICKETING without invoice data. For example, links
                        // TIMELINE, UNKNOWN, WEATHER fill slots 1 and 3.
                        for (int i = 0; i < links.length() && i < 4; i++) {
                            Enums.SegmentButtonType buttonType = Enums.SegmentButtonType.BLANK;
                            OnClickListener listener = null;
                            // getJSONObject and getString throw on a non-object link or a missing
                            // type. Only the outer catch handles that, so the abstract page and
                            // every later page are left unbuilt.
                            JSONObject link = links.getJSONObject(i);
                            if (link != null) {
                                String type = link.getString("type");
                                if (type.equalsIgnoreCase("TIMELINE")) {
                                    buttonType = Enums.SegmentButtonType.TIMELINE;
                                    listener = timelineListener;
                                } else if (type.equalsIgnoreCase("SHARE")) {
                                    // Shared viewers get no Share button, and shareListener
                                    // repeats the check on tap.
                                    if (!AppController.sharedInstance().tripViewedAsShared) {
                                        buttonType = Enums.SegmentButtonType.SHARE;
                                        listener = shareListener;
                                    }
                                } else if (type.equalsIgnoreCase("EDIT")) {
                                    if (!AppController.sharedInstance().tripViewedAsShared) {
                                        buttonType = Enums.SegmentButtonType.EDIT;
                                        listener = editListener;
                                    }
                                } else if (type.equalsIgnoreCase("WEATHER")) {
                                    buttonType = Enums.SegmentButtonType.WEATHER;
                                    listener = weatherListener;
                                } else if (type.equalsIgnoreCase("TRAVEL_GUIDE")) {
                                    buttonType = Enums.SegmentButtonType.GUIDE;
                                    listener = travelGuideListener;
                                } else if (type.equalsIgnoreCase("TICKETING") && invoice != null) {
                                    if (!AppController.sharedInstance().tripViewedAsShared) {
                                        buttonType = Enums.SegmentButtonType.INVOICE;
                                        listener = invoiceListener;
                                    }
                                }
                            }
                            if (listener != null) {
                                // The slot is i + 1, so the array position decides the button
                                // position.
                                seg.setButtonType(i + 1, buttonType);
                                seg.setButtonListener(i + 1, listener);
                            }
                            // Set on every pass of the loop, so the whole card opens the timeline
                            // whenever at least one link exists. With no links, no whole-card
                            // listener is set here.
                            seg.setWholeListener(timelineListener);
                        }
                    }
                    JSONArray tiles = null;
                    try {
                        tiles = json.getJSONArray("tiles");
                    } catch (JSONException e) {
                    }

                    // The abstract page's tiles come from the trip-level tiles array, not from the
                    // abstract object.
                    if (tiles != null) {

                        // Builds page 0's grid. currentPage is still -1 here, so promos are never
                        // placed on the abstract page.
                        embedTiles(numSegments, tiles);
                    } else {
                        embedTiles(numSegments, null);
                    }
                    seg.setCarouselNum(numSegments);
                    // Each page is its own transaction, committed right away, so pages are queued
                    // into scrollInner in the same order as their grids enter gridLayouts.
                    FragmentTransaction fragmentTransaction = mFM.beginTransaction();
                    fragmentTransaction.add(R.id.scrollInner, seg);
                    numSegments++;

                    fragmentTransaction.commit();

                }

                if (segments != null) {
                    // One page per segment that yields one. A flight without a flight object, or a
                    // trip gap with no showable type, adds neither a page nor a grid, so
                    // numSegments and gridLayouts stay in step.
                    for (int s = 0; s < segments.length(); s++) {

                        JSONObject segmentJSON = segments.getJSONObject(s);

                        if (segmentJSON != null) {
                            // The abstract page comes first, so the current segment's page is
                            // the next page built, not page currentItem.
                            if (s == currentItem) {
                                // If this segment builds no page, currentPage names the next page
                                // that is built, and that page gets the promos.
                                currentPage = numSegments;
                            }
                            // The segment type decides the page kind: "flight" exactly, anything
                            // starting with "TripGap", or anything else, including an empty type,
                            // as an itinerary page.
                            String type = Utils.getStringFromJSON(segmentJSON, "type", "");
                            if (type.equals("flight")) {
                                JSONObject flightObject = null;
                                try {
                                    flightObject = segmentJSON.getJSONObject("flight");
                                } catch (JSONException e) {
                                }
                                if (flightObject != null) {
                                    // Flight page. Buttons are numbered from 1 in the order they
                                    // are added, so present buttons pack to the left: details is
                                    // always 1, then map when coordinates are known, then
                                    // check-in. For example, a flight with no coordinates but a
                                    // check-in URL puts check-in at 2.
                                    ManticFragmentSegmentFlight seg = new ManticFragmentSegmentFlight();
                                    seg.setTheme(theme);
                                    seg.setSegmentType(type);
                                    seg.setIconTintColorPlane(1);
                                    int buttonNumber = 1;
                                    long tripFlightId = -1;
                                    try {
                                        tripFlightId = flightObject.getLong("id");
                                    } catch (JSONException e) {
                                    }
                                    // The flight JSON is also stored in AppController under its
                                    // id, which is -1 when the id is missing or not a long.
                                    AppController.sharedInstance().setFlightJSON(tripFlightId,
                                                                                 flightObject);
                                    seg.setButtonType(buttonNumber,
                                                      Enums.SegmentButtonType.FLIGHT_DETAILS);
                                    seg.setButtonListener(buttonNumber, flightDetailsListener);
                                    try {
                                        // A failure while setting the whole-card listener is
                                        // logged without stopping the page build.
                                        seg.setWholeListener(flightDetailsListener);
                                    } catch (Exception e) {
                                        Utils.error(TAG, "", e);
                                    }
                                    buttonNumber++;
                                    String carrierIcon = Utils.getStringFromJSON(flightObject,
                                                                                 "carrierIcon",
                                                                                 null);
                                    if (carrierIcon != null) {
                                        // The carrier icon is fetched as a png through
                                        // Utils.getImageFromLocalOrRemote during the build. A null
                                        // result leaves the page without a carrier image.
                                        Bitmap carrierImage = Utils.getImageFromLocalOrRemote(this,
                                                                                              carrierIcon,
                                                                                              "png",
                                                                                              false,
                                                                                              true,
                                                                                              30000L);
                                        if (carrierImage != null) {
                                            seg.setCarrierImage(carrierImage);
                                        }
                                    }
                                    String depDate = Utils.getStringFromJSON(flightObject,
                                                                             "depDate",
                                                                             "");
                                    seg.setDateString(depDate);
                                    String serviceNo = Utils.getStringFromJSON(flightObject,
                                                                               "serviceNo",
                                                                               "");
                                    seg.setServiceNo(serviceNo);
                                    String fromString = Utils.getStringFromJSON(flightObject,
                                                                                "from",
                                                                                "");
                                    seg.setFromString(fromString);
                                    // The departure place doubles as the map marker title.
                                    seg.setMapMarkerTitle(fromString);
                                    String toString = Utils.getStringFromJSON(flightObject,
                                                                              "to",
                                                                              "");
                                    seg.setToString(toString);
                                    String bookingRef = Utils.getStringFromJSON(flightObject,
                                                                                "bookingRef",
                                                                                "");

                                    seg.setRefString(bookingRef);
                                    String status = Utils.getStringFromJSON(flightObject,
                                                                            "status",
                                                                            "");
                                    seg.setStatusString(status);
                                    // "#999999" is the status colour used when statusColor is
                                    // missing.
                                    String statusColor = Utils.getStringFromJSON(flightObject,
                                                                                 "statusColor",
                                                                                 "#999999");
                                    seg.setStatusColorString(statusColor);
                                    String fromIATA = Utils.getStringFromJSON(flightObject,
                                                                              "fromIATA",
                                                                              "");
                                    seg.setFromIATAString(fromIATA);
                                    String toIATA = Utils.getStringFromJSON(flightObject,
                                                                            "toIATA",
                                                                            "");
                                    seg.setToIATAString(toIATA);
                                    String departureGate = Utils.getStringFromJSON(flightObject,
                                                                                   "departureGate",
                                                                                   "");
                                    seg.setGateString(departureGate);

                                    String scheduledDep = Utils.getStringFromJSON(flightObject,
                                                                                  "scheduledDeparture",
                                                                                  "");
                                    // Times are converted to the user's clock setting, and text
                                    // containing "M", as in AM or PM, is taken as 12-hour. With
                                    // AM/PM on, "14:30" goes through convert24HourToAMPM. With it
                                    // off, text containing "M" goes through convertAMPMTo24Hour.
                                    // Text already in the wanted form is kept, and empty text is
                                    // left alone.
                                    if (scheduledDep.length() > 0) {
                                        if (VersionSettings.sharedInstance(getApplicationContext())
                                                           .isUsesAMPM()
                                                && scheduledDep.indexOf("M") == -1) {
                                            scheduledDep = Utils.convert24HourToAMPM(scheduledDep);
                                        } else if (!VersionSettings.sharedInstance(getApplicationContext())
                                                                   .isUsesAMPM()
                                                && scheduledDep.indexOf("M") > -1) {
                                            scheduledDep = Utils.convertAMPMTo24Hour(scheduledDep);
                                        }
                                    }
                                    // The estimated departure goes through the same conversion, so
                                    // it can be compared with the scheduled time in the same form.
                                    String estimatedDep = Utils.getStringFromJSON(flightObject,
                                                                                  "estimatedDep",
                                                                                  "");
                                    if (estimatedDep.length() > 0) {
                                        if (VersionSettings.sharedInstance(getApplicationContext())
                                                           .isUsesAMPM()
                                                && estimatedDep.indexOf("M") == -1) {
                                            estimatedDep = Utils.convert24HourToAMPM(estimatedDep);
                                        } else if (!VersionSettings.sharedInstance(getApplicationContext())
                                                                   .isUsesAMPM()
                                                && estimatedDep.indexOf("M") > -1) {
                                            estimatedDep = Utils.convertAMPMTo24Hour(estimatedDep);
                                        }
                                        // A differing estimate is appended in brackets. Both
                                        // values are compared after conversion, so scheduled
                                        // "14:30" with estimated "14:55" shows "14:30 (14:55)",
                                        // while equal times show once. An empty scheduled time
                                        // still gets the bracket, giving " (14:55)".
                                        if (!estimatedDep.equals(scheduledDep)) {
                                            scheduledDep = scheduledDep + " (" + estimatedDep + ")";
                                        }
                                    }
                                    seg.setDepTimeString(scheduledDep);

                                    // Arrival times follow the same conversion as departure.
                                    String scheduledArr = Utils.getStringFromJSON(flightObject,
                                                                                  "scheduledArr",
                                                                                  "");
                                    if (scheduledArr.length() > 0) {
                                        if (VersionSettings.sharedInstance(getApplicationContext())
                                                           .isUsesAMPM()
                                                && scheduledArr.indexOf("M") == -1) {
                                            scheduledArr = Utils.convert24HourToAMPM(scheduledArr);
                                        } else if (!VersionSettings.sharedInstance(getApplicationContext())
                                                                   .isUsesAMPM()
                                                && scheduledArr.indexOf("M") > -1) {
                                            scheduledArr = Utils.convertAMPMTo24Hour(scheduledArr);
                                        }
                                    }
                                    String estimatedArr = Utils.getStringFromJSON(flightObject,
                                                                                  "estimatedArr",
                                                                                  "");
                                    if (estimatedArr.length() > 0) {
                                        if (VersionSettings.sharedInstance(getApplicationContext())
                                                           .isUsesAMPM()
                                                && estimatedArr.indexOf("M") == -1) {
                                            estimatedArr = Utils.convert24HourToAMPM(estimatedArr);
                                        } else if (!VersionSettings.sharedInstance(getApplicationContext())
                                                                   .isUsesAMPM()
                                                && estimatedArr.indexOf("M") > -1) {
                                            estimatedArr = Utils.convertAMPMTo24Hour(estimatedArr);
                                        }

                                        // Same bracket rule for arrival as for departure.
                                        if (!estimatedArr.equals(scheduledArr)) {
                                            scheduledArr = scheduledArr + " (" + estimatedArr + ")";
                                        }
                                    }
                                    seg.setArrTimeString(scheduledArr);

                                    String arrivalTerminalName = Utils.getStringFromJSON(flightObject,
                                                                                         "arrivalTerminalName",
                                                                                         "");
                                    if (arrivalTerminalName.length() > 0) {
                                        // "Terminal " is prefixed only to a non-empty name. For
                                        // example, "5" becomes "Terminal 5", and an empty name
                                        // stays empty.
                                        arrivalTerminalName = "Terminal " + arrivalTerminalName;
                                    }
                                    seg.setArrTerminalString(arrivalTerminalName);
                                    String departureTerminalName = Utils.getStringFromJSON(flightObject,
                                                                                           "departureTerminalName",
                                                                                           "");
                                    if (departureTerminalName.length() > 0) {
                                        departureTerminalName = "Terminal " + departureTerminalName;
                                    }
                                    seg.setDepTerminalString(departureTerminalName);

                                    Double latitude = null;
                                    Double longitude = null;

                                    JSONArray subs = null;
                                    try {
                                        subs = segmentJSON.getJSONArray("itinerarySubItems");
                                    } catch (JSONException e) {
                                    }
                                    // Coordinates come from sub-items whose subType equals
                                    // Latitude or Longitude, ignoring case. The scan stops once
                                    // both have parsed, and a value that is not a number is logged
                                    // and skipped.
                                    if (subs != null) {
                                        for (int si = 0; si < subs.length(); si++) {
                                            // getJSONObject throws on a non-object entry, which
                                            // the outer catch handles, ending the build.
                                            JSONObject sub = subs.getJSONObject(si);
                                            if (sub != null) {
                                                if (Utils.getStringFromJSON(sub, "subType", "")
                                                         .equalsIgnoreCase("Latitude")) {
                                                    String latString = Utils.getStringFromJSON(sub,
                                                                                               "value",
                                                                                               null);
                                                    if (latString != null) {
                                                        try {
                                                            latitude = new Double(latString);
                                                        } catch (NumberFormatException e) {
                                                            Utils.error(TAG,
                                                                        "can't get Double from "
                                                                                + latString,
                                                                        e);
                                                        }
                                                    }
                                                } else if (Utils.getStringFromJSON(sub,
                                                                                   "subType",
                                                                                   "")
                                                                .equalsIgnoreCase("Longitude")) {
                                                    String longString = Utils.getStringFromJSON(sub,
                                                                                                "value",
                                                                                                null);
                                                    if (longString != null) {
                                                        try {
                                                            longitude = new Double(longString);
                                                        } catch (NumberFormatException e) {
                                                            Utils.error(TAG,
                                                                        "can't get Double from "
                                                                                + longString,
                                                                        e);
                                                        }
                                                    }
                                                }

                                                if (latitude != null && longitude != null) {
                                                    break;
                                                }
                                            }

                                        }
                                    }

                                    // The Map button needs both coordinates and
                                    // canUseGooglemaps(), and takes the next free button number.
                                    if (latitude != null && longitude != null
                                            && VersionSettings.canUseGooglemaps()) {
                                        seg.setLatitude(latitude);
                                        seg.setLongitude(longitude);
                                        seg.setButtonType(buttonNumber, Enums.SegmentButtonType.MAP);
                                        seg.setButtonListener(buttonNumber, mapListener);
                                        buttonNumber++;
                                    }
                                    String checkInURL = Utils.getStringFromJSON(flightObject,
                                                                                "checkInURL",
                                                                                null);

                                    // A check-in URL adds the check-in button in the next free
                                    // slot. The info text is optional.
                                    if (checkInURL != null) {
                                        seg.setCheckInURL(checkInURL);
                                        String checkInInfo = Utils.getStringFromJSON(flightObject,
                                                                                     "checkInInfo",
                                                                                     null);
                                        if (checkInInfo != null) {
                                            seg.setCheckInInfo(checkInInfo);
                                        }
                                        seg.setButtonType(buttonNumber,
                                                          Enums.SegmentButtonType.CHECKIN);
                                        seg.setButtonListener(buttonNumber, checkInListener);
                                        buttonNumber++;
                                    }

                                    // The flight page's tiles come from the segment JSON, not from
                                    // the flight object.
                                    JSONArray tiles = null;
                                    try {
                                        tiles = segmentJSON.getJSONArray("tiles");
                                    } catch (JSONException e) {
                                    }
                                    if (tiles != null) {
                                        embedTiles(numSegments, tiles);
                                    } else {
                                        embedTiles(numSegments, null);
                                    }

                                    // The fragment keeps the whole segment JSON, and
                                    // flightDetailsListener later reads it back for the flight
                                    // screen.
                                    seg.setJson(segmentJSON);
                                    seg.setCarouselNum(numSegments);
                                    FragmentTransaction fragmentTransaction = mFM.beginTransaction();
                                    fragmentTransaction.add(R.id.scrollInner, seg);
                                    numSegments++;
                                    fragmentTransaction.commit();

                                }

                            } else if (type.startsWith("TripGap")) {

                                // Trip-gap pages appear only when getShowTripGaps() is above 1.
                                // Otherwise the segment adds no page and no grid.
                                if (VersionSettings.sharedInstance(getApplicationContext())
                                                   .getShowTripGaps() > 1) {
                                    ManticFragmentSegmentTripGap seg = new ManticFragmentSegmentTripGap();
                                    seg.setTheme(theme);
                                    // A taxi drawable is set first and replaced below once a type
                                    // is picked.
                                    seg.setTgDrawable(getResources().getDrawable(R.drawable.tripgap_taxi_large));
                                    JSONArray types = Utils.getArrayFromJSON(segmentJSON, "types");
                                    JSONObject randomTypeObject = null;
                                    // ignoreTGs is a single string of closed trip-gap types, and a
                                    // type is skipped when its text occurs anywhere in that
                                    // string.
                                    String ignoreTGs = AppController.sharedInstance().ignoreTGs();
                                    ArrayList<String> okTypes = new ArrayList<String>();
                                    // Without a types array, this segment adds nothing.
                                    if (types != null) {
                                        for (int t = 0; t < types.length(); t++) {

                                            try {
                                                JSONObject typeObject = types.getJSONObject(t);
                                                String typeString = Utils.getStringFromJSON(typeObject,
                                                                                            "type",
                                                                                            null);
                                                if (typeString != null) {
                                                    if (ignoreTGs.indexOf(typeString) == -1) {
                                                        okTypes.add(typeString);
                                                    }
                                                }
                                            } catch (JSONException e2) {
                                            }

                                        }

                                        String okType = null;
                                        // Picks at random when several allowed types remain, takes
                                        // the only one when there is one, and picks none when all
                                        // are ignored. For example, types A, B, C with B ignored
                                        // leave A and C, and nextInt(2) picks one of them.
                                        if (okTypes.size() > 1) {
                                            Random random = new Random();
                                            int rand = random.nextInt(okTypes.size());
                                            try {
                                                okType = okTypes.get(rand);
                                            } catch (Exception e) {
                                                okType = null;
                                            }
                                        } else if (okTypes.isEmpty()) {

                                        } else {
                                            okType = okTypes.get(0);
                                        }

                                        if (okType != null) {
                                            // Finds the type object for the picked name. The loop
                                            // does not stop at a match, so among duplicate type
                                            // names the last object is used.
                                            for (int t = 0; t < types.length(); t++) {

                                                try {
                                                    JSONObject typeObject = types.getJSONObject(t);
                                                    String typeString = Utils.getStringFromJSON(typeObject,
                                                                                                "type",
                                                                                                null);
                                                    if (typeString != null) {
                                                        if (typeString.equals(okType)) {
                                                            randomTypeObject = typeObject;
                                                        }
                                                    }
                                                } catch (JSONException e2) {
                                                }

                                            }
                                        }

                                        // Only a picked and found type object yields a page.
                                        // Otherwise this segment adds no page and no grid.
                                        if (randomTypeObject != null) {
                                            String finaltype = Utils.getStringFromJSON(randomTypeObject,
                                                                                       "type",
                                                                                       "");
                                            seg.setSegmentType(finaltype);

                                            // The tag is the type followed by a random number up
                                            // to 100,000,000. It is used as the fragment tag
                                            // below, so tgCloseListener can find this exact page.
                                            seg.setTagid(finaltype + Math.round(Math.random() * 100000000));
                                            seg.setJson(randomTypeObject);
                                            // The drawable name is built from the type. For
                                            // example, type "X" looks up tripgap_X_large among
                                            // this package's drawables.
                                            seg.setTgDrawable(getResources().getDrawable(getResources()
                                                                                                     .getIdentifier("tripgap_"
                                                                                                                            + finaltype
                                                                                                                            + "_large",
                                                                                                                    "drawable",
                                                                                                                    getPackageName())));

                                            String buttonText = Utils.getStringFromJSON(randomTypeObject,
                                                                                        "buttonString",
                                                                                        null);
                                            // The big button gets text and a listener only when
                                            // buttonString exists.
                                            if (buttonText != null) {
                                                seg.setButtonText(buttonText);
                                                seg.setButtonListener(tgBigButtonListener);
                                            } else {
                                                // Without "buttonString" the big button is hidden
                                                // (by the fragment, whose views exist only once it
                                                // is added), but the whole page stays clickable
                                                // through the whole-page listener.
                                            }

                                            // Body taps get the same url-or-page handling as the
                                            // big button, and the close control removes the page.
                                            seg.setWholeListener(tgBigButtonListener);
                                            seg.setCloseListener(tgCloseListener);

                                            // Tiles for a trip-gap page come from the picked type
                                            // object, not from the segment.
                                            JSONArray tiles = null;
                                            try {
                                                tiles = randomTypeObject.getJSONArray("tiles");
                                            } catch (JSONException e) {
                                            }
                                            if (tiles != null) {
                                                embedTiles(numSegments, tiles);
                                            } else {
                                                embedTiles(numSegments, null);
                                            }

                                            seg.setCarouselNum(numSegments);
                                            FragmentTransaction fragmentTransaction = mFM.beginTransaction();
                                            // Added with its tag, unlike other pages, because only
                                            // trip-gap pages are looked up again by tag.
                                            fragmentTransaction.add(R.id.scrollInner,
                                                                    seg,
                                                                    seg.getTagid());
                                            numSegments++;
                                            fragmentTransaction.commit();
                                        }
                                    }
                                }

                            } else {

                                // Every other segment type gets an itinerary page. The JSON value
                                // text fills the detail line, the location name and the map marker
                                // title.
                                int buttonNumber = 1;
                                ManticFragmentSegmentItinerary seg = new ManticFragmentSegmentItinerary();
                                seg.setTheme(theme);
                                seg.setIconTintColor(1);
                                seg.setSegmentType(type);

                                String valueString = Utils.getStringFromJSON(segmentJSON,
                                                                             "value",
                                                                             "");
                                seg.setDetailString(valueString);
                                seg.setLocName(valueString);
                                seg.setMapMarkerTitle(valueString);
                                // Utils chooses the icon drawable from the segment type.
                                seg.setIconDrawable(Utils.drawableForItineraryType(type,
                                                                                   getApplicationContext()));
                                String dateString = Utils.getStringFromJSON(segmentJSON,
                                                                            "dateUni",
                                                                            "");
                                seg.setDateString(dateString);
                                // hr and min default to -1 when they are absent or not ints. They
                                // go to Utils.timeString together with the user's AM/PM setting.
                                int hr = -1;
                                try {
                                    hr = segmentJSON.getInt("hr");
                                } catch (JSONException e) {
                                }
                                int min = -1;
                                try {
                                    min = segmentJSON.getInt("min");
                                } catch (JSONException e) {
                                }
                                String timeString = Utils.timeString(hr,
                                                                     min,
                                                                     true,
                                                                     true,
                                                                     VersionSettings.sharedInstance(getApplicationContext())
                                                                                    .isUsesAMPM());
                                seg.setTimeString(timeString);

                                // Parking pages get neither the details nor the guide button, and
                                // no whole-card listener, so a map button, if any, takes slot 1.
                                // Other pages have details in slot 1, guide in slot 2 and map in
                                // slot 3.
                                if (!type.equals("parking")) {
                                    seg.setButtonType(buttonNumber, Enums.SegmentButtonType.DETAILS);
                                    seg.setButtonListener(buttonNumber, detailsListener);
                                    seg.setWholeListener(detailsListener);
                                    seg.setWholeClickType(type);
                                    buttonNumber++;

                                    seg.setButtonType(buttonNumber, Enums.SegmentButtonType.GUIDE);
                                    seg.setButtonListener(buttonNumber, travelGuideListener);
                                    buttonNumber++;
                                }

                                // A page without sub-items gets no address, phone or map button.
                                JSONArray subs = null;
                                try {
                                    subs = segmentJSON.getJSONArray("itinerarySubItems");
                                } catch (JSONException e) {
                                }
                                // Sub-items here are matched on subType_plain as exact lower-case
                                // text, unlike the flight branch's case-insensitive subType. Every
                                // sub-item is read, so a later value of the same kind overwrites
                                // an earlier one.
                                if (subs != null) {

                                    boolean foundLat = false;
                                    boolean foundLong = false;

                                    for (int su = 0; su < subs.length(); su++) {

                                        // getJSONObject throws on a non-object entry, which the
                                        // outer catch handles, ending the build.
                                        JSONObject subJSON = subs.getJSONObject(su);
                                        if (subJSON != null) {
                                            String subType = Utils.getStringFromJSON(subJSON,
                                                                                     "subType_plain",
                                                                                     "");
                                            if (subType.equals("latitude")) {
                                                String latValue = Utils.getStringFromJSON(subJSON,
                                                                                          "value",
                                                                                          null);
                                                if (latValue != null) {

                                                    // Text that is not a number, or NaN, gives no coordinate.
                                                    try {
                                                        // Double.valueOf accepts "NaN", so NaN is tested
                                                        // separately.
                                                        Double lat = Double.valueOf(latValue);
                                                        if (lat != null && !lat.isNaN()) {
                                                            seg.setLatitude(lat);
                                                            foundLat = true;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                    }
                                                }
                                            } else if (subType.equals("longitude")) {
                                                String longValue = Utils.getStringFromJSON(subJSON,
                                                                                           "value",
                                                                                           null);
                                                if (longValue != null) {

                                                    try {
                                                        Double longi = Double.valueOf(longValue);
                                                        if (longi != null && !longi.isNaN()) {
                                                            seg.setLongitude(longi);
                                                            foundLong = true;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                    }
                                                }
                                            } else if (subType.equals("address")) {
                                                // A missing address or telephone value is stored as
                                                // the empty string.
                                                String addressString = Utils.getStringFromJSON(subJSON,
                                                                                               "value",
                                                                                               "");
                                                seg.setAddressString(addressString);
                                            } else if (subType.equals("telephone")) {
                                                String phoneString = Utils.getStringFromJSON(subJSON,
                                                                                             "value",
                                                                                             "");
                                                seg.setPhoneString(phoneString);
                                            }

                                        }
                                    }
                                    // The Map button appears only when both coordinates parsed as
                                    // numbers other than NaN and canUseGooglemaps() is true.
                                    if (foundLat && foundLong
                                            && VersionSettings.canUseGooglemaps()) {
                                        seg.setButtonType(buttonNumber, Enums.SegmentButtonType.MAP);
                                        seg.setButtonListener(buttonNumber, mapListener);
                                    }

                                }

                                JSONArray tiles = null;
                                try {
                                    tiles = segmentJSON.getJSONArray("tiles");
                                } catch (JSONException e) {
                                }
                                if (tiles != null) {
                                    embedTiles(numSegments, tiles);
                                } else {
                                    embedTiles(numSegments, null);
                                }

                                // The fragment keeps the whole segment JSON, and detailsListener
                                // reads it back as the item details.
                                seg.setJson(segmentJSON);
                                seg.setCarouselNum(numSegments);
                                FragmentTransaction fragmentTransaction = mFM.beginTransaction();
                                fragmentTransaction.add(R.id.scrollInner, seg);
                                numSegments++;
                                fragmentTransaction.commit();

                            }

                        }

                    }

                    // Dots are created only when the segments array exists, one per page built,
                    // abstract included. Page 0 is highlighted to match the only grid embedTiles
                    // left visible.
                    pageIndicator.setColumnCount(numSegments, pageListener);
                    pageIndicator.highlightPage(0);

                }

                // Shows the trip's alert once per id, with AppController remembering shown ids. An
                // alert without a message, or with a negative or missing id, is never shown.
                JSONObject alertObject = Utils.getObjectFromJSON(json, "alert");
                if (alertObject != null) {
                    String message = Utils.getStringFromJSON(alertObject, "message", null);
                    if (message != null) {
                        long id = Utils.getLongFromJSON(alertObject, "id", -1);
                        String priority = Utils.getStringFromJSON(alertObject, "priority", null);
                        // A priority of NONE, in any letter case, is shown as no priority.
                        if (priority != null && priority.equalsIgnoreCase("NONE")) {
                            priority = null;
                        }
                        if (id > -1) {
                            // The alert is shown, then recorded, so later builds of any trip
                            // screen skip the same id.
                            if (!AppController.sharedInstance().hasMessageAlertBeenShown(id, this)) {
                                Utils.displayMessage(this, priority, message);
                                AppController.sharedInstance().addShownMessageAlert(id, this);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Logs whatever stopped the build. Pages already committed remain on screen.
                Utils.error(TAG, "", e);
            }

        }
    }

    /**
     * Maps a tile action name to its listener, ignoring case. An unknown or null action gives
     * null, and such tiles get no listener. airportListener is declared further down, but all
     * field initialisers run at construction, before onCreate calls this, so it is set by then.
     */
    public OnClickListener getOnClickListenerForAction(String action) {
        if (action != null) {
            if (action.equalsIgnoreCase("AGENCY_GUIDE")) {
                return agencyGuideListener;
            } else if (action.equalsIgnoreCase("REPORT_LOCATION")) {
                return reportLocationListener;
            } else if (action.equalsIgnoreCase("TRAVEL_GUIDE")) {
                return travelGuideListener;
            } else if (action.equalsIgnoreCase("TRAVEL_ADVISORY")) {
                return travelAdvisoryListener;
            } else if (action.equalsIgnoreCase("CONTACT_US")) {
                return contactUsListener;
            } else if (action.equalsIgnoreCase("WEATHER")) {
                return weatherListener;
            } else if (action.equalsIgnoreCase("EVENTS")) {
                return eventListener;
            } else if (action.equalsIgnoreCase("CURRENCY")) {
                return currencyListener;
            } else if (action.equalsIgnoreCase("PARKING_REMINDER")) {
                return parkingListener;
            } else if (action.equalsIgnoreCase("AIRPORT_GUIDE")) {
                return airportListener;
            } else if (action.equalsIgnoreCase("CHECK_IN")) {
                return checkInListener;
            } else if (action.equalsIgnoreCase("PROMO")) {
                return promoListener;
            } else if (action.equalsIgnoreCase("TRAFFIC")) {
                return trafficListener;
            } else if (action.equalsIgnoreCase("URL")) {
                return urlListener;
            } else if (action.equalsIgnoreCase("CUSTOM_URL")) {
                return customUrlListener;
            }

        }
        return null;
    }

    /**
     * Builds the tile grid for page which and stores it at index which in gridLayouts, or null
     * when no tile qualifies. Its tiles are the current promos, on page currentPage only, followed
     * by the page's own tiles. Each tile becomes a 1x or 2x ManticTile in a two-column grid, and
     * grids after page 0 start hidden. Pages have to be passed in increasing order from 0, since
     * add(which, …) needs which to be no larger than the list size.
     */
    private void embedTiles(int which, JSONArray passedTiles) {

        // Tiles that pass every filter below, kept in display order.
        ArrayList<ManticTile> manticTiles = new ArrayList<ManticTile>();

        // A fresh array, so merging promos never changes currentPromos or the page's own array.
        JSONArray tiles = new JSONArray();
        // Add in the current promos
        if (which == currentPage && currentPromos != null && currentPromos.length() > 0) {
            // Promos are placed ahead of the page's own tiles, and only for the page of the
            // current segment. Every other page gets only its own tiles.
            for (int i = 0; i < currentPromos.length(); i++) {
                // A promo entry that cannot be read is logged and left out.
                try {
                    tiles.put(currentPromos.get(i));
                } catch (JSONException e) {
                    Utils.error(TAG, "", e);
                }
            }
        }

        // Page tiles follow the promos, so on the current page promos come first.
        if (passedTiles != null && passedTiles.length() > 0) {
            for (int i = 0; i < passedTiles.length(); i++) {
                try {
                    tiles.put(passedTiles.get(i));
                } catch (JSONException e) {
                    Utils.error(TAG, "", e);
                }
            }
        }

        if (tiles != null && tiles.length() > 0) {

            for (int t = 0; t < tiles.length(); t++) {
                JSONObject tile = null;
                try {
                    // A non-object entry is skipped.
                    tile = tiles.getJSONObject(t);
                } catch (JSONException e1) {

                }
                if (tile != null) {

                    Utils.debug(TAG, tile.toString());

                    // Up to four texts are read: title for the single-text form, and pTag, pTag2
                    // and pTag3 for three lines. A missing field stays null.
                    String tileTitle = null;
                    try {
                        tileTitle = tile.getString("title");
                    } catch (JSONException e) {

                    }
                    String tileTitle1 = null;
                    try {
                        tileTitle1 = tile.getString("pTag");
                    } catch (JSONException e) {

                    }
                    String tileTitle2 = null;
                    try {
                        tileTitle2 = tile.getString("pTag2");
                    } catch (JSONException e) {

                    }
                    String tileTitle3 = null;
                    try {
                        tileTitle3 = tile.getString("pTag3");
                    } catch (JSONException e) {

                    }

                    // A tile without an "action" keeps "", which no action below matches.
                    String action = "";
                    try {
                        // getString throws when action is missing, which leaves "" in place, so
                        // the equals checks below never see null.
                        action = tile.getString("action");
                    } catch (JSONException e) {

                    }
                    if (action != null && action.equals("WEATHER")) {
                        if (VersionSettings.sharedInstance(getApplicationContext())
                                           .getPreferredTemperatureScale()
                                           .equals(Enums.Temperature.Celcius)) {
                            // With Celsius chosen, the integer maximum is shown as is. For
                            // example, 21 gives "21°C".
                            int maxC = Utils.getIntFromJSON(tile, "maxC", -99);
                            if (maxC > -99) {
                                tileTitle2 = maxC + "\u00B0C";
                            }
                        } else {
                            int maxC = Utils.getIntFromJSON(tile, "maxC", -99);
                            if (maxC > -99) {
                                // Fahrenheit uses integer maths, which truncates: 21 °C gives 21 ×
                                // 9 = 189, / 5 = 37, + 32 = 69 °F, where the exact value is 69.8.
                                int maxF = (maxC * 9 / 5) + 32;
                                tileTitle2 = maxF + "\u00B0F";
                            }
                        }
                        String cityName = Utils.getStringFromJSON(tile, "cityName", "");
                        tileTitle1 = cityName;

                        String bottomDesc = Utils.getStringFromJSON(tile, "windDesc", "");
                        if (bottomDesc.length() == 0) {
                            bottomDesc = Utils.getStringFromJSON(tile, "displayDesc", "");
                        }
                        tileTitle3 = bottomDesc;
                    }
                    String imageName = null;
                    try {
                        imageName = tile.getString("image");
                    } catch (JSONException e) {

                    }
                    // Without an image field, the promo icon key matching the image idiom is used:
                    // pIcon, pIcon_2x or pIcon_3x.
                    if (imageName == null) {
                        String promoiconKey = "pIcon";

                        String idiom = Utils.getIdiomForImages();
                        if (idiom.equals("@2x")) {
                            promoiconKey = "pIcon_2x";
                        } else if (idiom.equals("@3x")) {
                            promoiconKey = "pIcon_3x";
                        }

                        try {
                            imageName = tile.getString(promoiconKey);
                        } catch (JSONException e) {

                        }
                    }

                    // Image flags default to shared, not a full path, and local only, unless the
                    // tile sets them.
                    boolean imageIsShared = Utils.getBoolFromJSON(tile,
                                                                  "imageIsShared",
                                                                  true);
                    boolean imageIsFullPath = Utils.getBoolFromJSON(tile,
                                                                    "imageIsFullPath",
                                                                    false);
                    boolean imageIsLocalOnly = Utils.getBoolFromJSON(tile,
                                                                     "imageIsLocalOnly",
                                                                     true);
                    boolean okToTintIcon = Utils.getBoolFromJSON(tile, "okToTintIcon", true);
                    // With the static check-in image setting on, check-in tiles use the local
                    // check_in_tile image whatever the tile sends.
                    if (action.equals("CHECK_IN")
                            && VersionSettings.sharedInstance(getApplicationContext())
                                              .isUseStaticCheckinImage()) {
                        imageName = "check_in_tile";
                        imageIsShared = false;
                        imageIsFullPath = false;
                        imageIsLocalOnly = true;
                    }
                    // imageIsLocalOnly is forced false for these actions, overriding the tile.
                    if (action.equals("AGENCY_GUIDE") || action.equals("TRAVEL_GUIDE")
                            || action.equals("PROMO")) {
                        imageIsLocalOnly = false;
                    }
                    // size defaults to 1. Any size below 2 gives a 1x tile, and 2 or more gives a
                    // 2x tile.
                    int tileSize = 1;
                    try {
                        tileSize = tile.getInt("size");
                    } catch (JSONException e) {

                    }

                    // For brand 11 with sub-brand 0, every tile is forced to size 2.
                    if (VersionConstants.sharedinstance().brand() == 11
                            && VersionConstants.sharedinstance().subBrand() == 0) {
                        tileSize = 2;
                    }

                    // A tile with no text at all is dropped.
                    if (tileTitle != null || tileTitle1 != null || tileTitle2 != null
                            || tileTitle3 != null) {
                        ManticTile manticTile = null;

                        if (tileSize < 2) {
                            manticTile = new ManticTile1x(getApplicationContext());
                        } else {
                            manticTile = new ManticTile2x(getApplicationContext());
                        }

                        // The tile receives this activity, its action as type, and its JSON.
                        manticTile.setActivity(this);

                        manticTile.setType(action);
                        manticTile.setJson(tile);

                        manticTile.setSingleText(tileTitle);
                        manticTile.setText1(tileTitle1);
                        manticTile.setText2(tileTitle2);
                        manticTile.setText3(tileTitle3);

                        if (imageName != null) {

                            manticTile
                                    .setImageName(imageName, imageIsShared, imageIsFullPath, imageIsLocalOnly);
                            // Tint applies only when okToTintIcon is set and the action is not
                            // AGENCY_GUIDE, TRAVEL_GUIDE or PROMO. A CHECK_IN tile is tinted only
                            // when the static image setting is on. Brand 12 passes 1 to
                            // setUseTintColor and others pass 2, while untinted tiles pass 0.
                            // Tiles without an image get no tint call.
                            if (okToTintIcon
                                    && !action.equals("AGENCY_GUIDE")
                                    && !action.equals("TRAVEL_GUIDE")
                                    && !action.equals("PROMO")
                                    && (!action.equals("CHECK_IN")
                                            || VersionSettings.sharedInstance(getApplicationContext())
                                                              .isUseStaticCheckinImage())) {
                                if (VersionConstants.sharedinstance().brand() == 12) {
                                    manticTile.setUseTintColor(1);
                                } else {
                                    manticTile.setUseTintColor(2);
                                }
                            } else {
                                manticTile.setUseTintColor(0);
                            }
                        }

                        // Actions match case-insensitively here, while the checks above in this
                        // method compare case-sensitively.
                        OnClickListener listener = getOnClickListenerForAction(action);

                        if (listener != null) {
                            manticTile.setListener(listener);
                        }

                        // REPORT_LOCATION and CUSTOM_URL tiles are kept only when
                        // canUseGooglemaps() is true, and every other tile is kept. && binds
                        // before ||, so a PROMO tile, for example, passes regardless.
                        if (!action.equals("REPORT_LOCATION") && !action.equals("CUSTOM_URL")
                                || VersionSettings.canUseGooglemaps()) {
                            manticTiles.add(manticTile);
                        }

                    }
                }

            }

        }

        if (manticTiles != null && !manticTiles.isEmpty()) {

            // Places tiles left to right in two columns. A 2x tile spans both columns and starts a
            // new row when the current one is half full. For example, sizes 1, 2, 1, 1 place the
            // first tile at row 0 column 0, the 2x tile on row 1 across both columns, and the last
            // two together on row 2.
            int col = 0;
            int row = 0;

            GridLayout layout = new GridLayout(getApplicationContext());
            layout.setUseDefaultMargins(false);
            layout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

            // Two columns, which the col > 1 wrap below relies on.
            layout.setColumnCount(2);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);
            GridLayout.LayoutParams gParams = new GridLayout.LayoutParams(params);
            gParams.setMargins(0, 0, 0, 0);
            layout.setLayoutParams(gParams);

            for (ManticTile mt : manticTiles) {

                if (mt.getSize() > 1) {
                    if (col > 0) {
                        col = 0;
                        row++;
                    }
                }

                mt.applyValues();

                // The row spec covers one row, and the column spec spans the tile's size in
                // columns, 1 or 2.
                Spec rowSpec = GridLayout.spec(row);
                Spec colSpec = GridLayout.spec(col, mt.getSize());
                GridLayout.LayoutParams gLP = new GridLayout.LayoutParams(rowSpec, colSpec);

                layout.addView(mt, gLP);
                layout.setLayoutParams(gParams);
                // A size-1 tile moves one column, and anything larger moves two, which forces a
                // wrap.
                if (mt.getSize() == 1) {
                    col++;
                } else {
                    col += 2;
                }
                if (col > 1) {
                    col = 0;
                    row++;
                }

            }

            // Created lazily by the first call, which is page 0's.
            if (gridLayouts == null) {
                gridLayouts = new ArrayList<GridLayout>();
            }
            // Inserted at the page's index. When pages are built in order, that index equals the
            // current size, so this appends.
            gridLayouts.add(which, layout);
            // Only page 0's grid starts visible, matching the first dot that configureElements
            // highlights.
            if (which > 0) {
                layout.setVisibility(View.GONE);
            }

            // Only non-null grids enter verticalScrollInner, so its child positions can differ
            // from page numbers. The list, not the view, is the page-indexed record.
            verticalScrollInner.addView(gridLayouts.get(which));

        } else {
            if (gridLayouts == null) {
                gridLayouts = new ArrayList<GridLayout>();
            }
            // A page without tiles still takes its slot as null, so later pages keep matching
            // indices. revealTiles shows grid 0 for such a page.
            gridLayouts.add(which, null);
        }
    }

    /**
     * Shows the grid of page which and hides every other grid. An index outside the list does
     * nothing. When page which has no grid, page 0's grid is shown instead, if it exists. For
     * example, with grids A, null, C, revealTiles(1) hides A and C, then shows A.
     */
    private void revealTiles(int which) {
        if (which < 0 || which >= gridLayouts.size()) {
            return;
        }
        boolean isNull = false;
        for (int i = 0; i < gridLayouts.size(); i++) {
            GridLayout grid = null;
            try {
                grid = gridLayouts.get(i);
            } catch (Exception e) {
            }
            if (grid != null) {
                if (i == which) {
                    grid.setVisibility(View.VISIBLE);
                } else {

                    grid.setVisibility(View.GONE);
                }

            } else {
                if (i == which) {
                    isNull = true;

                }
            }
        }
        // The fallback runs after the loop, so grid 0 ends up visible even though the loop hid it.
        if (isNull) {
            GridLayout grid = null;
            try {
                grid = gridLayouts.get(0);
            } catch (Exception e) {
            }
            if (grid != null) {
                grid.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Direction of the last airport tile tapped. airportListener sets it before any load, and
     * airportHandler and goToAirportGuide read it later, so a tap has to come first.
     */
    private String      selectedDirection;
    /**
     * Terminal of the last airport tile tapped. It is -1 until then, and also when the tile has no
     * "ti" field.
     */
    private long        selectedTerminalId   = -1;

    /**
     * Receives the result of DataManagerLoadAirport. A no-results reply falls back to the copy
     * AppController stores for the same terminal and direction, looked up with the flag false. If
     * that copy exists, the guide opens with a saved-data notice; if not, the can't-connect
     * message shows. Any other non-error message opens the guide directly.
     */
    private final Handler airportHandler     = new Handler() {
                                                 @Override
                                                 public void handleMessage(Message msg) {
                                                     stopProgress(TAG);
                                                     if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
                                                         Utils.displayErrorMessage(ActivityTripSummary.this,
                                                                                   msg.getData().getString("error"));
                                                     } else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
                                                         Utils.displayCantConnectMessage(ActivityTripSummary.this);
                                                     } else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
                                                         // Get local copy
                                                         JSONObject airportJSON = AppController.sharedInstance()
                                                                                               .airportJSON(selectedTerminalId,
                                                                                                            selectedDirection,
                                                                                                            false);
                                                         if (airportJSON == null) {
                                                             Utils.displayCantConnectMessage(ActivityTripSummary.this);
                                                         } else {
                                                             // The notice text goes to the guide screen as its
                                                             // msg extra.
                                                             String amsg = getString(R.string.alert_Cant_connect_saved_data);
                                                             goToAirportGuide(amsg);
                                                         }
                                                     } else {
                                                         goToAirportGuide(null);
                                                     }

                                                 }

                                             };

    /**
     * Airport guide tile. direction defaults to "departures" and terminal to -1. A copy found with
     * the flag true opens the guide at once. Otherwise DataManagerLoadAirport fetches it, and
     * airportHandler continues. The selection is stored in fields first because the handler runs
     * later and reads only those fields.
     */
    OnClickListener                         airportListener          = new View.OnClickListener() {
                                                                         public void onClick(View v) {
                                                                             if (v.getClass().equals(ManticClickableLayout.class)) {
                                                                                 ManticClickableLayout mcl = (ManticClickableLayout) v;
                                                                                 JSONObject tileJSON = mcl.getJson();
                                                                                 if (tileJSON != null) {

                                                                                     String direction = Utils.getStringFromJSON(tileJSON,
                                                                                                                                "direction",
                                                                                                                                "departures");
                                                                                     selectedDirection = direction;

                                                                                     long terminalId = Utils.getLongFromJSON(tileJSON,
                                                                                                                             "ti",
                                                                                                                             -1);

                                                                                     selectedTerminalId = terminalId;
                                                                                     // Looks up a stored copy for this terminal and
                                                                                     // direction before any load is started.
                                                                                     JSONObject airportJSON = AppController
                                                                                             .sharedInstance()
                                                                                             .airportJSON(terminalId,
                                                                                                          direction,
                                                                                                          true);
                                                                                     if (airportJSON == null) {
                                                                                         DataManagerLoadAirport dmla = new DataManagerLoadAirport(ActivityTripSummary.this,
                                                                                                                                                  airportHandler,
                                                                                                                                                  getApplicationContext(),
                                                                                                                                                  terminalId,
                                                                                                                                                  direction);
                                                                                         dmla.start();
                                                                                     } else {
                                                                                         goToAirportGuide(null);
                                                                                     }

                                                                                 }
                                                                             }

                                                                         }

                                                                     };

    /**
     * Opens the airport guide for the stored terminal and direction. msg, when given, is added as
     * the msg extra.
     */
    private void goToAirportGuide(String msg) {
        Intent nextScreen = new Intent(ActivityTripSummary.this, ActivityAirport1.class);
        nextScreen.putExtra("terminalId", selectedTerminalId);
        nextScreen.putExtra("direction", selectedDirection);
        if (msg != null) {
            nextScreen.putExtra("msg", msg);
        }
        startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
    };

    /**
     * Inflates this screen's menu, which includes the refresh action, then calls the base class.
     * Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.trip_summary_menu, menu);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Handles refresh here, and passes every other item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Reloads the trip through DataManagerGetTrip, passing the id as text. tripHandler restarts
     * the screen on success and stops progress on any other message.
     */
    private void refresh() {
        startProgress(TAG);
        DataManagerGetTrip dmGetTrip = new DataManagerGetTrip(this,
                                                              tripHandler,
                                                              getApplicationContext(),
                                                              tripId + "");

        dmGetTrip.start();
    }
}
