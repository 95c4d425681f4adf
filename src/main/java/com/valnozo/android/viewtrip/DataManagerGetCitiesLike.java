/*
 * Looks up cities whose names match a search text within a country, and passes the server response
 * to the caller through AppController's temporary JSON store. run appends the action, member id,
 * encoded search text, country id and a timestamp, then fetches JSON. It sends one message:
 * success carrying a "jsonKey" for the stored response, no-results when "cities" is absent,
 * display-error with the first error, or can't-connect.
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

public class DataManagerGetCitiesLike extends DataManager {
	
	private static String TAG = "DataManagerGetCitiesLike";
	private Context context;
	private Activity parent;
	private Handler handler;
	private String like;
	private long countryId;
	
	public DataManagerGetCitiesLike(Activity _parent,
			Handler _handler,
			Context _context,
			String _like,
			long _countryId) {
		parent = _parent;
		handler = _handler;
		context = _context;
		like = _like;
		countryId = _countryId;
	}
	
	public void run() {
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetCitiesLike.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().memberId());
		
		secureUrlBuilder.append("&like=");
		// The search text is UTF-8 encoded, so "São Paulo" becomes "S%C3%A3o+Paulo". If that
		// charset were refused, only spaces would be escaped, as %20.
		try {
			secureUrlBuilder.append(URLEncoder.encode(like, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			secureUrlBuilder.append(like.replace(" ", "%20"));
		}
		
		secureUrlBuilder.append("&countryId=");
		secureUrlBuilder.append(countryId);
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		// The request carries no encrypted email or UUID, only the member id.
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
				// A non-empty errors array sends its first entry under "error", or an empty string
				// if that entry can't be read.
				if (errors != null && errors.length() > 0) { // if we encountered an error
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
						return; // leave run
					}
				} else { // there are no errors
					
					//parse the response
					JSONArray citiesJSON = Utils.getArrayFromJSON(jo, "cities");
					
					if (citiesJSON != null) {
						Message msg = new Message();
						Bundle data = new Bundle();
						// The key is a random whole number from 0 to 10,000,000 as text; for
						// example, 0.1234567 times 10,000,000 rounds to "1234567". The whole
						// response, not just the cities, is stored under this key before the
						// message is sent, so the receiver can read it as soon as the message
						// arrives.
						String jsonKey = "" + Math.round(Math.random()*10000000);
						data.putString("jsonKey", jsonKey);
						msg.setData(data);
						AppController.sharedInstance().setTempJSON(jsonKey, jo);
						msg.what = Constants.MESSAGE_WHAT_SUCCESS;
						handler.sendMessage(msg);
					} else {
						Utils.error(TAG, "currencies was nil");
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
					}
				} // end if errors
				
			} // end if hasReachedMantic
		} // end if jo != null
		
		// Sent only when no JSON came back or HasReachedMantic was missing or false.
		if (!gotAResponse)
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
	} // end method run

}
