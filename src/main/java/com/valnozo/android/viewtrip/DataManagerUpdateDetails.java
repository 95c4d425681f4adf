/*
 * Sends a member's profile changes to the server and reports the outcome to the caller's Handler.
 * The constructor only stores the values. run() appends the action code, the member's credentials,
 * each non-empty profile value and a timestamp to the inherited secureUrlBuilder, then fetches
 * JSON from that URL. When the reply has HasReachedMantic set, its first error is shown; otherwise
 * the stored member details are replaced and the result is success or no results, depending on
 * updateSuccessful. No JSON, or a reply without that flag, ends as MESSAGE_WHAT_CANT_CONNECT.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManagerUpdateDetails extends DataManager {

	private static String TAG = "DataManagerUpdateDetails";
	private Handler handler;
	private Context context;
	private Activity parent;
	
	/**
	 * Profile values to send; a null or empty string is left out of the request, so this class
	 * cannot send an empty value for any of them.
	 */
	String firstName;
	String middleName;
	String lastName;
	String prefix;
	String suffix;
	Date dob;
	String title;
	String gender;
	String redressNumber;
	String travellerNumber;
	String mobileNumber;
	String newEmail;
	
	public DataManagerUpdateDetails(Activity parent, Handler handler, Context context,String firstName, String middleName,String lastName,String prefix,String suffix,Date dob,String title,String gender,String redressNumber,String travellerNumber,String mobileNumber,String newEmail) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.prefix = prefix;
		this.suffix = suffix;
		this.dob = dob;
		this.title = title;
		this.gender = gender;
		this.redressNumber = redressNumber;
		this.travellerNumber = travellerNumber;
		this.mobileNumber = mobileNumber;
		this.newEmail = newEmail;
	}

	@Override
	public void run() {
		
		// Each pair starts with '&', so the builder must already hold the start of a query string
		// when run() begins.
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.Action.rawValue());
		secureUrlBuilder.append("=");
		secureUrlBuilder.append(Enums.JSONAction.UpdateDetails.rawValue());

		//Add Credentials encryption
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberEmail.rawValue());
		secureUrlBuilder.append("=");
		// If encryption or encoding throws, the error is logged and nothing follows "enme=", but
		// the request still goes ahead.
		try { secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberEmail()), "utf-8")); }catch (Exception e1) { Utils.error(TAG, "Trouble adding email", e1); }

		//Add Credentials
		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.MemberID.rawValue());
		secureUrlBuilder.append("=");
		// memberId is appended as it is returned, without URL encoding.
		try{ secureUrlBuilder.append(AppController.sharedInstance().memberId()); }catch (Exception e1) { Utils.error(TAG, "Trouble adding memberId", e1); }

		secureUrlBuilder.append("&");
		secureUrlBuilder.append(Enums.JSONParameter.EncryptedMemberUUID.rawValue());
		secureUrlBuilder.append("=");
		try{ secureUrlBuilder.append(URLEncoder.encode(Utils.encrypt(AppController.sharedInstance().memberUUID()), "utf-8")); }catch (Exception e1) { Utils.error(TAG, "Trouble adding uuid", e1); }
		
		// The server keys are short: firstName goes out as gn, lastName as fn, mobileNumber as mn
		// and newEmail as ne.
		if(firstName != null && firstName.length() > 0) {
			secureUrlBuilder.append("&gn=");
			try { secureUrlBuilder.append(URLEncoder.encode(firstName, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(middleName != null && middleName.length() > 0) {
			secureUrlBuilder.append("&middleName=");
			try { secureUrlBuilder.append(URLEncoder.encode(middleName, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(lastName != null && lastName.length() > 0) {
			secureUrlBuilder.append("&fn=");
			try { secureUrlBuilder.append(URLEncoder.encode(lastName, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(prefix != null && prefix.length() > 0) {
			secureUrlBuilder.append("&prefix=");
			try { secureUrlBuilder.append(URLEncoder.encode(prefix, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(suffix != null && suffix.length() > 0) {
			secureUrlBuilder.append("&suffix=");
			try { secureUrlBuilder.append(URLEncoder.encode(suffix, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		// The date of birth is split into three zero-padded parts in the device's default time
		// zone; for example, 5 March 1990 gives yearDOB=1990&monthDOB=03&dayDOB=05.
		if(dob != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			secureUrlBuilder.append("&yearDOB=");
			secureUrlBuilder.append(df.format(dob));
			
			df = new SimpleDateFormat("MM");
			secureUrlBuilder.append("&monthDOB=");
			secureUrlBuilder.append(df.format(dob));

			df = new SimpleDateFormat("dd");
			secureUrlBuilder.append("&dayDOB=");
			secureUrlBuilder.append(df.format(dob));
		}

		if(title != null && title.length() > 0) {
			secureUrlBuilder.append("&title=");
			try { secureUrlBuilder.append(URLEncoder.encode(title, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(gender != null && gender.length() > 0) {
			secureUrlBuilder.append("&gender=");
			try { secureUrlBuilder.append(URLEncoder.encode(gender, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(redressNumber != null && redressNumber.length() > 0) {
			secureUrlBuilder.append("&redressNumber=");
			try { secureUrlBuilder.append(URLEncoder.encode(redressNumber, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(travellerNumber != null && travellerNumber.length() > 0) {
			secureUrlBuilder.append("&knownTravellerNumber=");
			try { secureUrlBuilder.append(URLEncoder.encode(travellerNumber, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(mobileNumber != null && mobileNumber.length() > 0) {
			secureUrlBuilder.append("&mn=");
			try { secureUrlBuilder.append(URLEncoder.encode(mobileNumber, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}

		if(newEmail != null && newEmail.length() > 0) {
			secureUrlBuilder.append("&ne=");
			try { secureUrlBuilder.append(URLEncoder.encode(newEmail, "utf-8")); } catch (UnsupportedEncodingException e) { Utils.error(TAG, "trouble appending parameter", e); }
		}
		
		// The current time in milliseconds makes two otherwise identical requests produce
		// different URLs.
		secureUrlBuilder.append("&rand=");
		secureUrlBuilder.append(new Date().getTime());
		
		// A null result skips every branch below and ends in the can't-connect message.
		JSONObject jo = Utils.getJSONFromUrl(secureUrlBuilder.toString());

		boolean gotAResponse = false;
		if(jo != null) {
			boolean hasReachedMantic = false;
			// A missing or non-boolean HasReachedMantic counts as false, which is also reported as
			// can't connect.
			try { hasReachedMantic = jo.getBoolean("HasReachedMantic"); } catch (JSONException e) {}
			
			if(hasReachedMantic) {

				//Error from ViewTrip API
				JSONArray errors = null;
				try { errors = jo.getJSONArray("errors"); } catch (JSONException e) {}
				if(errors != null && errors.length() > 0) {

					if(errors != null && errors.length() > 0) {
						Message msg = new Message();
						Bundle b = new Bundle();
						// Only the first error is passed on under "error"; if reading it throws
						// JSONException, an empty string is sent instead.
						try { b.putString("error", (String)errors.get(0)); } catch (JSONException e) { b.putString("error", ""); }
						msg.setData(b);
						msg.what = Constants.MESSAGE_DISPLAY_ERROR;
						handler.sendMessage(msg);
						// Returning here skips the member update and sends no other message.
						return;
					}
				}
				
				// A missing updateSuccessful is read as false.
				boolean succeeded = Utils.getBoolFromJSON(jo, "updateSuccessful",false);
				
				JSONObject member = Utils.getObjectFromJSON(jo,"member");
				if (jo != null) {
					// The stored member details are replaced from the reply before success is
					// checked, so this also happens when the update failed.
					AppController.sharedInstance().setMemberDetails(member);
				}
				
				gotAResponse = true;
				if(succeeded) {
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_SUCCESS);
				} else {
					// A reply that reached the server without errors but without success is
					// reported as no results.
					handler.sendEmptyMessage(Constants.MESSAGE_WHAT_NO_RESULTS);
				}
			} else {
				gotAResponse = false;
			}
		}

		// gotAResponse becomes true only after the success or no-results message is sent, so each
		// path that finishes normally sends exactly one message.
		if(!gotAResponse)
			handler.sendEmptyMessage(Constants.MESSAGE_WHAT_CANT_CONNECT);
	}
}
