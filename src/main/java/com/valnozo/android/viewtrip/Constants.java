/*
 * Holds the settings and codes that screens and background requests share: the server base URLs,
 * which the viewtrip.server system property can redirect, the integer codes that activities and
 * handlers exchange, and the names of bundle keys, preference keys and saved-data files. It also
 * holds time spans in milliseconds. Every member is static and read directly by other classes. The
 * fields without final can be reassigned at runtime: the debug flag, the server URLs, the
 * reachability states, the trip refresh interval and the image path. The URL values are computed
 * once, when the class is first loaded.
 */
package com.valnozo.android.viewtrip;

/**
 * Only its static members are used; it has no instance state, so nothing here needs an object.
 */
public class Constants {
	// UPDATE THESE ************************************************
	public static boolean debugMode = true;


	public static String SERVER_WEB_DOMAIN = System.getProperty("viewtrip.server", "http://api.tripservice.example");
	/**
	 * Static initializers run in textual order, so this must stay below SERVER_WEB_DOMAIN; placed
	 * above it, the field would still be null and the result would start with "null". Reassigning
	 * SERVER_WEB_DOMAIN later does not rebuild this string.
	 */
	public static String SERVER_INSECURE_BASE_URL = SERVER_WEB_DOMAIN + "/mp/appjson?";
	/**
	 * This is a literal and is not built from SERVER_WEB_DOMAIN, so a change of host has to be
	 * made here as well. When the system property viewtrip.server is set, it points there instead.
	 */
	public static String SERVER_SECURE_BASE_URL = System.getProperty("viewtrip.server") != null ? System.getProperty("viewtrip.server") + "/mp/appjson?" : "https://api.tripservice.example/mp/appjson?";
	/**
	 * Host of the map web services (places, geocode, directions, photos).
	 */
	public static String GOOGLE_API_HOST = System.getProperty("viewtrip.server", "https://maps.googleapis.com");



	// ************************************************ END OF UPDATE THESE
	

	public static final String JSON_KEY = "jsonKey";

	// Messages to pass across activities
	public static final int CLOSE_APP = 901;
	/**
	 * Codes 901 to 914 each hold a different value so a receiver can tell them apart; a new code
	 * in this group needs a number not yet taken.
	 */
	public static final int BACK_TO_START = 902;
	public static final int BACK_TO_ADDTRIP_START = 903;
	public static final int BACK_TO_AIRPORT_START = 904;
	public static final int BACK_TO_EVENTS_START = 905;
	public static final int BACK_TO_DESTINATION_START = 906;
	public static final int BACK_TO_CLOSE_ADDTRIP = 907;
	public static final int BACK_TO_CLOSE_ITINERARY = 908;
	public static final int BACK_TO_START_OPEN_MORE = 909;
	public static final int BACK_TO_START_OPEN_LOGIN = 910;
	public static final int BACK_TO_START_OPEN_TRIP_HOME = 911;
	public static final int BACK_TO_START_OPEN_TRIP_LIST = 912;
	public static final int BACK_OUT_OF_CAR_PARK = 913;
	public static final int BACK_FROM_FACEBOOK_CONNECT_SUCCESS = 914;

	public static final int OPEN_NO_MESSAGE = 201;

	/**
	 * Codes 401 to 407 sit in their own hundred, apart from the 201 and 9xx groups, so one int can
	 * be compared against all of the groups without a clash.
	 */
	public static final int PASS_NO_MESSAGE = 401;
	public static final int PASS_CANTCONNECT_SAVEDDATA_MESSAGE = 402;
	public static final int PASS_OFFLINE_SAVEDDATA_MESSAGE = 403;
	public static final int PASS_FLIGHT_NOT_FOUND = 404;
	public static final int PASS_DISABLE_BACK = 405;
	public static final int PASS_OPEN_TRIPS = 406;
	public static final int PASS_MESSAGE = 407;

	/**
	 * Keys for extras; their strings differ, so two extras placed in the same Bundle do not
	 * overwrite each other.
	 */
	public static final String PASS_KEY_ALERT = "passedAlert";
	public static final String PASS_KEY_NOTIFICATION = "passedNotification";
	public static final String PASS_KEY_NOTIFICATION_TYPE = "passedNotificationType";
	public static final String PASS_KEY_GOTO_SCREEN = "gotoscreen";
	public static final String PASS_KEY_PROMO_JO = "promojo";
	public static final String PASS_KEY_MESSAGE = "passedMessage";

	// Location update messages
	public static final int LOCATION_CHANGED = 501;
	public static final int LOCATION_PROVIDER_CHANGED = 502;
	public static final int LOCATION_AVAILABILITY_CHANGED = 503;

	public static final int ALARM_REQUEST = 600;

	public static final int CONNECTION_TIMEOUT = 60;

