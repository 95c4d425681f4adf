/*
 * Requests travel advisories for one city and the current trip, then hands a successful reply to
 * the receiver indirectly. The whole JSON object is parked in AppController under a random key,
 * and only that key travels in the message. A reply with HasReachedMantic set and a non-empty
 * errors array sends its first entry instead, and one without a countries array sends the
 * no-results code. A missing reply or a false HasReachedMantic sends the can't-connect code.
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

public class DataManagerRequestTravelAdvisory extends DataManager {
	private static String TAG = "DataManagerRequestTravelAdvisory";
	private Activity parent;
	private Handler handler;
	private Context context;
	private long cityId;

	
	public DataManagerRequestTravelAdvisory(Activity _parent, Handler _handler, Context _context, long _cityId)
	{
		parent = _parent;
		handler = _handler;
		context = _context; 
		cityId = _cityId;
	}

	public void run() {
	
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.TravelAdvisory.rawValue());
		secureUrlBuilder.append("&cid=");
		secureUrlBuilder.append(cityId);
		
		long tripId = AppController.sharedInstance().tripID();
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(tripId);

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
				
				gotAResponse = true;
				
				JSONArray errors = null;
				try {
					errors = jo.getJSONArray("errors");					
				} catch (JSONException e) {
				}
			
				if(errors == null || errors.length() <= 0){
					
					JSONArray countries = Utils.getArrayFromJSON(jo, "countries");
					if(countries != null){
						Message msg=new Message();
						Bundle data = new Bundle();						
						// Math.random() times ten million, rounded, gives a key from 0 to
						// 10000000; a draw of 0.1234567 yields "1234567". The receiver reads this
						// key from the bundle to fetch the stored reply.
						String jsonKey = "" + (Math.round(Math.random() * 10000000));
						data.putString("jsonKey", jsonKey);
						msg.setData(data);
						
						// The reply is stored before the message is sent, so the key already
						// resolves when the handler runs.
						AppController.sharedInstance().setTempJSON(jsonKey, jo);												
						msg.what = Constants.MESSAGE_WHAT_SUCCESS;						
						handler.sendMessage(msg);
						return;	
					} else {
						// No return follows, but gotAResponse is true, so the final check sends
						// nothing more.
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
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
		if(gotAResponse != true) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		} 
	}
}
