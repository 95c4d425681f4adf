/*
 * Fetches one place's details by place id on its own thread, storing the JSON in AppController
 * under a key that the handler receives.
 */
package com.valnozo.android.viewtrip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class GoogleDataProviderFetchDetails extends GoogleDataProvider
{
	private static final String TAG = "GoogleDataProviderFetchDetails";
	
	private Handler handler;

	String place_id;
	
	public GoogleDataProviderFetchDetails(String place_id, Handler handler)
	{
		this.place_id = place_id;
		this.handler = handler;
	}

	public void run()
	{
		detailsURLBuilder.append("&placeid=");
		// place_id is appended as given, without URL encoding.
		detailsURLBuilder.append(place_id);

		try {

			JSONObject jo = Utils.getJSONFromUrl(detailsURLBuilder.toString());
			if (jo == null) {
				// A null reply is reported as no results; a reply is passed on whatever its
				// contents.
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
			} else {
				// Store the result under a random key for the receiver to pick up
				String key = "" + Math.round(Math.random() * 10000000);
				AppController.sharedInstance().setTempJSON(key, jo);

				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("jsonKey", key);
				msg.setData(b);

				msg.what = Constants.MESSAGE_WHAT_SUCCESS;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Any exception while fetching or storing is reported as can't connect.
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}

	}

}
