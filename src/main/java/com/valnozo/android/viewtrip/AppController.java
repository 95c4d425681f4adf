package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Application and the app's state. The member, the offline mode, the push settings, the last
 * viewed trip, the update version and the shown alerts live in the preferences, so they survive a
 * restart. Server data is cached in memory with the time it arrived; the home, trip, airport,
 * agency, weather and currency replies are also saved to files. DataManager threads call the
 * setters, so the caches are concurrent maps or volatile fields, and file writes and the offline
 * dictionary share one lock.
 */
public class AppController extends Application {

	private static final String TAG = "AppController";
	private static final String UPDATE_VERSION = "UPDATE_VERSION";

	private static volatile AppController instance;
	private static Context context;
	public static String sharedVersion;

	public volatile boolean tripViewedAsShared;
	public volatile boolean tripViewedAsBooker;
	public boolean justChangedOfflineMode;
	public Intent currentIntent;
	public HashMap<String, Object> tripToAdd;
	public GregorianCalendar tripToAddLastDate;
	public volatile JSONArray countriesJSON;
	public Map<String, Bitmap> bitmapStore = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** Screens started and not yet stopped, and when the last of them stopped: how long the app has been away. */
	public int startedScreens;
	public long wentAwayAt = -1;

	private volatile boolean inTrip;
	private volatile long tripID = -1;
	private volatile String ignoreTGs = "";
	private volatile JSONObject memberDetails;
	private volatile JSONObject homeJSON;
	private volatile JSONArray quadrats;
	private volatile JSONArray tripsListCurrent, tripsListPast, tripsListShared, tripsListBooked;
	private volatile ArrayList<GooglePlace> googlePlaces;
	private final Map<String, JSONObject> tempStore = Collections.synchronizedMap(new HashMap<String, JSONObject>());
	private final Map<String, Cached> cache = new ConcurrentHashMap<String, Cached>();
	private final Object saveLock = new Object();
	private OfflineDictionary offlineDict;

	/** A server reply and when it arrived; 0 for a copy read back from a file. */
	private static final class Cached {
		final JSONObject json;
		final long time;
		Cached(JSONObject json, long time) { this.json = json; this.time = time; }
	}

	public AppController() {
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		try {
			sharedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Utils.error(TAG, "No version name", e);
		}
	}

