/*
 * Asks the server to delete one itinerary item, identified by iiId, for the current trip and
 * member, and reports the result to the handler. run appends the action, item id, trip id,
 * encrypted email, member id, encrypted UUID and a timestamp to the inherited secureUrlBuilder,
 * then fetches JSON. It then sends one message: success (carrying the server's "message" text
 * under "msg" when present), display-error with the first error, or can't-connect.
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

public class DataManagerDeleteItineraryItem extends DataManager {
	
	private static String TAG = "DataManagerDeleteItineraryItem";
	private Context context;
	private Activity parent;
	private String iiId;
	private Handler handler;
	
	public DataManagerDeleteItineraryItem(Activity _parent,
			Handler _handler,
			Context _context,
			String iiId) {
		parent = _parent;
		handler = _handler;
		context = _context;
		this.iiId = iiId;
	}
	
	public void run() {
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.DeleteItineraryItem.rawValue());
		
		// The item id is appended as given, without URL encoding, so it must already be safe to
		// place in a query.
		secureUrlBuilder.append("&iiId=");
		secureUrlBuilder.append(iiId);
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		// The trip id is read from AppController when run executes, not when the object is built.
		secureUrlBuilder.append(AppController.sharedInstance().tripID());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}
				
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(AppController.sharedInstance().memberId());
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding memberId", e1);
		}
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding uuid", e1);
		}
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		
		JSONObject jo = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		
		boolean gotAResponse = false;
		if (jo != null) {
			
			boolean hasReachedMantic = false;
			try {
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {
			}
			
			if (!hasReachedMantic) {
				// we know server was unreachable, tell user
				// after we call this gotAResponse is still false
			} else { // if hasReachedMantic
				gotAResponse = true;
				JSONArray errors = null;
				try {
					errors = jo.getJSONArray("errors");
				} catch (JSONException e) {
				}
				// Here an absent or empty errors array counts as success. A "message" value, when
				// present, rides along under "msg"; otherwise the bundle is sent empty.
				if (errors == null || errors.length() <= 0) { // if we didn't encounter an error
					
					String message = Utils.getStringFromJSON(jo, "message", null);

					Message msg = new Message();
					Bundle data = new Bundle();
					
					if (message != null)
						data.putString("msg", message);
					
					msg.setData(data);
					msg.what = Constants.MESSAGE_WHAT_SUCCESS;
					handler.sendMessage(msg);
					return;
				}
				// Reached only with a non-empty errors array. Its first entry goes out under
				// "error", or an empty string if it can't be read.
				if (errors != null && errors.length() > 0) {
					
					Message msg = new Message();
					Bundle data = new Bundle();
					
					// If its a weird message...
					try {
						data.putString("error", (String) errors.get(0));
					} catch (JSONException e) {
						data.putString("error", "");
					}
					
					msg.setData(data);
					msg.what = Constants.MESSAGE_DISPLAY_ERROR;
					handler.sendMessage(msg);
					return;
				}
				
			} // end if hasReachedMantic
		} // end if jo != null
		
		// Only no JSON or a false HasReachedMantic gets here, since both reached-server branches
		// return.
		if (!gotAResponse)
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		
		return;
	} // end method run

}
