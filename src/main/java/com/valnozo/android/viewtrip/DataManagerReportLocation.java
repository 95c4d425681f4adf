/*
 * Reports a device position, with an optional street address, by appending member identity,
 * latitude and longitude to the inherited secure URL and fetching the JSON reply. If the reply has
 * HasReachedMantic set, a non-empty errors array sends its first entry under "error". Otherwise
 * the boolean status field chooses between the success and no-results codes. A missing reply or a
 * false HasReachedMantic sends the can't-connect code, so each run sends one message.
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

public class DataManagerReportLocation extends DataManager {
	private static String TAG = "DataManagerReportLocation";
	private Activity parent;
	private Handler handler;
	private Context context;
	double latitude;
	double longitude;
	String address;

	
	public DataManagerReportLocation(Activity _parent, Handler _handler, Context _context, double _latitude, double _longitude, String _address)
	{
		parent = _parent;
		handler = _handler;
		context = _context; 
		latitude = _latitude;
		longitude = _longitude;
		address = _address;
	}

	public void run() {

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.ReportLocation.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		// A failure while reading the member id or uuid is only logged, which leaves that
		// parameter name with an empty value while the request is still sent.
		try {			
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding member id", e1);
		}

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(AppController.sharedInstance().memberUUID(), "UTF-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding uuid", e1);
		}		

		secureUrlBuilder.append("&latitude=");
		// Coordinates are appended with Java's double formatting and are not encoded: 51.5 becomes
		// "51.5", and a very small magnitude such as 0.0001 becomes "1.0E-4".
		secureUrlBuilder.append(latitude);

		secureUrlBuilder.append("&longitude=");
		secureUrlBuilder.append(longitude);
		
		// A null or empty address leaves the pair out entirely; otherwise it is URL-encoded, so "1
		// Main St" is sent as "1+Main+St".
		if(address != null && address.length() > 0){
			try {
				secureUrlBuilder.append("&address=");
				secureUrlBuilder.append(URLEncoder.encode(address, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "trouble adding address to URL", e);
			}
		}
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append((new Date()).getTime());

		JSONObject jo = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		boolean gotAResponse = false;

		if (jo == null) {
			// will show alert no data retrieved
		} else {
			boolean hasReachedMantic = false;
			try {
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}

			if(hasReachedMantic == false){
				gotAResponse = false;
			} else {
				gotAResponse = true;
				
				JSONArray errors = null;
				try {
					errors = jo.getJSONArray("errors");					
				} catch (JSONException e) {
				}
			
				if(errors == null || errors.length() <= 0){					
					boolean status = Utils.getBoolFromJSON(jo, "status", false);

					if (status) {

						// success! The caller reads only the code, so the reply is not kept.
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
					} else {
						// After this no-results message, control reaches the final check, but
						// gotAResponse is already true there, so no second message follows.
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
					}
				} else {
					if (errors != null && errors.length() > 0) {

						Message msg=new Message();
						Bundle data = new Bundle();
						
						try {
							data.putString("error", (String) errors.get(0));
						} catch (JSONException e) {
							data.putString("error", "");
						}

						msg.setData(data);
					
						msg.what=Constants.MESSAGE_DISPLAY_ERROR;
						handler.sendMessage(msg);
						return;
					}
				}
			}
		}

		// handle failures here.
		if(gotAResponse != true) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		} 
	}
}
