package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for one trip's country list and tells handler the outcome: 1 on success, 2 when
 * no usable reply arrives, 3 when countries is absent, and 6 with the first server error under
 * "error".
 */
public class DataManagerGetCountries extends DataManager {
	
	private static String TAG = DataManagerGetCountries.class.getSimpleName();
	private Activity parent;
	private Handler  handler;
	private Context  context;
	private long     tripId;

	public DataManagerGetCountries(Activity parent, Handler handler, Context context, long tripId) {
		this.parent  = parent;
		this.handler = handler;
		this.context = context;
		this.tripId  = tripId;
	}

	@Override
	public void run() {
		// Every parameter starts with "&", so the inherited builder must already hold the base URL
		// and the start of its query.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetCountries.rawValue());
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(tripId);
		// The current time in milliseconds makes each request URL distinct.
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
				// A missing or non-boolean HasReachedMantic leaves false, so the reply counts as a
				// connection failure.
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) { }
			if (!hasReachedMantic) {
				// this is a connection error
				gotAResponse = false;
			} else {
				// they are talking with us
				gotAResponse = true;
				// see if they have an error response for us
				JSONArray errors = null;
				try {
					// A missing or non-array "errors" leaves null, which is handled as no errors.
					errors = jo.getJSONArray("errors");
				} catch (JSONException e) { }
				if (errors == null || errors.length() <= 0) {
					// there was not an error response
					// parse the json from the site
					JSONArray countriesJSON = Utils.getArrayFromJSON(jo, "countries");
					if (countriesJSON != null) {
						// Stored on the shared controller before the handler is told, so code
						// reacting to 1 can read it.
						AppController.sharedInstance().countriesJSON = countriesJSON;
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
						return;
					}
					else {
						Utils.error(TAG, "countries was nil");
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
