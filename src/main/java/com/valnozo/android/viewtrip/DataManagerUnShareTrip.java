/*
 * Asks the server to remove a share from the current trip: run() appends the UnShareTrip action,
 * the trip id, the member's encrypted email, member id, encrypted UUID and the shareId to the
 * inherited secureUrlBuilder, then fetches the JSON reply. Identity and trip id always come from
 * AppController, so those values must be set before run() is called. A reply with HasReachedMantic
 * true yields SUCCESS carrying the server's message text, or NO_RESULTS when there is no message;
 * anything else yields CANT_CONNECT.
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

public class DataManagerUnShareTrip extends DataManager {
	private Activity parent; 	
	private Handler handler;
	private Context context;
	private static String TAG = "DataManagerUnShareTrip";
	private String shareId;
	
	/**
	 * shareId is kept untrimmed and later sent URL-encoded as the shareId parameter.
	 */
	public DataManagerUnShareTrip(Activity parent, Handler handler, Context context, String shareId) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.shareId = shareId;
	}
	
	@Override
	public void run() {

		
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(Enums.JSONAction.UnShareTrip.rawValue());
		
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		this.secureUrlBuilder.append("=");
		// The trip id and member id are appended raw, without encryption or URL encoding, unlike
		// the email and UUID.
		this.secureUrlBuilder.append(AppController.sharedInstance().tripID());

		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		this.secureUrlBuilder.append("=");
		
		try {
			this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()),"utf-8"));
		} catch (Exception e) {
			Utils.error(TAG,  "Trouble adding email", e);
		}
		
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		this.secureUrlBuilder.append("=");
		
		try {
			
			this.secureUrlBuilder.append(AppController.sharedInstance().memberId());
			
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		this.secureUrlBuilder.append("=");
		try {
			this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()),"utf-8"));
		} catch (Exception e) {
			Utils.error(TAG,  "Trouble adding member email", e);
		}
		
		this.secureUrlBuilder.append("&shareId=");
		try {
			this.secureUrlBuilder.append(URLEncoder.encode(this.shareId,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG, "trouble adding name", e);
		}
		
		
	
		this.secureUrlBuilder.append("&rand=");
		this.secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jo = Utils.getJSONFromUrl(this.secureUrlBuilder.toString());
		boolean gotAResponse = false;
		
		if (jo != null) {
			boolean hasReachedMantic = false;
			try {
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {				
			}

			// Both branches below return from run(), so the CANT_CONNECT check at the end is
			// reached only when no JSON arrived or HasReachedMantic was false or missing.
			if (!hasReachedMantic) {
				
				gotAResponse = false;
			} else {
				// Success depends only on a message string being present; its text is forwarded to
				// the Handler under the key message.
				String message = Utils.getStringFromJSON(jo, "message", null);
				if (message != null) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("message", message);
					msg.setData(data);
					msg.what = Constants.MESSAGE_WHAT_SUCCESS;
					handler.sendMessage(msg);
					return;
				} else  {
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
					return;
				}
			}
		}
		
		if (gotAResponse == false) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}
	}		

}
