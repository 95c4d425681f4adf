/*
 * Loads a travel agent guide from the server, optionally for an agency code, and reports one
 * Handler message. run() adds only the parameters that are set: member ID and trip ID when above
 * -1, the code under aac, the plain member UUID, and the rbs and rbb flags from AppController's
 * shared and booker viewing state. A reached reply with no errors and a travelAgentGuide object is
 * stored with its code through setAgencyguideJSON. The success message carries that code under the
 * key code. A non-empty errors array sends its first text, and every other outcome is reported as
 * cannot connect.
 */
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

public class DataManagerLoadAgencyGuide extends DataManager {
	
	private static String TAG = DataManagerLoadAgencyGuide.class.getSimpleName();
	private Activity parent;
	private Handler  handler;
	private Context  context;
	/**
	 * May be null; then no aac parameter is sent and the success message carries a null code.
	 */
	private String   code;

	public DataManagerLoadAgencyGuide(Activity parent, Handler handler, Context context, 
			String code) {
		this.parent  = parent;
		this.handler = handler;
		this.context = context;
		this.code = code;
	}

	@Override
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetTravelAgentGuide.rawValue());
		
		secureUrlBuilder.append("&");
		// The MemberID name and value are added only for IDs above -1.
		if (AppController.sharedInstance().memberId() > -1) {
			secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
			secureUrlBuilder.append("=");
			try {
				secureUrlBuilder.append(AppController.sharedInstance().memberId());
			} catch (Exception e1) {
				Utils.error(TAG, "Trouble adding memberId", e1);
			}
		}
		if (AppController.sharedInstance().tripID() > -1) {
			secureUrlBuilder.append("&");
			secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
			secureUrlBuilder.append("=");
			secureUrlBuilder.append(AppController.sharedInstance().tripID());
		}
		if (code != null) {
			secureUrlBuilder.append("&aac=");
			// Appended as given, without URL encoding.
			secureUrlBuilder.append(code);
		}
		if (AppController.sharedInstance().memberUUID() != null) {
			secureUrlBuilder.append("&");
			secureUrlBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
			secureUrlBuilder.append("=");
			// Here the UUID goes out as plain text, while the other loaders encrypt and encode it.
			secureUrlBuilder.append(AppController.sharedInstance().memberUUID());
		}
		if (AppController.sharedInstance().tripViewedAsShared) {
			secureUrlBuilder.append("&rbs=true");
		}
		if (AppController.sharedInstance().tripViewedAsBooker) {
			secureUrlBuilder.append("&rbb=true");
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
				gotAResponse = true;
				// see if they have an error response for us
				JSONArray errors = null;
				try {
					errors = jo.getJSONArray("errors");
				} catch (JSONException e) { }
				if (errors == null || errors.length() <= 0) {
					// there was not an error response
					// parse the json from the site
					JSONObject travelAgentGuide = Utils.getObjectFromJSON(jo, "travelAgentGuide");
					// Without a travelAgentGuide object there is no return, so control falls
					// through to the final check with gotAResponse true.
					if (travelAgentGuide != null) {
						AppController.sharedInstance().setAgencyguideJSON(jo, code, parent);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("code", code);
						msg.setData(data);
						msg.what = Constants.MESSAGE_WHAT_SUCCESS;
						handler.sendMessage(msg);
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
		// Both branches send cannot connect, so no reply, an unreached server and a reached reply
		// lacking travelAgentGuide all end the same way; this loader sends no no-results message.
		if (gotAResponse == false) {
			// send failure
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		} else {
			// send failure
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}
	}

}