	public static synchronized AppController sharedInstance() {
		if (instance == null) {
			new AppController();
		}
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	// Member *******************************************************************************

	public String memberEmail() {
		return Utils.getSecureStringPreference(Constants.MEMBER_EMAIL, null);
	}

	public void setMemberEmail(String email) {
		setSecure(Constants.MEMBER_EMAIL, email);
	}

	public String memberUUID() {
		return Utils.getSecureStringPreference(Constants.MEMBER_UUID, null);
	}

	public void setMemberUUID(String uuid) {
		setSecure(Constants.MEMBER_UUID, uuid);
	}

	/** -1 when nobody has signed in on this device. */
	public long memberId() {
		return Utils.getLongPreference(Constants.MEMBER_ID, null);
	}

	/** Another member's last viewed trip is forgotten. */
	public void setMemberId(long id) {
		if (id != memberId()) {
			nullLastViewed();
		}
		Utils.setLongPreference(Constants.MEMBER_ID, null, id);
	}

	/** The member's file prefix, e.g. "m42"; "guest" before any sign-in. */
	public String memberIdentifier() {
		long id = memberId();
		return id > -1 ? "m" + id : "guest";
	}

	/** Falls back to the member in the saved home JSON. */
	public JSONObject memberDetails() {
		JSONObject home = memberDetails == null ? homeJSON() : null;
		return home != null ? Utils.getObjectFromJSON(home, "member") : memberDetails;
	}

	public void setMemberDetails(JSONObject details) {
		memberDetails = details;
	}

	private void setSecure(String key, String value) {
		if (value != null) {
			Utils.setSecureStringPreference(key, null, value);
		}
		else if (context != null) {
			Utils.removePreference(key, null);
		}
	}

	// Modes and flags **********************************************************************

	public boolean offlineMode() {
		return Boolean.TRUE.equals(Utils.getBooleanPreference(Constants.WORK_OFFLINE, null));
	}

	public void setOfflineMode(boolean offline) {
		Utils.setBooleanPreference(Constants.WORK_OFFLINE, null, offline);
	}

	public boolean isInTrip() {
		return inTrip;
	}

	public void setInTrip(boolean inTrip) {
		this.inTrip = inTrip;
	}

	public long tripID() {
		return tripID;
	}

	public void setTripID(long id, boolean shared, boolean booked) {
		tripID = id;
		tripViewedAsShared = shared;
		tripViewedAsBooker = booked;
		Utils.setLongPreference(Constants.CURRENT_TRIP_ID, null, id);
	}

	/** The trip last opened or fetched, -1 when none. */
	public long getLastViewedTripId() {
		return Utils.getLongPreference(Constants.CURRENT_TRIP_ID, null);
	}

	public void nullLastViewed() {
		Utils.setLongPreference(Constants.CURRENT_TRIP_ID, null, -1);
	}

	/** 0 until a file update has been applied. */
	public int updateVersion() {
		return Math.max(0, Utils.getIntPreference(UPDATE_VERSION, null));
	}

	public void setUpdateVersion(int version) {
		Utils.setIntPreference(UPDATE_VERSION, null, version);
	}

	public String getMC2dmKey() {
		return Utils.getStringPreference(Constants.MEMBER_C2DM, null);
	}

	public void setMC2dmKey(String key) {
		if (key != null) {
			Utils.setStringPreference(Constants.MEMBER_C2DM, null, key);
		}
		else if (context != null) {
			Utils.removePreference(Constants.MEMBER_C2DM, null);
		}
	}

	public boolean c2dmOn() {
		return Boolean.TRUE.equals(Utils.getBooleanPreference(Constants.MEMBER_C2DM_ON, null));
	}

	public void setC2DMOn(boolean on) {
		Utils.setBooleanPreference(Constants.MEMBER_C2DM_ON, null, on);
	}

	/** Dismissed trip-gap types, comma separated; "" when none. */
	public String ignoreTGs() {
		return ignoreTGs;
	}

	public synchronized void addIgnoreTG(String type) {
		if (type != null && type.length() > 0 && ("," + ignoreTGs + ",").indexOf("," + type + ",") == -1) {
			ignoreTGs = ignoreTGs.length() == 0 ? type : ignoreTGs + "," + type;
		}
	}

	/** The ids are kept as ",1,7," under ALERTS_IDS. */
	public boolean hasMessageAlertBeenShown(long id, Activity activity) {
		String ids = Utils.getStringPreference(Constants.ALERTS_IDS, activity);
		return ids != null && ids.indexOf("," + id + ",") > -1;
	}

	public synchronized void addShownMessageAlert(long id, Activity activity) {
		if (!hasMessageAlertBeenShown(id, activity)) {
			String ids = Utils.getStringPreference(Constants.ALERTS_IDS, activity);
			Utils.setStringPreference(Constants.ALERTS_IDS, activity, (ids == null ? "," : ids) + id + ",");
		}
	}

	// Cached server data *******************************************************************

	/** fresh: only a copy younger than UPDATE_TRIPS_AFTER_MINS; otherwise any copy, saved ones too. */
	public JSONObject tripJSON(long id, boolean fresh) {
		return cached("trip" + id, fresh, Constants.UPDATE_TRIPS_AFTER_MINS, Constants.TRIP_DATA_FILE, memberIdentifier() + "t" + id);
	}

	/** Saved encrypted with the Activity, which adds the trip to the offline dictionary. */
	public void setTripJSON(JSONObject wholeReply, long id, Activity parent) {
		store("trip" + id, wholeReply, Constants.TRIP_DATA_FILE, memberIdentifier() + "t" + id, parent);
		Utils.setLongPreference(Constants.CURRENT_TRIP_ID, null, id);
	}

	/** The next tripJSON(id, true) returns null; the copy stays for tripJSON(id, false). */
	public void nullTripLastUpdated(long id, Activity activity) {
		Cached c = cache.get("trip" + id);
		if (c != null) {
			cache.put("trip" + id, new Cached(c.json, 0));
		}
	}

	public void setFlightJSON(long flightId, JSONObject flight) {
		store("flight" + flightId, flight, null, null, null);
	}

	public JSONObject weatherJSON(long tripId, boolean fresh) {
		return cached("weather" + tripId, fresh, (int) (Constants.TWO_HOURS_MS / 60000), Constants.WEATHER_DATA_FILE, memberIdentifier() + "t" + tripId);
	}

	public void setWeatherJSON(JSONObject jo, long tripId) {
		store("weather" + tripId, jo, Constants.WEATHER_DATA_FILE, memberIdentifier() + "t" + tripId, null);
	}

	public JSONObject airportJSON(long terminalId, String direction, boolean fresh) {
		return cached("airport" + terminalId + direction, fresh, (int) (Constants.ONE_DAY_MS / 60000), Constants.AIRPORT_DATA_FILE, memberIdentifier() + "a" + terminalId + direction);
	}

	/** tId and direct are added when missing, as the offline dictionary entry is made from them. */
	public void setAirportJSON(JSONObject jo, long terminalId, String direction, Activity parent) {
		putIfAbsent(jo, "tId", "" + terminalId);
		putIfAbsent(jo, "direct", direction);
		store("airport" + terminalId + direction, jo, Constants.AIRPORT_DATA_FILE, memberIdentifier() + "a" + terminalId + direction, parent);
	}

	public JSONObject agencyGuideJSON(String code, boolean fresh) {
		return cached("agency" + code, fresh, (int) (Constants.ONE_DAY_MS / 60000), Constants.AGENCY_GUIDE_DATA_FILE, memberIdentifier() + "g" + code);
	}

	public void setAgencyguideJSON(JSONObject jo, String code, Activity parent) {
		putIfAbsent(jo, "travelAgentCode", code);
		store("agency" + code, jo, Constants.AGENCY_GUIDE_DATA_FILE, memberIdentifier() + "g" + code, parent);
	}

	/** fresh: only rates younger than CURRENCY_UPDATE_PERIOD. */
	public JSONObject currencyJSON(boolean fresh) {
		return cached("currency", fresh, (int) (Constants.CURRENCY_UPDATE_PERIOD / 60000), Constants.CURRENCY_FILE, null);
	}

	public void setCurrencyJSON(JSONObject jo) {
		store("currency", jo, Constants.CURRENCY_FILE, null, null);
	}

	/** The rates bundled in assets/currency_defaults.json. */
	public JSONObject defaultCurrencyJSON() {
		return context == null ? null : Utils.getJSONFromAssetsFile("currency_defaults", "json", null, null);
	}

	/** Read back from the saved file after a restart. */
	public JSONObject homeJSON() {
		if (homeJSON == null) {
			homeJSON = Utils.getJSONFromFile(Constants.HOME_DATA_FILE, "json", memberIdentifier(), null, true);
		}
		return homeJSON;
	}

	public void setHomeJSON(JSONObject jo) {
		homeJSON = jo;
		if (jo != null) {
			save(jo, Constants.HOME_DATA_FILE, memberIdentifier(), null);
		}
	}

	/** Never null: the home JSON's "quadrats" when none were set, else an empty array. */
	public JSONArray quadrats() {
		JSONArray q = quadrats;
		JSONObject home = q == null ? homeJSON() : null;
		if (home != null) {
			q = Utils.getArrayFromJSON(home, "quadrats");
		}
		return q != null ? q : new JSONArray();
	}

	public void setQuadrats(JSONArray quadrats) {
		this.quadrats = quadrats;
	}

	public JSONArray tripsListCurrent() { return tripsListCurrent; }
	public JSONArray tripsListPast() { return tripsListPast; }
	public JSONArray tripsListShared() { return tripsListShared; }
	public JSONArray tripsListBooked() { return tripsListBooked; }
	public void setTripsListCurrent(JSONArray trips) { tripsListCurrent = trips; }
	public void setTripsListPast(JSONArray trips) { tripsListPast = trips; }
	public void setTripsListShared(JSONArray trips) { tripsListShared = trips; }
	public void setTripsListBooked(JSONArray trips) { tripsListBooked = trips; }

	public JSONArray countries() {
		return countriesJSON;
	}

	private JSONObject cached(String key, boolean fresh, int freshMinutes, String file, String prefix) {
		Cached c = cache.get(key);
		if (c == null && !fresh && file != null) {
			JSONObject saved = Utils.getJSONFromFile(file, "json", prefix, null, prefix != null);
			if (saved != null) {
				cache.put(key, c = new Cached(saved, 0));
			}
		}
		if (c == null || (fresh && Utils.updateIsMoreThanAgo(new Date(c.time), freshMinutes))) {
			return null;
		}
		return c.json;
	}

	/** Member data (with a prefix) is saved encrypted; the currency rates are not. */
	private void store(String key, JSONObject jo, String file, String prefix, Activity activity) {
		if (jo == null) {
			cache.remove(key);
			return;
		}
		cache.put(key, new Cached(jo, System.currentTimeMillis()));
		if (file != null) {
			save(jo, file, prefix, activity);
		}
	}

	private void save(JSONObject jo, String file, String prefix, Activity activity) {
		synchronized (saveLock) {
			Utils.saveJSONToFile(jo, file, "json", prefix, activity, prefix != null);
		}
	}

	private static void putIfAbsent(JSONObject jo, String key, String value) {
		try {
			if (jo != null && value != null && !jo.has(key)) {
				jo.put(key, value);
			}
		} catch (JSONException e) {
			Utils.error(TAG, "", e);
		}
	}

	// Temporary store and Google places ****************************************************

	public void setTempJSON(String key, JSONObject jo) {
		tempStore.put(key, jo);
	}

	public JSONObject getTempJSON(String key) {
		return tempStore.get(key);
	}

	public void removeTempJSON(String key) {
		tempStore.remove(key);
	}

	/** types is null when the user picked none; GooglePlace needs a list, so none then is empty. */
	public void createGooglePlaces(JSONObject response, ArrayList<String> types) {
		ArrayList<GooglePlace> places = new ArrayList<GooglePlace>();
		if (types == null) types = new ArrayList<String>();
		JSONArray results = response != null ? Utils.getArrayFromJSON(response, "results") : null;
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject place = results.optJSONObject(i);
			if (place != null) {
				places.add(new GooglePlace(place, types));
			}
		}
		googlePlaces = places;
	}

