/*
 * Signs a member in, or refreshes a returning member's data, on a DataManager thread: run()
 * appends the GetMemberAndTrips action and credentials to the inherited secureUrlBuilder, fetches
 * JSON with Utils.getJSONFromUrl, and copies the member, trip lists, quadrats and contact settings
 * into the AppController singleton. Credentials come from the constructor when given, otherwise
 * from the email, UUID and member id already held by AppController. Results reach the caller only
 * as Handler messages: CANT_CONNECT, DISPLAY_ERROR with the first server error, NO_RESULTS without
 * a member object, or SUCCESS, after which any updates go to UpdateFiles on a new thread.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerSignIn extends DataManager {
	/**
	 * parent is used here only to construct UpdateFiles for the updates thread.
	 */
	private final Activity parent;
	private final Handler handler;
	private final Context context;
	
	private static String TAG = "DataManagerSignIn";

	private String email;
	private String password;
	
	/**
	 * A null email or password leaves its field null, which makes run() fall back to values stored
	 * in AppController; the password is trimmed but the email is kept exactly as given.
	 */
	public DataManagerSignIn(Activity parent, Handler handler, Context context, String email, String password) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		
		if (email != null) {
			this.email = email;
		}
		
		if (password != null) {
			this.password = password.trim();
		}
	}
	


	/**
	 * Builds the query in the order action, email, then either UUID and member id or password,
	 * then rand, and blocks on the network fetch before parsing the reply.
	 */
	@Override
	public void run() {

		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(Enums.JSONAction.GetMemberAndTrips.rawValue());
		
	
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		this.secureUrlBuilder.append("=");
		// If encryption or encoding throws, the error is logged and the email parameter is sent
		// with an empty value rather than aborting the request.
		try {
			if (this.email == null) {
				this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()),"utf-8"));
			} else {
				this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.email),"utf-8"));
			}
		} catch (Exception e) {
			Utils.error(TAG,  "Trouble adding email", e);
		}
		
		
		try {
			// With no password this is a refresh of a stored session: the UUID parameter is added
			// only when AppController holds one, while the member id is sent as a decimal string.
			if (this.password == null) {
				if (AppController.sharedInstance().memberUUID() != null) {
					this.secureUrlBuilder.append("&");
					this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
					this.secureUrlBuilder.append("=");
					try {
						this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()),"utf-8"));
					} catch (Exception e) {
						Utils.error(TAG,  "Trouble adding uuid", e);
					}
				}
				this.secureUrlBuilder.append("&");
				this.secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
				this.secureUrlBuilder.append("=");
				
				this.secureUrlBuilder.append(URLEncoder.encode("" + AppController.sharedInstance().memberId(), "utf-8"));

			} else {
				this.secureUrlBuilder.append("&");
				this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedPassword.rawValue());
				this.secureUrlBuilder.append("=");
				this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.password),"utf-8"));
				
			}
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding password or memberId", e);
		}

		// The current time in milliseconds makes every request URL distinct.
		this.secureUrlBuilder.append("&rand=");
		this.secureUrlBuilder.append(new Date().getTime());
		
		JSONObject jo = Utils.getJSONFromUrl(this.secureUrlBuilder.toString());
		boolean gotAResponse = false;
		
		// gotAResponse stays false unless HasReachedMantic is present and true; a missing or
		// non-boolean key counts as false and ends in CANT_CONNECT below.
		if (jo != null) {
			boolean hasReachedMantic = false;
			try {
				hasReachedMantic = jo.getBoolean("HasReachedMantic");
			} catch (JSONException e) {				
			}

			if (!hasReachedMantic) {
				
				gotAResponse = false;
			} else {
					gotAResponse = true;
					
					JSONArray errors = null;
					try {
						errors = jo.getJSONArray("errors");
					} catch (JSONException e) {
						
					}
					
					// A missing errors key and an empty errors array both count as no errors.
					if (errors == null || errors.length() <= 0) {
						
						JSONObject memberJSON = null;
						try {
							memberJSON = jo.getJSONObject("member");
						} catch (JSONException e) {
						}
						
						if (memberJSON != null) {
							// The raw member object is stored first, so AppController has it even
							// if the id, UUID or email read below are absent.
							AppController.sharedInstance().setMemberDetails(memberJSON);
								
							long memberId = -1;
							
							try {
								memberId = memberJSON.getLong("id");
							} catch (JSONException e) {
							}
							
							// -1 marks a missing or non-numeric id; an id of 0 is still stored,
							// while a failed lookup leaves the previous member id untouched.
							if (memberId > -1) {
								AppController.sharedInstance().setMemberId(memberId);
							}
							
							
							if (memberJSON.has("mUUID") == false) {
								Iterator<String> keys = memberJSON.keys();
								while(keys.hasNext()) {
									keys.next();
								}
							}
							
							String memberUUID = null;
							
							// A missing mUUID is logged but does not stop sign-in; the stored UUID
							// is then left as it was.
							try {
								memberUUID = memberJSON.getString("mUUID");
							} catch (JSONException e) {
								Utils.error(TAG, "issue with uuid", e);
							}
							
							if (memberUUID != null) {
								AppController.sharedInstance().setMemberUUID(memberUUID);
							}
							
							String memberEmail = null;
						
							try {
								memberEmail = memberJSON.getString("email");
							} catch (JSONException e) {
							}
							
							// The whole response is saved as the home JSON only when the member
							// carries an email.
							if (memberEmail != null) {
								AppController.sharedInstance().setMemberEmail(memberEmail);
								AppController.sharedInstance().setHomeJSON(jo);
							}
							
							JSONArray currentTripsJSON = null;
							try {
								currentTripsJSON = jo.getJSONArray("tripsCurrent");
							} catch (JSONException e) {
							}
							
							// Each trip list is passed on even when its key is missing, so the
							// setter can receive null; quadrats, by contrast, are only replaced
							// when present.
							AppController.sharedInstance().setTripsListCurrent(currentTripsJSON);
							
							JSONArray pastTripsJSON = null;
							try {
								pastTripsJSON = jo.getJSONArray("tripsPast");
							} catch (JSONException e) {
							}

							AppController.sharedInstance().setTripsListPast(pastTripsJSON);
							
							JSONArray sharedTripsJSON = null;
							try {
								sharedTripsJSON = jo.getJSONArray("tripsShared");
							} catch (JSONException e) {
							}
							
							AppController.sharedInstance().setTripsListShared(sharedTripsJSON);
							
							JSONArray bookedTripsJSON = null;
							try {
								bookedTripsJSON = jo.getJSONArray("trips4booker");
							} catch (JSONException e) {
							}
							
							AppController.sharedInstance().setTripsListBooked(bookedTripsJSON);
							
							
							JSONArray quadratsJSON = null;
							try {
								quadratsJSON = jo.getJSONArray("quadrats");
							} catch (JSONException e) {
							}
							
							if (quadratsJSON != null) {
								AppController.sharedInstance().setQuadrats(quadratsJSON);
							}

							JSONObject contactUsJSON = Utils.getObjectFromJSON(jo, "contactUs");
							
							if (contactUsJSON != null) {
								VersionSettings.sharedInstance(AppController.getContext()).setSpecialContacts(contactUsJSON);
							}
							

							// SUCCESS is sent before any updates are processed, so the caller does
							// not wait for UpdateFiles, which runs on its own thread.
							handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
							
							if (jo.has("updates")) {
								JSONArray updates = Utils.getArrayFromJSON(jo, "updates");
								if (updates != null) {
									UpdateFiles uf = new UpdateFiles(updates, parent);
									Thread t = new Thread(uf);
									t.start();
								}
							}
						} else {
							Utils.error(TAG, "member was nil");
							handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
						}
					} else if (errors != null && errors.length() > 0) {

						// Only the first server error reaches the caller, under the key error; if
						// reading it throws JSONException an empty string is sent instead.
						Message msg = new Message();
						Bundle data = new Bundle();
						
						try {
							data.putString("error",(String)errors.get(0));
						} catch (JSONException e) {
							data.putString("error", "");
						}
						
						msg.setData(data);
						msg.what = Constants.MESSAGE_DISPLAY_ERROR;
						handler.sendMessage(msg);
					}
				
			}
		}
		
		// Reached only when no JSON came back or HasReachedMantic was not true, since each other
		// path has already sent exactly one message.
		if (gotAResponse == false) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}
	}		

}
