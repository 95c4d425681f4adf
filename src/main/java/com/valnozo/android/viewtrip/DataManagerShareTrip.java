/*
 * Shares the current trip with a named recipient. The trip id, the member's encrypted email, the
 * member id and the encrypted uuid, plus the recipient's name and email, are appended to the
 * inherited secure URL, and the JSON reply is fetched. A reply with HasReachedMantic set and a
 * message string sends that text under "message" with the success code; one without a message
 * sends the no-results code. The errors array is not read here, and a missing reply or a false
 * HasReachedMantic sends the can't-connect code.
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

public class DataManagerShareTrip extends DataManager {
	private static String TAG = "DataManagerShareTrip";
	private Activity parent;
	private Handler handler;
	private Context context;
	private String name;
	private String email;

	
	public DataManagerShareTrip(Activity _parent, Handler _handler, Context _context, String _name, String _email)
	{
		parent = _parent;
		handler = _handler;
		context = _context; 
		name = _name;
		email = _email;
	}

	
	public void run() { 
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.ShareTrip.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		// The sender's identity comes from AppController at run time; only the recipient's name
		// and email come from the constructor.
		secureUrlBuilder.append(AppController.sharedInstance().tripID());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// Each identity value is wrapped in its own try, so a failure is logged and leaves just
		// that parameter empty while the rest are still appended.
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
			Utils.error(TAG, "Trouble adding email", e1);
		}		

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding member email", e1);
		}		
	
		secureUrlBuilder.append("&name=");
		try {
			// Recipient fields are URL-encoded but not encrypted, so a name with a space, such as
			// "A B", is sent as "A+B".
			secureUrlBuilder.append(URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG, "trouble adding name", e);
		}	
		
		secureUrlBuilder.append("&email=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(email, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Utils.error(TAG, "trouble adding email", e);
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
				String message =  Utils.getStringFromJSON(jo, "message", null);
				if (message != null) {
					Message msg=new Message();
					Bundle data = new Bundle();
					data.putString("message", message);
					msg.setData(data);

					msg.what = Constants.MESSAGE_WHAT_SUCCESS;
					handler.sendMessage(msg);
					return;
				}

				// Returning here keeps the final can't-connect check from adding a second message.
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
				return;
			}
		}

		// handle failures here.
		if(gotAResponse != true) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		} 
	}
}
