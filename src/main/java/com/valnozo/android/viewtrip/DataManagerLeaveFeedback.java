/*
 * Sends a feedback message to the server and reports the outcome through the Handler. run() builds
 * one request from the action, the current trip ID taken from AppController, encrypted member
 * email, member ID and encrypted member UUID. It also adds the name, email and details given to
 * the constructor under fn, fe and fd, plus a time stamp. A reply whose HasReachedMantic flag is
 * true succeeds only if it carries an id string, which is passed on under the key id; otherwise it
 * reports no results. No reply, or no true HasReachedMantic flag, reports cannot connect, and the
 * errors array is never read.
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

public class DataManagerLeaveFeedback extends DataManager {

	private static String TAG = DataManagerLeaveFeedback.class.getSimpleName();
	private Activity parent;
	private Handler  handler;
	private Context  context;
	private String   name;
	private String   details;
	private String   email;

	/**
	 * name, email and details must be non-null, because URLEncoder.encode throws
	 * NullPointerException on null and the catches below handle only UnsupportedEncodingException.
	 */
	public DataManagerLeaveFeedback(Activity parent, Handler handler, Context context, 
			String name, String email, String details) {
		this.parent  = parent;
		this.handler = handler;
		this.context = context;
		this.name    = name;
		this.details = details;
		this.email   = email;
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.Feedback.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().tripID());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// If encryption or encoding fails, the parameter is sent empty and the request continues;
		// the member ID and UUID blocks below behave the same way.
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
		
		secureUrlBuilder.append("&fn=");
		try {
			// URL-encoding keeps free text intact in the query, for example Hi there & bye becomes
			// Hi+there+%26+bye.
			secureUrlBuilder.append(URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG, "trouble adding name", e);
		}
		
		secureUrlBuilder.append("&fe=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(email, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG, "trouble adding email", e);
		}
		
		secureUrlBuilder.append("&fd=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(details, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG, "trouble adding details", e);
		}
		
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
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) { }
			if (!hasReachedMantic) {
				// this is a connection error
				gotAResponse = false;
			} else {
				// they are talking with us
				String idString = Utils.getStringFromJSON(jo, "id", null);
				// A reached server is judged only by the id field, so a reply without id ends here
				// as no results even if it lists errors.
				if (idString != null) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("id", idString);
					msg.setData(data);
					msg.what = Constants.MESSAGE_WHAT_SUCCESS;
					handler.sendMessage(msg);
					return;
				} else {
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
					return;
				}
			}
		}
		// Reached only when there was no reply or HasReachedMantic was not true, since every
		// reached case above returns.
		if (gotAResponse == false) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
			return;
		}
	}
}