	// Saved data file names
	public static final String TRIP_DATA_FILE = "tripData";
	/**
	 * Each file name is distinct; giving two kinds of data the same name would make them share one
	 * stored file.
	 */
	public static final String ALTERNATE_FLIGHTS_FILE = "alternateFlights";
	public static final String ITINERARY_DATA_FILE = "itineraryData";
	public static final String HOME_DATA_FILE = "homeData";
	public static final String EVENTS_DATA_FILE = "eventsData";
	public static final String EVENTS_LOCAL_DATA_FILE = "eventsLocalData";
	public static final String EVENT_DATA_FILE = "eventData";
	public static final String POIS_DATA_FILE = "poisData";
	public static final String POIS_LOCAL_DATA_FILE = "poisLocalData";
	public static final String POI_DATA_FILE = "poiData";
	public static final String POI_CATEGORIES_DATA_FILE = "poiCategoriesData";
	public static final String POI_SUBCATEGORIES_DATA_FILE = "poiSubCategoriesData";
	public static final String POI_REVIEWS_DATA_FILE = "poiReviewsData";
	public static final String WEATHER_DATA_FILE = "weatherData";
	public static final String AIRPORT_DATA_FILE = "airportData";
	public static final String FLIGHTS_SCHEDULE = "flightsScheduleData";
	public static final String CAR_LOCATION_FILE = "carLocation";
	public static final String TRIPS_DATA_FILE = "tripsData";
	public static final String TRIPS_FOR_BOOKER_DATA_FILE = "tripsForBookerData";
	public static final String FLIGHTS_DATA_FILE = "flightsData";
	public static final String AGENCY_GUIDE_DATA_FILE = "agencyData";
	public static final String VODAFONE_ABROAD_DATA_FILE = "vodafoneAbroad";
	public static final String MEMBER_DATA_FILE = "memberData";
	public static final String FACEBOOK_WALL_DATA_FILE = "facebook";
	public static final String COUNTRIES_FILE = "countries";
	public static final String CURRENCY_FILE = "currency";
	public static final String ALERTS_DATA_FILE = "alerts";
	public static final String ALERTS_IDS = "alertIDs";

	/**
	 * These are key names, not values: MEMBER_PASSWORD holds only the string used to look a value
	 * up.
	 */
	public static final String MEMBER_UUID = "MEMBER_UUID";
	public static final String MEMBER_EMAIL = "MEMBER_EMAIL";
	public static final String MEMBER_PASSWORD = "MEMBER_PASSWORD";
	public static final String MEMBER_ID = "MEMBER_ID";
	public static final String MEMBER_C2DM = "MEMBER_C2DM";
	public static final String MEMBER_C2DM_ON = "MEMBER_C2DM_ON";
	public static final String LOGGED_OUT = "LOGGED_OUT";
	public static final String WORK_OFFLINE = "WORK_OFFLINE";
	public static final String CURRENT_TRIP_ID = "CURRENT_TRIP_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int before widening to long; TEN_MINUTES_MS
	 * is 600,000 and TWO_HOURS_MS is 7,200,000.
	 */
	public static final long ONE_DAY_MS = (24 * 60 * 60 * 1000);
	public static final long TEN_MINUTES_MS = (10 * 60 * 1000);
	public static final long TWO_HOURS_MS = (2 * 60 * 60 * 1000);
	/**
	 * Equal to ONE_DAY_MS but a separate constant, so changing one does not change the other.
	 */
	public static final long CURRENCY_UPDATE_PERIOD = (24 * 60 * 60 * 1000);

	// Manage starts
	public static final String ST_FIRST_USE = "ST_FIRST_USE1";
	public static final String ST_NO_GPS = "ST_NO_GPS";
	public static final String ST_FACEBOOK_TOKEN = "ST_FACEBOOK_TOKEN";
	public static final String ST_TO_CURRENCY = "ST_TO_CURRENCY";
	public static final String ST_FROM_CURRENCY = "ST_FROM_CURRENCY";
	public static final String ST_ALARM_SET = "ST_ALARM_SET";
	public static final String ST_FCM_TOKEN = "ST_FCM_TOKEN";

	// Actions
	public static final String ACTION_FIND = "find";
	public static final String ACTION_STORE = "store";
	public static final String ACTION_CHECKIN_LOCATION = "checkin_location";

	// Internet reachability states
	public static int InternetOfflineMode = -1;
	public static int InternetCannotReach = 0;
	public static int InternetCanReach = 1;

	public static int UPDATE_TRIPS_AFTER_MINS = 5;

	// Message what enums
	public static final int MESSAGE_WHAT_SUCCESS = 1;
	public static final int MESSAGE_WHAT_CANT_CONNECT = 2;
	public static final int MESSAGE_WHAT_NO_RESULTS = 3;
	public static final int MESSAGE_WHAT_OFFLINE = 4;

	/**
	 * The 30L forces long arithmetic: 30 * 24 * 60 * 60 * 1000 is 2,592,000,000, above the int
	 * maximum of 2,147,483,647, so in int arithmetic it would wrap to -1,702,967,296.
	 */
	public static final long DELETE_FILES_AFTER = (30L * 24 * 60 * 60 * 1000);

	// Used in login screens & setup screen
	public static final int MESSAGE_WHAT_UPDATE_NOT_NEEDED = 0;
	public static final int MESSAGE_DEALTWITH_DO_NOTHING = 5;
	/**
	 * The alternative-flights request posts this code with the first server error under the
	 * "error" key.
	 */
	public static final int MESSAGE_DISPLAY_ERROR = 6;
	public static final int MESSAGE_WRONG_OR_MISSING_TOKEN = 7;
	public static final int MESSAGE_WHAT_ACTIVATION_NEEDED = 9;



	public static final int MESSAGE_WHAT_FORWARD_TO_URL = 8;

	/**
	 * A path only, with no host; it is not final, so it can be changed at runtime.
	 */
	public static String IMAGE_URL = "/stream-service-member/images/";

	public static final int DO_NOTHING = 999;

}
