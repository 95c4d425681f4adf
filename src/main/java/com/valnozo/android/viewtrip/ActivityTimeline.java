/*
 * Shows a trip's itinerary as a vertical timeline and links each entry to the device calendar.
 * onCreate loads the trip JSON and keeps its itinerary segments, then configureElements calls
 * populateList to build two index-aligned lists: row maps for the adapter, and calendar data for
 * each row (null for trip-gap rows). While building rows, populateList looks for a matching
 * calendar event to choose a plus, tick or refresh button. Row taps, calendar buttons, the options
 * menu and the long-press menu all index both lists by adapter position, so any removal must hit
 * both at the same index.
 */
package com.valnozo.android.viewtrip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTimeline extends ManticActivity {

   private static final String TAG = "ActivityTimeline";
	
	/**
	 * Trip JSON loaded in onCreate; only its itinerary.segments array is used after that.
	 */
	private JSONObject json;
	/**
	 * Raw segment array that populateList turns into rows and showIt searches by id; it stays null
	 * when the JSON, the itinerary or the array is missing, and the timeline is then empty.
	 */
	JSONArray segments;
	
	/**
	 * One map per visible row, holding the adapter's display keys plus hidden keys (id, url, type,
	 * aType, canDelete, itineraryItemId) that click and menu handlers read by position.
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Runs parallel to list at the same index: calendar data for segment rows, null for trip-gap
	 * rows. addOrUpdateCalendar writes "exists" and "cal_Events_ID" back into these maps after an
	 * insert.
	 */
	private ArrayList<HashMap<String, Object>> list2;

   /**
    * Overwritten in populateList by the id that getCalendarId returns, which can be null; used as
    * CALENDAR_ID on insert.
    */
   private String calendar_id = "1";
   
   /**
    * Overwritten together with calendar_id; used as EVENT_TIMEZONE on insert.
    */
   private String calendar_tz = TimeZone.getDefault().getID();

	private ManticListView listView;
	/**
	 * Set true in populateList when any segment row has no matching event or a moved one;
	 * populateList only ever sets it to true.
	 */
	private boolean canAddToCalendar = false;
   /**
    * Copied from canAddToCalendar and applied to addItem from configureElements,
    * onCreateOptionsMenu and onPrepareOptionsMenu, because the menu can be created before or after
    * the list is built.
    */
   private boolean addItemEnabled = false;
   
	/**
	 * First item of the timeline menu, captured in onCreateOptionsMenu; null until then, hence the
	 * null checks.
	 */
	private MenuItem addItem;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

      mTitle = getString(R.string.title_Timeline);
      
      theme = VersionTheme.currentTheme(getApplicationContext());
       
		setContentView(R.layout.activity_timeline);
      
      instantiateNavElements();
      
      // An optional "msg" extra from the caller is shown once as the screen opens.
      String msg = getIntent().getStringExtra("msg");
      if (msg != null) {
         Utils.displayMessage(this, null, msg);
      }
		
		// In offline mode the trip JSON comes through the temp store under "jsonKey" and is
		// removed when the screen is done (onDestroy), so a recreated screen reads it again.
		if (AppController.sharedInstance().offlineMode()) {
			String jsonKey = getIntent().getStringExtra("jsonKey");
			if (jsonKey != null) {
				json = AppController.sharedInstance().getTempJSON(jsonKey);
			}
		} else {
			// Online, the cached trip for the current trip ID is used instead of a temp-store key.
			json = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);
		}
		if (json != null) {
			JSONObject itinerary = Utils.getObjectFromJSON(json, "itinerary");
			if (itinerary != null) {
				segments = Utils.getArrayFromJSON(itinerary, "segments");
				if (segments != null) {
					if (segments.length() == 0) {
					}
				}
			}
		}

		// The JSON must be loaded first, because configureElements builds the rows from segments,
		// and findElements must run first because configureElements uses listView.
		findElements();
		configureElements(false);
		this.applyTheme();
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Stops this screen's progress indicator so it does not stay up after the screen leaves
        // view.
        if (this.progressIndicator != null) {
            this.stopProgress("ActivityTimeline");
        }
    }
    
    /**
     * Find all the UI elements in the activity layout.
     */
    protected void findElements() {
        
        // configureElements dereferences this, so the layout must contain a ManticListView with
        // this id.
        listView = (ManticListView) this.findViewById(R.id.listView);

        super.findElements();
        
    }

    /**
     * Configure the UI elements in the activity.
     */
    protected void configureElements(boolean isIntro) {
        
        super.configureElements(isIntro);
        
        listView.setDividerColor(theme.getSeparatorColor());
        listView.setBGColor(getResources().getColor(R.color.transparent));
        listView.setTheme(theme, true);
        listView.setResizeToFullHeight(false);
        
        // Rebuilds both list and list2 and may set canAddToCalendar, which the check below reads.
        this.list = this.populateList();

		// The key and view-id arrays pair up by index: image to iconView, line to line, titleText,
		// detailText and dateText to their text views, changableBackground to fakeForBackground,
		// and calendarButton to calendarButton.
		ManticAdapterForTimeline listAA = new ManticAdapterForTimeline(this.getApplicationContext(), this.list,
				R.layout.listrow_timeline,
				new String[] { "image", "line", "titleText", "detailText", "dateText", "changableBackground", 
                  "calendarButton" },
				new int[] { R.id.iconView, R.id.line, R.id.titleText, R.id.detailText, R.id.dateText, R.id.fakeForBackground, 
                  R.id.calendarButton }, this, listView, theme);

		listAA.setIconTintColor(1);
        listAA.setIconTintColorFaded(3);
		listView.setAdapter(listAA);
		listView.setOnItemClickListener(listViewListener);
		// Enables long press on rows, which onCreateContextMenu turns into View and Delete
		// options.
		registerForContextMenu(listView);

		// if at least one entry can be added to the calendar then make the
		// addItem enabled.
		if (canAddToCalendar)
			addItemEnabled = true;
		// If the options menu does not exist yet, onCreateOptionsMenu applies addItemEnabled when
		// it is created.
		if (addItem != null) {
			addItem.setEnabled(addItemEnabled);
		}

    }
    
    /**
     * Styles the screen using the current theme
     */
    private void applyTheme() {
        
        if (theme != null) {
            
            
        }

    }

	/**
	 * OnClickListener for the list view.
	 */
	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// A click that reports the calendar button's view does not open the detail screen.
			if (view.getId() != R.id.calendarButton) {

				// The position indexes list directly; it is the same list object handed to the
				// adapter, so positions line up.
				HashMap<String, String> map = list.get(position);

				if (map != null) {
					showIt(map);
				}
			}
		}
	};

	/**
	 * Picks a destination in priority order: a "url" opens a web screen, a "page" navigates within
	 * the app, and an "itineraryItemId" opens segment detail. populateList puts url only on
	 * trip-gap rows and itineraryItemId only on segment rows whose id is above -1, so a trip gap
	 * without a url does nothing.
	 */
	private void showIt(HashMap<String, String> map) {

		String url = map.get("url");
		String page = map.get("page");
		String type = map.get("type");
		String idString = map.get("itineraryItemId");
		if (url != null) {
			Intent nextScreen = new Intent(this, ActivityURL.class);
			nextScreen.putExtra("url", url);
			String titleText = map.get("titleText");
			if (titleText != null) {
				nextScreen.putExtra("title", titleText);
			}
			startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
		} else if (page != null) {
			navigateTo(page);
		} else if (idString != null) {
			// A string that fails to parse leaves -1, while the search below defaults a missing
			// segment id to -2, so a bad string and an id-less segment never match each other.
			long idLong = -1;
			try {
				idLong = Long.parseLong(idString);
			} catch (NumberFormatException e) {
			}

			JSONObject segment = null;
			// Linear search; the first segment with the same id wins.
			for (int s = 0; s < segments.length(); s++) {
				JSONObject aSegment = null;
				try {
					aSegment = segments.getJSONObject(s);
				} catch (JSONException e) {
				}
				if (aSegment != null) {
					long segmentId = Utils.getLongFromJSON(aSegment, "id", -2);
					if (segmentId == idLong) {
						segment = aSegment;
						break;
					}
				}
			}

			if (segment != null) {

				// "type" is the segment type that populateList stored on the row.
				if (type.equals("flight")) {
					Intent nextScreen = new Intent(this, ActivityFlight.class);
					// The segment is handed over through the app-wide temp store under a random
					// numeric key, and ActivityFlight reads it back by that key. For example,
					// Math.random() = 0.1234567 gives the key "1234567".
					String jsonKey = "" + Math.round(Math.random() * 10000000);
					AppController.sharedInstance().setTempJSON(jsonKey, segment);
					nextScreen.putExtra("jsonKey", jsonKey);
					startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
				} else {
					// Other segment types open generic detail: HTML built from the segment, titled
					// with the type's display name in sentence case.
					Intent nextScreen = new Intent(this, ActivityHTML.class);
					nextScreen.putExtra("title",
							Utils.toSentenceCase(AppStrings.presentablenameForItineraryItemType(type, this.getApplicationContext())));
					String html = Utils.buildItineraryItemHTML(segment, theme);
					nextScreen.putExtra("html", html);

					JSONArray subItems = Utils.getArrayFromJSON(segment, "itinerarySubItems");

					Double latitude = null;
					Double longitude = null;
					String mapName = null;
					if (subItems != null) {
						if (subItems != null) {
							// Scans sub-items for the subTypes Latitude, Longitude and name,
							// ignoring case; a later match overwrites an earlier one until all
							// three are found and the loop stops.
							for (int si = 0; si < subItems.length(); si++) {
								JSONObject subItem = null;
								try {
									subItem = subItems.getJSONObject(si);
								} catch (JSONException e) {
								}
								if (subItem != null) {
									if (Utils.getStringFromJSON(subItem, "subType", "").equalsIgnoreCase("Latitude")) {
										String latString = Utils.getStringFromJSON(subItem, "value", null);
										if (latString != null) {
											try {
												latitude = new Double(latString);
											} catch (java.lang.NumberFormatException e) {
												// An unparseable coordinate is logged and stays
												// null, so no map extras are sent.
												Utils.error(TAG, "can't get Double from " + latString, e);
											}
										}
									} else if (Utils.getStringFromJSON(subItem, "subType", "").equalsIgnoreCase("Longitude")) {
										String longString = Utils.getStringFromJSON(subItem, "value", null);
										if (longString != null) {
											try {
												longitude = new Double(longString);
											} catch (java.lang.NumberFormatException e) {
												Utils.error(TAG, "can't get Double from " + longString, e);
											}
										}
									} else if (Utils.getStringFromJSON(subItem, "subType", "").equalsIgnoreCase("name")) {
										mapName = Utils.getStringFromJSON(subItem, "value", null);
									}
									if ((latitude != null) && (longitude != null) && (mapName != null)) {
										break;
									}
								}
							}
						}

						// Map extras are added only when both coordinates parsed; mapName may
						// still be null.
						if ((latitude != null) && (longitude != null)) {
							nextScreen.putExtra("latitude", latitude);
							nextScreen.putExtra("longitude", longitude);
							nextScreen.putExtra("mapName", mapName);
							nextScreen.putExtra("type", type);
						}

					}
					startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
				}
			}
		}
	}

   /**
    * Builds the adapter rows and the parallel calendar data from segments. Each non-TripGap
    * segment becomes one row, and its calendar state comes from a query of calendar events near
    * its start time. A TripGap segment adds at most one row, and only online when the trip-gap
    * setting is above zero. Returns list, which is also stored in the field.
    */
   private ArrayList<HashMap<String, String>> populateList() {

      // The calendar id and time zone are read once per build and later used for inserts.
      String[] ids = this.getCalendarId();

      calendar_id = ids[0];
      calendar_tz = ids[1];

      // Both lists are replaced, so list2 indexes always match the list the adapter receives.
      list = new ArrayList<HashMap<String, String>>();
      list2 = new ArrayList<HashMap<String, Object>>();

		// Counts rows added so far; only the first row gets the top line segment.
		int positionInList = 0;

		if (segments != null && segments.length() > 0) {
			for (int c = 0; c < segments.length(); c++) {

				JSONObject segment = null;
				try {
					segment = segments.getJSONObject(c);
				} catch (JSONException e) {
				}

				if (segment != null) {
					String type = Utils.getStringFromJSON(segment, "type", null);
					if (type != null && !type.startsWith("TripGap")) {

						HashMap<String, String> map = new HashMap<String, String>();
						HashMap<String, Object> dataMap = new HashMap<String, Object>();

						// The icon key is "icon_" plus the type, e.g. "icon_flight".
						map.put("image", "icon_" + type);

						// Only entries the user created can be deleted; a missing createdBy counts
						// as SYSTEM.
						String createdBy = Utils.getStringFromJSON(segment, "createdBy", "SYSTEM");
						if (createdBy.equalsIgnoreCase("USER")) {
							map.put("canDelete", "true");
						} else {
							map.put("canDelete", "false");
						}

						// Stored as a Long in dataMap, which addOrUpdateCalendar casts back, and
						// as text in map, which the delete request sends.
						long id = (long) Utils.getIntFromJSON(segment, "id", -1);
						dataMap.put("id", id);
						map.put("id", "" + id);

						if (type.equals("flight")) {
							JSONObject flightObject = Utils.getObjectFromJSON(segment, "flight");
							if (flightObject != null) {
								long flightId = Utils.getLongFromJSON(flightObject, "id", -1);
								map.put("flightId", "" + flightId);
							}
						}

						String title = Utils.getStringFromJSON(segment, "value", "");

						// Both default to -1 when absent; an end of -1 later makes an all-day
						// event.
						long timestamp = Utils.getLongFromJSON(segment, "timestamp", -1);
                  long end_timestamp = Utils.getLongFromJSON(segment, "end_timestamp", -1);

						boolean calendarEventExists = false;

						// Query for existing event
						// Run query
                  Cursor cursor = null;
						ContentResolver cr = getContentResolver();
						Uri uri;
						String selection = "";

						long eventId = -1;
						long eventStart = -1;
						String aTitle = "";

                  int deleted = -1;
						boolean hasChanged = false;

						uri = Events.CONTENT_URI;

						// The window is ONE_DAY_MS (24 h) either side of the segment start. A timestamp of
						// 1,000,000,000,000 searches DTSTART strictly between 999,913,600,000 and
						// 1,000,086,400,000.
						long dayBefore = timestamp - Constants.ONE_DAY_MS;
						long dayAfter = timestamp + Constants.ONE_DAY_MS;

						// Plain numeric selection with no arguments; it matches events in any
						// calendar on the device.
						selection = Events.DTSTART + " > " + dayBefore + " AND " + Events.DTSTART + " < " + dayAfter;

						cursor = cr.query(uri, new String[] { Events._ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.DELETED },
								selection, null, null);
						// Walks rows until the first non-deleted event whose title contains the
						// segment title.
						if (cursor != null && cursor.getCount() != 0) {

							int columnNumber = -1;

							cursor.moveToFirst();

							boolean finished = false;
							while (!finished && !cursor.isAfterLast()) {

								columnNumber = cursor.getColumnIndex(Events._ID);
								int titleColNo = cursor.getColumnIndex(Events.TITLE);
								int dStartColNo = cursor.getColumnIndex(Events.DTSTART);
								int dEndColNo = cursor.getColumnIndex(Events.DTEND);
								int deletedNo = cursor.getColumnIndex(Events.DELETED);

								// Reads only when the id column index is valid for this cursor.
								if (columnNumber > -1 && columnNumber < cursor.getColumnCount()) {
									eventId = cursor.getLong(columnNumber);
									Utils.info(TAG, "eventId (Events._ID) = " + eventId);
									eventStart = cursor.getLong(dStartColNo);
									Utils.info(TAG, "eventStart (Events.DTSTART) = " + eventStart);
                           cursor.getLong(dEndColNo);
                           deleted = cursor.getInt(deletedNo);
									Utils.debug(TAG, "deleted = " + deleted);
                           aTitle = cursor.getString(titleColNo);
									Utils.info(TAG, "aTitle (Events.TITLE) = " + aTitle);
									if (deleted == 0) {
										// An event matches when its title contains the segment
										// title. Events created here start with the segment title,
										// so they match later. An empty title matches the first
										// non-deleted event in the window that has a title.
										if (aTitle != null && aTitle.indexOf(title) > -1) {
											Utils.debug(TAG, "calendar entry exists for " + id + " " + eventId + " aTitle = " + aTitle + " and title = " + title + " and dtstart = " + eventStart + " and timestamp = " + timestamp);
                              // Exact millisecond comparison: any difference in start time
                              // switches the button to refresh.
                              if (eventStart != timestamp) {
                                 hasChanged = true;
												Utils.debug(TAG, "timestamp has changed");
                              }
										finished = true;
                                 calendarEventExists = true;
									// Kept so that addOrUpdateCalendar can update this exact
									// event.
									dataMap.put("cal_Events_ID", new Long(eventId));
									}
									}
								}

								cursor.moveToNext();
							}
						}

						// end query

                  if (cursor != null) {
                     // Closed once per segment, after the loop, whether or not a match was found.
                     cursor.close();
                  }

                  dataMap.put("exists", new Boolean(calendarEventExists));

                  // Button choice: an existing event that moved gives refresh, an existing
                  // unchanged event gives tick, no event gives plus. Refresh and plus both make
                  // the add-all menu item available.
                  if (calendarEventExists) {

                     if (hasChanged) {
                        // The event exists but its time has changed, so make the button a refresh button so the user can update it
                        map.put("calendarButton", "refresh");
                        canAddToCalendar = true;
                     } else {
                        // The event exists and the date has not changed so we need a tick
                        map.put("calendarButton", "tick");
                     }
                     
                  } else { 
                     // If no event exists then we need a plus button to add to the calendar
                     map.put("calendarButton", "plus");
                     
                  	canAddToCalendar = true;
                  }

						map.put("titleText", title);
						dataMap.put("title", title);
						dataMap.put("start", new Long(timestamp));
						// Boxed as a Long by autoboxing; -1 means no end time.
						dataMap.put("end", end_timestamp);

						String cityName = Utils.getStringFromJSON(segment, "cityName", "");
						dataMap.put("cityName", cityName);

						String dateUni = Utils.getStringFromJSON(segment, "dateUni", "");

						// Booking reference for the detail line: the segment's own value first,
						// then the flight object's for flights, otherwise the sub-item with
						// subType_plain "reference". That loop does not break, so the last such
						// sub-item wins.
						String bookingRef = Utils.getStringFromJSON(segment, "bookingRef", "");
						if (bookingRef.length() == 0 && type.equals("flight")) {
							JSONObject flightObject = Utils.getObjectFromJSON(segment, "flight");
							if (flightObject != null) {
								bookingRef = Utils.getStringFromJSON(flightObject, "bookingRef", "");
							}
						} else if (bookingRef.length() == 0) {
							// Go through sub items
							JSONArray subItems = Utils.getArrayFromJSON(segment, "itinerarySubItems");
							if (subItems != null) {
								if (subItems.length() > 0) {
									for (int s = 0; s < subItems.length(); s++) {
										try {
											JSONObject subItem = subItems.getJSONObject(s);
											if (subItem != null) {
												String subType = Utils.getStringFromJSON(subItem, "subType_plain", "");
												if (subType.equals("reference")) {
													bookingRef = Utils.getStringFromJSON(subItem, "value", "");
												}
											}
										} catch (JSONException e1) {
										}
									}
								}
							}

						}

						map.put("detailText", bookingRef);

						int hr = Utils.getIntFromJSON(segment, "hr", -1);
						int min = Utils.getIntFromJSON(segment, "min", -1);
						String timeString = Utils.timeString(hr, min, true, true, VersionSettings.sharedInstance(this
								.getApplicationContext()).isUsesAMPM());

						// The same "dateUni time" string is shown as the row date and later
						// written into the calendar title and description.
						dataMap.put("localTime", dateUni + " " + timeString);

						map.put("dateText", dateUni + " " + timeString);
						map.put("type", "type");

						// The first row gets the top-ended line and later rows a full line; the
						// last row is fixed after the loop.
						if (positionInList == 0) {
							map.put("line", "timeline_line_top");
						} else {
							map.put("line", "timeline_line_full");
						}

						// The same id is read again as a long; only ids above -1 are stored, so
						// showIt does nothing for rows without one.
						long itineraryItemId = Utils.getLongFromJSON(segment, "id", -1);
						if (itineraryItemId > -1) {
							map.put("itineraryItemId", "" + itineraryItemId);
						}

						map.put("changableBackground", "timeline_block");

						// The segment type replaces the earlier value under "type"; showIt and
						// onContextItemSelected read it.
						map.put("type", type);

						list.add(map);

						list2.add(dataMap);

						positionInList++;

					} else if (type != null && type.startsWith("TripGap") && !AppController.sharedInstance().offlineMode() && VersionSettings.sharedInstance(this.getApplicationContext()).getShowTripGaps() > 0) {
						JSONArray types = Utils.getArrayFromJSON(segment, "types");
						if (types != null) {
							for (int i = 0; i < types.length(); i++) {
								JSONObject thisType = null;
								try {
									thisType = types.getJSONObject(i);
								} catch (JSONException e) {
								}
								if (thisType != null) {
									String aType = Utils.getStringFromJSON(thisType, "type", null);
									if (aType != null) {
										String ignoreTypes = AppController.sharedInstance().ignoreTGs();
										// indexOf is a substring test, so a subtype appearing
										// anywhere in the ignore string is skipped. The break
										// below means each trip gap shows only its first subtype
										// that is not ignored.
										if (ignoreTypes.indexOf(aType) == -1) {
											HashMap<String, String> map = new HashMap<String, String>();

											map.put("canDelete", "true");

											// "none" hides the calendar button, and the null added
											// to list2 makes the calendar actions skip this row.
											map.put("calendarButton", "none");

											map.put("image", "tripgap_" + aType);
											map.put("type", type);

											map.put("aType", aType);

											String longString = Utils.getStringFromJSON(thisType, "longString", "");
											map.put("titleText", longString);

											String extraString = Utils.getStringFromJSON(thisType, "extraString", "");
											map.put("detailText", extraString);

											map.put("dateText", "Still to do?");

											if (positionInList == 0) {
												map.put("line", "timeline_line_top");
											} else {
												map.put("line", "timeline_line_full");
											}

											map.put("changableBackground", "timeline_block_tripgap");

											String url = Utils.getStringFromJSON(thisType, "url", null);
											// The url may be null; the row then has neither url
											// nor itineraryItemId, so tapping it opens nothing.
											map.put("url", url);

											list.add(map);
											// The null placeholder keeps list2 aligned index for
											// index with list.
											list2.add(null);

											positionInList++;

											break;
										}
									}
								}
							}
						}
					}
				}
			}

			// The bottom line goes only on the last of two or more rows; a single row keeps its
			// top line.
			if (list.size() > 1) {
				HashMap<String, String> map = list.get(list.size() - 1);
				map.put("line", "timeline_line_bottom");
			}

		}

		return list;
	}

	/*
	 * Handles the add to calendar button being pressed and checks if the item has already been added to the calendar or needs to be
	 * added.
	 */
   public void calendarButtonPressed(int pos, ImageView iv) {
      
      // Trip-gap rows hold null here, so their presses are ignored.
      if (list2.get(pos) != null) {
         
         // One affected row means success; the icon switches to the tick drawable without
         // rebuilding the list.
         int rows = addOrUpdateCalendar(pos);
         if (rows > 0) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.button_calendartick));
				Utils.displayMessage(this, getString(R.string.alert_title_Success), getString(R.string.calendar_Added_single));
         } else {
				Utils.displayMessage(this, getString(R.string.alert_title_Error), getString(R.string.calendar_Failed));
         }
         
      }

   }

   /**
    * Writes the row's segment to the calendar and returns the affected row count: the update count
    * for an existing event, 1 for a successful insert, and 0 for trip-gap rows, a null insert
    * result or any exception during insert.
    */
   public int addOrUpdateCalendar(int pos) {
      
      if (list2.get(pos) != null) {

         HashMap<String, Object> dataMap = list2.get(pos);

         Long start = (Long) dataMap.get("start");
         Long end = (Long) dataMap.get("end");
         Long segmentId = (Long) dataMap.get("id");
         Long calEventsId = (Long) dataMap.get("cal_Events_ID");
         String title = (String) dataMap.get("title");
         String cityName = (String) dataMap.get("cityName");
         String localTime = (String) dataMap.get("localTime");

         Boolean exists = (Boolean) dataMap.get("exists");
         // A map without the flag is treated as having no event yet.
         if (exists == null) {
            exists = new Boolean(false);
         }
         
         if (exists) {

				ContentResolver cr = getContentResolver();
				ContentValues values = new ContentValues();
				values.put(Events.DTSTART, start);
				// A missing end (-1) turns the event into an all-day event instead of setting
				// DTEND.
				if (end > -1) {
					values.put(Events.DTEND, end);
				} else {
					values.put(Events.ALL_DAY, true);
				}
				// The title is the segment title, then the local time, then the bracketed
				// local-time label, and finally " updated". Because it still starts with the
				// segment title, the next populateList still matches it.
				values.put(Events.TITLE, title + " " + localTime + " (" + getString(R.string.brackets_local_time) + ") updated");
				if (localTime != null) {
					values.put(Events.DESCRIPTION, localTime + "(" + getString(R.string.brackets_local_time) + ")");
            } else {
               values.put(Events.DESCRIPTION, "");
            }
            values.put(Events.EVENT_LOCATION, cityName);

            values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
            
            Utils.debug(TAG, values.toString());

            // Run query
            Uri updateUri = null;
				Utils.debug(TAG, "Updating event with id " + calEventsId);
            // Targets the stored event id; "exists" is only set true alongside "cal_Events_ID",
            // either by the query in populateList or after an insert.
            updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, calEventsId);
				Utils.debug(TAG, updateUri.toString());

				int rows = cr.update(updateUri, values, null, null);
				Utils.debug(TAG, "Rows updated: " + rows);

            return rows;
         } else {
            
            try {
					
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					// Inserts need the calendar id and time zone that populateList read through
					// getCalendarId.
					values.put(Events.CALENDAR_ID, calendar_id);
					values.put(Events.EVENT_TIMEZONE, calendar_tz);
					values.put(Events.DTSTART, start);
					if (end > -1) {
						values.put(Events.DTEND, end);
					} else {
						values.put(Events.ALL_DAY, true);
					}
					values.put(Events.TITLE, title + " " + localTime + " (" + getString(R.string.brackets_local_time) + ")");
					if (localTime != null) {
						values.put(Events.DESCRIPTION, localTime + "(" + getString(R.string.brackets_local_time) + ")");
               } else {
                  values.put(Events.DESCRIPTION, "");
               }
					values.put(Events.EVENT_LOCATION, cityName);
               values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

               Uri insertUri = Events.CONTENT_URI;
               // A non-null URI counts as one added row, and later presses update that event. Any
               // exception falls through to return 0.
               Uri newUri = cr.insert(insertUri, values);
					if (newUri != null) {
                  dataMap.put("exists", Boolean.TRUE);
                  dataMap.put("cal_Events_ID", ContentUris.parseId(newUri));
                  return 1;
               }

            } catch (Exception e) {
					Utils.error(TAG, "failed to add to calendar", e);
				}
         }
      }

      return 0;

   }
   
   /**
    * Returns {id, timeZone} from the first calendar row where both are non-null. With no complete
    * row it returns the values of the last row read, and with no rows both are null.
    */
   public String[] getCalendarId() {
      
      String calId = null;
      String tz = null;
      
      String[] projection = new String[] { 
            CalendarContract.Calendars._ID, 
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE 
            };
      // The calendars table of the standard Android calendar provider, queried without a
      // selection, so every calendar is a candidate.
      Uri calendars = Uri.parse("content://com.android.calendar/calendars");

      Cursor managedCursor =
         getApplicationContext()
            .getContentResolver()
            .query(calendars, projection, null, null, null);
      
      if (managedCursor.moveToFirst()) {
         
         managedCursor.getColumnIndex(projection[1]); 
         int idCol = managedCursor.getColumnIndex(projection[0]);
         int tzCol = managedCursor.getColumnIndex(projection[2]);
         // The do-while reads the current row before advancing and stops at the first complete row
         // or when the rows run out.
         do {
            tz = managedCursor.getString(tzCol);
            calId = managedCursor.getString(idCol);
         } while ((calId == null || tz == null) && managedCursor.moveToNext());  
         
      }
      managedCursor.close();
      
      return new String[] { calId, tz };

   }

	/**
	 * Initialise the options menu if one is required.
	 */
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timeline_menu, menu);
		// Index 0 is taken as the add-to-calendar item, so it must be first in timeline_menu.
		addItem = menu.getItem(0);
		addItem.setEnabled(addItemEnabled);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (addItem != null) {
			addItem.setEnabled(addItemEnabled);
		}
		return true;
	}

	/**
	 * Handles the options menu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
      int itemId = item.getItemId();
		// Handle item selection
		if (itemId == R.id.action_calendar_add) {
			// Adds or updates every row: existing events are updated, new ones inserted, and trip
			// gaps add 0. For example, 3 inserts and 2 updates of one row each give added = 5,
			// which replaces ~REPLACE1~ in the message. Nothing is shown when added is 0.
			if (list2 != null && !list2.isEmpty()) {
				int added = 0;
				for (int i = 0; i < list2.size(); i++) {
					added += addOrUpdateCalendar(i);
				}
				if (added > 0) {
					String msg = getString(R.string.calendar_Added);
					msg = msg.replace("~REPLACE1~", "" + added);
					Utils.displayMessage(this, getString(R.string.alert_title_Success), msg);
				}
			}
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}


	/**
	 * Handles the long tap on the context menu
	 */
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position;
		// The row position is used as the item id for both options, so onContextItemSelected can
		// index list with it.
		menu.add(0, pos, 0, "View");
		HashMap<String, String> map = list.get(pos);
		if (map != null) {
			String canDelete = map.get("canDelete");
			// Delete is offered only for rows whose canDelete is "true": user-created segments and
			// every trip gap.
			if (canDelete != null) {
				if (canDelete.equals("true")) {
					menu.setHeaderTitle("Select an option");
					menu.add(0, pos, 0, "Delete");
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getTitle() == "Delete") {
			HashMap<String, String> map = list.get(item.getItemId());
			if (map != null) {
				String type = map.get("type");
				String aType = map.get("aType");
				if (type != null) {
					// A trip gap is removed by adding its subtype to the ignore list; a segment is
					// deleted on the server by id in the background, and deleteHandler gets the
					// result.
					if (aType != null) {
						// This is a trip gap so add its subtype to the ignore list, as populateList checks
						AppController.sharedInstance().addIgnoreTG(aType);
					} else {
						String id = map.get("id");
						DataManagerDeleteItineraryItem deleteManager = new DataManagerDeleteItineraryItem(this, deleteHandler, getApplicationContext(), id);
						deleteManager.start();
					}
				}
				// The row is removed locally right away, without waiting for the server result.
				list.remove(map);

				// fix top and bottom lines
				if (!list.isEmpty()) {
					// After removal, the new first and last rows get the top and bottom line ends.
					HashMap<String, String> topMap = list.get(0);
					if (topMap != null) {
						topMap.put("line", "timeline_line_top");
					}
					HashMap<String, String> bottomMap = list.get(list.size() - 1);
					if (bottomMap != null) {
						bottomMap.put("line", "timeline_line_bottom");
					}
				}

				// remove map from list2
				list2.remove(item.getItemId());

				// A fresh adapter over the shortened list redraws the timeline, and the click and
				// context-menu wiring is applied again.
				ManticAdapterForTimeline listAA = new ManticAdapterForTimeline(this.getApplicationContext(), this.list, 
					R.layout.listrow_timeline, new String[] { "image", "line", "titleText", "detailText", "dateText", 
					"changableBackground", "calendarButton" }, new int[] { R.id.iconView, R.id.line, R.id.titleText, 
					R.id.detailText, R.id.dateText, R.id.fakeForBackground, R.id.calendarButton }, this, listView, theme);
            
				listAA.setIconTintColor(1);
            listAA.setIconTintColorFaded(3);
            listView.setAdapter(listAA);
				listView.setOnItemClickListener(listViewListener);
				registerForContextMenu(listView);
			}
		} else if (item.getTitle() == "View") {
			HashMap<String, String> map = list.get(item.getItemId());
			if (map != null) {
				showIt(map);
			}
		} else {
			return false;
		}
		return true;
	}

	private final Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Result of the background delete: on success an optional message is shown and the
			// trip is fetched again; the other codes show the matching error.
			if (msg.what == Constants.MESSAGE_WHAT_SUCCESS) {
				String mess = msg.getData().getString("msg");
				if (mess != null) {
					Utils.displayQuickMessage(ActivityTimeline.this, mess);
				}
				refresh();
			} else if (msg.what == Constants.MESSAGE_DISPLAY_ERROR) {
				Utils.displayErrorMessage(ActivityTimeline.this, msg.getData().getString("error"));
			} else if (msg.what == Constants.MESSAGE_WHAT_CANT_CONNECT) {
				// 2 == can't connect to server error
				Utils.displayCantConnectMessage(ActivityTimeline.this);
			} else if (msg.what == Constants.MESSAGE_WHAT_NO_RESULTS) {
				// 3 == no result error
				Utils.displayMessage(ActivityTimeline.this, getString(R.string.alert_title_Sorry), getString(R.string.alert_No_results));
			}

		}

	};

	/**
	 * Fetches the current trip in the background; tripHandler receives the result.
	 */
	private void refresh() {
		DataManagerGetTrip dmGetTrip = new DataManagerGetTrip(this, tripHandler, this.getApplicationContext(), "" + AppController.sharedInstance().tripID());
		dmGetTrip.start();
	}

	private final Handler tripHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// tripHandler only stops this screen's progress indicator for the "ActivityTimeline"
			// tag.
			stopProgress("ActivityTimeline");
			if (msg.what != Constants.MESSAGE_WHAT_SUCCESS) {
				stopProgress("ActivityTimeline");
			}
		}
	};

}
