/*
 * Sends a change-password request for the current member to the server and reports the outcome to
 * the handler. The constructor only stores its arguments; run does all the work. It appends the
 * action, encrypted email, member id, encrypted UUID, the optional old and new passwords and a
 * timestamp to the inherited secureUrlBuilder, then fetches JSON. It sends one message:
 * display-error with the first server error, success or no-results depending on the status, or
 * can't-connect when there is no JSON or the server flag is false.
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

public class DataManagerChangePassword extends DataManager {
	
	private static String TAG = "DataManagerChangePassword";
	private Context context;
	private Activity parent;
	private Handler handler;
	String newPassword;
	String currentPassword;
	
	public DataManagerChangePassword(Activity _parent,
			Handler _handler,
			Context _context,
			String _currentPassword,
			String _newPassword) {
		parent = _parent;
		handler = _handler;
		context = _context;
		currentPassword = _currentPassword;
		newPassword = _newPassword;
	}
	
	public void run() {
		// Each parameter is appended as &key=value onto the inherited secureUrlBuilder, so the
		// builder must already hold the base request to extend. Calling run twice on one instance
		// would append every parameter a second time.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.ChangePassword.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// If encryption or encoding throws, the error is logged and the key goes out with an empty
		// value, because the key and "=" were appended before the try.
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
		
		// The old and new passwords are each sent only when non-empty. URLEncoder escapes them, so
		// "a b&c" becomes "a+b%26c" and cannot split the query.
		if (currentPassword != null && currentPassword.length() > 0) {
			secureUrlBuilder.append("&oP=");
			try {
				secureUrlBuilder.append(URLEncoder.encode(currentPassword, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "trouble appending parameter", e);
			}
		}
		
		if (newPassword != null && newPassword.length() > 0) {
			secureUrlBuilder.append("&nP=");
			try {
				secureUrlBuilder.append(URLEncoder.encode(newPassword, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Utils.error(TAG, "trouble appending parameter", e);
			}
		}
		// Appends the current time in milliseconds, so repeated requests differ unless they are
		// made within the same millisecond.
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jo = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		
		boolean gotAResponse = false;
		if (jo != null) {
			
			boolean hasReachedMantic = false;
			// A missing or non-boolean HasReachedMantic throws and is swallowed, leaving false,
			// which falls through to the can't-connect message at the end.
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
				if (errors != null && errors.length() > 0) { // if we encountered an error
					if (errors != null && errors.length() > 0) {
						
						Message msg = new Message();
						Bundle data = new Bundle();
						
						// If its a weird message...
						try {
							// Only the first entry of errors is passed on, under the "error" key;
							// if it can't be read, the key holds an empty string.
							data.putString("error", (String) errors.get(0));
						} catch (JSONException e) {
							data.putString("error", "");
						}
						
						msg.setData(data);
						msg.what = Constants.MESSAGE_DISPLAY_ERROR;
						handler.sendMessage(msg);
						return; // leave run
					}
				} else { // there are no errors
					
					// Only an exact, case-sensitive "SUCCESS" status counts as success; any other
					// value is reported as no results. Member details are stored before the
					// handler is told, so the receiver sees the updated member.
					boolean succeeded = Utils.getStringFromJSON(jo, "status", "").equals("SUCCESS");
					JSONObject member = Utils.getObjectFromJSON(jo, "member");
					
					if (jo != null)
						AppController.sharedInstance().setMemberDetails(member);
				
					if (succeeded)
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
					else
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
					return;
				} // end if errors
				
				} // end if hasReachedMantic
			} // end if jo != null
			

			// Reached only when there was no JSON or the flag was false, because every other path
			// returns after sending its own message.
			if (!gotAResponse)
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		} // end method run

}
