/*
 * Serves as the base for background server requests. The constructor prefills two query strings
 * with the parameters every request carries: one starts from the secure base URL and one from the
 * insecure base URL. Each subclass overrides run to append its own action parameters and fetch the
 * reply. All values come from AppController, VersionConstants, VersionSettings and the default
 * locale and time zone, read on the constructing thread at construction and not when run executes.
 * Appending changes the builders in place, so calling run twice on one instance would append the
 * action parameters a second time.
 */
package com.valnozo.android.viewtrip;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

// Base thread for server requests; builds the query parameters common to every request
public abstract class DataManager extends Thread {

	private static final String TAG = "DataManager";

	/**
	 * Package-private so that subclasses in this package can append to it; only this builder
	 * starts with brand and sub-brand.
	 */
	StringBuilder secureUrlBuilder = new StringBuilder();
	StringBuilder inSecureUrlBuilder = new StringBuilder();

	protected DataManager() {
		// Create URL - don't duplicate per task.
		this.secureUrlBuilder.append(Constants.SERVER_SECURE_BASE_URL);
		this.inSecureUrlBuilder.append(Constants.SERVER_INSECURE_BASE_URL);
		this.secureUrlBuilder.append(Enums.JSONParameter.Brand.rawValue()).append("=").append(VersionConstants.sharedinstance().brand());
		this.secureUrlBuilder.append("&").append(Enums.JSONParameter.SubBrand.rawValue()).append("=").append(VersionConstants.sharedinstance().subBrand());

		Locale locale = Locale.getDefault();
		// The language defaults to the locale's, e.g. "en"; a "language" string resource replaces
		// it only when it is exactly two characters long, so "de" is used while "deu" or an empty
		// value is ignored. Without a context the resource is not consulted.
		String lang = locale.getLanguage();
		if (AppController.getContext() != null) {
			String langFromI18nFile = AppStrings.getStringResourceByName("language", AppController.getContext());
			if (langFromI18nFile != null && langFromI18nFile.length()==2) {
				lang = langFromI18nFile;
			}
		}
		if (lang != null) {
			this.secureUrlBuilder.append("&lang=").append(lang);
			this.inSecureUrlBuilder.append("&lang=").append(lang);
		}
		// The country always comes from the locale, even when the language came from the resource,
		// so a pair such as lang=de with country=US can be sent.
		String country = locale.getCountry();
		if (country != null) {
			this.secureUrlBuilder.append("&country=").append(country);
			this.inSecureUrlBuilder.append("&country=").append(country);
		}
		this.secureUrlBuilder.append("&uv=").append(AppController.sharedInstance().updateVersion());
		this.inSecureUrlBuilder.append("&uv=").append(AppController.sharedInstance().updateVersion());
		// The zone id is URL-encoded because ids contain slashes: "Europe/London" is sent as
		// "Europe%2FLondon".
		try {
			TimeZone timeZone = TimeZone.getDefault();
			if (timeZone != null) {
				String tz = timeZone.getID();
				if (tz != null) {
					this.secureUrlBuilder.append("&tz=").append(URLEncoder.encode(tz, "utf-8"));
					this.inSecureUrlBuilder.append("&tz=").append(URLEncoder.encode(tz, "utf-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
		this.secureUrlBuilder.append("&an=android");
		this.inSecureUrlBuilder.append("&an=android");
		if (Build.MANUFACTURER != null) {
			// The key is appended before encoding, so a failed encoding leaves the parameter with
			// an empty value instead of dropping it.
			this.secureUrlBuilder.append("&pv=");
			this.inSecureUrlBuilder.append("&pv=");
			try {
				this.secureUrlBuilder.append(URLEncoder.encode(Build.MANUFACTURER, "utf-8"));
				this.inSecureUrlBuilder.append(URLEncoder.encode(Build.MANUFACTURER, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "Error encoding manufacturer: " + Build.MANUFACTURER, e);
			}
		}
		if (Build.MODEL != null) {
			this.secureUrlBuilder.append("&pm=");
			this.inSecureUrlBuilder.append("&pm=");
			try {
				this.secureUrlBuilder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
				inSecureUrlBuilder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "Error encoding model: " + Build.MODEL, e);
			}
		}
		// Both role flags are read at construction and sent only when true; a false flag adds
		// nothing.
		if (AppController.sharedInstance().tripViewedAsShared) {
			this.secureUrlBuilder.append("&rbs=true");
			inSecureUrlBuilder.append("&rbs=true");
		}
		if (AppController.sharedInstance().tripViewedAsBooker) {
			this.secureUrlBuilder.append("&rbb=true");
			inSecureUrlBuilder.append("&rbb=true");
		}
		this.secureUrlBuilder.append("&ampm=").append(VersionSettings.sharedInstance(AppController.getContext()).isUsesAMPM());
		inSecureUrlBuilder.append("&ampm=").append(VersionSettings.sharedInstance(AppController.getContext()).isUsesAMPM());

		String ignoreTGs = AppController.sharedInstance().ignoreTGs();
		// excludeTGs is sent only for a value that is neither null nor empty.
		if (ignoreTGs != null && ignoreTGs.length() > 0) {
			try {
				this.secureUrlBuilder.append("&excludeTGs=").append(URLEncoder.encode(ignoreTGs, "UTF-8"));
				inSecureUrlBuilder.append("&excludeTGs=").append(URLEncoder.encode(ignoreTGs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "Trouble adding ignoreTGs to url", e);
			}
		}

		this.secureUrlBuilder.append("&c2dmON=").append(AppController.sharedInstance().c2dmOn());
		inSecureUrlBuilder.append("&c2dmON=").append(AppController.sharedInstance().c2dmOn());
	}

	/**
	 * Sends nothing by default; subclasses supply the request.
	 */
	@Override
	public void run() {
	}

}
