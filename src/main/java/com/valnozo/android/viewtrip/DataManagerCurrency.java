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

public class DataManagerCurrency extends DataManager {
	
	private static String TAG = "DataManagerCurrency";
	private Context context;
	private Activity parent;
	private Handler handler;
	
	public DataManagerCurrency(Activity _parent,
			Handler _handler,
			Context _context) {
		parent = _parent;
		handler = _handler;
		context = _context;
	}
	
	public void run() {
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetCurrencyRates.rawValue());
	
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
					JSONArray currenciesJSON = Utils.getArrayFromJSON(jo, "currencies");  
					
					if (currenciesJSON != null) {
						AppController.sharedInstance().setCurrencyJSON(jo);
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
					} else {
						Utils.error(TAG, "currencies was nil");
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
					}
				} // end if errors
				
			} // end if hasReachedMantic
		} // end if jo != null
		
		if (!gotAResponse)
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
	} // end method run

}