	public ArrayList<GooglePlace> getGooglePlaces() {
		return googlePlaces;
	}

	public void clearGooglePlaces() {
		googlePlaces = null;
	}

	// Offline dictionary *******************************************************************

	/** The signed-in member's dictionary, loaded from its file or new; null before any sign-in. */
	public OfflineDictionary sharedOfflineDictionary(Activity activity) {
		synchronized (saveLock) {
			long id = memberId();
			if (id > -1 && (offlineDict == null || offlineDict.getMemberId() != id)) {
				offlineDict = null;
				try {
					ObjectInputStream in = new ObjectInputStream(context(activity).openFileInput(dictionaryFile(id)));
					try {
						offlineDict = (OfflineDictionary) in.readObject();
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
					// none saved yet
				} catch (Exception e) {
					Utils.error(TAG, "Could not read the offline dictionary", e);
				}
				if (offlineDict == null) {
					offlineDict = new OfflineDictionary(id);
				}
			}
			return id > -1 ? offlineDict : null;
		}
	}

	public void setOfflineDict(OfflineDictionary dictionary) {
		synchronized (saveLock) {
			offlineDict = dictionary;
		}
	}

	public void saveOfflineDictionary(Activity activity) {
		synchronized (saveLock) {
			if (offlineDict == null) {
				return;
			}
			try {
				ObjectOutputStream out = new ObjectOutputStream(context(activity).openFileOutput(dictionaryFile(offlineDict.getMemberId()), Context.MODE_PRIVATE));
				try {
					out.writeObject(offlineDict);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				Utils.error(TAG, "Could not save the offline dictionary", e);
			}
		}
	}

	public boolean hasOfflineData(Activity activity) {
		synchronized (saveLock) {
			OfflineDictionary od = sharedOfflineDictionary(activity);
			return od != null && (!od.trips().isEmpty() || !od.airports().isEmpty() || !od.agencies().isEmpty());
		}
	}

	private static String dictionaryFile(long memberId) {
		return "m" + memberId + "_offlineDictionary.ser";
	}

	private static Context context(Activity activity) {
		return activity != null ? activity : context;
	}
}
