/*
 * Creates a new member account: run() appends the CreateMember action, the encrypted email and
 * password and the name and mobile fields to the inherited secureUrlBuilder, then fetches and
 * parses the JSON reply. On success the returned member's details, id, UUID and email are stored
 * in the AppController singleton, but no trip lists are read. The Handler then gets
 * ACTIVATION_NEEDED or SUCCESS depending on the activationNeeded flag, DISPLAY_ERROR with the
 * first server error, NO_RESULTS when no member object returns, or CANT_CONNECT when no JSON
 * arrives or HasReachedMantic is not true.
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

public class DataManagerSignUp extends DataManager {
	private final Activity parent;
	private final Handler handler;
	private final Context context;
	private static String TAG = "DataManagerSignUp";
	
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String mobileNo;
	
	/**
	 * Every text field is trimmed, so a whitespace-only value becomes an empty string; a null
	 * argument leaves its field null.
	 */
	public DataManagerSignUp(Activity parent, Handler handler, Context context, String email, String password, String firstName, String lastName, String mobileNo) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		
		if (email != null) {
			this.email = email.trim();
		}
		
		if (password != null) {
			this.password = password.trim();
		}
		
		if (firstName != null) {
			this.firstName = firstName.trim();
		}
		
		if (lastName != null) {
			this.lastName = lastName.trim();
		}
		
		if (mobileNo != null) {
			this.mobileNo = mobileNo.trim();
		}
	}
	
	
	
	@Override
	public void run() {
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		this.secureUrlBuilder.append("=");
		this.secureUrlBuilder.append(Enums.JSONAction.CreateMember.rawValue());
		
	
		this.secureUrlBuilder.append("&");
		this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		this.secureUrlBuilder.append("=");
		
		try {
			this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.email),"utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding email", e);
		}
		
		// Email and password pass through Utils.encrypt before URL encoding, while the names and
		// mobile number below are sent as plain URL-encoded text.
		try {
			this.secureUrlBuilder.append("&");
			this.secureUrlBuilder.append(Enums.JSONParameter.EncryptedPassword.rawValue());
			this.secureUrlBuilder.append("=");
			this.secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(this.password),"utf-8"));
		} catch (Exception e) {
			Utils.error(TAG, "Trouble adding password or memberId", e);
		}
		

			// If encoding throws, including on a null first name, the exception is logged and &gn=
			// stays in the URL with an empty value.
			try {
				this.secureUrlBuilder.append("&gn=");
				this.secureUrlBuilder.append(URLEncoder.encode(this.firstName,"utf-8"));
			} catch (Exception e) {
				Utils.error(TAG, "Trouble adding password or memberId", e);
			}
		
		
		// Last name and mobile number are left out entirely when null, while an empty string still
		// sends the parameter, e.g. "  " trims to "" and yields &fn=.
		if (this.lastName != null) {
			try {
				this.secureUrlBuilder.append("&fn=");
				this.secureUrlBuilder.append(URLEncoder.encode(this.lastName,"utf-8"));
			} catch (Exception e) {
				Utils.error(TAG, "Trouble adding password or memberId", e);
			}	
		}

		if (this.mobileNo != null) {
			try {
				this.secureUrlBuilder.append("&mn=");
				this.secureUrlBuilder.append(URLEncoder.encode(this.mobileNo,"utf-8"));
			} catch (Exception e) {
				Utils.error(TAG, "Trouble adding password or memberId", e);
			}	
		}

		this.secureUrlBuilder.append("&rand=");
		this.secureUrlBuilder.append(new Date().getTime());
		

		JSONObject jo = Utils.getJSONFromUrl(this.secureUrlBuilder.toString());

		boolean gotAResponse = false;

		// A missing or false HasReachedMantic counts as no response and leads to CANT_CONNECT at
		// the end.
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
					
					if (errors == null || errors.length() <= 0) {
						
						JSONObject memberJSON = null;
						try {
							memberJSON = jo.getJSONObject("member");
						} catch (JSONException e) {
						
						}
						
						if (memberJSON != null) {
							AppController.sharedInstance().setMemberDetails(memberJSON);
								
							long memberId = -1;
							
							try {
								memberId = memberJSON.getLong("id");
							} catch (JSONException e) {
							}
							
							// The id stays -1 when missing or non-numeric and is then not stored.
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
							
							if (memberEmail != null) {
								AppController.sharedInstance().setMemberEmail(memberEmail);
							}
							
							
							
							// activationNeeded defaults to false when absent, so a reply without
							// the flag is reported as SUCCESS.
							boolean activationNeeded = Utils.getBoolFromJSON(jo,  "activationNeeded", false);
							
							if (activationNeeded == true) {
								handler.sendEmptyMessage(Constants.MESSAGE_WHAT_ACTIVATION_NEEDED);
							} else {
						
								handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
							}
						
						} else {
							
							Utils.error(TAG, "member was nil");
							handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
						}
							
						
					} else if (errors != null && errors.length() > 0) {
						// Only the first error string is forwarded under the key error; a
						// JSONException while reading it sends an empty string.
						Message msg = new Message();
						Bundle data = new Bundle();
						
						try {
							data.putString("error",(String)errors.get(0));
						} catch (JSONException e) {
							data.putString("error","");
						}
						msg.setData(data);

						msg.what = Constants.MESSAGE_DISPLAY_ERROR;
						handler.sendMessage(msg);
					}
				
			}
		}
		
		if (gotAResponse == false) {
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
		}
		
		
		
	}	
	

}
