/*
 * Shows one place-details JSON object on a single screen: name, address, hours, phone, website,
 * map link, photos, rating and reviews, plus the attribution text. onCreate reads the title and
 * fetches the JSON from AppController under the intent's "jsonKey". It then binds the views in
 * findElements before configureElements fills them, and that order matters because
 * configureElements uses every view field. Each section hides its views when its data is missing
 * or empty. Photos download on background threads and reach the views through runOnUiThread. The
 * website, map and next buttons act through click listeners that read fields set during
 * configureElements.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGooglePlace extends ManticActivity {
	
	private static final String TAG = "ActivityGooglePlace";
	
	private String html;
	
	/**
	 * Holds "result" and "html_attributions" at its top level; it stays null when the intent has
	 * no key, and then configureElements fills nothing and the views keep their layout defaults.
	 */
	private JSONObject json;
	
	private LinearLayout mainLayout;
	
	private TextView nameTextView;
	private TextView addressTextView;
	private TextView hoursTextView;
	private Button phoneButton;
	private Button websiteButton;
	private Button mapButton;
	private Button nextButton;
	private ImageView photo;
	private TextView photoAttributionView;
	private TextView ratingTextView;
	private ImageView ratingImageView;
	private TextView ratingTextView2;
	private ManticListView reviewsListView;
	private TextView attributionView;
	
	/**
	 * Index into photos of the photo last requested by the next button; it starts at 0, the photo
	 * configureElements loads, and wraps back to 0 after the last.
	 */
	private int currentPhoto = 0;
	
	private String name;
	private String website;
	/**
	 * 181 lies outside every valid latitude and longitude, so it marks a coordinate not read from
	 * the JSON; the map button is enabled only when both are below it.
	 */
	private double latitude = 181;
	private double longitude = 181;
	
	/**
	 * Place types that have a map pin, loaded in onCreate before configureElements and any map
	 * click use them.
	 */
	String[] possibleTypes;
	/**
	 * Assigned in configureElements after the map listener is installed; the listener reads it
	 * only at click time, when it is already set.
	 */
	JSONArray types;
	JSONArray photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		possibleTypes = getResources().getStringArray(R.array.possibleTypes);

		//super
		mTitle = getIntent().getStringExtra("title");
		if(mTitle == null) {
			mTitle = "";
		}
		// The theme must be set before configureElements, which uses it for icon tints, separator
		// color and the reviews adapter.
		theme = VersionTheme.currentTheme(getApplicationContext());
		
		//json
		String jsonKey = getIntent().getStringExtra("jsonKey");
		if (jsonKey != null)
		{
		    // The stored entry is dropped when the screen is done (onDestroy), so a recreated
		    // screen reads it again.
		    json = AppController.sharedInstance().getTempJSON(jsonKey);
		}
		
		setContentView(R.layout.activity_googleplace);
		
		//super
		instantiateNavElements();
		findElements();
		configureElements(false);
	}
	
	 @Override
	protected void onStop() {
	       super.onStop();
	       // Stops any running progress indicator registered under this screen's TAG when the
	       // screen leaves view.
	       if (progressIndicator != null) {
	    	   stopProgress(TAG);
	       }
	 }
	
	//super
	protected void findElements() {
    	mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		addressTextView = (TextView) findViewById(R.id.addressTextView);
		hoursTextView = (TextView) findViewById(R.id.hoursTextView);
		phoneButton = (Button) findViewById(R.id.phoneButton);
		websiteButton = (Button) findViewById(R.id.websiteButton);
		mapButton = (Button) findViewById(R.id.mapButton);
		nextButton = (Button) findViewById(R.id.nextButton);
		photo = (ImageView) findViewById(R.id.photo);
		photoAttributionView = (TextView) findViewById(R.id.photoAttributionTextView);
		ratingTextView = (TextView) findViewById(R.id.ratingTextView);
		ratingImageView = (ImageView) findViewById(R.id.ratingImage);
		ratingTextView2 = (TextView) findViewById(R.id.ratingTextView2);
		reviewsListView = (ManticListView) findViewById(R.id.reviewsListView);
		attributionView = (TextView) findViewById(R.id.attributionView);

		//super last
		super.findElements();
    }
    
    //super
	protected void configureElements(boolean isIntro) {
    		
		super.configureElements(isIntro);
		
		// For this one brand and sub-brand pair the whole page uses the highlighted table-cell
		// background.
		if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
			mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundColorForTableCellsHighlighted));
		}
		
		if (json != null)
		{
			JSONObject result = Utils.getObjectFromJSON(json, "result");
			
			// reference
			JSONArray html_attributions = Utils.getArrayFromJSON(json,
					"html_attributions");
			StringBuilder htmlBuilder = new StringBuilder();

			// Each attribution gets a trailing "<br/>", so two entries "a" and "b" become
			// "a<br/>b<br/>", rendered as HTML; entries that fail to read are skipped.
			if (html_attributions != null
					&& html_attributions.length() > 0) {

				for (int i = 0; i < html_attributions.length(); i++) {
					try {
						String html = html_attributions.getString(i);

						htmlBuilder.append(html);
						htmlBuilder.append("<br/>");
					} catch (JSONException ex) {
						// nothing to do here
					}
				}
			}
			if (htmlBuilder.length() > 0) {
				attributionView.setText(Html.fromHtml(htmlBuilder
						.toString()));
			} else {
				attributionView.setVisibility(View.GONE);
			}
			if (result != null)
			{
				//name
				name = Utils.getStringFromJSON(result, "name", "");
				nameTextView.setText(name);
				// The place name replaces the title taken from the intent.
				mTitle = name;
				
				//address
				String formatted_address = Utils.getStringFromJSON(result, "formatted_address", "");
				addressTextView.setText(formatted_address);
				
				//hours
				JSONObject opening_hours = Utils.getObjectFromJSON(result, "opening_hours");
				StringBuilder oh = new StringBuilder();
				if (opening_hours != null)
				{
					JSONArray weekday_text = Utils.getArrayFromJSON(opening_hours, "weekday_text");
					if (weekday_text != null && weekday_text.length() > 0)
					{
						// Lines are joined with ", ", so ["Mon: 9-5", "Tue: 9-5"] gives "Mon: 9-5,
						// Tue: 9-5"; with no lines the hours view is hidden.
						for(int w = 0; w < weekday_text.length(); w++)
						{
							try {
								String wd = weekday_text.getString(w);
								
								oh.append(wd);
								if (w < weekday_text.length() - 1) {			
									oh.append(", ");
								}

								
							} catch (JSONException e) {

							}
						}
					}
				}
				if (oh.length() > 0) {
					hoursTextView.setText(oh.toString());					
				} else {
					hoursTextView.setVisibility(View.GONE);
				}
				
				
				//phone
				String formatted_phone_number = Utils.getStringFromJSON(result, "formatted_phone_number", "");
				if (formatted_phone_number.length() > 0) {
					phoneButton.setText(formatted_phone_number);
					final Drawable icon = getResources().getDrawable(R.drawable.icon_phone);
					// The icon is tinted only when the theme defines a tint; MULTIPLY keeps the
					// icon's shape and shades it with the tint color.
					if (theme.getIconTintColor() != VersionTheme.nullColor) {
						icon.setColorFilter(theme.getIconTintColor(),PorterDuff.Mode.MULTIPLY);
					}
					phoneButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);					
				} else {
					phoneButton.setVisibility(View.GONE);
				}
				
				//website
				website = Utils.getStringFromJSON(result, "website", "");
				// The listener reads the website and name fields when clicked, so it opens the
				// in-app browser with the URL from the JSON.
				if (website.length() > 0) {
					
					websiteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {				
							// start the Browser activity and provide the browser with the URL
							Intent nextScreen = new Intent(ActivityGooglePlace.this, ActivityURL.class);
							nextScreen.putExtra("url", website);
							nextScreen.putExtra("title", name);
							startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
	
						}
					});
					
				} else {
					websiteButton.setVisibility(View.GONE);
				}
				
				//map button
				JSONObject geometry = Utils.getObjectFromJSON(result, "geometry");
				if (geometry != null)
				{
					JSONObject location = Utils.getObjectFromJSON(geometry, "location");
					if (location != null)
					{
						// Missing "lat" or "lng" keeps the 181 default, which disables the map
						// button below.
						latitude = Utils.getDoubleFromJSON(location, "lat", latitude);
						longitude = Utils.getDoubleFromJSON(location, "lng", longitude);
						
					}
					
				}
					
				// For example, lat 48.85 and lng 2.35 are both below 181, so the button opens the
				// map; a missing lng leaves 181 and hides the button.
				if (latitude < 181 && longitude < 181) {
					
					mapButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {				
							// show the place on the map
							Intent nextScreen = new Intent(ActivityGooglePlace.this, ActivityMap.class);
							nextScreen.putExtra("latitude", latitude);
							nextScreen.putExtra("longitude", longitude);					
							nextScreen.putExtra("markerTitle", name);
							nextScreen.putExtra("zoom", Enums.MapZoom.Venue.floatValue());
							
							String pinType = null;
							if (types != null && types.length() > 0)
							{
								// The first entry of the place's types that also appears in
								// possibleTypes wins; a type t gives the pin extra "t_pin", and
								// with no match no pin extra is sent.
								for(int t = 0; t < types.length(); t++)
								{
									try {
										String aType = types.getString(t);
									
										if (aType != null)
										{
											for(int i = 0; i < possibleTypes.length; i++)
											{
												if (aType.equals(possibleTypes[i])) {
													pinType = aType;
													
													break;
												}
											}
											
											if (pinType != null) {
												break;
											}
										}
										
									} catch (JSONException e) {
										
									}
									
								}
								
							}
							
							if (pinType != null)
							{
								nextScreen.putExtra("pin", pinType + "_pin");
							}
							startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
	
						}
					});
				} else {
					mapButton.setVisibility(View.GONE);
				}
					
				//types
				types = Utils.getArrayFromJSON(result, "types");
				
				//photos
				photos = Utils.getArrayFromJSON(result, "photos");
				
				boolean photoSet = false;
				if (photos != null && photos.length() > 0)
				{
					try {
												
						JSONObject photo0 = photos.getJSONObject(0);
						
						String photo_reference = Utils.getStringFromJSON(photo0, "photo_reference", null);
						JSONArray photoAtts = Utils.getArrayFromJSON(photo0, "html_attributions");
						// The photo view stays hidden until a downloaded bitmap makes it visible.
						photo.setVisibility(View.GONE);
						if(photo_reference != null)
						{
							// The download runs off the UI thread. When it gives no bitmap, the
							// whole photo area is hidden then, as below without a reference.
							photoSet = true;
							new Thread(new Runnable() {
								public void run() {
									// The request asks for the screen width in dp minus 40 by a
									// third of the screen height in dp; for a 360 by 640 dp screen
									// that is 320 by 213.
									final Bitmap bmp = Utils.getRemoteGooglePlaceImage(photo_reference, (int) Measurements.sharedInstance(getApplicationContext()).getScreenWidthDP() - 40, (int) Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() / 3, 60000);
									runOnUiThread(new Runnable() {
										public void run() {
											if (bmp != null) {
												photo.setImageBitmap(bmp);
												photo.setVisibility(View.VISIBLE);
											} else {
												photoAttributionView.setVisibility(View.GONE);
												nextButton.setVisibility(View.GONE);
											}
										}
									});
								}
							}).start();
						}
						//reference
						StringBuilder photohtmlBuilder = new StringBuilder();
						
						if (photoAtts != null && photoAtts.length() > 0) {

							for (int i = 0; i < photoAtts.length(); i++) {
								try {
									String html = photoAtts.getString(i);

									photohtmlBuilder.append(html);
									photohtmlBuilder.append("<br/>");
								} catch (JSONException ex) {
									// nothing to do here
								}
							}
						}
						if (photohtmlBuilder.length() > 0) {
							photoAttributionView.setText(Html.fromHtml(photohtmlBuilder
									.toString()));
						}
						
						// With a single photo there is nothing to cycle through, so the next
						// button is hidden.
						if (photos.length() > 1) {
							nextButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The index wraps: with 3 photos, clicks go 0 to 1, 1 to 2,
									// then 2 back to 0.
									currentPhoto = currentPhoto + 1;
									
									if (currentPhoto > photos.length() - 1) {
										currentPhoto = 0;
									}
									
									try {
												
										JSONObject aphoto = photos.getJSONObject(currentPhoto);
										String aphoto_reference = Utils.getStringFromJSON(aphoto, "photo_reference", null);
										JSONArray photoAtts = Utils.getArrayFromJSON(aphoto, "html_attributions");
										// Each click starts a new download, and the old bitmap
										// stays until the new one arrives; a photo with no
										// reference downloads nothing, but its attribution is
										// still read.
										if(aphoto_reference != null)
										{
											// Downloaded off the UI thread; the photo shows when it arrives.
											new Thread(new Runnable() {
												public void run() {
													final Bitmap bmp = Utils.getRemoteGooglePlaceImage(aphoto_reference, 
															(int) Measurements.sharedInstance(getApplicationContext()).getScreenWidthDP() - 40, 
															(int) Measurements.sharedInstance(getApplicationContext()).getScreenHeightDP() / 3, 60000);
													runOnUiThread(new Runnable() {
														public void run() {
															if (bmp != null) {
																photo.setImageBitmap(bmp);
																photo.setVisibility(View.VISIBLE);
															}
														}
													});
												}
											}).start();
										}
										//reference
										StringBuilder photohtmlBuilder = new StringBuilder();
										
										if (photoAtts != null && photoAtts.length() > 0) {

											for (int i = 0; i < photoAtts.length(); i++) {
												try {
													String html = photoAtts.getString(i);

													photohtmlBuilder.append(html);
													photohtmlBuilder.append("<br/>");
												} catch (JSONException ex) {
													// nothing to do here
												}
											}
										}
										// An empty attribution list leaves the previous photo's
										// attribution text in place.
										if (photohtmlBuilder.length() > 0) {
											photoAttributionView.setText(Html.fromHtml(photohtmlBuilder
													.toString()));
										}
										
									} catch (Exception e) {

									}

								}
							});
							
						} else {
							nextButton.setVisibility(View.GONE);
						}
						
					} catch (JSONException e) {
						
					}
					
				}
				
				// Without a first photo reference the whole photo area is hidden, including the
				// next button, even when more photos exist; so it is when its download gives no
				// bitmap.
				if (!photoSet) {
					photo.setVisibility(View.GONE);
					photoAttributionView.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);
				}
				
				//rating
				double ratingDouble = Utils.getDoubleFromJSON(result, "rating", -1);				
				// The default of -1 marks a missing rating, so any rating from 0 upward is shown.
				if (ratingDouble > -1)
				{
					ratingTextView.setText("" + ratingDouble);
					// Math.round picks the image, so 4.4 gives "rating_4" and 4.5 gives
					// "rating_5".
					long rating = Math.round(ratingDouble);
					//set image
					String ratingString = "rating_" + rating;
					try {
						// getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
						// NotFoundException, which hides the image.
						ratingImageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(ratingString, "drawable", getPackageName())));
						theme.setIconTintColor(ratingImageView, 1);
					} catch (Resources.NotFoundException ex) {
						ratingImageView.setVisibility(View.GONE);
					}
					
					int user_ratings_total = Utils.getIntFromJSON(result, "user_ratings_total", -1);
					// A count of 0 or a missing count leaves this view with its layout text.
					if (user_ratings_total > 0)
					{
						ratingTextView2.setText("(from " + user_ratings_total + ")");
					}
				} else {
					ratingImageView.setVisibility(View.GONE);
					ratingTextView.setVisibility(View.GONE);
					ratingTextView2.setVisibility(View.GONE);
				}
				
				//reviews
				JSONArray reviews = Utils.getArrayFromJSON(result, "reviews");
				if (reviews != null && reviews.length() > 0)
				{
					ArrayList<HashMap<String, String>> list = populateList(reviews);
					
					reviewsListView.setDividerColor(theme.getSeparatorColorStandard());
	
					// The four keys map in order onto the four view ids, so each map built by
					// populateList fills the rating image, text, author and date of one row.
					ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), list,
							R.layout.listrow_review, new String[] { "image",
							"detailText", "reviewerText", "dateText" }, new int[] {
									R.id.ratingImage, R.id.detailText, R.id.reviewerText, R.id.dateText }, 
									this, theme);
					adapter.setIconTintColor(1);
	
					// Screens with a background image use header style 1 for the review rows.
					if (theme.getBackgroundImageNameForStandardScreen() != null) {
						adapter.setHeaderStyle(1);
					}					
					
					reviewsListView.setAdapter(adapter);
					reviewsListView.setResizeToFullHeight(false);
					
				} else {
					reviewsListView.setVisibility(View.GONE);
				}
				
			}
		}
		// This runs whether or not json was present.
		attributionView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
    /**
     * Builds one map per review for the adapter, under the keys image, detailText, reviewerText
     * and dateText; reviews that cannot be read as objects are skipped, so the list can be shorter
     * than the array.
     */
    private ArrayList<HashMap<String, String>> populateList(JSONArray reviews) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		for(int r = 0; r < reviews.length(); r++) {
			HashMap<String, String> map = new HashMap<String, String>();

			
			JSONObject review = null;
			try {
				review = reviews.getJSONObject(r);

			} catch (JSONException e) {

			}
					
						
			if (review != null)
			{
				//textview
				String text = Utils.getStringFromJSON(review, "text", "");
				map.put("detailText", text);

				//reviewerText
				String author_name = Utils.getStringFromJSON(review, "author_name", "");
				map.put("reviewerText", author_name);

				//image
				int rating = Utils.getIntFromJSON(review, "rating", -1);
				
				// A rating of 5 gives "rating_5"; a missing or non-positive rating gives
				// "rating_none".
				String ratingLabel = "none";
				if (rating > 0){
					ratingLabel = "" + rating;
				}
				//set image
				String ratingString = "rating_" + ratingLabel;
				map.put("image", ratingString);
				
				long time = Utils.getLongFromJSON(review, "time", -1);
												
				if (time > -1) {

					//date
					Date date = new Date(time * 1000);
					map.put("dateText", new SimpleDateFormat(VersionSettings.sharedInstance(this.getApplicationContext()).getDateFormatDisplayShort()).format(date));

				} else {
					map.put("dateText", "");
				}

				list.add(map);
			}
		}


		return list;
	}
}
