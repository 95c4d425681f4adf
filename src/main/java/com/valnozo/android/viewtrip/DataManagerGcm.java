/*
 * Sends the current member's push token to the server under the UpdateGCM action and reports
 * success to the handler. run appends the action, encrypted email, member id, encrypted UUID, the
 * URL-encoded token when it is not null, and a timestamp to the inherited secureUrlBuilder. It
 * then makes the request without reading the result.
 */
package com.valnozo.android.viewtrip;

import android.os.Handler;

import java.net.URLEncoder;
import java.util.Date;

public class DataManagerGcm extends DataManager {
	
	private static String TAG = DataManagerGcm.class.getSimpleName();
	private Handler handler;
	private String token;
	
	public DataManagerGcm(Handler _handler, String _token) {
		handler = _handler;
		token = _token;
	}
	
	public void run() {
		
		// Parameters accumulate on the inherited builder, so each instance should run only once.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.UpdateGCM.rawValue());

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
			Utils.error(TAG, "Trouble adding email", e1);
		}
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try {
			secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8"));
		} catch (Exception e1) {
			Utils.error(TAG, "Trouble adding email", e1);
		}
		
		// A null token leaves the key out entirely, whereas a member field that fails still sends
		// its key with an empty value.
		if (token != null) {
			try {
				secureUrlBuilder.append("&");
				secureUrlBuilder.append(Enums.JSONParameter.GcmAuthenticationKey.rawValue());
				secureUrlBuilder.append("=");
				secureUrlBuilder.append(URLEncoder.encode(token, "utf-8"));
			} catch (Exception e1) {
				Utils.error(TAG, "Trouble adding token", e1);
			}
		}
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		// do the request here
		Utils.getJSONFromUrl(secureUrlBuilder.toString());
		
		// the response is ignored; always report success
		handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
	} // end run

}
