/*
 * Appends the airport-guide query for one terminal and direction to the inherited secure URL,
 * fetches the JSON reply and reports the outcome to the caller's Handler by message code. A reply
 * counts only when HasReachedMantic is true. Then a non-empty errors array sends its first entry
 * under "error"; otherwise a reply with an iata string is stored through AppController before
 * success is signalled. Every other path ends in the can't-connect code, so each run sends one
 * message.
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

public class DataManagerLoadAirport extends DataManager {
	private static String TAG = "DataManagerLoadAirport";
	private Activity parent;
	private Handler handler;
	private Context context;
	private long terminalId;
	private String direction;

	
	public DataManagerLoadAirport(Activity _parent, Handler _handler, Context _context, long _terminalId, String _direction)
	{
		parent = _parent;
		handler = _handler;
		context = _context; 
		terminalId = _terminalId;
		direction = _direction;
	}

	public void run() {
		boolean succeeded = false;
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.GetAirportGuide.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().tripID());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TerminalId.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(terminalId);
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Direction.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(direction);
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberUUID.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(AppController.sharedInstance().memberUUID());
		
		// The rbs and rbb flags are appended only when set, so a trip viewed without either role
		// sends neither pair.
		if (AppController.sharedInstance().tripViewedAsShared){
			secureUrlBuilder.append("&rbs=true");
		}
		
		if (AppController.sharedInstance().tripViewedAsBooker){
			secureUrlBuilder.append("&rbb=true");
		}
		
		// The current time in milliseconds makes the URL differ from one call to the next, unless
		// two calls fall in the same millisecond.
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
				// A missing or non-boolean HasReachedMantic throws here and leaves the flag false,
				// which routes the run to the can't-connect code.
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
					// A reply with no errors but no iata string skips this block and falls through
					// to the final can't-connect message.
					String iata = Utils.getStringFromJSON(jo, "iata", null);
					if (iata != null) {
						
						// success!

						AppController.sharedInstance().setAirportJSON(jo, terminalId, direction, parent);
						
						// The reply is stored before the success message is sent, so the handler
						// can read it from AppController as soon as it reacts.
						handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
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
