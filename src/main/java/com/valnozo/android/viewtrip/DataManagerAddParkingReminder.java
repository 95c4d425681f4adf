/*
 * Sends one parking reminder to the server on a background thread and reports back through the
 * given Handler. run appends the action, the current trip id, the encrypted member email, the
 * member id and the encrypted member UUID to the secure query string that the base constructor
 * prepared. It then adds the reminder name and bay, the coordinates when present, and a timestamp.
 * It fetches JSON from that URL and posts exactly one message: success with the server's detail
 * text, no results, or cannot connect.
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

import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerAddParkingReminder extends DataManager {
	
	private static String TAG = "DataManagerAddParkingReminder";
	
	private Activity parent;
	private Handler handler;
	private Context context;
	private String name;
	private String bay;
	private double latitude;
	private double longitude;
	
	/**
	 * The implicit super() call builds the common query parameters before these fields are set.
	 */
	public DataManagerAddParkingReminder(Activity parent, Handler handler, Context context, String name, String bay, double latitude, double longitude) {

		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.name = name;
		this.bay = bay;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	@Override
	public void run() {

		
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(Enums.JSONAction.AddParkingReminder.rawValue());
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(AppController.sharedInstance().tripID());
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		this.secureUrlBuilder.append("=");
		// A failure to encrypt or encode is logged and leaves this parameter empty; the request is
		// still sent.
		try {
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
			Utils.error(TAG, "Trouble adding email", e1);
		}
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		this.secureUrlBuilder.append("=");
		try {
			this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}

		this.secureUrlBuilder.append("&name=");
		try {
			// name and bay must not be null: URLEncoder.encode throws NullPointerException for
			// null, which these catches do not handle, so the thread would end without posting any
			// message.
			this.secureUrlBuilder.append(URLEncoder.encode(this.name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG,"trouble adding name", e);
		}
		this.secureUrlBuilder.append("&ps=");
		try {
			this.secureUrlBuilder.append(URLEncoder.encode(this.bay, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG,"trouble adding bay", e);
		}
		// Coordinates of 181 or more mean no location
		if(this.latitude<181) {
			this.secureUrlBuilder.append("&latitude=").append(this.latitude);
		}
		if(this.longitude<181) {
			this.secureUrlBuilder.append("&longitude=").append(this.longitude);
		}

		this.secureUrlBuilder.append("&rand=");
		// The current time in milliseconds gives two otherwise identical requests different URLs.
		this.secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jo = Utils.getJSONFromUrl(this.secureUrlBuilder.toString());

		// This stays false when jo is null or when HasReachedMantic is missing or false, and only
		// in those cases is CANT_CONNECT sent.
		boolean gotAResponse = false;
		if (jo != null) {
			boolean hasReachedMantic = false;
			try {
				// A missing or non-boolean key throws JSONException, which leaves the flag false
				// and treats the reply as no connection.
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}
			if (!hasReachedMantic) {
				gotAResponse = false;
			}
			else {
				gotAResponse = true;
				String detailString = Utils.getStringFromJSON(jo, "detail", null);
				// If the server was reached and sent detail, SUCCESS carries the text under
				// "detail" and run returns. If the server was reached with no detail, NO_RESULTS
				// is sent, and gotAResponse being true stops the later CANT_CONNECT.
				if (detailString != null) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("detail", detailString);
					msg.setData(data);
					msg.what = Constants.MESSAGE_WHAT_SUCCESS;
					handler.sendMessage(msg);
					return;
				} else {
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
				}
			}
		}
		if (!gotAResponse) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}
	}

}
