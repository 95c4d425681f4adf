/*
 * Holds app-wide settings: date formats, feature flags, password rules, currencies, units, menu
 * entries, contacts and sign-in timing. Each value starts from its field default, is overwritten
 * from Android resources by loadFromXML, and then from the "Version" JSON file by
 * loadFromJSONFile, so a key present in that file wins over the resource. User overrides for
 * force-sign-in-on-close, temperature scale and the minimize timeout are stored as preferences
 * through Utils and cached in fields on first read. The distance-unit and AM/PM overrides live
 * only in memory. One shared instance is built lazily by sharedInstance with the first context it
 * receives.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionSettings {
    private static final String TAG = "VersionSettings";

    /**
     * Created on the first sharedInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static VersionSettings instance;

	private boolean hasIconsOnFourSquares = true;

	private String usTempScale;
    private String usDistanceUnits;
	/**
	 * Cached user choice for force-sign-in-on-close. Null means not yet read or nothing stored, so
	 * the preference is read again on every access until a value appears.
	 */
	private Boolean usfsoc;

    private JSONArray contactsJSON;
    private JSONArray specialContactsJSON;
    private String contactsBlurb;
    private String specialContactsBlurb;

	private String c2dmEmail = "pushsender@mail.example";
    private String dateFormatDisplayShort = "MMM dd, yyyy";
	private String dateFormatDisplayLong = "EEEE, MMMM dd, yyyy";
	private String dateFormatDisplayShortWithTime = "EEE, MMM dd yyyy";
    private String dateFormatForSendingDatesToServer = "yyyy-MM-dd";
    private String dateFormatForFlightList = "dd/MM/yyyy";
    private int updateDetailsStyle = 1;
    private boolean usesAMPM = false;
    private boolean showsWhereAmI = true;
	private boolean showsFCO = true;
	private boolean showsAppInAppBranding = true;
	private boolean showsTripsBookedForOthers = true;
	private boolean showsSignUpIntroPage = false;

    private String defaultToCurrency = "GBP";
    private String defaultFromCurrency = "EUR";

    private String googlePlayLink = "";

    private Enums.Temperature preferredTemperatureScale = Enums.Temperature.Celcius;
    private String distanceUnits = "metric";

    private int minCharsInPassword = 6;
    private boolean pwdNeedsUC = false;
    private boolean pwdNeedsNum = false;

    private String googleBrowserKey;
    private String googleAndroidKey;

    private boolean useStaticCheckinImage = false;

    private int showTripGaps = 2;

    private boolean showAltFlights = true;

    // boolean override for am/pm
    private Boolean usAMPM = null;

	private boolean appSettingForceSigninOnClose = false;

    /**
     * Upper bound for the minimize timeout. Any stored value above it acts as a marker meaning
     * "look in preferences" (see getForceSignInOnMinimizeAfter).
     */
    public int forceSignInOnMinimizeMaxValue = 720;
    /**
     * Starts at 721, one above the bound, so the first getter call reads the preference unless
     * resources or the JSON file supply a value of 720 or less.
     */
    private int forceSignInOnMinimizeAfter = forceSignInOnMinimizeMaxValue + 1;

    private Context context;

    private VersionSettings(Context context) {
        this.context = context;

        // Order matters here: resources are applied first and the JSON file second, so the file's
        // keys override the resource values. Swapping these calls would let resources mask the
        // file.
        loadFromXML(context);
        loadFromJSONFile();
    }

    public static VersionSettings sharedInstance(Context context) {
        if (instance == null)
            instance = new VersionSettings(context);

        return instance;
    }

    /**
     * Returns the stored user choice when there is one, otherwise the app-level setting. For
     * example, with no preference stored and a resource value of true, usfsoc stays null and the
     * result is true.
     */
    public boolean forceSigninOnClose() {
        if (usfsoc == null)
            usfsoc = Utils.getBooleanPreference("USER_SETTING_FSIOC", null);

        return usfsoc != null ? usfsoc : appSettingForceSigninOnClose;
    }

    /**
     * Unlike forceSigninOnClose, this returns null when the user has never chosen, so callers can
     * tell "unset" from false.
     */
    public Boolean userSettingForceSigninOnClose() {
        if (usfsoc == null)
            usfsoc = Utils.getBooleanPreference("USER_SETTING_FSIOC", null);

        return usfsoc;
    }

    /**
     * Updates the cache and the stored preference together, so later reads of either accessor
     * agree without re-reading storage.
     */
    public void setUserSettingForceSigninOnClose(boolean fsioc) {
        usfsoc = fsioc;
        Utils.setBooleanPreference("USER_SETTING_FSIOC", null, fsioc);
    }

    private void loadFromXML(Context context) {
        // With a null context every field keeps its declared default, and the two Google keys stay
        // null.
        if (context != null) {
            c2dmEmail = context.getString(R.string.c2dmEmail);
            dateFormatDisplayShort = context.getString(R.string.dateFormatDisplayShort);
            dateFormatDisplayShortWithTime = context.getString(R.string.dateFormatDisplayShortWithTime);
            dateFormatDisplayLong = context.getString(R.string.dateFormatDisplayLong);
            dateFormatForSendingDatesToServer = context.getString(R.string.dateFormatForSendingDatesToServer);
            dateFormatForFlightList = context.getString(R.string.dateFormatForFlightList);
            updateDetailsStyle = context.getResources().getInteger(R.integer.updateDetailsStyle);
            usesAMPM = context.getResources().getBoolean(R.bool.usesAMPM);
            showsWhereAmI = context.getResources().getBoolean(R.bool.showsWhereAmI);
            showsAppInAppBranding = context.getResources().getBoolean(R.bool.showsAppInAppBranding);
            showsFCO = context.getResources().getBoolean(R.bool.showsFCO);
            showsTripsBookedForOthers = context.getResources().getBoolean(R.bool.showsTripsBookedForOthers);
            showsSignUpIntroPage = context.getResources().getBoolean(R.bool.showsSignUpIntroPage);

            defaultFromCurrency = context.getString(R.string.defaultFromCurrency);
            defaultToCurrency = context.getString(R.string.defaultToCurrency);

            googlePlayLink = context.getString(R.string.googlePlayLink);

            String pt = context.getString(R.string.preferredTemperatureScale);
            // Only "Fahrenheit", in any letter case, selects Fahrenheit. Any other text resets the
            // scale to Celcius.
            if (pt != null && (pt.equalsIgnoreCase("Fahrenheit")))
                preferredTemperatureScale = Enums.Temperature.Fahrenheit;
            else
                preferredTemperatureScale = Enums.Temperature.Celcius;

            minCharsInPassword = context.getResources().getInteger(R.integer.minCharsInPassword);
            pwdNeedsUC = context.getResources().getBoolean(R.bool.passwordRequiresUpperCaseLetter);
            pwdNeedsNum = context.getResources().getBoolean(R.bool.passwordRequiresNumber);

            googleBrowserKey = context.getString(R.string.googleBrowserKey);
            googleAndroidKey = context.getString(R.string.googleAndroidKey);
            distanceUnits = context.getString(R.string.distanceUnits);

            appSettingForceSigninOnClose = context.getResources().getBoolean(R.bool.forceSigninOnClose);
            useStaticCheckinImage = context.getResources().getBoolean(R.bool.useStaticCheckinImage);

            showTripGaps = context.getResources().getInteger(R.integer.showTripGaps);
            showAltFlights = context.getResources().getBoolean(R.bool.showAltFlights);

            forceSignInOnMinimizeAfter = context.getResources().getInteger(R.integer.forceSigninOnMinimizeAfter);
            hasIconsOnFourSquares = context.getResources().getBoolean(R.bool.hasIconsOnFourSquares);
        }
    }

    /**
     * Public so it can be called again to reapply the file. Each key passes the current field
     * value as its fallback, so absent keys leave earlier values unchanged, and a missing file
     * changes nothing.
     */
    public void loadFromJSONFile() {
        JSONObject remoteSettings = Utils.getJSONFromFile("Version", "json", "", null, false);

        if (remoteSettings != null) {
            updateDetailsStyle = Utils.getIntFromJSON(remoteSettings, "UpdateDetailsStyle", updateDetailsStyle);
            usesAMPM = Utils.getBoolFromJSON(remoteSettings, "UsesAMPM", usesAMPM);
            showsWhereAmI = Utils.getBoolFromJSON(remoteSettings, "ShowsWhereAmI", showsWhereAmI);
            showsFCO = Utils.getBoolFromJSON(remoteSettings, "ShowsFCO", showsFCO);
            showsAppInAppBranding = Utils.getBoolFromJSON(remoteSettings, "ShowsAppInAppBranding", showsAppInAppBranding);
            showsTripsBookedForOthers = Utils.getBoolFromJSON(remoteSettings, "ShowsBooksTripsForOthers", showsTripsBookedForOthers);
            showsSignUpIntroPage = Utils.getBoolFromJSON(remoteSettings, "ShowsSignUpIntroPage", showsSignUpIntroPage);
            dateFormatForFlightList = Utils.getStringFromJSON(remoteSettings, "DateFormatForFlightList", dateFormatForFlightList);
            dateFormatForSendingDatesToServer = Utils.getStringFromJSON(remoteSettings, "DateFormatForSendingDatesToServer", dateFormatForSendingDatesToServer);
            dateFormatDisplayLong = Utils.getStringFromJSON(remoteSettings, "DateFormatDisplayLong", dateFormatDisplayLong);
            dateFormatDisplayShort = Utils.getStringFromJSON(remoteSettings, "DateFormatDisplayShort", dateFormatDisplayShort);
            dateFormatDisplayShortWithTime = Utils.getStringFromJSON(remoteSettings, "DateFormatDisplayShortWithTime", dateFormatDisplayShortWithTime);
            defaultFromCurrency = Utils.getStringFromJSON(remoteSettings, "DefaultFromCurrency", defaultFromCurrency);
            defaultToCurrency = Utils.getStringFromJSON(remoteSettings, "DefaultToCurrency", defaultToCurrency);

            googlePlayLink = Utils.getStringFromJSON(remoteSettings, "GooglePlayLink", googlePlayLink);

            // Unlike the resource path, an unrecognised value keeps the current scale. Only
            // "Fahrenheit" or "Celcius" as spelled here, in any case, switch it.
            String pts = Utils.getStringFromJSON(remoteSettings, "TemperatureScale", null);
            if (pts != null) {
                if (pts.equalsIgnoreCase("Fahrenheit"))
                    preferredTemperatureScale = Enums.Temperature.Fahrenheit;
                else if (pts.equalsIgnoreCase("Celcius"))
                    preferredTemperatureScale = Enums.Temperature.Celcius;
            }

            minCharsInPassword = Utils.getIntFromJSON(remoteSettings, "MinCharsInPassword", minCharsInPassword);
            pwdNeedsUC = Utils.getBoolFromJSON(remoteSettings, "PasswordRequiresUpperCaseLetter", pwdNeedsUC);
            pwdNeedsNum = Utils.getBoolFromJSON(remoteSettings, "PasswordRequiresNumber", pwdNeedsNum);

            // Sets only the app-level value; a stored user choice still takes precedence in
            // forceSigninOnClose.
            appSettingForceSigninOnClose = Utils.getBoolFromJSON(remoteSettings, "ForceSignInOnClose", appSettingForceSigninOnClose);
            useStaticCheckinImage = Utils.getBoolFromJSON(remoteSettings, "UseStaticCheckinImage", useStaticCheckinImage);
            distanceUnits = Utils.getStringFromJSON(remoteSettings, "DistanceUnits", distanceUnits);

            showTripGaps = Utils.getIntFromJSON(remoteSettings, "ShowInTripGaps", showTripGaps);

            // A value of 720 or less here fixes the timeout and stops the getter from consulting
            // preferences. A value above 720 restores the preference lookup.
            forceSignInOnMinimizeAfter = Utils.getIntFromJSON(remoteSettings, "ForceSignInOnMinimizeAfter", forceSignInOnMinimizeAfter);
            showAltFlights = Utils.getBoolFromJSON(remoteSettings, "ShowAltFlights", showAltFlights);

            hasIconsOnFourSquares = Utils.getBoolFromJSON(remoteSettings, "HasIconsOnFourSquares", hasIconsOnFourSquares);
        }
    }

    /**
     * Builds drawer entries as maps with keys text1, icon1, page and footer, read from parallel
     * resource arrays. Returns an empty list when the context is null or the arrays disagree in
     * length.
     */
    public ArrayList<HashMap<String, String>> menuItems() {
        ArrayList<HashMap<String, String>> menuList = new ArrayList<HashMap<String, String>>();

        if (context != null) {
            Resources res = context.getResources();

            TypedArray icons = res.obtainTypedArray(R.array.menuIcons);
            TypedArray strings = res.obtainTypedArray(R.array.menuTitles);
            TypedArray actions = res.obtainTypedArray(R.array.menuActions);
            TypedArray footers = res.obtainTypedArray(R.array.menuFooters);
            TypedArray showOnlyInTrip = res.obtainTypedArray(R.array.menuShowOnlyInTrip);
            TypedArray showInOfflineMode = res.obtainTypedArray(R.array.menuShowInOfflineMode);

            // Only the icon, title, action and footer arrays are compared. The two flag arrays are
            // read by index with defaults.
            if (icons.length() == strings.length() && icons.length() == actions.length() && icons.length() == footers.length()) {
                // An item is kept when a trip is active and its trip JSON loads, or when its
                // showOnlyInTrip flag is 0; a missing flag defaults to 1, meaning trip-only. In
                // offline mode it must also have showInOfflineMode equal to 1; that flag defaults
                // to 0, which hides the item. For example, offline and outside a trip, an item
                // with flags 0 and 1 is shown.
                for (int m = 0; m < icons.length(); ++m) {
                    // Don't show the items that should only be shown in trip if we're not in a trip
                    if ((AppController.sharedInstance().isInTrip() && AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false) != null) || showOnlyInTrip.getInt(m, 1) == 0) {
                        // don't show items that take an internet connection if we're in offline mode
                        if (!AppController.sharedInstance().offlineMode() || showInOfflineMode.getInt(m, 0) == 1) {
                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("text1", strings.getString(m));
                            item.put("icon1", icons.getString(m));
                            item.put("page", actions.getString(m));
                            item.put("footer", footers.getString(m));

                            menuList.add(item);
                        }
                    }
                }
            }
            else {
                Utils.error(TAG, "Menu arrays don't match");
            }
        }

        return menuList;
    }

	public Boolean getUsAMPM() {
		return usAMPM;
	}

	public void setUsAMPM(Boolean ampm) {
		usAMPM = ampm;
	}

	/**
	 * The in-memory override from setUsAMPM wins when non-null; otherwise the configured value is
	 * used.
	 */
	public boolean isUsesAMPM() {
		return usAMPM != null ? usAMPM : usesAMPM;
	}

    /**
     * Reads the preference once it is non-null and caches it. While nothing is stored, each call
     * goes back to preferences.
     */
    public String userSettingTemperatureScale() {
        if (usTempScale == null)
            usTempScale = Utils.getStringPreference("USER_SETTING_TEMPERATURE_SCALE", null);

        return usTempScale;
    }
    public void setUserSettingTemperatureScale(String tempScale) {
        usTempScale = tempScale;
        Utils.setStringPreference("USER_SETTING_TEMPERATURE_SCALE", null, tempScale);
    }

    /**
     * A stored user value that equals the Fahrenheit abbreviation gives Fahrenheit; any other
     * stored string gives Celcius. With nothing stored, the configured scale is returned.
     */
    public Enums.Temperature getPreferredTemperatureScale() {
        String usts = userSettingTemperatureScale();
        Enums.Temperature pts;
        if (usts != null) {
            pts = usts.equals(Enums.Temperature.Fahrenheit.abbreviation()) ? Enums.Temperature.Fahrenheit : Enums.Temperature.Celcius;
        }
        else
            pts = preferredTemperatureScale;

        return pts;
    }

    public String getUsDistanceUnits() {
        return usDistanceUnits;
    }
    /**
     * Kept only in this instance; unlike the temperature setter, nothing is written to
     * preferences.
     */
    public void setUsDistanceUnits(String distanceUnits) {
        this.usDistanceUnits = distanceUnits;
    }

    public String getPreferredDistanceUnits() {
        // Resolution order is user override, then configured units, then "imperial" if both are
        // null.
        return usDistanceUnits != null ? usDistanceUnits : distanceUnits != null ? distanceUnits : "imperial";
    }

    /**
     * Resolution order is the member-specific SPECIAL_CONTACTS file, then the Version file, then
     * the copy bundled in assets. Each result is cached, so once a list is found those sources are
     * not read again. Returns null when no source has a Contacts array.
     */
    public JSONArray getContactsJSON() {
        if (specialContactsJSON == null) {
            // check for local file first
            JSONObject spc = Utils.getJSONFromFile("SPECIAL_CONTACTS", "json", AppController.sharedInstance().memberIdentifier(), null, false);
            if (spc != null) {
                specialContactsJSON = Utils.getArrayFromJSON(spc, "Contacts");
            }
        }

        if (specialContactsJSON != null) {
            return specialContactsJSON;
        }

        if (contactsJSON == null) {
            JSONObject remoteSettings = Utils.getJSONFromFile("Version", "json", "", null, false);

            if (remoteSettings != null) {
                contactsJSON = Utils.getArrayFromJSON(remoteSettings, "Contacts");
            }
        }

		if (contactsJSON == null) {
			// Fall back to the json file in the assets folder (built with the app)
			JSONObject assetSettings = Utils.getJSONFromAssetsFile("Version", "json", null, null);

			if (assetSettings != null)
				contactsJSON = Utils.getArrayFromJSON(assetSettings, "Contacts");
		}

        return contactsJSON;
    }

    /**
     * A null argument is ignored. The blurb is taken even when Contacts is absent, but the object
     * is saved for the current member only when it has a Contacts array, so a later cold start may
     * not find that blurb on disk.
     */
    public void setSpecialContacts(JSONObject sc) {
        if (sc != null) {
            specialContactsJSON = Utils.getArrayFromJSON(sc, "Contacts");
            specialContactsBlurb = Utils.getStringFromJSON(sc, "ContactBlurb", null);

            if (specialContactsJSON != null) {
                Utils.saveJSONToFile(sc, "SPECIAL_CONTACTS", "json", AppController.sharedInstance().memberIdentifier(), null, false);
            }
        }
    }

    /**
     * Uses the same three-source fallback as getContactsJSON but resolves independently. The blurb
     * can therefore come from the Version file while the contacts come from the special file, or
     * the reverse.
     */
    public String getContactUsBlurb() {
        if (specialContactsBlurb == null) {
            JSONObject spc = Utils.getJSONFromFile("SPECIAL_CONTACTS", "json", AppController.sharedInstance().memberIdentifier(), null, false);
            if (spc != null) {
                specialContactsBlurb = Utils.getStringFromJSON(spc, "ContactBlurb", null);
            }
        }

        if (specialContactsBlurb != null) {
            return specialContactsBlurb;
        }

        if (contactsBlurb == null) {
            JSONObject remoteSettings = Utils.getJSONFromFile("Version", "json", "", null, false);

            if (remoteSettings != null) {
                contactsBlurb = Utils.getStringFromJSON(remoteSettings, "ContactBlurb", null);
            }
        }

        if (contactsBlurb == null) {
            // Fall back to the json file in the assets folder (built with the app)
            JSONObject assetSettings = Utils.getJSONFromAssetsFile("Version", "json", null, null);

            if (assetSettings != null)
                contactsBlurb = Utils.getStringFromJSON(assetSettings, "ContactBlurb", null);
        }

        return contactsBlurb;
    }

    public String getC2dmEmail() { return c2dmEmail; }

    public String getDateFormatDisplayShort() {
        return dateFormatDisplayShort;
    }

    public String getDateFormatDisplayLong() {
        return dateFormatDisplayLong;
    }

    public String getDateFormatDisplayShortWithTime() {
        return dateFormatDisplayShortWithTime;
    }

    public String getDateFormatForSendingDatesToServer() {
        return dateFormatForSendingDatesToServer;
    }

    public String getDateFormatForFlightList() {
        return dateFormatForFlightList;
    }

    public int getUpdateDetailsStyle() {
        return updateDetailsStyle;
    }

    public boolean isShowsWhereAmI() {
        return showsWhereAmI;
    }

    public boolean isShowsFCO() {
        return showsFCO;
    }

    public boolean isShowsAppInAppBranding() {
        return showsAppInAppBranding;
    }

    public boolean isShowsTripsBookedForOthers() {
        return showsTripsBookedForOthers;
    }

    public boolean isShowsSignUpIntroPage() {
        return showsSignUpIntroPage;
    }

    public String getDefaultToCurrency() {
        return defaultToCurrency;
    }

    public String getDefaultFromCurrency() {
        return defaultFromCurrency;
    }

    public String getGooglePlayLink() {
        return googlePlayLink;
    }

    public int getMinCharsInPassword() {
        return minCharsInPassword;
    }

    public boolean isPasswordRequiresUpperCaseLetter() {
        return pwdNeedsUC;
    }

    public boolean isPasswordRequiresNumber() {
        return pwdNeedsNum;
    }

    public String getGoogleBrowserKey() {
        return googleBrowserKey;
    }

    public String getGoogleAndroidKey() {
        return googleAndroidKey;
    }

    public boolean isUseStaticCheckinImage() {
        return useStaticCheckinImage;
    }

    /**
     * Values above 720 act as a marker that triggers a preference read; values of 720 or less are
     * returned directly.
     */
    public int getForceSignInOnMinimizeAfter() {
        // If the value is above the max, then get it from preferences.
        if (forceSignInOnMinimizeAfter > forceSignInOnMinimizeMaxValue) {
            forceSignInOnMinimizeAfter = Utils.getIntPreference("USER_SETTING_FSIOM", null);
            // Stored values below 10 are treated as unset and turned back into the marker 721, so
            // the next call reads the preference again. For example, a stored 5 returns 721, while
            // a stored 30 is cached and returned as 30.
            if (forceSignInOnMinimizeAfter < 10)
                forceSignInOnMinimizeAfter = forceSignInOnMinimizeMaxValue + 1;
        }

        return forceSignInOnMinimizeAfter;
    }

    /**
     * Writes the preference before updating the field. Passing a value above 720 makes the next
     * get re-read the preference instead of returning it.
     */
    public void setForceSignInOnMinimizeAfter(int forceSignInOnMinimizeAfter) {
        Utils.setIntPreference("USER_SETTING_FSIOM", null, forceSignInOnMinimizeAfter);
        this.forceSignInOnMinimizeAfter = forceSignInOnMinimizeAfter;
    }

    public int getShowTripGaps() {
        return showTripGaps;
    }

    /**
     * Returns false only when the device manufacturer name, lowercased, contains "amazon". An
     * indexOf result of -1 means it was not found.
     */
    public static boolean canUseGooglemaps() {
        String m = Build.MANUFACTURER;
        return (m.toLowerCase().indexOf("amazon") <= -1);
    }

    /**
     * Resource value, overridable by the ShowAltFlights key in the Version file.
     */
    public boolean isShowAltFlights() {
        return showAltFlights;
    }

    /**
     * Resource value, overridable by the HasIconsOnFourSquares key in the Version file.
     */
    public boolean isHasIconsOnFourSquares() {
        return hasIconsOnFourSquares;
    }
}
