/*
 * Fetches one trip from the server when run() is called. It appends the action, trip ID, encrypted
 * member email, member ID, encrypted member UUID, an optional push key and a time stamp to the
 * builder inherited from DataManager, then makes one request through Utils.getJSONFromUrl. A reply
 * counts as reached only when its HasReachedMantic flag is true. A reached reply first rebuilds
 * the theme from appInApp, or uses the default theme, and is then checked for a server error list
 * and an abstract object. Each path ends with exactly one Handler message: success, no results, a
 * server error text under the key "error", or cannot connect.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerGetTrip extends DataManager {
	private static String TAG = DataManagerGetTrip.class.getSimpleName();
	private Activity parent;
	private Handler  handler;
	private Context  context;
	/**
	 * Must hold a decimal number: it is appended to the URL as given and later parsed by
	 * Long.valueOf, which throws NumberFormatException for null or non-numeric text.
	 */
	private String   tripId;

	public DataManagerGetTrip(Activity parent, Handler handler, Context context, String tripId) {
		this.parent  = parent;
		this.handler = handler;
		this.context = context;
		if (tripId != null) {
			this.tripId = tripId;
		}
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetTrip.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(tripId);

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// If encryption or encoding throws, the error is logged and the parameter goes out with an
		// empty value, so the request is still made; the member ID and UUID blocks below work the
		// same way.
		try {
			secureUrlBuilder.append(URLEncoder.encode(
					Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(
					Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}
		
		String c2dm = AppController.sharedInstance().getMC2dmKey();
		// The push key is sent only when one exists and c2dmOn is true.
		if (c2dm != null && AppController.sharedInstance().c2dmOn()) {
			try {
				secureUrlBuilder.append("&");
				secureUrlBuilder.append(Enums.JSONParameter.GcmAuthenticationKey.rawValue());
				secureUrlBuilder.append("=");
				// URLEncoder turns spaces into + and reserved characters into %XX escapes, for
				// example a:b becomes a%3Ab.
				secureUrlBuilder.append(URLEncoder.encode(c2dm, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, e.getLocalizedMessage());
			}
		}
		
		// The current time in milliseconds makes every request URL differ from the previous one.
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jo = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		boolean gotAResponse = false;
		if (jo == null) {
			// do nothing (gotAResponse is already false)
		} else {
			// jo is good, now see if HasReachedMantic is true
			boolean hasReachedMantic = false;
			try {
				// getBoolean throws when the key is missing or not a boolean; the empty catch
				// leaves the flag false, so such a reply is treated like no connection.
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {}
			if (!hasReachedMantic) {
				// this is a connection error
				gotAResponse = false;
			} else {
				// they are talking with us
				// parseAppInApp
				JSONObject appInApp = null;
				try { appInApp = jo.getJSONObject("appInApp"); } 
				catch (JSONException e) { }
				if (appInApp != null) {
					// Any of these may be null; the argument order in the call below, not the
					// order they are read here, decides which theme slot each value fills.
					String newAppNavBarBackgroundColor   = Utils.getStringFromJSON(appInApp, "newAppNavBarBackgroundColor", null);
					String newAppLabel1Color             = Utils.getStringFromJSON(appInApp, "newAppLabel1Color", null);
					String newAppLabel2Color             = Utils.getStringFromJSON(appInApp, "newAppLabel2Color", null);
					String newAppNavBarTitleColor        = Utils.getStringFromJSON(appInApp, "newAppNavBarTitleColor", null);
					String newAppBackgroundImageFaded    = Utils.getStringFromJSON(appInApp, "newAppBackgroundImageFaded", null);
					String newAppBackgroundColor         = Utils.getStringFromJSON(appInApp, "newAppBackgroundColor", null);
					String newAppLabel3Color             = Utils.getStringFromJSON(appInApp, "newAppLabel3Color", null);
					String newAppHeadingTextColor        = Utils.getStringFromJSON(appInApp, "newAppHeadingTextColor", null);
					String newAppTextColor               = Utils.getStringFromJSON(appInApp, "newAppTextColor", null);
					String newAppHeadingBackgroundColor  = Utils.getStringFromJSON(appInApp, "newAppHeadingBackgroundColor", null);
					VersionTheme.createCurrentTheme(context,
												newAppNavBarBackgroundColor,
												newAppNavBarTitleColor,
												newAppTextColor,
												newAppLabel1Color,
												newAppLabel2Color,
												newAppLabel3Color,
												newAppBackgroundImageFaded,
												newAppBackgroundColor,
												newAppHeadingBackgroundColor,
												newAppHeadingTextColor);
				} else {
					// no theme sent by the server, use the default one
					VersionTheme.createCurrentTheme(context);
				}
				// This is set only after the theme is built, so the theme is updated even when the
				// reply then carries an error list. Every branch below returns, so the final check
				// runs only while this is still false.
				gotAResponse = true;
				// see if they have an error response for us
				JSONArray errors = null;
				try {
					errors = jo.getJSONArray("errors");
				} catch (JSONException e) { }
				// A missing errors key and an empty array both count as no error.
				if (errors == null || errors.length() <= 0) {
					// there was not an error response
					// parse the json from the site
					JSONObject abstractJSON = null;
					try {
						abstractJSON = jo.getJSONObject("abstract");
					} catch (JSONException e) { }
					if (abstractJSON != null) {
						// The whole reply is stored, not just abstract, and tripId is parsed to a
						// long here.
						AppController.sharedInstance().setTripJSON(jo, Long.valueOf(tripId), parent);
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
						return;
					}
					else {
						Utils.error(TAG, "abstract was null");
						// A reached server that sends no errors but no abstract object is reported
						// as no results, not as a connection failure.
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
						return;
					}
				} else {
					// there was an error returned by the server.
					if (errors != null && errors.length() > 0) {
						Message msg = new Message();
						Bundle data = new Bundle();
						try {
							data.putString("error", (String)errors.get(0));
						} catch (JSONException e) {
							data.putString("error", "");
						}
						msg.setData(data);
						msg.what = Constants.MESSAGE_DISPLAY_ERROR;
						handler.sendMessage(msg);
						return;
					}
				}
			}
		}
		if (gotAResponse == false) {
			// send failure
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
			return;
		}
	}
}
