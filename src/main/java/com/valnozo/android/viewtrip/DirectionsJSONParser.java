/*
 * Reads a directions JSON response: parse() keeps the encoded overview polyline and the legs array
 * of the first route, and the getters return them. decodePoly turns an encoded polyline string
 * into a list of LatLng points.
 */
package com.valnozo.android.viewtrip;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsJSONParser



{



	private static final String TAG = "DirectionsJSONParser";
	/**
	 * encodedRoute stays empty and jLegs stays null until parse finds a first route; a later parse
	 * of a response without routes keeps the earlier values.
	 */
	String encodedRoute = "";
	JSONArray jLegs = null;



	// Reads the encoded overview polyline and the legs of the first route



	public void parse(JSONObject jObject){



		try



		{


			JSONArray jRoutes = Utils.getArrayFromJSON(jObject,"routes");
			if (jRoutes != null) {

				// Only index 0 is read; every later route is skipped.
				for(int i=0;i<jRoutes.length();i++){



					if(i==0)
					{

						JSONObject route = null;
						try { route = jRoutes.getJSONObject(i); } catch (JSONException e) {}
						if (route != null) {

							JSONObject overview_polyline = null;
							try { overview_polyline = route.getJSONObject("overview_polyline"); } catch (JSONException e) {}
							if (overview_polyline != null) {
								encodedRoute = Utils.getStringFromJSON(overview_polyline, "points", "");
							}
						}

						// If reading legs throws, the catch below logs it and jLegs is left
						// unchanged, while encodedRoute may already have been set.
						jLegs = ( (JSONObject)jRoutes.get(i)).getJSONArray("legs");

					}

				}



			}


		}catch(Exception e){ Utils.error(TAG, "", e); }



	}



	/**
	 * Method to decode polyline points
	 * */
	private List<LatLng> decodePoly(String encoded) {

		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			// Each value is stored as 5-bit chunks, lowest first: a character minus 63 gives the
			// chunk, and bit 0x20 means another chunk follows.
			int b, shift = 0, result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit holds the sign; for example, result 3 gives ~1 = -2, and result 4
			// gives 2.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			// Values are deltas, so each point is built by adding to the previous one.
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Whole numbers are scaled by 1E5; for example, 3850000 becomes 38.5 degrees.
			LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
			poly.add(p);
		}

		return poly;
	}

	public JSONArray getjLegs() {
		return jLegs;
	}

	public String getEncodedRoute() {
		return encodedRoute;
	}
}
