/*
 * Fetches weather for one trip and reports the outcome as a single Handler message. run() appends
 * the action, trip ID, member ID, encrypted member UUID and a time stamp to the inSecureUrlBuilder
 * inherited from DataManager, then makes one request. No reply, or a reply whose HasReachedMantic
 * flag is not true, gives cannot connect. A non-empty errors array sends its first text. Otherwise
 * a non-empty weather array gives success and stores the reply, and anything else gives no
 * results. Unlike the trip loader, it sends no member email or push key and reads no theme.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerGetWeather extends DataManager {
	
	private static String TAG = DataManagerGetWeather.class.getSimpleName();
	private final Activity parent;
	private final Handler  handler;
	private final Context  context;
	/**
	 * Stored as a long, so it is appended as plain digits and passed unchanged to setWeatherJSON.
	 */
	private long     tripId;

	public DataManagerGetWeather(Activity parent, Handler handler, Context context, long tripId) {
		this.parent  = parent;
		this.handler = handler;
		this.context = context;
		this.tripId  = tripId;
	}

	@Override
	public void run() {
		inSecureUrlBuilder.append("&");
		inSecureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		inSecureUrlBuilder.append("=");
		inSecureUrlBuilder.append(Enums.JSONAction.GetWeather.rawValue());
		
		inSecureUrlBuilder.append("&");
		inSecureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		inSecureUrlBuilder.append("=");
		inSecureUrlBuilder.append(tripId);

		inSecureUrlBuilder.append("&");
		inSecureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		inSecureUrlBuilder.append("=");
		// A failure here is logged and the member ID value is left empty; the request still goes
		// out.
		try {
			inSecureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}
		
		inSecureUrlBuilder.append("&");
		inSecureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		inSecureUrlBuilder.append("=");
		try {
			inSecureUrlBuilder.append(URLEncoder.encode(
					Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}
		
		inSecureUrlBuilder.append("&rand=");
		inSecureUrlBuilder.append(new Date().getTime());
		
		JSONObject jo = Utils.getJSONFromUrl(inSecureUrlBuilder.toString());
		if (jo == null) {
			// send failure
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		} else {
			// jo is good, now see if HasReachedMantic is true
			boolean hasReachedMantic = false;
			try {
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {}
			if (!hasReachedMantic) {
				// this is a connection error
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
			} else {
				// they are talking with us
				// see if they have an error response for us
				JSONArray errors = null;
				try {
					errors = jo.getJSONArray("errors");
				} catch (JSONException e) { }
				if (errors == null || errors.length() <= 0) {
					// there was not an error response
					// parse the json from the site
					JSONArray weatherArray = null;
					try {
						weatherArray = jo.getJSONArray("weather");
					} catch (JSONException e) { }
					// A weather array that is present but empty, such as [], counts as no results,
					// the same as a missing one.
					if (weatherArray != null && weatherArray.length() != 0) {
						// The whole reply is stored for the trip, not only the weather array.
						AppController.sharedInstance().setWeatherJSON(jo, tripId);
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
						return;
					} else {
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
						return;
					}
				} else {
					// there was an error returned by the server.
					if (errors != null && errors.length() > 0) {
						Message msg = new Message();
						Bundle data = new Bundle();
						try {
							// Only the first error text is forwarded, under the key error.
							data.putString("error", (String)errors.get(0));
						} catch (JSONException e) {
							data.putString("error", "");
						}
						msg.setData(data);
						msg.what = Constants.MESSAGE_DISPLAY_ERROR;
						handler.sendMessage(msg);
					}
				}
			}
		}
	}

}
