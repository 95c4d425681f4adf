/*
 * Searches for places within a radius of a coordinate, ranked by prominence and filtered by type,
 * then stores the results in AppController before notifying the handler. The handler gets success,
 * no results or can't connect, but no data.
 */
package com.valnozo.android.viewtrip;

import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDataProviderFetchPlacesNearCoordinate extends
		GoogleDataProvider {
	private static final String TAG = "GoogleDataProviderFetchPlacesNearCoordinate";
	
	private Handler handler;
	
	/**
	 * 181 lies outside every valid latitude and longitude, but the constructor always overwrites
	 * both values.
	 */
	private double latitude = 181;
	private double longitude = 181;
	private int radius;
	private ArrayList<String> types;
	
	public GoogleDataProviderFetchPlacesNearCoordinate(double latitude, double longitude, int radius,ArrayList<String> types,Handler handler) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.types = types;
		this.handler = handler;
	}
	
	public void run() {
		urlBuilder.append("&location=");
		urlBuilder.append(latitude);
		urlBuilder.append(",");
		urlBuilder.append(longitude);
		urlBuilder.append("&radius=");
		urlBuilder.append(radius);
		urlBuilder.append("&rankby=prominence&sensor=true");
		urlBuilder.append("&types=");
		
		// Each type is followed by '|', so ["cafe","bar"] gives types=cafe|bar| with a trailing
		// bar.
		if(types != null && types.size() > 0) {
			for(String type : types) {
				urlBuilder.append(type);
				urlBuilder.append('|');
			}
		} else {
			// A null or empty list searches for establishment instead.
			urlBuilder.append("establishment");
		}

		try {
			
			JSONObject jo = Utils.getJSONFromUrl(urlBuilder.toString());
			if(jo == null) {
				handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
			} else {
				
				JSONArray results = Utils.getArrayFromJSON(jo, "results");
				if(results != null) {
					// The full reply and the requested types go to AppController; a reply without
					// a results array clears the stored places instead.
					AppController.sharedInstance().createGooglePlaces(jo,types);
					
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
				} else {
					AppController.sharedInstance().clearGooglePlaces();
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from createGooglePlaces, is reported as can't connect.
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}
	}
}
