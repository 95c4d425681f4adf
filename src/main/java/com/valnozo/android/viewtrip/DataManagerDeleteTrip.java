/*
 * Deletes a trip on the server and uses the same response to refresh the member's cached state in
 * AppController. run builds the query and fetches JSON. When the server was reached and the
 * response holds a member object, it updates the member details, id, UUID, email, home JSON, the
 * four trip lists, quadrats and special contacts, then sends success. Any file updates listed in
 * the response are then applied on a separate thread. A reached server with no member gives
 * no-results; no JSON or a false flag gives can't-connect.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerDeleteTrip extends DataManager {
	
	private static String TAG = "DataManagerDeleteTrip";
	private Context context;
	private Activity parent;
	private Handler handler;
	private String tripId;
	
	public DataManagerDeleteTrip(Activity _parent, Handler _handler, Context _context, String _tripId) {
		super();
		parent = _parent;
		handler = _handler;
		context = _context;

		// With a null argument the trip id field is simply left unset.
		if (_tripId != null)
			this.tripId = _tripId;
	}
	
	public void run() {
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.DeleteTrip.rawValue());
		
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.TripId.rawValue());
		secureUrlBuilder.append("=");
		// The trip id is appended without URL encoding.
		secureUrlBuilder.append(tripId);
		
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
		
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jo = Utils.getJSONFromUrl(secureUrlBuilder.toString());
		
		boolean gotAResponse = false;
		if (jo != null) {
			
			boolean hasReachedMantic = false;
			try {
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e2) {
			}
			
			if (!hasReachedMantic) {
				// we know server was unreachable, tell user
				// after we call this gotAResponse is still false
			} else { // if hasReachedMantic
				gotAResponse = true;
				
				//Always pull member out to be member of AppController
				
				JSONObject memberJSON = null;
				// This request checks no errors array; whether a member object is present decides
				// between success and no results.
				try {memberJSON = jo.getJSONObject("member");} catch (JSONException e1) {}
				if (memberJSON != null) {
					//refresh page if showing deleted trip
					if (("" + AppController.sharedInstance().getLastViewedTripId()).equals(tripId))
							AppController.sharedInstance().nullLastViewed();
					
					AppController.sharedInstance().setMemberDetails(memberJSON);
					
					// -1 marks an id that was missing or not a number, so only values of zero or
					// more replace the stored member id.
					long memberId = -1;
					try { memberId = memberJSON.getLong("id"); } catch (JSONException e) {}
					if (memberId > -1) {
						
						AppController.sharedInstance().setMemberId(memberId);
					}
					

					if (!memberJSON.has("mUUID")) {
						Iterator<String> iter = memberJSON.keys();
						while (iter.hasNext()) {
						    iter.next();
						}
					}
					
					String memberUUID = null;
					// A missing UUID is logged, and the stored UUID is left unchanged.
					try {memberUUID = memberJSON.getString("mUUID");} catch(JSONException e) {Utils.error(TAG, "issue with uuid", e);}
					if (memberUUID != null) {
						AppController.sharedInstance().setMemberUUID(memberUUID);
					}
					
					String memberEmail = null;
					try {memberEmail = memberJSON.getString("email");} catch (JSONException e) {}
					// The whole response is stored as home JSON only when an email is present, so
					// both setters run together or not at all.
					if (memberEmail != null) { 
						AppController.sharedInstance().setMemberEmail(memberEmail); // this one's not encrypted
						AppController.sharedInstance().setHomeJSON(jo);
					}
					
					
					JSONArray currentTripsJSON = null;
					// Each trip list setter is called even when its key is absent, in which case
					// null is passed.
					try { currentTripsJSON = jo.getJSONArray("tripsCurrent"); } catch (JSONException e) {}
					AppController.sharedInstance().setTripsListCurrent(currentTripsJSON);
					
					JSONArray pastTripsJSON = null;
					try { pastTripsJSON = jo.getJSONArray("tripsPast"); } catch (JSONException e) {}
					AppController.sharedInstance().setTripsListPast(pastTripsJSON);
					
					JSONArray sharedTripsJSON = null;
					try { sharedTripsJSON = jo.getJSONArray("tripsShared"); } catch (JSONException e) {}
					AppController.sharedInstance().setTripsListShared(sharedTripsJSON);
					
					JSONArray bookedTripsJSON = null;
					try { bookedTripsJSON = jo.getJSONArray("trips4booker"); } catch (JSONException e) {}
					AppController.sharedInstance().setTripsListBooked(bookedTripsJSON);
					
					JSONArray quadratsJSON = null;
					// Quadrats and special contacts, unlike the trip lists, are replaced only when
					// present in the response.
					try { quadratsJSON = jo.getJSONArray("quadrats"); } catch (JSONException e) {}
					
					JSONObject contactUsJSON = Utils.getObjectFromJSON(jo, "contactUs");
					if (contactUsJSON != null) {
						VersionSettings.sharedInstance(AppController.getContext()).setSpecialContacts(contactUsJSON);
					}
					
					if (quadratsJSON != null) {
						AppController.sharedInstance().setQuadrats(quadratsJSON);
					}
					
					// Success is sent before the file updates start, so the handler does not wait
					// for them; UpdateFiles receives the parent activity and runs on its own
					// thread.
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
					
					// apply any file updates in the background
					JSONArray updates = Utils.getArrayFromJSON(jo, "updates");
					if (updates != null) {
						UpdateFiles uf = new UpdateFiles(updates, parent);
						Thread t = new Thread(uf);
						t.start();
					}
				} else { // end if jo has member
					// The server answered but sent no member, so nothing cached is changed.
					Utils.error(TAG, "member was nil");
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
				}
			} // end if hasReachedMantic
		} // end if jo != null
		
		// Reached when there was no JSON or the flag was false.
		if (!gotAResponse)
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
	} // end method run
}
