package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Short action codes for itinerary item add, detail and delete; only their string values are
	 * defined here.
	 */
	public final static String ACTION_ITINERARY_ITEM_ADD = "aiiadd";
	public final static String ACTION_ITINERARY_ITEM_DETAIL = "aiidet";
	public final static String ACTION_ITINERARY_ITEM_DELETE = "aiidel";

	/**
	 * Log tag for the error and info calls made inside this class.
	 */
	private final static String TAG = "Utils";
	
    private static final String PREFS_NAME = "STPrefs";
    /**
     * The cipher name is passed both to Cipher.getInstance and to SecretKeySpec. No mode or
     * padding is named, so the provider's default for plain AES applies, and encrypt and decrypt
     * must keep agreeing on it.
     */
    private static final String ALGORITHM = "AES";

    /**
     * Fixed 16-byte key material that generateKey wraps. Every encrypted file and preference
     * depends on it, so changing it makes all data encrypted earlier unreadable.
     */
    private static final byte[] keyValue =
        new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '0' };

    /**
     * Logging wrappers: each one forwards to android.util.Log only when Constants.debugMode is
     * set, so nothing is logged otherwise, including exceptions passed to error.
     */
    public static void debug(String tag, String message){
        if (Constants.debugMode){
        	Log.d(tag, message);
        }
    }
    public static void info(String tag, String message){
        if (Constants.debugMode){
        	Log.i(tag, message);
        }
    }
    public static void warn(String tag, String message){
        if (Constants.debugMode){
        	Log.w(tag, message);
        }
    }
    public static void error(String tag, String message){
        if (Constants.debugMode){
        	Log.e(tag, message);
        }
    }
    /**
     * A null Throwable selects the two-argument Log.e. The JSON getters below depend on this
     * because they pass null.
     */
    public static void error(String tag, String message, Throwable t){
        if (Constants.debugMode){
        	if (t != null){
        		Log.e(tag, message, t);
        	}
        	else{
        		Log.e(tag, message);
        	}
        }
    }


	/**
	 * Reads the whole stream line by line and adds a newline after each line, so "a\nb" comes back
	 * as "a\nb\n" whether or not the source ended with a newline. The stream is closed in finally.
	 * On an IOException the text read so far is returned instead of an error.
	 */
	private static String convertStreamToString(InputStream is) {
		@SuppressWarnings("resource")
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			error(TAG, "", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				error(TAG, "", e);
			}
		}
		return sb.toString();
	}



	/**
	 * Fetches a URL and parses the body as one JSON object. Returns null when the URL is
	 * malformed, the connection or read fails, or the body is not a JSON object.
	 */
	public static JSONObject getJSONFromUrl(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			error(TAG, "", e);
			error(TAG, e.getLocalizedMessage());
		}

		if (url != null) {
			try {
				URLConnection urlConnection = url.openConnection();
				// Relaxes StrictMode for the calling thread before the stream is read, so the
				// network read is not rejected when this runs on the main thread. Nothing resets
				// the policy afterwards, so the thread stays relaxed.
				StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(tp);
				InputStream instream = new BufferedInputStream(
						urlConnection.getInputStream());
				String result = convertStreamToString(instream);
				
				// The raw body and the parsed object are only logged in debug mode, through info.
				Utils.info("JSONGetter", result);
				
				// JSONObject needs the body to be a single object; a top-level array raises
				// JSONException and the method returns null.
				JSONObject object = new JSONObject(result);

				Utils.info("JSONGetter", "<jsonobject>\n" + object.toString() + "\n</jsonobject>");
				
				instream.close();
				return object;
			} catch (IOException e) {
				error(TAG, "", e);
				error(TAG, "Trouble gettingJSONFromUrl IOException", e);
			} catch (JSONException e) {
				error(TAG, "Trouble gettingJSONFromUrl JSONException", e);
			} catch (Exception e) {
				error(TAG, "Trouble gettingJSONFromUrl ", e);
			}
		} 

		return null;

	}

	/**
	 * Writes a JSON object to app-private storage as cleanedPrefix_fileName.fileType, optionally
	 * encrypted, and records trip, agency and airport files in AppController's offline dictionary.
	 * Example: prefix "a.b-1", fileName "tripData" and fileType "json" give "ab1_tripData.json".
	 * Returns true only after the bytes are written and the stream is closed.
	 */
	public static boolean saveJSONToFile(JSONObject jsonObject, String fileName, String fileType, String prefix, Activity activity, boolean encrypt){

		// The prefix goes through removeNonAlphaNumeric, so readers such as getJSONFromFile must
		// clean it the same way to build the same name.
		StringBuffer fullFileName = new StringBuffer();
		if (prefix != null && prefix.length() > 0){
			fullFileName.append(removeNonAlphaNumeric(prefix));
			fullFileName.append("_");
		}
		fullFileName.append(fileName);
		
		FileOutputStream fos = null;
		
		try {
			// The uuid key is removed from the caller's own object before writing, so the caller
			// sees that change as well.
			jsonObject.remove("uuid");
		}
		catch (Exception e){}
		
		// Record trips, agencies and airport guides in the offline dictionary.
		boolean needToSaveOD = false;
		// Trip files are indexed by the numeric abstract.id. When the abstract or its id is
		// missing, nothing is recorded, but the file is still written.
		if (fileName.equals("tripData")){
			if (activity != null){
				JSONObject theAbstract = Utils.getObjectFromJSON(jsonObject, "abstract");
				if (theAbstract != null){
					long tId = Utils.getLongFromJSON(theAbstract, "id", -1);
					if (tId > -1){
						// getEmptyTripDictionary supplies a map that is filled here and stored
						// back under the trip id as a string key.
						HashMap<String, String> aTrip = AppController.sharedInstance().sharedOfflineDictionary(activity).getEmptyTripDictionary();
						aTrip.put("tId", tId+"");
						aTrip.put("name", Utils.getStringFromJSON(theAbstract, "userTripName", ""));
						aTrip.put("comment", Utils.getStringFromJSON(theAbstract, "tripName", ""));
						aTrip.put("displayDate", Utils.getStringFromJSON(theAbstract, "dateUni", ""));
						aTrip.put("image", Utils.getStringFromJSON(theAbstract, "image", ""));
						aTrip.put("fileName", fullFileName.toString());
						OfflineDictionary offlineDict = AppController.sharedInstance().sharedOfflineDictionary(activity);
						offlineDict.setTripMap(tId+"", aTrip);
						// The updated dictionary goes back to AppController here. It is saved
						// once, after all three branches, by saveOfflineDictionary.
						AppController.sharedInstance().setOfflineDict(offlineDict);
						needToSaveOD = true;
					}
				}
			}
		}
			
		// Agency files are indexed by travelAgentCode; an agency without one is written but not
		// recorded.
		if (fileName.equals("agencyData")){
			if (activity != null){
				String theCode = Utils.getStringFromJSON(jsonObject, "travelAgentCode", null);
				if (theCode != null){
					HashMap<String, String> anAgency = AppController.sharedInstance().sharedOfflineDictionary(activity).getEmptyAgencyDictionary();
					anAgency.put("code", theCode); 
					anAgency.put("name", Utils.getStringFromJSON(jsonObject, "name", "")); 
					String image = Utils.getStringFromJSON(jsonObject, "image", "");
					// Cuts the name at the last ".png", so "logo.png" is stored as "logo"; names
					// without ".png" are kept as they are.
					if (image.indexOf(".png") > -1){
						image = image.substring(0,image.lastIndexOf(".png"));
					}
					anAgency.put("image", image); 
					anAgency.put("fileName", fullFileName.toString());
					OfflineDictionary offlineDict = AppController.sharedInstance().sharedOfflineDictionary(activity);
					offlineDict.setAgencyMap(theCode, anAgency);
					AppController.sharedInstance().setOfflineDict(offlineDict);
					needToSaveOD = true;
				}
			}
		}

		// Airport guide files are keyed by both tId and direction, so one trip can hold a separate
		// entry for each direction. The name is taken from terminalGuide when that object exists.
		if (fileName.equals("airportData")){
			if (activity != null){
				String tId = Utils.getStringFromJSON(jsonObject, "tId", null);
				if (tId != null){
					HashMap<String, String> anAirport = AppController.sharedInstance().sharedOfflineDictionary(activity).getEmptyAirportDictionary();
					anAirport.put("tId", tId);
					String direction = Utils.getStringFromJSON(jsonObject, "direct", "");
					anAirport.put("direction", direction);
					JSONObject terminalGuide = Utils.getObjectFromJSON(jsonObject, "terminalGuide");
					if (terminalGuide != null){
						anAirport.put("name", Utils.getStringFromJSON(terminalGuide, "name", ""));
					}
					anAirport.put("fileName", fullFileName.toString());
					OfflineDictionary offlineDict = AppController.sharedInstance().sharedOfflineDictionary(activity);
					offlineDict.setAirportMap(tId, direction, anAirport);
					AppController.sharedInstance().setOfflineDict(offlineDict);
					needToSaveOD = true;
				}
			}
		}
		
		// Saved once, after any of the branches above changed the dictionary, and before the data
		// file itself is written.
		if (needToSaveOD){
			AppController.sharedInstance().saveOfflineDictionary(activity);
		}
		
		// An Activity is preferred for opening the file, otherwise AppController's context is
		// used. With neither, fos stays null and the method returns false.
		try{
			if (activity != null){
				fos = activity.openFileOutput(fullFileName.toString() +"."+ fileType, Context.MODE_PRIVATE);
			}
			else if (AppController.getContext() != null){
				fos = AppController.getContext().openFileOutput(fullFileName.toString() +"."+ fileType, Context.MODE_PRIVATE);
			}
	        if (fos != null){
	        	// Encrypted output is the Base64 text from encrypt, so the file holds text either
	        	// way. An encrypted file must be read back with decryption turned on.
	        	if (encrypt){
	        		String encryptedJSON = encrypt(jsonObject.toString());
					fos.write(encryptedJSON.getBytes());
				}
				else{
					String plainJSON = jsonObject.toString();
					fos.write(plainJSON.getBytes());
				}
				fos.close();
				Utils.info(TAG, "Saved data to " + fullFileName);
				return true;
	        }
		} catch (FileNotFoundException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
		} catch (IOException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
		} catch (Exception e) {
			error("JSONGetter", "saveJSONToFile failed probably due to encryption problems", e);
		}

		return false;
	}
	/**
	 * Writes the object, always encrypted, to external storage under the storeDirName folder as
	 * cleanedPrefix_fileName.fileType. The folder is created when absent and an existing file is
	 * replaced. Returns false when the folder can't be both read and written, or when any step
	 * throws.
	 */
	public static boolean saveJSONToExternalFile(JSONObject jsonObject, String fileName, String fileType, String prefix, Context context){
		boolean stored = false;
				
		try{
			File storeDirFile = new File(Environment.getExternalStorageDirectory()+"/"+ context.getString(R.string.storeDirName));
			
			
			if (!storeDirFile.exists()){
				// mkdir creates only the last path segment and its result is not checked. A failed
				// creation shows up in the canRead and canWrite test that follows.
				storeDirFile.mkdir();
			}
			
			if (storeDirFile.canRead() && storeDirFile.canWrite()){
				StringBuffer fullFileName = new StringBuffer();
				if (prefix != null && prefix.length() > 0){
					fullFileName.append(removeNonAlphaNumeric(prefix));
					fullFileName.append("_");
				}
				fullFileName.append(fileName);

				try {
					// As in saveJSONToFile, removing uuid changes the caller's object.
					jsonObject.remove("uuid");
				}
				catch (Exception e){
					// do nothing
				}
					
				File theFile = new File(storeDirFile, fullFileName.toString()+"."+fileType);
				if (theFile.exists()){
					// The old file is deleted first so the new content fully replaces it.
					theFile.delete();
				}
				try{
					FileOutputStream fos = new FileOutputStream(theFile.getPath());
					
					String encryptedJSON = encrypt(jsonObject.toString());
					fos.write(encryptedJSON.getBytes());					
					fos.close();
					
					stored = true;
				}
				catch (Exception e){
					error(TAG, "Message: "+e.getMessage()+" Class: "+e.getClass(), e);
				}
			}
		} catch (Exception e) {
			error(TAG, "Message: "+e.getMessage()+" Class: "+e.getClass(), e);
		}

		return stored;
		
	}
	
	/**
	 * Reads a file written by saveJSONToExternalFile: it builds the name the same way, decrypts
	 * the text and parses it. Returns null when the folder or file is missing or unreadable, or
	 * when decryption or parsing fails.
	 */
	public static JSONObject getJSONFromExternalFile(String fileName, String fileType, String prefix, Context context){
		
		JSONObject jsonObject = null;
		
		try{
			
			File storeDirFile = new File(Environment.getExternalStorageDirectory()+"/"+ context.getString(R.string.storeDirName));
			
			
			if (storeDirFile.exists() && storeDirFile.canRead()){
				StringBuffer fullFileName = new StringBuffer();
				if (prefix != null && prefix.length() > 0){
					fullFileName.append(removeNonAlphaNumeric(prefix));
					fullFileName.append("_");
				}
				fullFileName.append(fileName);
					
				File theFile = new File(storeDirFile, fullFileName.toString()+"."+fileType);
				if (theFile.exists() && theFile.canRead()){
					try{
						FileInputStream fis = new FileInputStream(theFile.getPath());
					    InputStreamReader isr = new InputStreamReader(fis);
					    int ch;
					    StringBuffer sb = new StringBuffer();
					    // Reads one char at a time through the platform default charset. The
					    // stored content is Base64 text, so the charset does not change what is
					    // read.
					    while((ch = isr.read())!=-1){
					        sb.append((char)ch);
					    }
					    fis.close();    

						String s = sb.toString();
						String decryptedS = decrypt(s);
				    	jsonObject = new JSONObject(decryptedS);
						
					}
					catch (Exception e){
						error(TAG, "Message: "+e.getMessage()+" Class: "+e.getClass(), e);
					}
				}
			}
		} catch (Exception e) {
			error(TAG, "Message: "+e.getMessage()+" Class: "+e.getClass(), e);
		}
		
		return jsonObject;
	}

	/**
	 * Deletes a file from the same external folder. Unlike the save and read helpers, no extension
	 * is appended, so fileName must already include it: fileName "tripData.json" with prefix "a.b"
	 * targets "ab_tripData.json". True means the file existed, was readable and writable, and
	 * delete was called.
	 */
	public static boolean deleteExternalFile(String fileName, String prefix, Context context){
		boolean deleted = false;

		try{
			
			File storeDirFile = new File(Environment.getExternalStorageDirectory()+"/"+ context.getString(R.string.storeDirName));
			
			
			if (storeDirFile.exists() && storeDirFile.canRead()){
				StringBuffer fullFileName = new StringBuffer();
				if (prefix != null && prefix.length() > 0){
					fullFileName.append(removeNonAlphaNumeric(prefix));
					fullFileName.append("_");
				}
				fullFileName.append(fileName);
					
				File theFile = new File(storeDirFile, fullFileName.toString());
				if (theFile.exists() && theFile.canRead() && theFile.canWrite()){
					theFile.delete();
					deleted = true;
				}
			}
		} catch (Exception e) {
			error(TAG, "Message: "+e.getMessage()+" Class: "+e.getClass(), e);
		}
		
		return deleted;
	}
	
	/**
	 * Appends one HTML fragment per message to user_alerts.txt in app-private storage. MODE_APPEND
	 * keeps the earlier messages. The fragment wraps the message in a section div with a footnote
	 * div holding the current time in VersionSettings' short display format; if formatting fails,
	 * the footnote is left empty.
	 */
	public static void saveMessage(String message, Activity activity, String user){

		try {

			StringBuffer sb = new StringBuffer();
			sb.append("<div class=\"section\">");
			sb.append(message);
			sb.append("<div class=\"footnote\">");
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(VersionSettings.sharedInstance(activity.getApplicationContext()).getDateFormatDisplayShort());
		    try {
			    sb.append(sdf.format(date));
		    }
		    catch (Exception e){}
		    
			sb.append("</div></div>");

			String cleanUser = cleanEmailToCreateId(user);
			FileOutputStream fos = activity.openFileOutput(cleanUser + "_alerts.txt", Context.MODE_APPEND);
			fos.write(sb.toString().getBytes());
			fos.close();
			Utils.info(TAG, "Saved data to alerts.txt");

		} catch (FileNotFoundException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
		} catch (IOException e) {
			error("JSONGetter", "saveJSONToFile failed", e);
		}
		
	}
	
	/**
	 * Null maps to an empty string, which makes the alerts file name just "_alerts.txt".
	 */
	private static String cleanEmailToCreateId(String email){
		
		if (email == null){
			return "";
		}
		return email.replace('.', '_').replace('@', '_');
	}
	
	/**
	 * Returns the whole alerts file as one string of fragments joined together, or an empty string
	 * when the file is missing or unreadable. The user name is cleaned inline with the same two
	 * replacements as cleanEmailToCreateId, so both must change together.
	 */
	public static String retrieveMessages(Activity activity, String user) {

		try {
			
			String cleanUser = user.replace('.', '_').replace('@', '_');
			FileInputStream fIn = activity.openFileInput(cleanUser + "_alerts.txt");
		    InputStreamReader isr = new InputStreamReader(fIn);
		    int ch;
		    StringBuffer sb = new StringBuffer();
		    while((ch = isr.read())!=-1){
		        sb.append((char)ch);
		    }
		    isr.close();
		    return sb.toString();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return "";
	}

	/**
	 * Downloads a resource file from the server into app-private storage and returns the version
	 * to record: the passed version on success, -1 otherwise. plist files are never fetched.
	 * Images are requested with the density suffix from getIdiomForImages and stored through
	 * storeImage; other files are stored as text under fileName.fileType.
	 */
	public static int updateFileFromRemote(String fileName, String fileType, boolean brandSpecific, int version, Activity activity){
		
		if (fileType.equals("plist")){
			// plist files are not updated
			version = -1;
		}
		else{
			
			if (!AppController.sharedInstance().offlineMode()){
	
				// Image types are matched ignoring case; any other type takes the text path below.
				if (fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("gif")){
					
					String idiom = getIdiomForImages();
					
					// Resource URLs are SERVER_WEB_DOMAIN plus
					// /stream-service-member/app/resources/. Brand-specific files then add
					// brand/subBrand/, and shared files add shared/. The other loaders in this
					// class build the same layout.
					String remotePath = Constants.SERVER_WEB_DOMAIN + "/stream-service-member/app/resources/";
					if (brandSpecific){
						remotePath += VersionConstants.sharedinstance().brand() + "/" ;
						remotePath += VersionConstants.sharedinstance().subBrand() + "/" ;
					}
					else{
						remotePath += "shared/" ;
					}
					
					Bitmap bm = null;
					try {
						URL aURL = new URL(remotePath + fileName + idiom + "." + fileType);
						URLConnection conn = aURL.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						// decodeStream returns null for data it can't decode, so a response that
						// is not an image also ends in -1.
						bm = BitmapFactory.decodeStream(bis);
						bis.close();
						is.close();
					} catch (IOException e) {
						error(TAG, "UpdateRemoteImage bm", e);
					}
					
					if (bm != null){
						try{
							// Stored under the suffixed name, which is the name
							// getImageFromLocalOrRemote opens when addIdiom is true.
							storeImage(activity, bm, 10, fileName+idiom+"."+fileType);
						}
						catch (Exception e){
							error(TAG, e.toString());
						}
						// The version is returned once the bitmap has decoded, whether or not
						// storing it succeeded.
						return version;
					}
				}
				else{
	
					String remotePath = Constants.SERVER_WEB_DOMAIN + "/stream-service-member/app/resources/";
					if (brandSpecific){
						remotePath += VersionConstants.sharedinstance().brand() + "/" ;
						remotePath += VersionConstants.sharedinstance().subBrand() + "/" ;
					}
					else{
						remotePath += "shared/" ;
					}
					
					URL url = null;
					try {
						url = new URL(remotePath + fileName + "."+ fileType);
					} catch (MalformedURLException eek) {
						error(TAG, "UpdateFileFromRemote problem with url", eek);
					}
					if(url != null){
						try{
							URLConnection urlConnection = url.openConnection();
							StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(tp);
							InputStream instream = new BufferedInputStream(urlConnection.getInputStream());
							String result = convertStreamToString(instream);
							
							FileOutputStream out = null;
							try
							{
							    out = activity.openFileOutput(fileName + "."+ fileType, Context.MODE_PRIVATE);
							    out.write(result.getBytes());
							}
							catch (Exception e){
								error(TAG, "problem saving remote non image file in UpdateFileFromRemote");
								// A failed local save still returns here, but with -1, so the
								// version is not reported as updated.
								version = -1;
							}
							finally
							{
								if (out != null){
									out.close();
								}
							}
							return version;
						}
						catch (IOException e){
							error(TAG, "Error updating file from remote", e);
						}
	
					}
					
				}
			}
			
			// Reached only when no download path returned above: offline mode, a failed image
			// fetch, or a failed connection. For the Version file the settings are then reloaded
			// from the local JSON file before -1 is returned.
			if (fileName.equals("Version")){
				if (activity != null){
					VersionSettings.sharedInstance(activity.getApplicationContext()).loadFromJSONFile();
				}
			}

			
			version = -1;
		}
		
		return version;
	}
	
	/**
	 * Builds a Google Places photo request from the size bounds, the photo reference and the
	 * browser key in VersionSettings, then loads it through getRemoteImage with the same timeout.
	 * In offline mode it returns null without making a request.
	 */
	public static Bitmap getRemoteGooglePlaceImage(String photoref, int maxwidth, int maxheight, long timeout){
		
		Bitmap bm = null; 
		if (!AppController.sharedInstance().offlineMode()){
			
			String imageURL = Constants.GOOGLE_API_HOST + "/maps/api/place/photo?maxwidth=" + maxwidth 
							+ "&maxheight=" + maxheight
							+ "&photoreference=" + photoref
							+ "&key=" + VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey()
							;
			bm = getRemoteImage(imageURL, timeout);
		}
			
		return bm;
	}
	
	/**
	 * Starts a GetRemoteImageTask and polls isComplete every 100 ms, counting elapsed time only in
	 * those 100 ms steps. When the count passes timeout, it returns null. Example: timeout 250
	 * sleeps at counts 0, 100 and 200, then gives up at 300 > 250, so the calling thread is
	 * blocked for about 300 ms.
	 */
	public static Bitmap getRemoteImage(String imageURL, long timeout){
		
		Bitmap bm = null; 
	    try{
	    	
	    	GetRemoteImageTask grit = new GetRemoteImageTask(imageURL);
	    	grit.execute((byte[][])null);

	    	long time = 0;
	   		while (!grit.isComplete()){
	   			if (time > timeout){
	   				return bm;
	   			}
	   			else{
	   				Thread.sleep(100);
	   				time += 100;
	   			}
	   		}
	   		bm = grit.getBm();

	    }
	    catch (Exception e){}
	    
	    return bm;
		
	}
	
	/**
	 * Short form for a name relative to the resource folders, with both local and remote lookup
	 * allowed.
	 */
	public static Bitmap getImageFromLocalOrRemote(Activity activity, String fileName, String fileType, boolean brandSpecific, boolean addIdiom, long timeout){
		return getImageFromLocalOrRemote(activity, fileName, fileType, brandSpecific, addIdiom, timeout, false, false);
	}
	
	/**
	 * Finds a bitmap in four steps and stops at the first hit: the in-memory bitmapStore, an
	 * app-private file, the server (skipped when localOnly or offline), then a drawable bundled
	 * with the app. Remote hits are saved to an app-private file, and file and remote hits are put
	 * in bitmapStore, so later calls are served from memory.
	 */
	public static Bitmap getImageFromLocalOrRemote(Activity activity, String fileName, String fileType, boolean brandSpecific, boolean addIdiom, long timeout, boolean imageIsFullPath, boolean localOnly){
		
		Bitmap bm = null;
		String idiom = "";
		boolean found = false;
		String dotFileType = "." + fileType; 
		
		// A name that already ends with the extension has it removed, so "logo.png" and "logo"
		// with fileType "png" resolve to the same files.
		if (fileName.endsWith(dotFileType)){
			fileName = fileName.substring(0, fileName.lastIndexOf(dotFileType));
		}
		
		if (addIdiom){
			idiom = getIdiomForImages();
		}
		
		String safeFileName = fileName.replace('/', '_');

		// The cache key joins the cleaned name, the type and the three flags, for example
		// "img_logo.png_truefalsefalse". The idiom is not part of the key.
		bm = AppController.sharedInstance().bitmapStore.get(safeFileName + "." + fileType + "_" + brandSpecific + addIdiom + imageIsFullPath);
		if (bm != null){
			return bm;
		}
		
			try{
	
				// A missing local file throws, and the catch below holds the remote lookup; when
				// the file opens, the method returns here.
				FileInputStream fis = activity.openFileInput(safeFileName+idiom+dotFileType);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bm = BitmapFactory.decodeStream(bis);
				bis.close();
				found = true;
				// The decoded local bitmap is cached under the flag-based key before it is
				// returned.
				AppController.sharedInstance().bitmapStore.put(safeFileName + "." + fileType + "_" + brandSpecific + addIdiom + imageIsFullPath, bm);
				return bm;
		        
			}
			catch (Exception e){
	
					if (!localOnly && !AppController.sharedInstance().offlineMode()){
					
					try{
					
						String remotePath = Constants.SERVER_WEB_DOMAIN + "/stream-service-member/app/resources/";
						
						// A full path is resolved under /stream-service-member, with a slash added
						// only when the name lacks one, so "/a/b" and "a/b" both become
						// .../stream-service-member/a/b.
						if (imageIsFullPath){
							if (fileName.startsWith("/")){
								remotePath = Constants.SERVER_WEB_DOMAIN + "/stream-service-member";
							}
							else{
								remotePath = Constants.SERVER_WEB_DOMAIN + "/stream-service-member/";
							}
						}
						else{
							if (brandSpecific){
								remotePath += VersionConstants.sharedinstance().brand() + "/" ;
								remotePath += VersionConstants.sharedinstance().subBrand() + "/" ;
								
							}
							else{
								remotePath += "shared/" ;
								
							}
							// PNG names starting with quadrat are looked up in a quadrats/
							// subfolder of the brand or shared folder.
							if (fileName.startsWith("quadrat") && fileType.equalsIgnoreCase("png")){
								remotePath += "quadrats/" ;
							}
							
						}
						bm = getRemoteImage(remotePath + fileName + idiom + dotFileType, timeout);
						
						if (bm != null){
							try{
								storeImage(activity, bm, 10, safeFileName+idiom+dotFileType);
							}
							catch (Exception t){
								error(TAG, t.toString());
							}
							found = true;
							AppController.sharedInstance().bitmapStore.put(safeFileName + "." + fileType + "_" + brandSpecific + addIdiom + imageIsFullPath, bm);
							return bm;
						}
						else if (idiom.equals("@3x")){
							// If no @3x image could be found, look for a @2x image.
							bm = getRemoteImage(remotePath + fileName + "@2x" + dotFileType, timeout);
							
							if (bm != null){
								try{
									// The @2x fallback is saved under the @3x file name, so the
									// next local lookup on this device finds it directly.
									storeImage(activity, bm, 10, safeFileName+idiom+dotFileType);
								}
								catch (Exception t){
									error(TAG, t.toString());
								}
								found = true;
								AppController.sharedInstance().bitmapStore.put(safeFileName + "." + fileType + "_" + brandSpecific + addIdiom + imageIsFullPath, bm);
								return bm;
							}
						}
					}
					catch (Exception t){
						error(TAG, t.toString());
					}
				}
			
			}
		
		// Last resort: a drawable whose resource name equals fileName, with no idiom or extension.
		// When no such resource exists, getIdentifier gives 0, getDrawable throws, and null is
		// returned.
		if (!found){

			Drawable d = null;
			try{
				d = activity.getResources().getDrawable(activity.getResources().getIdentifier(fileName, "drawable", activity.getPackageName()));
			}
			catch (Exception e){}
			if (d != null){
				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(fileName , "drawable", activity.getPackageName()));
			}
		}
		
		return bm;
	}
	
	/**
	 * Returns a text file's contents from app-private storage, otherwise from the server (saving
	 * the download locally), otherwise from the bundled assets, or null when none of these has
	 * content. The remote and asset steps run only when the local file is missing, not after other
	 * read errors.
	 */
	public static String getStringFromLocalOrRemoteFile(Activity activity, String fileName, String fileType, boolean brandSpecific, long timeout){
		
		String result = null;
		boolean found = false;
		
		try{

			FileInputStream fis = activity.openFileInput(fileName+"."+fileType);
			// convertStreamToString handles read errors itself, so a local file that exists is
			// always used, even if reading it stopped early.
			result = convertStreamToString(fis);

		}
		catch (java.io.FileNotFoundException fNFE){

				if (!AppController.sharedInstance().offlineMode()){
				
				try{
				
					String remotePath = Constants.SERVER_WEB_DOMAIN + "/stream-service-member/app/resources/";
					if (brandSpecific){
						remotePath += VersionConstants.sharedinstance().brand() + "/" ;
						remotePath += VersionConstants.sharedinstance().subBrand() + "/" ;
					}
					else{
						remotePath += "shared/" ;
					}
					
					URL url = null;
					try {
						url = new URL(remotePath + fileName+"."+fileType);
					} catch (MalformedURLException eek) {
						eek.printStackTrace();
						error(TAG, eek.getLocalizedMessage());
					}					
					if(url != null){
						URLConnection urlConnection = url.openConnection();
						StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(tp);
						InputStream instream = new BufferedInputStream(urlConnection.getInputStream());
						result = convertStreamToString(instream);
						found = true;
						
						FileOutputStream out = null;
						try
						{
						    // The download is saved under the same local name the first step
						    // opens, so the next call is served locally.
						    out = activity.openFileOutput(fileName + "."+ fileType, Context.MODE_PRIVATE);
						    out.write(result.getBytes());
						}
						catch (IOException e)
						{
							error(TAG, "problem saving remote text file");
						}
						finally
						{
							if (out != null){
								out.close();
							}
						}
						// The downloaded text is returned even if saving it failed.
						return result;
					}

				}
				catch (Exception t){
					error(TAG, t.toString());
				}

			}
			
			StringBuilder sb = new StringBuilder();
			// The bundled copy is read from assets at fileName.fileType, with a newline after each
			// line as in convertStreamToString.
			if (!found){
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(
						new InputStreamReader(activity.getAssets().open(fileName+"."+fileType)));
		 
					String mLine = reader.readLine();
					while (mLine != null) {
			           sb.append(mLine);
			           sb.append("\n");
					   mLine = reader.readLine(); 
					}
					
				} catch (IOException e) {
					error(TAG, "getStringFormLocalOrRemoteFile", e); 
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// Do nothing
						}
					}
				}
			}
			// Empty content, from an empty or unreadable asset, is reported as null rather than an
			// empty string.
			result = sb.length() > 0 ? sb.toString() : null;
		}

		return result;
	}

	/**
	 * Writes the bitmap as PNG to an app-private file, replacing any file with that name. PNG is
	 * lossless, so the quality argument does not change the output. Open and write failures are
	 * logged, and true is returned in every case.
	 */
	public static boolean storeImage(Activity activity, Bitmap myImage, int quality, String fileName) {
		 FileOutputStream fileOutputStream = null; 
		 try {
			  BitmapFactory.Options o = new BitmapFactory.Options();
			  o.inSampleSize = 5;
			  fileOutputStream = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
			  BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
			  myImage.compress(Bitmap.CompressFormat.PNG, quality, bos);
			  bos.flush();
			  bos.close();
		 } catch (FileNotFoundException e) {
			 error(TAG, "", e);
			 
		 } catch (IOException e) {
			 error(TAG, "", e);
		 }
		
		return true;
	}
	
	/**
	 * Loads a JSON object from the APK assets at optionalPrefix_fileName.fileType. Unlike
	 * getJSONFromFile, the prefix is used as given and not passed through removeNonAlphaNumeric.
	 * Returns null on a read failure, an empty file, or text that is not a JSON object.
	 */
	public static JSONObject getJSONFromAssetsFile(String fileName, String fileType, String optionalPrefix, Activity activity) {
		// If activity is null then try to use the context (see AppController) instead.
		
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		String fullFileName = fileName;
		if (optionalPrefix != null && optionalPrefix.length() > 0){
			fullFileName = optionalPrefix + "_" + fullFileName;
		}
		
		try {
			if (activity != null){
				reader = new BufferedReader(
					new InputStreamReader(activity.getAssets().open(fullFileName+"."+fileType)));
			}
			else if (AppController.getContext() != null){
				reader = new BufferedReader(
						new InputStreamReader(AppController.getContext().getAssets().open(fullFileName+"."+fileType)));
			}
 
			String mLine = reader.readLine();
			while (mLine != null) {
		           sb.append(mLine);
		           sb.append("\n");
				   mLine = reader.readLine(); 
			}
			
		} catch (IOException e) {
			error(TAG, "getStringFromAssetsFile", e); 
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}

		// Empty content skips parsing and returns null directly, without a JSONException.
		if (sb.length() > 0){
			try {
				return new JSONObject(sb.toString());
			} catch (JSONException e) {
				error(TAG, "", e);
			}
		}
		
		return null;
	}

	/**
	 * Reads a JSON object back from app-private storage using the same name rules as
	 * saveJSONToFile, so a file saved with prefix "a.b-1" is found with that same prefix. decrypt
	 * must match the encrypt flag used when saving; a mismatch makes decryption or parsing fail
	 * and returns null, as a missing file does.
	 */
	public static JSONObject getJSONFromFile(String fileName, String fileType, String optionalPrefix, Activity activity, boolean decrypt){
		// If activity is null then try to use the context (see AppController) instead.
		
		StringBuffer fullFileName = new StringBuffer();
		
		try{
    		if (optionalPrefix != null && optionalPrefix.length() > 0){
			fullFileName.append(removeNonAlphaNumeric(optionalPrefix));
			fullFileName.append("_");
    		}
    		fullFileName.append(fileName);

    		
			FileInputStream fIn = null;	
			try{
				if (activity != null){
					fIn = activity.openFileInput(fullFileName.toString()+"."+fileType);
				}
				else if (AppController.getContext() != null){
					fIn = AppController.getContext().openFileInput(fullFileName.toString()+"."+fileType);
				}
			}
			catch (java.io.FileNotFoundException fNFE){
				fIn = null;
				error(TAG, "No such file as " + fullFileName.toString()+"."+fileType, fNFE);
			}
			
			if(fIn != null){ 
			    InputStreamReader isr = new InputStreamReader(fIn);
			    int ch;
			    StringBuffer sb = new StringBuffer();
			    while((ch = isr.read())!=-1){
			        sb.append((char)ch);
			    }
			    isr.close();
			    String s = sb.toString();
			    if (decrypt){
			    	String decryptedS = decrypt(s);
			    	return new JSONObject(decryptedS);
				}
				else{
					return new JSONObject(s);
				}
			}
		}
		catch (Exception e){
			error("JSONGetter", "getFromFile failed", e);
		}
		
		return null;
		
	}
	
	/**
	 * Keeps only the characters Character.isLetterOrDigit accepts, which include non-Latin letters
	 * and digits: "a.b-1 c" becomes "ab1c".
	 */
	public static String removeNonAlphaNumeric(String s){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
		    char c = s.charAt(i);
		    if (Character.isLetterOrDigit(c))
		    {
		        sb.append(c);
		    }
		}
		return sb.toString();
	}
	
	/**
	 * Preference helpers: each uses the default SharedPreferences, reached through the Activity's
	 * application context or, with no activity, through AppController's context. When neither is
	 * available, getters return their empty value and setters do nothing. Setters call commit,
	 * which writes synchronously.
	 */
	public static String getStringPreference(String key, Activity activity){
		try
		{
			 String value = null;
			 if (activity != null){
				 value = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(key, null);
			 }
			 else if (AppController.getContext() != null){
				 value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getString(key, null);
			 }
		     return value;
		}
		catch (Exception e){error(TAG, e.toString());}
		return null;
	}
	/**
	 * Reads a value stored by setSecureStringPreference and decrypts it. A missing key, or a value
	 * that fails to decrypt (such as one written by setStringPreference), gives null.
	 */
	public static String getSecureStringPreference(String key, Activity activity){
		try
		{
			String result = null;
			
			String value = null;
			 if (activity != null){
				 value = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(key, null);
			 }
			 else if (AppController.getContext() != null){
				 value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getString(key, null);
			 }
			 if (value != null){
				 result = decrypt(value);
			 }
		     return result;
		}
		catch (Exception e){error(TAG, e.toString());}
		return null;
		
	}
	public static void setStringPreference(String prefKey, Activity activity, String prefVal){
		try
		{
			if (activity != null){
				PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString(prefKey, prefVal).commit();
			}
			else if (AppController.getContext() != null){
				PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putString(prefKey, prefVal).commit();
			}

		}
		catch (Exception e){error(TAG, e.toString());}
	}

		
	/**
	 * Stores the encrypted, Base64-encoded value under prefKey; read it back only with
	 * getSecureStringPreference. A null prefVal makes encrypt throw, which is logged, and nothing
	 * is stored.
	 */
	public static void setSecureStringPreference(String prefKey, Activity activity, String prefVal){
		try
		{
			// Uses the Activity's application context, else AppController's context, else null;
			// null skips the write.
			final SharedPreferences settings = (activity != null) ? PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()) : (AppController.getContext() != null) ? PreferenceManager.getDefaultSharedPreferences(AppController.getContext()) : null;
			if (settings != null){
				final SharedPreferences.Editor editor = settings.edit();
				String encryptedValue = encrypt(prefVal);
				editor.putString(prefKey, encryptedValue);
				editor.commit();
			}
		}
		catch (Exception e){error(TAG, e.toString());}
	}

	
	/**
	 * Booleans are kept as the strings "true" and "false". new Boolean(value) is true only for
	 * "true" in any letter case, and any other string gives false. A missing key gives null, so
	 * callers can tell "unset" apart from false. A key holding a value that is not a string makes
	 * getString throw, and null is returned.
	 */
	public static Boolean getBooleanPreference(String key, Activity activity){
		try
		{
			Boolean result = null;

			if (activity != null){
				String value = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(key, null);
				if (value != null){
					try {
						result = new Boolean(value);
					}
					catch (Exception e){}
				}
			}
			else if (AppController.getContext() != null){
				String value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getString(key, null);
				if (value != null){
					try {
						result = new Boolean(value);
					}
					catch (Exception e){}
				}
			}
			
		     return result;
		}
		catch (Exception e){error(TAG, e.toString());}
		return null;
	}
	
	/**
	 * Writes "true" or "false" as a string, which is the form getBooleanPreference parses.
	 */
	public static void setBooleanPreference(String key, Activity activity, boolean value){
		
		try
		{
			String v = "false";
			if (value){
				v = "true";
			}
			 if (activity != null){
				 PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString(key, v).commit();
			 }
			 else if (AppController.getContext() != null){
				 PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putString(key, v).commit();
			 }
		}
		catch (Exception e){error(TAG, e.toString());}
	}

	public static void setIntPreference(String key, Activity activity, int value){
		
		try
		{
			 if (activity != null){
				 PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putInt(key, value).commit();
			 }
			 else if (AppController.getContext() != null){
				 PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putInt(key, value).commit();
			 }
		}
		catch (Exception e){error(TAG, e.toString());
		}
	}

	/**
	 * -1 is returned both for a missing key and for a stored -1, so -1 can't be told apart from
	 * "unset"; the same holds for getLongPreference.
	 */
	public static int getIntPreference(String key, Activity activity){
        int value = -1;
		try {
			
			 if (activity != null){
				 value = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt(key, -1);
			 }
			 else if (AppController.getContext() != null){
				 value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getInt(key, -1);
			 }

		} catch (Exception e) {error(TAG, e.toString());}

		return value;
	}
	
	public static void setLongPreference(String key, Activity activity, long value){
		
		try
		{
			 if (activity != null){
				 PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putLong(key, value).commit();
			 }
			 else if (AppController.getContext() != null){
				 PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putLong(key, value).commit();
			 }
		}
		catch (Exception e){error(TAG, e.toString());
		}
	}
	public static long getLongPreference(String key, Activity activity){
        long value = -1;
		try {
			
			 if (activity != null){
				 value = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getLong(key, -1);
			 }
			 else if (AppController.getContext() != null){
				 value = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getLong(key, -1);
			 }

		} catch (Exception e) {error(TAG, e.toString());}

		return value;
	}
	
	/**
	 * Dates are stored as epoch milliseconds by setDatePreference. A missing key reads as -1 and
	 * gives null, and so does a stored negative time before the epoch.
	 */
	public static Date getDatePreference(String key, Activity activity){
		Date d = null;
		try
		{
			long milliseconds = -1;

			if (activity != null){
				milliseconds = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getLong(key, -1);
			}
			else if (AppController.getContext() != null){
				milliseconds = PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).getLong(key, -1);
			}
			
			if (milliseconds > -1){
				d = new Date();
				d.setTime(milliseconds);
			}
		}
		catch (Exception e){error(TAG, e.toString());}
		
		return d;
	}
	
	/**
	 * With a null activity this uses AppController's context directly, so that context must
	 * already be available here.
	 */
	public static void removePreference(String key, Activity activity){
		if (activity == null){
			PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().remove(key).commit();						
		}
		else{
			PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().remove(key).commit();			
		}
	}
	
	/**
	 * Stores val.getTime(); a null val throws inside the try and is only logged.
	 */
	public static void setDatePreference(String key, Activity activity, Date val){
        try
        {
    		 if (activity != null){
    			 PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putLong(key, val.getTime()).commit();
    		 }
    		 else if (AppController.getContext() != null){
    			 PreferenceManager.getDefaultSharedPreferences(AppController.getContext()).edit().putLong(key, val.getTime()).commit();
    		 }
        }
        catch (Exception e){error(TAG, e.toString());
        }
	}
	
	public static void displayMessage(Activity caller, String title, String msg){
		Utils.displayMessage(caller, title, msg, null); 
	}
	
	/**
	 * Shows an alert whose OK button calls onClickListener; null just dismisses it. A non-empty
	 * title is tinted with appTintColor over its full length. After show, the platform's title
	 * divider is looked up by resource name and tinted too. If that id doesn't exist,
	 * getIdentifier gives 0, findViewById finds nothing, and the step is skipped.
	 */
	public static void displayMessage(Activity caller, String title, String msg, DialogInterface.OnClickListener onClickListener){
		try
		{
			 AlertDialog.Builder adb = new AlertDialog.Builder(caller);
			 if (title != null && title.length() > 0){
				 Spannable spannable = new SpannableString(title);
				 spannable.setSpan(new ForegroundColorSpan(caller.getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				 adb.setTitle(spannable);
			 }
			 adb.setMessage(msg);
			 adb.setPositiveButton(caller.getString(R.string.button_OK), onClickListener);
             AlertDialog dialog = adb.show();
             int dividerId = caller.getResources().getIdentifier("titleDivider", "id", "android");
             View divider = dialog.findViewById(dividerId);
             if(divider != null){
                  divider.setBackgroundColor(caller.getResources().getColor(R.color.appTintColor));
              }
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}
	
	/**
	 * Shows the fixed offline-mode message with an OK button and tints the title divider as
	 * displayMessage does.
	 */
	public static void displayOfflineMessage(Activity caller){
		try
		{
			 AlertDialog.Builder adb = new AlertDialog.Builder(caller);
			 String title = caller.getString(R.string.alert_title_Offline_mode);
			 Spannable spannable = new SpannableString(title);
			 spannable.setSpan(new ForegroundColorSpan(caller.getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			 adb.setMessage(caller.getString(R.string.alert_Not_available_offline));
			 adb.setPositiveButton(caller.getString(R.string.button_OK), null);
             AlertDialog dialog = adb.show();
             int dividerId = caller.getResources().getIdentifier("titleDivider", "id", "android");
             View divider = dialog.findViewById(dividerId);
             if(divider != null){
                  divider.setBackgroundColor(caller.getResources().getColor(R.color.appTintColor));
              }
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}
	
	/**
	 * Packs map display values into a Bundle under fixed keys. Both the E6 integer coordinates and
	 * the double coordinates are stored, so readers can use either form.
	 */
	public static Bundle prepareBundleForMap(String overlayTitle, String overlaySnippet, String overlayFlag, int latitudeE6, int longitudeE6, double latitude, double longitude, int zoom){
		Bundle b = new Bundle();
		b.putString("maptitle", overlayTitle);
		b.putString("snippet", overlaySnippet);
		b.putString("flag", overlayFlag);
		b.putInt("latitudeE6", latitudeE6);
		b.putInt("longitudeE6", longitudeE6);
		b.putDouble("longitude", longitude);
		b.putDouble("latitude", latitude);
		b.putInt("zoom", zoom);
		return b;
	}
	
	/**
	 * Shows the fixed cannot-connect message, with the divider tinted as in displayMessage.
	 */
	public static void displayCantConnectMessage(Activity caller){
		try
		{
			 AlertDialog.Builder adb = new AlertDialog.Builder(caller);
			 String title = caller.getString(R.string.alert_title_Sorry);
			 Spannable spannable = new SpannableString(title);
			 spannable.setSpan(new ForegroundColorSpan(caller.getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			 adb.setMessage(caller.getString(R.string.alert_Cant_connect));
			 adb.setPositiveButton(caller.getString(R.string.button_OK), null);
             AlertDialog dialog = adb.show();
             int dividerId = caller.getResources().getIdentifier("titleDivider", "id", "android");
             View divider = dialog.findViewById(dividerId);
             if(divider != null){
                  divider.setBackgroundColor(caller.getResources().getColor(R.color.appTintColor));
              }
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}
	
	/**
	 * Shows the alert_Cant_connect_saved_data string as a long toast rather than a dialog.
	 */
	public static void displayCantConnectSavedDataMessage(Activity caller){
		try
		{
			Toast toast = Toast.makeText(caller, caller.getString(R.string.alert_Cant_connect_saved_data), Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}

	/**
	 * Shown only in debug mode, like the logging helpers.
	 */
	public static void displayDebugMessage(Activity caller, String anything){
		if (Constants.debugMode){
			Toast toast = Toast.makeText(caller, anything, Toast.LENGTH_LONG);
			toast.show();
		}
  	}

	/**
	 * Error dialog showing the given text, with alert_title_Error set as the plain title, and the
	 * divider tinted as in displayMessage.
	 */
	public static void displayErrorMessage(Activity caller, String anything){
		try
		{
			 AlertDialog.Builder adb = new AlertDialog.Builder(caller);
			 String title = caller.getString(R.string.alert_title_Error);
			 Spannable spannable = new SpannableString(title);
			 spannable.setSpan(new ForegroundColorSpan(caller.getResources().getColor(R.color.appTintColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			 adb.setTitle(caller.getString(R.string.alert_title_Error));
			 adb.setMessage(anything);
			 adb.setPositiveButton(caller.getString(R.string.button_OK), null);
             AlertDialog dialog = adb.show();
             int dividerId = caller.getResources().getIdentifier("titleDivider", "id", "android");
             View divider = dialog.findViewById(dividerId);
             if(divider != null){
                  divider.setBackgroundColor(caller.getResources().getColor(R.color.appTintColor));
              }
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}

	/**
	 * displayValidationError and displayQuickMessage both show a long toast; displayQuickerMessage
	 * below uses the short duration.
	 */
	public static void displayValidationError(Activity caller, String anything){
		try
		{
			Toast toast = Toast.makeText(caller, anything, Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}

	public static void displayQuickMessage(Activity caller, String anything){
		try
		{
			Toast toast = Toast.makeText(caller, anything, Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}

	public static void displayQuickerMessage(Activity caller, String anything){
		try
		{
			Toast toast = Toast.makeText(caller, anything, Toast.LENGTH_SHORT);
			toast.show();
		}
		catch (Exception e){error(TAG, e.toString());
		}
  	}

	/**
	 * Returns false when updatedDate falls within the last given number of minutes, and true
	 * otherwise or when no date is given. Example: minutes 5 gives a limit of 300000 ms, so an
	 * update 240000 ms ago gives false and one 301000 ms ago gives true. A date in the future
	 * gives a negative gap and therefore false.
	 */
	public static boolean updateIsMoreThanAgo(Date updatedDate, int minutes){
		boolean moreThanAgo = true;
		if (updatedDate != null){
			Date now = new Date();
			long nowTS = now.getTime();
			long thenTS = updatedDate.getTime();
			long gapL = nowTS - thenTS;
			int gap = Math.round(gapL);
			if (gap <= (minutes * 60 * 1000)){
				moreThanAgo = false;
			}
			
		}
		return moreThanAgo;
	}
	
	/**
	 * JSON getters: each returns defaultAnswer (null for objects and arrays) when the key is
	 * absent or its value can't be read as the wanted type, logging only the key. They call has on
	 * jsonObject first, so the object itself must not be null.
	 */
	public static String getStringFromJSON(JSONObject jsonObject, String key, String defaultAnswer){
		
		String returnString = defaultAnswer;
		
		if (jsonObject.has(key)){
	
			try {
				// org.json's getString converts values that are not strings to text, so a number
				// stored under key comes back as its string form rather than the default.
				returnString = jsonObject.getString(key);
			}
			catch (JSONException e){
				returnString = defaultAnswer;
				error(TAG, "error extracting string from JSONObject "+key, null);
			}		
		}
		
		return returnString;
		
	}

	public static long getLongFromJSON(JSONObject jsonObject, String key, long defaultAnswer){
		
		long returnLong = defaultAnswer;

		if (jsonObject.has(key)){

			try {
				// getLong converts other numbers and numeric strings, dropping any fraction, so
				// 12.9 becomes 12.
				returnLong = jsonObject.getLong(key);
			}
			catch (JSONException e){
				returnLong = defaultAnswer;
				error(TAG, "error extracting long from JSONObject "+key, null);
			}
			
		}
		
		return returnLong;
		
	}

	public static int getIntFromJSON(JSONObject jsonObject, String key, int defaultAnswer){
		
		int returnInt = defaultAnswer;

		if (jsonObject.has(key)){
		
			try {
				returnInt = jsonObject.getInt(key);
			}
			catch (JSONException e){
				returnInt = defaultAnswer;
				error(TAG, "error extracting int from JSONObject "+key, null);
			}
		}
		
		return returnInt;
		
	}

	public static double getDoubleFromJSON(JSONObject jsonObject, String key, double defaultAnswer){
		
		double returnDouble = defaultAnswer;
		
		if (jsonObject.has(key)){
		
			try {
				returnDouble = jsonObject.getDouble(key);
			}
			catch (JSONException e){
				returnDouble = defaultAnswer;
				error(TAG, "error extracting double from JSONObject "+key, null);
			}
		}
		
		return returnDouble;
		
	}
 
	public static boolean getBoolFromJSON(JSONObject jsonObject, String key, boolean defaultAnswer){
		
		boolean returnBool = defaultAnswer;
		
		if (jsonObject.has(key)){
		
			try {
				returnBool = jsonObject.getBoolean(key);
			}
			catch (JSONException e){
				returnBool = defaultAnswer;
				error(TAG, "error extracting boolean from JSONObject "+key, null);
			}
		}
		
		return returnBool;
		
	}

	/**
	 * Returns null both for a missing key and for a value that is not a JSON object, so callers
	 * can't tell these cases apart.
	 */
	public static JSONObject getObjectFromJSON(JSONObject jsonObject, String key){
		
		JSONObject returnObject = null;
		
		if (jsonObject.has(key)){
		
			try {
				returnObject = jsonObject.getJSONObject(key);
			}
			catch (JSONException e){
				returnObject = null;
				error(TAG, "error extracting object from JSONObject "+key, null);
			}
		}
		
		return returnObject;
		
	}

	public static JSONArray getArrayFromJSON(JSONObject jsonObject, String key){
		
		JSONArray returnArray = null;
		
		if (jsonObject.has(key)){
		
			try {
				returnArray = jsonObject.getJSONArray(key);
			}
			catch (JSONException e){
				returnArray = null;
				error(TAG, "error extracting Array from JSONObject "+key, null);
			}
		}
		
		return returnArray;
		
	}


	/**
	 * Computes a ListView height that shows every row without scrolling. Each row view is created
	 * by the adapter and measured unconstrained, then the gaps between rows are added. Example: 3
	 * rows of 40 px with a 2 px divider give 120 + 2 × 2 = 124. With edit, the height of row 0 is
	 * added once more. The height is set on the object listView.getLayoutParams returns, and null
	 * is returned on any failure.
	 */
	public static ViewGroup.LayoutParams getLayoutParams(ListView listView, SimpleAdapter simpleAdapter, boolean edit) {
		
		ViewGroup.LayoutParams params;
		try {
			int totalHeight = 0;
			for (int i = 0; i < simpleAdapter.getCount(); i++) {
				View listItem = simpleAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			if (edit) {
				View listItem = simpleAdapter.getView(0, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			params = listView.getLayoutParams();
			// count − 1 divider gaps lie between count rows.
			params.height = totalHeight + (listView.getDividerHeight() * (simpleAdapter.getCount() - 1));
		} catch (Exception e) {
			params = null;
		}
		return params;
	}

	/**
	 * Same measurement as above, but a fixed extraHeight in pixels is added instead of an extra
	 * row; a negative value adds nothing. Example: 2 rows of 50 px, divider 1 and extraHeight 20
	 * give 100 + 20 + 1 = 121.
	 */
	public static ViewGroup.LayoutParams getLayoutParams(ListView listView, SimpleAdapter simpleAdapter, int extraHeight) {
		
		ViewGroup.LayoutParams params;
		try {
			int totalHeight = 0;
			for (int i = 0; i < simpleAdapter.getCount(); i++) {
				View listItem = simpleAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			if (extraHeight > -1) {
				totalHeight += extraHeight;
			}
			params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (simpleAdapter.getCount() - 1));
		} catch (Exception e) {
			params = null;
		}
		return params;
	}

	/**
	 * Variant for an ExpandableListView: only the group rows are measured, each drawn as expanded,
	 * and child rows add nothing to the height.
	 */
	public static ViewGroup.LayoutParams getLayoutParams(ExpandableListView expandableListView, ExpandableListAdapter expandableListAdapter, boolean edit) {
		
		ViewGroup.LayoutParams params;
		try {
			int totalHeight = 0;
			for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
				View listItem = expandableListAdapter.getGroupView(i, true, null, expandableListView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			if (edit) {
				View listItem = expandableListAdapter.getGroupView(0, true, null, expandableListView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			params = expandableListView.getLayoutParams();
			params.height = totalHeight + (expandableListView.getDividerHeight() * (expandableListAdapter.getGroupCount() - 1));
		} catch (Exception e) {
			params = null;
		}
		return params;
	}
	
	/**
	 * Pads 0–9 with a leading zero and returns other values as they are: 5 gives "05", 12 gives
	 * "12", and -3 gives "-3".
	 */
	public static String pad(int c) {
	    if (c >= 10 || c<0)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}
	
	
	/**
	 * Formats a moment built from the given parts with seconds and milliseconds set to zero; month
	 * counts from 0 as in Calendar. The calendar is lenient, so out-of-range parts roll over, and
	 * minute 75 becomes the next hour plus 15. Any failure returns an empty string.
	 */
	public static String getFormattedString(SimpleDateFormat sdf, int year, int month, int day, int hour, int minute){
		String s = "";
		try {
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			s = sdf.format(cal.getTime());
			
		} catch (Exception e){
			
		}
		return s;
	}
	
	/**
	 * Parses input with isdf and reformats it with osdf. Input that doesn't parse gives an empty
	 * string, not the input.
	 */
	public static String getFormattedDates(SimpleDateFormat isdf, SimpleDateFormat osdf, String input){
		String s = "";
		try {			
			Date date = isdf.parse(input);
			s = osdf.format(date);
		} catch (Exception e){
			
		}
		return s;
	}
	
	public static String getFormattedString(SimpleDateFormat sdf, Calendar cal){
		String s = "";
		try {
			s = sdf.format(cal.getTime());
		} catch (Exception e){
			
		}
		return s;
	}
	
	/**
	 * Counts whole-day steps from date1 until the copy is no longer before date2, keeping date1's
	 * time of day. Example: date2 47 hours after date1 gives 2, since one step leaves the copy 23
	 * hours short and two steps pass date2. Returns 0 when date1 is not before date2, and -1 when
	 * date1 is null.
	 */
	public static long daysBetween(Calendar date1, Calendar date2) {
		long daysBetween = -1;
		try {
			daysBetween = 0;
		    Calendar date = (Calendar)date1.clone();
		    while (date.before(date2)) {
		        date.add(Calendar.DAY_OF_MONTH, 1);
		        daysBetween++;
		    }
		}
		catch (Exception e){
			daysBetween = -1;
		}
	    return daysBetween;
	}
	
	/**
	 * Replaces decimal numeric entities such as &#66; with their character and drops any whose
	 * code is above highestChar; all other text is copied. Example: "A&#66;C" with highestChar 127
	 * gives "ABC", and "&#300;" with highestChar 255 is removed. Inside an entity only digits are
	 * collected, and an entity with no digits is dropped. If anything fails, the input is returned
	 * unchanged.
	 */
	public static String replaceHTMLEntities(String in, int highestChar){
	    
		String out = in;
		
		try
	    {
		     // translate numeric entities to their character, dropping those above highestChar
		     final StringBuffer sb = new StringBuffer();
		     String num = "";
		     boolean inEntity = false;
		     for (int i=0; i<in.length(); i++)
		     {
		       // An entity starts only at "&#"; a plain & such as the one in &amp; is copied as
		       // ordinary text.
		       if (in.charAt(i) == '&' && in.charAt(i+1) == '#')
		       {
		         inEntity = true;
		       }
		       if (!inEntity)
		       {
		         sb.append(in.charAt(i));
		       }
		       else if (Character.isDigit(in.charAt(i)))
		       {
		         num += in.charAt(i);
		       }
		       // The closing ; ends the entity whether or not digits were found, and num is reset
		       // for the next entity.
		       if (inEntity && in.charAt(i) == ';')
		       {
		         try
		         {
		           final Integer numInt = Integer.valueOf(num);
		           if (numInt <= highestChar)
		           {
		             final char c = (char)numInt.intValue();
		             sb.append(c);
		           }

		         }
		         catch (NumberFormatException e)
		         {
		           // append nothing
		         }
		         inEntity = false;
		         num = "";
		       }
		     }
		     out = sb.toString();

	     }
	     catch (Exception e){
	    	 error(TAG, e.getMessage());
	     }
	      
	     return out; 
	}

	/**
	 * Accepts an address with an @, a last dot that comes later and not directly after the @, and
	 * only allowed ASCII characters; null or empty gives false. By ASCII code, it rejects
	 * everything below & (38), the characters : ; < > (58–63 except = and ?), [ \ ] ^ ` (91–96
	 * except _), everything above ~ (126), and ( ) + |. An unexpected exception is logged and
	 * gives true.
	 */
	public static boolean validateEmail(String email){
		try
		{
			if (email == null || email.length() == 0){
				return false;
			}
			int atPos = email.indexOf("@");
			int StopPos = email.lastIndexOf(".");
			if (atPos == -1 || StopPos == -1 || StopPos < atPos || StopPos-atPos==1) {
			    return false;
			}
			else{
				for (int i = 0; i < email.length(); i++) 
				{ 
					int code = email.charAt(i);
					if (code < 38 
							|| code > 57 && code < 64 && code != 61 && code != 63
							|| code > 90 && code < 97 && code != 95
							|| code > 126
							|| code == 40 | code == 41
							|| code == 43 || code == 124
							) { 
						return false; 
					} 
				}
				return true;
			}			
		}
		catch (Exception e){
			error(TAG, e.toString());
		}
		return true;
		
	}  	

	/**
	 * Checks a password against the VersionSettings rules: a minimum length, an optional required
	 * digit, an optional required upper-case letter, and no space characters. Null is rejected.
	 * Without an application context none of the rules run, and any non-null password passes.
	 */
	public static boolean validatePassword(String password){
		boolean passwordOK = false;
		if (password != null){
			
			if (AppController.getContext() != null){
				VersionSettings vs = VersionSettings.sharedInstance(AppController.getContext());
				
				if (password.length() < vs.getMinCharsInPassword()){
					return passwordOK;
				}
				if (vs.isPasswordRequiresNumber()){
					boolean hasNumber = false;
					for (int c = 0; c < password.length(); c++){
						if (Character.isDigit(password.charAt(c))){
							hasNumber = true;
							break;
						}
					}
					if (!hasNumber){
						return passwordOK;
					}
				}
				if (vs.isPasswordRequiresUpperCaseLetter()){
					boolean hasUC = false;
					for (int c = 0; c < password.length(); c++){
						if (Character.isUpperCase(password.charAt(c))){
							hasUC = true;
							break;
						}
					}
					if (!hasUC){
						return passwordOK;
					}
				}
				// Only the ASCII space character is rejected; tabs and other whitespace pass.
				if (password.indexOf(' ') > -1){
					return passwordOK;
				}
			}
			
			passwordOK = true;
		}
		return passwordOK;
	}  	
	
	/**
	 * Strips spaces and hyphens and adds a leading + when the number starts with neither 0 nor +.
	 * It is then accepted if any of three patterns match: 07 and 9 digits; +43 and 9–12 digits; or
	 * an optional +, a non-zero digit and 9–12 digits. Example: "07123 456789" becomes
	 * "07123456789" and matches the first, and "4412345678" becomes "+4412345678" and matches the
	 * last. Null gives false, and a pattern compile failure gives true.
	 */
	public static Boolean validMobileNo(String mobile){
		Boolean matches = true;
		try {
			if (mobile == null){
				return Boolean.valueOf(false);
			}
			mobile = mobile.replace(" ", "");
			String temp = mobile.replace("-", "");
			if (temp.startsWith("0") || temp.startsWith("+")){
				//All is well.
			}
			else{
				temp = "+" + temp;
			}
			
			final Pattern ukMobilePattern = Pattern.compile("^07\\d{9}$");
			final Pattern internationalMobilePattern = Pattern.compile("^[+]?[1-9]\\d{9,12}$");
			final Pattern austrianMobilePattern = Pattern.compile("^\\+43\\d{9,12}$");

			// The patterns are tried in order, and the first match returns true.
			Matcher m = ukMobilePattern.matcher(temp);
			matches = m.matches()?true:false; 
			if (matches){
				return Boolean.valueOf(true);
			}
			m = austrianMobilePattern.matcher(temp);
			matches = m.matches()?true:false; 
			if (matches){
				return Boolean.valueOf(true);
			}
			m = internationalMobilePattern.matcher(temp);
			matches = m.matches()?true:false; 
			if (matches){
				return Boolean.valueOf(true);
			}
			return Boolean.valueOf(false);
		}
		catch (PatternSyntaxException pse){
			error(TAG, pse.toString());
		}
		return Boolean.valueOf(true);
	}	
	
	 /**
	  * ltrim removes leading whitespace and rtrim removes trailing whitespace. itrim collapses
	  * runs of two or more whitespace characters between word characters into one space, so "a
	  * b" becomes "a b", while "a  ." keeps its spaces because the dot is not a word character.
	  * Null gives null.
	  */
	 public static String ltrim(String source) {
		 return source == null ? null : source.replaceAll("^\\s+", "");
	 }

	 public static String rtrim(String source) {
		 return source == null ? null : source.replaceAll("\\s+$", "");
	 }
	 
	 public static String itrim(String source) {
		 return source == null ? null : source.replaceAll("\\b\\s{2,}\\b", " ");
	 }
	 
	 /**
	  * Trims both ends first, then collapses inner runs: "  a   b  " gives "a b".
	  */
	 public static String trim(String source) {
		 return source == null ? null : itrim(ltrim(rtrim(source)));
	 }
	
	/**
	 * Lower-cases everything, then upper-cases the first character: "hELLO World" gives "Hello
	 * world". For an empty string charAt throws, and the empty lower-cased string is returned.
	 */
	public static String toSentenceCase(String words){
		if (words != null){
			try {
				words = words.toLowerCase();
				char firstLetterAsUpper = Character.toUpperCase(words.charAt(0));
				words = firstLetterAsUpper + words.substring(1);
			} catch (Exception e) {
				//Do nothing
			}
		}
		return words;
	}


    /**
     * Encrypts with AES under the fixed key and returns the ciphertext as Base64 text, so it can
     * be stored in files and string preferences. The plaintext bytes use the platform default
     * charset, and decrypt reads its result as UTF-8; these agree on Android, where the default is
     * UTF-8.
     */
    public static String encrypt(String valueToEnc) throws Exception {
        Key key = generateKey();
        Cipher cCipher = Cipher.getInstance(ALGORITHM);
        cCipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encValue = cCipher.doFinal(valueToEnc.getBytes());
        String encryptedValue = Base64.encodeBytes(encValue);
        return encryptedValue;
    }

    /**
     * Reverses encrypt: it decodes the Base64, decrypts with the same key and transformation, and
     * reads the bytes as UTF-8. Text not produced by encrypt throws, which the callers in this
     * class catch and turn into null or false.
     */
    public static String decrypt(String encryptedValue) throws Exception {
        Key key = generateKey();
        Cipher cCipher = Cipher.getInstance(ALGORITHM);
        cCipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decordedValue = Base64.decode(encryptedValue);
        byte[] decValue = cCipher.doFinal(decordedValue);
        String decryptedValue = new String(decValue, "UTF-8");
        return decryptedValue;
    }
    /**
     * Wraps keyValue in a new SecretKeySpec on every call; nothing is cached.
     */
    private static Key generateKey() throws Exception {
        Key key = new SecretKeySpec(keyValue, ALGORITHM);
        return key;
    }

    /**
     * Parses dateString with one pattern and formats it with another. Returns the input unchanged
     * when it doesn't parse or when any argument is null. Example: from "HH:mm" to "h:mm a",
     * "13:05" gives "1:05 PM" under an English default locale.
     */
    public static String convertFromOneDateFormatToAnother(String fromFormatString, String toFormatString, String dateString){

    	String returnString = dateString;
    	
    	if (dateString != null && fromFormatString != null && toFormatString != null){
	    	 
	    	SimpleDateFormat fromDateFormat = new SimpleDateFormat(fromFormatString);
	    	SimpleDateFormat toDateFormat = new SimpleDateFormat(toFormatString);
	
	    		try {
	    			Date date = fromDateFormat.parse(dateString);
	    			returnString = toDateFormat.format(date);
				} catch (ParseException e) {
					returnString = dateString;
				}
    	}
    	
    	return returnString;
    }

    
    // This puts the AM PM timestamp into a 24 hour format (or strips it off anyway).
    public static String convertAMPMTo24Hour(String dateString){
    	// Expects the hour at the start: the hour is the text before the first colon, the minutes
    	// are the two characters after it, and everything else is dropped. Examples: "1:30 PM"
    	// gives "13:30", "12:15 AM" gives "00:15", "12:05 PM" stays "12:05", and "9:05 AM" gives
    	// "9:05". Text whose hour doesn't parse as a number is returned unchanged.
    	String returnString = dateString;
    	
    	try {
			if (dateString.contains("AM") || dateString.contains("PM")) {
				int colonPos = dateString.indexOf(":");
				if (colonPos != -1) {
					String hourStr = dateString.substring(0, colonPos);
					String minStr = dateString.substring(colonPos + 1, colonPos + 3);
					if (dateString.contains("PM")) {
						Integer hourInt = Integer.valueOf(hourStr);
						if (hourInt < 12) {
							hourInt = hourInt + 12;
							hourStr = hourInt + "";
						}
					}
					else if (Integer.valueOf(hourStr) == 12) {
						hourStr = "00";
					}
					returnString = hourStr + ":" + minStr;
				}
			}
    	} catch (Exception e){
    		// Do nothing
    	}
    	
    	return returnString;
    }

    // This puts the 24 hour timestamp into an AM PM hour format
    public static String convert24HourToAMPM(String dateString){
    	// Converts "HH:mm" text to 12-hour form with an AM or PM marker; strings that already
    	// contain AM or PM are returned as they are. Examples: "13:45" gives "1:45 PM", "12:00"
    	// gives "12:00 PM", and "00:10" gives "00:10 AM", because hour 0 is not changed. Only
    	// hours above 12 are rewritten, so "09:30" keeps its leading zero.
    	String returnString = dateString;
    	
    	try {
			if (!(dateString.contains("AM") || dateString.contains("PM"))) {
				int colonPos = dateString.indexOf(":");
				if (colonPos != -1) {
					String hourStr = dateString.substring(0, colonPos);
					String minStr = dateString.substring(colonPos + 1, colonPos + 3);
					String indStr = "AM";
					Integer hourInt = Integer.valueOf(hourStr);
					if (hourInt > 11) {
						indStr = "PM";
					}
					if (hourInt > 12) {
						hourInt = hourInt - 12;
						hourStr = hourInt + "";
					}
					returnString = hourStr + ":" + minStr + " " + indStr;
				}
			}
    	} catch (Exception e){
    		// Do nothing
    	}
    	
    	return returnString;
    }

    public static String getIdiomForImages(){
    	
    	float density = AppController.getContext().getResources().getDisplayMetrics().density;
    	
        if (density > 2.0)
            return "@3x";
        else if (density > 1)
            return "@2x";
        else
            return "";
    }
    
    /**
     * Maps an itinerary type to its icon. The match is exact and case-sensitive, so any other
     * type, including one with different letter case, gets icon_other.
     */
    public static Drawable drawableForItineraryType(String type, Context context){
    	if (type.equals("bus")){
    		return context.getResources().getDrawable(R.drawable.icon_bus);
    	}
    	else if (type.equals("car_hire")){
    		return context.getResources().getDrawable(R.drawable.icon_car_hire);
    	}
    	else if (type.equals("cruise")){
    		return context.getResources().getDrawable(R.drawable.icon_cruise);
    	}
    	else if (type.equals("event")){
    		return context.getResources().getDrawable(R.drawable.icon_event);
    	}
    	else if (type.equals("flight")){
    		return context.getResources().getDrawable(R.drawable.icon_flight);
    	}
    	else if (type.equals("hotel")){
    		return context.getResources().getDrawable(R.drawable.icon_hotel);
    	}
    	else if (type.equals("limo")){
    		return context.getResources().getDrawable(R.drawable.icon_limo);
    	}
    	else if (type.equals("parking")){
    		return context.getResources().getDrawable(R.drawable.icon_parking);
    	}
    	else if (type.equals("restaurant")){
    		return context.getResources().getDrawable(R.drawable.icon_restaurant);
    	}
    	else if (type.equals("taxi")){
    		return context.getResources().getDrawable(R.drawable.icon_taxi);
    	}
    	else if (type.equals("train")){
    		return context.getResources().getDrawable(R.drawable.icon_train);
    	}
    	else if (type.equals("travel_insurance")){
    		return context.getResources().getDrawable(R.drawable.icon_travel_insurance);
    	}
    	else if (type.equals("meeting")){
    		return context.getResources().getDrawable(R.drawable.icon_meeting);
    	}
    	else{
    		return context.getResources().getDrawable(R.drawable.icon_other);
    	}
    }
    
    /**
     * Formats a time as zero-padded HH:mm or, with use12Hour, as hh:mm AM/PM. A negative hour or
     * minute gives an empty string, as do 23:59 with ignore2359 and 00:00 with ignoreMidnight.
     * Examples in 12-hour form: 13:05 gives "01:05 PM" and 12:30 gives "12:30 PM".
     */
    public static String timeString(int hour, int minute, boolean ignore2359, boolean ignoreMidnight, boolean use12Hour){
    	String returnString = "";
    	
    	StringBuilder sb = new StringBuilder();

    	if (hour >= 0 && minute >=0){
    		// Only those exact values are skipped, so 23:58 and 00:01 still print.
    		if ((!ignore2359 || hour != 23 || minute != 59) && (!ignoreMidnight || hour != 0 || minute != 0)){
    			
		    	if (use12Hour){
		    		int adjHour = hour;
		    		String amOrPM = "AM";
		    		
					if (hour > 11) {
						amOrPM = "PM";
					}
					// Hour 12 stays 12 with PM and hour 0 stays 0 with AM, so 0:05 gives "00:05
					// AM".
					if (hour > 12) { 
						adjHour = hour - 12;
					}
					
		    		if (adjHour < 10){
		    			sb.append("0");
		    		}
		    		sb.append(adjHour);
		    		sb.append(":");
		    		if (minute < 10){
		    			sb.append("0");
		    		}
		    		sb.append(minute);
		    		sb.append(" ");
		    		sb.append(amOrPM);
		    	}
		    	else{
		    		if (hour < 10){
		    			sb.append("0");
		    		}
		    		sb.append(hour);
		    		sb.append(":");
		    		if (minute < 10){
		    			sb.append("0");
		    		}
		    		sb.append(minute);
		    	}

    		}
        	returnString = sb.toString();
    	}
    	
    	return returnString;
    }
    
    
    /**
     * Returns the field text with surrounding whitespace removed, or null for a null Editable.
     */
    public static String stringFromEditable(Editable e){
		if (e != null){
			return e.toString().trim();
		}
		return null;
    }
    
    /**
     * Puts content in a div of class desc, inside a page whose style block holds the theme CSS.
     * The content is inserted as HTML, not escaped.
     */
    public static String buildStandardHTMLPage(Activity activity, VersionTheme theme, String content){
    	
    	StringBuffer html = new StringBuffer("<html><head><style>");
    	
    	html.append(theme.css());
    	html.append("</style></head><body>");
    	    	
    	html.append("<div class=\"desc\">");
    	html.append(content);
    	html.append("</div>");
    	
    	html.append("</body></html>");
    	
    	return html.toString();
    }

    /**
     * Builds an airport guide page from the theme CSS. Category, description, opening hours,
     * telephone and image each get their own div, and only when non-null. Opening hours and
     * telephone are prefixed with localized labels.
     */
    public static String buildAirportHTMLPage(Activity activity, VersionTheme theme, String category, String desc, String openingHours, String telephone, String mainImage, int mainImageHeight, int mainImageWidth){
        
    	StringBuffer html = new StringBuffer("<html><head><style>");
    	
    	html.append(theme.css());
    	html.append("</style></head><body>");
    	    	
		if (category != null){

			html.append("<div class=\"title\">");
				html.append(category);
				html.append("</div>");
		}   
    	
		if (desc != null){
				
			html.append("<div class=\"desc\">");
				html.append(desc);
				html.append("</div>");
			
		}
		
		if (openingHours != null){
			
			html.append("<div class=\"openHours\">");
				html.append(activity.getString(R.string.subtitle_Opening_hours));
				html.append(": ");
				html.append(openingHours);
				html.append("</div>");
		}
				
		if (telephone != null){
				
			html.append("<div class=\"telephone\">");
				html.append(activity.getString(R.string.subtitle_Telephone));
				html.append(": ");
				html.append(telephone);
				html.append("</div>");
		}
		
		if (mainImage != null){
			html.append("<div class=\"mainImage\">");
			html.append("<img src=\"");
			html.append(mainImage);
			html.append("\"/>");
			html.append("</div>");
		}
    	
		html.append("</body></html>");
    	
    	return html.toString();
    	
    }
    
    /**
     * Builds a travel advisory page from a JSON object with a countries array. With more than one
     * country, a list of in-page links comes first, one per named country. Each country then gets
     * a block with its name and link target, acknowledgement, summary, and the entries of its
     * alert and parts arrays. Entries that are not objects are skipped.
     */
    public static String buildHTMLForFCOTravelAdvisory(JSONObject advisoryJSON, VersionTheme theme){
    	StringBuffer html = new StringBuffer("<html><head><style>");

    	html.append(theme.css());
    	html.append("</style></head><body>");
    	    	
    	// A missing countries array, or a value that is not an array, gives a page with only the
    	// style block.
    	JSONArray countries = Utils.getArrayFromJSON(advisoryJSON, "countries");
		if (countries != null){

			if (countries.length() > 1){
				for (int c = 0; c < countries.length(); c++){
					JSONObject country = null;
					try {
						country = countries.getJSONObject(c);
					} catch (JSONException e) {
						// do nothing
					}
					if (country != null){
						String countryName = Utils.getStringFromJSON(country, "countryName", null);
						if(countryName != null){
							
							// Spaces become underscores so the link matches the anchor name
							// written below: "New Zealand" links to #New_Zealand.
							String anchor = countryName.replace(' ', '_');							
							html.append("<div class=\"desc\"><a href=\"#");
								html.append(anchor);
								html.append("\">");
								html.append(countryName);
								html.append("</a></div>");
						}

					}
					
				}
			}
			
			// Second pass over the same array, writing the body blocks; the anchor in each title
			// matches a link from the first pass.
			for (int c = 0; c < countries.length(); c++){
				JSONObject country = null;
				try {
					country = countries.getJSONObject(c);
				} catch (JSONException e) {
					// do nothing
				}
				if (country != null){

					html.append("<div style='margin-bottom: 10pt'>");
					
					String countryName = Utils.getStringFromJSON(country, "countryName", null);
					if(countryName != null){
						String anchor = countryName.replace(' ', '_');							
						html.append("<div class=\"title\">");
						html.append(countryName);
						html.append("<a name=\"");
						html.append(anchor);
						html.append("\">&nbsp;</a></div>");
					}
					
					String acknowledgement = Utils.getStringFromJSON(country, "acknowledgement", null);
					if(acknowledgement != null){
						html.append("<div class=\"desc\">");
						html.append(acknowledgement);
						html.append("</div>");
					}

					String summary = Utils.getStringFromJSON(country, "summary", null);
					if(summary != null){
						html.append("<div class=\"desc\">");
						html.append(summary);
						html.append("</div>");
					}

					// Alert entries and parts are rendered the same way: a part appears only when
					// it has a body, and gets an empty sub-title when title is missing.
					JSONArray alertParts = Utils.getArrayFromJSON(country, "alert");
					if (alertParts != null){
						for (int p = 0; p < alertParts.length(); p++){
							JSONObject part = null;
							try {
								 part = alertParts.getJSONObject(p);
							} catch (JSONException e) {
								// do nothing
							}
							if (part != null){
								String title = Utils.getStringFromJSON(part, "title", "");
								String body = Utils.getStringFromJSON(part, "body", null);
								if(body != null){
									html.append("<div class=\"subTitle\">");
									html.append(title);
									html.append("</div>");
									html.append("<div class=\"desc\">");
									html.append(body);
									html.append("</div>");
								}
							}
						
						}
					}
						
					JSONArray parts = Utils.getArrayFromJSON(country, "parts");
					if (parts != null){
						for (int p = 0; p < parts.length(); p++){
							JSONObject part = null;
							try {
								 part = parts.getJSONObject(p);
							} catch (JSONException e) {
								// do nothing
							}
							if (part != null){
								String title = Utils.getStringFromJSON(part, "title", "");
								String body = Utils.getStringFromJSON(part, "body", null);
								if(body != null){
									html.append("<div class=\"subTitle\">");
									html.append(title);
									html.append("</div>");
									html.append("<div class=\"desc\">");
									html.append(body);
									html.append("</div>");
								}
							}
						
						}
					}

					html.append("</div>");
					
				}
			}
		}
    	html.append("</body></html>");
    	
    	return html.toString();
    	
    }
    
    /**
     * Builds an itinerary item page: a title from value, then, only when dateUni is present, a row
     * with the type icon and the date plus any timeframe, followed by a table of sub-items.
     * Colours come from the theme and are written inline as hex.
     */
    public static String buildItineraryItemHTML(JSONObject json, VersionTheme theme){
    	
    	StringBuilder html = new StringBuilder("<html><head><style>");
    	
    	html.append(theme.css());
    	html.append("</style></head><body>");

    	String value = Utils.getStringFromJSON(json, "value", null);
		if (value != null){

			html.append("<div class=\"title\">");
				html.append(value);
			html.append("</div>");
		}   
    	
		// Show main section
		String dateUni = Utils.getStringFromJSON(json, "dateUni", null);
		String type = Utils.getStringFromJSON(json, "type", null);
		String timeframe = Utils.getStringFromJSON(json, "timeframe", null);
		if (dateUni != null){
			
			html.append("<div class=\"desc\"><table><tr>");
			if (type != null){
				html.append("<td style=\"padding: 3pt;");
				
				// The icon cell gets the theme's icon tint as its background unless the theme has
				// no tint colour or the brand value is 12.
				if (theme.getIconTintColor() != VersionTheme.nullColor && VersionConstants.sharedinstance().brand() != 12){
					html.append("background-color:");
					html.append(VersionTheme.colorToHex(theme.getIconTintColor()));
					html.append(";");
				}
				html.append("\">");
					// The icon is loaded from the app's drawable resources by the name icon_ plus
					// type, so a type needs a matching drawable to show an image.
					html.append("<img src=\"file:///android_res/drawable/icon_" + type + ".png\" style=\"width:32pt;height:32pt\"/>");
				html.append("</td>");
			}
			html.append("<td style=\"padding: 3pt;");

				html.append("color:");
				html.append(VersionTheme.colorToHex(theme.getTableCellLabel1Color()));
				html.append("\">");
			
			html.append(dateUni);
			
			if (timeframe != null){
				html.append(" ");
				html.append(timeframe);
			}
			html.append("</td>");

			html.append("</tr></table></div>");
		
			// Show subitems section
			JSONArray subItemsJSON = Utils.getArrayFromJSON(json, "itinerarySubItems");
			// The sub-item table appears only under the date row, so an item without dateUni shows
			// only its title.
			if (subItemsJSON != null){
		    	html.append("<div class=\"desc\"><table>");
				for (int su = 0; su < subItemsJSON.length(); su++){

					JSONObject subItem = null;
					try {
						subItem = subItemsJSON.getJSONObject(su);
					} catch (JSONException e) {
						// do nothing
					}
					if (subItem != null){

						String subValue = Utils.getStringFromJSON(subItem, "value", null);
						String subType = Utils.getStringFromJSON(subItem, "subType", null);
						// Sub-items need both value and subType, and Latitude and Longitude
						// sub-items are left out of the table.
						if (subValue != null && subType != null && !subType.equals("Latitude") && !subType.equals("Longitude")){
							html.append("<tr><td style=\"padding: 3pt;");

							html.append("color:");
							html.append(VersionTheme.colorToHex(theme.getTableCellLabel3Color()));
							html.append("\">");
							
							html.append(subType);
							html.append("</td><td style=\"padding: 3pt;");

							html.append("color:");
							html.append(VersionTheme.colorToHex(theme.getTableCellLabel1Color()));
							html.append("\">");
							
							html.append(subValue);
							html.append("</td></tr>");					
						}
						
						
					}
				
				}
				html.append("</table></div>");
			}
		}
				    	
		html.append("</body></html>");
    	
		return html.toString();
    }
    

	 /**
	  * Hides the soft keyboard using the focused view's window token. When nothing has focus, a
	  * new unattached View is used instead, so there is still a view to read a token from.
	  */
	 public static void hide_keyboard(Activity activity) {
		 InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		 // check if no view has focus:
		 View v = activity.getCurrentFocus();
		 if (v == null)
			 v = new View(activity);

		 inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	 }
	 
	/**
	 * Converts a trip map into JSON: tripId, tripName, and flights and items arrays whose entries
	 * copy only the listed string keys that are present. Missing or empty lists leave their key
	 * out. A tripId that is not a Long becomes -1, and a missing one is left out.
	 */
	public static JSONObject createJSONFromTripToAdd(HashMap<String, Object> tripToAdd){
		
		JSONObject json = new JSONObject();

		if (tripToAdd != null){
			
			Long tripId;
			try {
				// A ClassCastException for a value that is not a Long is caught, and -1 is still
				// written.
				tripId = (Long) tripToAdd.get("tripId");
			} catch (Exception e){
				tripId = new Long(-1);
			}
			if (tripId != null){
				try {
					json.put("tripId", tripId.longValue());
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
			}
				
			String tripName = (String) tripToAdd.get("tripName");
			if (tripName != null){
				try {
					json.put("tripName", tripName);
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
			}
	
			ArrayList<HashMap<String, String>> flights = null;
			try {
				flights = (ArrayList<HashMap<String, String>>) tripToAdd.get("flights");
			} catch (Exception e) {
			}
			
			if (flights != null && !flights.isEmpty()){
				  
				JSONArray flightsArray = new JSONArray();
				for (HashMap<String, String> flight : flights) {
					
					JSONObject flightJSON = new JSONObject();
					
					try {
						
						String arrPortIATA = flight.get("arrPortIATA");
						if (arrPortIATA != null){
							flightJSON.put("arrPortIATA", arrPortIATA);
						}
						
						String depPortIATA = flight.get("depPortIATA");
						if (depPortIATA != null){
							flightJSON.put("depPortIATA", depPortIATA);
						}
						
						String depPortName = flight.get("depPortName");
						if (depPortName != null){
							flightJSON.put("depPortName", depPortName);
						}

						String arrPortName = flight.get("arrPortName");
						if (arrPortName != null){
							flightJSON.put("arrPortName", arrPortName);
						}
						
						String depDateServer = flight.get("depDateServer");
						if (depDateServer != null){
							flightJSON.put("depDateServer", depDateServer);
						}

						String serviceNo = flight.get("serviceNo");
						if (serviceNo != null){
							flightJSON.put("serviceNo", serviceNo);
						}
					
					} catch (JSONException e1) {
						error(TAG, "problem creating flight JSON", e1);
					}
					
					// Each flight object is added even when some keys were absent or failed, so
					// the array keeps one entry for each input flight.
					flightsArray.put(flightJSON);
				
				}
				try {
					json.put("flights", flightsArray);
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
			}
	
			ArrayList<HashMap<String, String>> items = null;
			try {
				items = (ArrayList<HashMap<String, String>>) tripToAdd.get("items");
			} catch (Exception e){
				
			}
			if (items != null && !items.isEmpty()){
				  
				JSONArray itemsArray = new JSONArray();
				for (HashMap<String, String> item : items) {
					
					JSONObject itemJSON = new JSONObject();
					
					try {
						
						String name = item.get("name");
						if (name != null){
							itemJSON.put("name", name);
						}

						String address = item.get("address");
						if (address != null){
							itemJSON.put("address", address);
						}

						String telephone = item.get("telephone");
						if (telephone != null){
							itemJSON.put("telephone", telephone);
						}

						String reference = item.get("reference");
						if (reference != null){
							itemJSON.put("reference", reference);
						}
						
						String toString = item.get("to");
						if (toString != null){
							itemJSON.put("to", toString);
						}

						String fromString = item.get("from");
						if (fromString != null){
							itemJSON.put("from", fromString);
						}

						String details = item.get("details");
						if (details != null){
							itemJSON.put("details", details);
						}

						String startDateServer = item.get("startDateServer");
						if (startDateServer != null){
							itemJSON.put("startDateServer", startDateServer);
						}

						String endDateServer = item.get("endDateServer");
						if (endDateServer != null){
							itemJSON.put("endDateServer", endDateServer);
						}

						String cityId = item.get("cityId");
						if (cityId != null){
							itemJSON.put("cityId", cityId);
						}

						String cityIdDest = item.get("cityIdDest");
						if (cityIdDest != null){
							itemJSON.put("cityIdDest", cityIdDest);
						}
						
						String type = item.get("type");
						if (type != null){
							itemJSON.put("type", type);
						}
					
					} catch (JSONException e1) {
						error(TAG, "problem creating item JSON", e1);
					}

					itemsArray.put(itemJSON);
				
				}
				try {
					json.put("items", itemsArray);
				} catch (JSONException e) {
					error(TAG, "json error", e);
				}
			}
		}
		
		return json;
		
	}

	/**
	 * Collects member email, UUID and id, the current trip id, the server date format, and brand
	 * and sub-brand under the keys defined by Enums.JSONParameter. A failed put skips the rest,
	 * and the partly filled object is returned.
	 */
	public static JSONObject createMetaData(){
		
		JSONObject metaData = new JSONObject();

		try {
			metaData.put(Enums.JSONParameter.MemberEmail.rawValue(), AppController.sharedInstance().memberEmail());
			metaData.put(Enums.JSONParameter.MemberUUID.rawValue(), AppController.sharedInstance().memberUUID());
			metaData.put(Enums.JSONParameter.MemberID.rawValue(), AppController.sharedInstance().memberId());
			metaData.put(Enums.JSONParameter.TripId.rawValue(), AppController.sharedInstance().tripID());
			String dateFormat = VersionSettings.sharedInstance(AppController.getContext()).getDateFormatForSendingDatesToServer();
			metaData.put(Enums.JSONParameter.DateFormat.rawValue(), dateFormat);
			metaData.put(Enums.JSONParameter.Brand.rawValue(), VersionConstants.sharedinstance().brand());
			metaData.put(Enums.JSONParameter.SubBrand.rawValue(), VersionConstants.sharedinstance().subBrand());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return metaData;
		
	}

	/**
	 * Builds the server base URL with query parameters. The secure form gets brand and sub-brand,
	 * the language (only for en or de), the update version and the URL-encoded time zone id, for
	 * example tz=Europe%2FLondon. The insecure form gets the same parameters except brand and
	 * sub-brand. The brand parameter is appended with no separator after SERVER_SECURE_BASE_URL,
	 * and every later parameter starts with &.
	 */
	public static String baseURL(boolean secure){
		
        StringBuilder baseURLSB = new StringBuilder();
        StringBuilder insecureBaseURLSB = new StringBuilder();

        // Add scheme, domain and reference to server v2 web service
		baseURLSB.append(Constants.SERVER_SECURE_BASE_URL);
		insecureBaseURLSB.append(Constants.SERVER_INSECURE_BASE_URL);
        
        // Add parameter that states which brand and subbrand is to be used.
		baseURLSB.append(Enums.JSONParameter.Brand.rawValue());
		baseURLSB.append("=");
		baseURLSB.append(VersionConstants.sharedinstance().brand());
		baseURLSB.append("&");
		baseURLSB.append(Enums.JSONParameter.SubBrand.rawValue());
		baseURLSB.append("=");
		baseURLSB.append(VersionConstants.sharedinstance().subBrand());
        
		// Add parameter that states the language for the local device
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
			baseURLSB.append("&lang=");
			baseURLSB.append(lang);
			insecureBaseURLSB.append("&lang=");
			insecureBaseURLSB.append(lang);
		}
			        
		// Add the update version
		baseURLSB.append("&uv=");
		baseURLSB.append(AppController.sharedInstance().updateVersion());
		insecureBaseURLSB.append("&uv=");
		insecureBaseURLSB.append(AppController.sharedInstance().updateVersion());

		// Add the timezone for the local device
		try {
			 TimeZone timeZone = TimeZone.getDefault();
			 if (timeZone != null){
				 String tz = timeZone.getID();
				 if (tz != null){
						baseURLSB.append("&tz=");
						baseURLSB.append(URLEncoder.encode(tz,"utf-8"));
						insecureBaseURLSB.append("&tz=");
						insecureBaseURLSB.append(URLEncoder.encode(tz,"utf-8"));
				 }
			 }
		} catch (UnsupportedEncodingException e) {
			//do nothing
		} 

		String returnString = null;
		
		if (secure){
			returnString = baseURLSB.toString();
		}
		else {
			returnString = insecureBaseURLSB.toString();
		}
		
		return returnString;
		
	}	
	
	
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
   private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

   /**
    * Returns true only when Google Play services report SUCCESS. A problem the user can fix shows
    * the platform's resolution dialog with request code PLAY_SERVICES_RESOLUTION_REQUEST; any
    * other problem finishes the activity. Both failure cases return false.
    */
   public static boolean checkPlayServices(Activity activity) {
       int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
       if (resultCode != ConnectionResult.SUCCESS) {
           if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
               GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                       PLAY_SERVICES_RESOLUTION_REQUEST).show();
           } else {
               Log.i(TAG, "This device is not supported.");
               activity.finish();
           }
           return false;
       }
       return true;
   }
	    
   /**
    * Keeps only the digits and puts one + in front, so "07 123-456" becomes "+07123456"; a +
    * already in the input is dropped and replaced by this one.
    */
   public static String cleanMobileNumber(String mobile){
	   StringBuilder cleanMobileSB = new StringBuilder("+");
	   for (int i = 0; i < mobile.length(); i++){
		   if (Character.isDigit(mobile.charAt(i))){
			   cleanMobileSB.append(mobile.charAt(i));
		   }
	   }
	   return cleanMobileSB.toString();
   }

   /**
    * Accepts a cleaned number of 10 to 16 characters including the +, that is, 9 to 15 digits.
    * cleanMobileNumber produces only + and digits, so the character loop passes whenever the
    * length fits.
    */
   public static boolean isValidMobileNumber(String mobile){
	   boolean result = false;
	   String clean = cleanMobileNumber(mobile);
	   if (clean.length() >= 10 && clean.length() <= 16){
		   for (int i = 0; i < clean.length(); i++){
			   if (Character.isDigit(clean.charAt(i))){
				   continue;
			   }
			   else if (clean.charAt(i) == '+'){
				   continue;
			   }
			   else{
				   return result;
			   }
		   }
		   result = true;
	   }
	   return result;
   }
   
   
   /**
    * Builds a two-colour state list: pressed for the pressed state and normal otherwise. Order
    * matters because the first matching state set wins; the final empty set matches every state
    * and serves as the default.
    */
   public static ColorStateList createColorStateList(int normal, int pressed) {
	   ColorStateList colorStateList = new ColorStateList(
			   new int[][]{
					   new int[]{android.R.attr.state_pressed},
					   new int[]{-android.R.attr.state_pressed},
					   new int[]{}
			   },
			   new int[]{
					   pressed,
					   normal,
					   normal
			   }
	   );
	   return colorStateList;
   }
}
