/*
 * Reverse-geocodes one coordinate on its own thread and hands the JSON reply to the handler
 * through a key in AppController.
 */
package com.valnozo.android.viewtrip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class GoogleDataProviderFetchAddress extends GoogleDataProvider
{
	private static final String TAG = "GoogleDataProviderFetchAddress";
	
	private Handler handler;
	
	double latitude;
	double longitude;
	
	public GoogleDataProviderFetchAddress(double latitude, double longitude, Handler handler)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.handler = handler;
	}

	public void run()
	{
		// The coordinates are appended as Java double strings; for example, 51.5 and -0.12 give
		// latlng=51.5,-0.12.
		addressURLBuilder.append("&latlng=");
		addressURLBuilder.append(latitude);
		addressURLBuilder.append(",");
		addressURLBuilder.append(longitude);

		try {
			
			JSONObject jo = Utils.getJSONFromUrl(addressURLBuilder.toString());
			if (jo == null) {
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
			} else {
				
				// Store the result under a random key for the receiver to pick up
				String key = "" + Math.round(Math.random() * 10000000);
				AppController.sharedInstance().setTempJSON(key, jo);

				Message msg = new Message();
				Bundle b = new Bundle();
				// The message carries only the key under "jsonKey"; the receiver looks the JSON up
				// in AppController.
				b.putString("jsonKey", key);
				msg.setData(b);

				msg.what = Constants.MESSAGE_WHAT_SUCCESS;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Any exception is reported as can't connect, while a null reply is reported as no
			// results.
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}

	}
}
