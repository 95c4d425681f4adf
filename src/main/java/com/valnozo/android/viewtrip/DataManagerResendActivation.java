/*
 * Asks the server to resend an activation message for one email address, and forwards its
 * resend_message text to the caller's Handler under "message" with the success code. Unlike the
 * other request classes here, it does not read an errors array. A reply with HasReachedMantic set
 * but no resend_message sends the can't-connect code, the same as a missing reply.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerResendActivation extends DataManager {
	
	private static String TAG = "DataManagerResendActivation";
	private Activity parent;
	private Handler handler;
	private Context context; 
	private String name;
	private String email;
	
	public DataManagerResendActivation(Activity _parent, Handler _handler, String _email)
	{
		parent = _parent;
		handler = _handler;
		
		email = _email;
	}
	
	public void run(){

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		try {
			// An exception during encryption or encoding is only logged, which leaves the email
			// parameter empty while the request is still sent.
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(email), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}

		// The a=72 pair is appended as a literal rather than through the enum lookups that the
		// other request classes use.
		secureUrlBuilder.append("&a=72");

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
				String message =  Utils.getStringFromJSON(jo, "resend_message", null);
				if (message != null) {
					Message msg=new Message();
					Bundle data = new Bundle();
					data.putString("message", message);
					msg.setData(data);
					
					
					msg.what = Constants.MESSAGE_WHAT_SUCCESS;					
					handler.sendMessage(msg);
					return;
				}

				
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
				return;
			}
		}

		// handle failures here.
		if(gotAResponse != true) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		} 
	}
}
