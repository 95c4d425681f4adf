/*
 * Fetches alternative flights for one flight of the current trip on a background thread and
 * reports through the given Handler. run appends the action, the trip-flight id, the trip id, the
 * encrypted member email, the member id, the encrypted UUID and a timestamp to the secure query
 * string built by the base constructor, then reads the JSON reply. Server errors come back as
 * DISPLAY_ERROR with the first message. A reply holding alternateServices is not sent inside the
 * Message: it is stored in AppController under a random key, and only that key travels with
 * SUCCESS, so the receiver must fetch the object by that key.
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

public class DataManagerAlternativeFlights extends DataManager {
	
	private static String TAG = "DataManagerAlternativeFlights";
	
	private Activity parent;
	private Handler handler;
	private Context context;
	private long tripFlightId;
	
	/**
	 * super() runs first and prepares the common parameters; tripFlightId is sent as given, with
	 * no check.
	 */
	public DataManagerAlternativeFlights(Activity parent, Handler handler, Context context, long tripFlightId) {

		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.tripFlightId = tripFlightId;
	}
	
	@Override
	public void run() {
		
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(Enums.JSONAction.GetAltFlights.rawValue());
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.TripFlightId.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(this.tripFlightId);
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(AppController.sharedInstance().tripID());
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		this.secureUrlBuilder.append("=");
		try {
			// An encryption or encoding failure is logged and leaves that value empty; the request
			// still goes out.
			this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		this.secureUrlBuilder.append("=");
		try {
			this.secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding member id", e1);
		}
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		this.secureUrlBuilder.append("=");
		try {
			this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()),"utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding uuid", e1);
		}
		this.secureUrlBuilder.append("&rand=");
		// A millisecond timestamp, so each request URL differs from the previous one.
		this.secureUrlBuilder.append(new Date().getTime());

		JSONObject jo = Utils.getJSONFromUrl(this.secureUrlBuilder.toString());
		
		boolean gotAResponse = false;
		if (jo != null) {
			boolean hasReachedMantic = false;
			try {
				// A missing or non-boolean HasReachedMantic throws and keeps the flag false, which
				// ends in CANT_CONNECT.
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}
			if (!hasReachedMantic) {
				gotAResponse = false;
			}
			else {
				gotAResponse = true;
				JSONArray errors=null;
				try {
					// An absent errors array throws and leaves errors null, so the reply is then
					// searched for results instead.
					errors = jo.getJSONArray("errors");
				} catch (JSONException e) {
				}
				if (errors!= null && errors.length()>0) {
					if (errors != null && errors.length()>0) {
				   		Message msg = new Message();
				   		Bundle data = new Bundle();
				   		try {
							// Only the first error is passed on; if it cannot be read, an empty
							// string is sent, so the "error" key is present in both cases.
							data.putString("error", (String) errors.get(0));
						} catch (JSONException e) {
							data.putString("error", "");
						}
				   		msg.setData(data);
				   		msg.what = Constants.MESSAGE_DISPLAY_ERROR;
				   		handler.sendMessage(msg);
				   		// Exactly one message goes out per run: this return, the result branches
				   		// below and the final check each cover separate cases.
				   		return;
				    	}
	
				}
				else {
					
					JSONArray alternateServices = Utils.getArrayFromJSON(jo, "alternateServices");

					if(alternateServices != null) {
						// Hand the JO over through the AppController under a random key
						String jsonKey = "" + Math.round(Math.random() * 10000000);
						// The whole reply is stored, not only alternateServices, so the receiver
						// can read any field of it.
						AppController.sharedInstance().setTempJSON(jsonKey, jo);
						   	Message msg = new Message();
						   	Bundle data = new Bundle();
						   	// Store the JO temporarily and add key
						   	data.putString(Constants.JSON_KEY, jsonKey);
						   	msg.setData(data);
						   	msg.what = Constants.MESSAGE_WHAT_SUCCESS;
						   	handler.sendMessage(msg);
					} else {
						Utils.error(TAG, "alternative flights was nil");
						// The reply reached the server but lacked alternateServices, so NO_RESULTS
						// is sent; gotAResponse stays true, so no CANT_CONNECT follows.
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
					}
				}
			}
		}
		if (!gotAResponse) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}
	}

}
