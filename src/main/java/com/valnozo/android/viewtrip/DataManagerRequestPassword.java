/*
 * Asks the server to start a password reset for an email address, sending it encrypted and
 * URL-encoded on the inherited secure URL, and passes the JSON outcome to the caller's Handler.
 * The reply is read in this order: an errors array first, then a status of "success", then a
 * vtForgotPasswordLink, then a message. A link is forwarded under "vtForgotPasswordLink" and a
 * message under "msg", and either one ends the run with a single message. A reply with none of
 * these still signals success when its status was "success"; every other path sends the
 * can't-connect code.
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

public class DataManagerRequestPassword extends DataManager {
	private static String TAG = "DataManagerRequestPassword";
	private Activity parent;
	private Handler handler;
	private Context context;
	private String email;

	
	public DataManagerRequestPassword(Activity _parent, Handler _handler, Context _context, String _email)
	{
		parent = _parent;
		handler = _handler;
		context = _context; 
		email = _email;
	}

	public void run() {
		boolean succeeded = false;
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.RequestPassword.rawValue());

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// Encryption runs before URL encoding. An exception from either step, or from reading the
		// stored email, is only logged and leaves the parameter with an empty value.
		try {
			if(email == null){ // fall back to the stored member email
				secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8"));	
			} else {
				secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(email), "utf-8"));
			}			
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}		
		


		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append((new Date()).getTime());

		JSONObject jo = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		boolean gotAResponse = false;
		
		if (jo == null) {
			// will show alert no data retrieved
			succeeded = false;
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
					// The empty-string default lets equals run when status is absent; only the
					// exact, case-sensitive value "success" sets succeeded.
					String successString = Utils.getStringFromJSON(jo, "status", "");
					if (successString.equals("success")) {
						succeeded = true;
					}
					String vtForgotPasswordLink = Utils.getStringFromJSON(jo, "vtForgotPasswordLink", null);
					// A link takes priority over a message. Because succeeded was just set, what is
					// always 1 in this branch.
					if (vtForgotPasswordLink != null) {
						succeeded = true;
						
						Message msg=new Message();
						Bundle data = new Bundle();
						data.putString("vtForgotPasswordLink", vtForgotPasswordLink);
						msg.setData(data);
						
						
						if(succeeded == true){
							// success
							msg.what = Constants.MESSAGE_WHAT_SUCCESS;
						} else {
							msg.what = Constants.MESSAGE_WHAT_NO_RESULTS;
						}
						
						handler.sendMessage(msg);
						
						return;
					} 
					
					String message =  Utils.getStringFromJSON(jo, "message", null);
					if (message != null) {

						Message msg=new Message();
						Bundle data = new Bundle();
						// This branch uses the key "msg", unlike the "message" key that the other
						// request classes put in their bundles.
						data.putString("msg", message);
						msg.setData(data);
						
						
						if(succeeded == true){
							// success
							msg.what = Constants.MESSAGE_WHAT_SUCCESS;
						} else {
							// For example, a reply with status "failed" and message "Unknown
							// email" reaches here and sends the no-results code carrying that
							// text.
							msg.what = Constants.MESSAGE_WHAT_NO_RESULTS;
						}
						
						handler.sendMessage(msg);
						
						return;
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
		if(succeeded == true){
			// success
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
		} else {
			if(gotAResponse != true) {
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
			} else {
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
			}
		}	
	}
}
