/*
 * Shows a contact screen built from the brand's contacts JSON. onCreate picks the trip or intro
 * theme, loads the contacts array and looks up the views, then configureElements and applyTheme
 * fill and style them. populateList flattens each contact's methods into one list row per method,
 * with the contact title as the section header on the first row and its details as the footer on
 * the last. The same list backs both the adapter and the click listener, which opens a dialer, SMS
 * app, email chooser or in-app web page for the row's type.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityContactUs extends ManticActivity
{
	/**
	 * Log tag passed to Utils.error and used as the progress key in onStop.
	 */
	private static final String TAG = "ActivityAbout";
	/**
	 * Array of contact groups, each holding title, details and a methods array; set in onCreate
	 * and read by configureElements and populateList.
	 */
	private JSONArray					contacts;
	
	private TextView                    debugView;
	private TextView					contactBlurb;
	private ManticListViewWithSections	contactsListView;
	/**
	 * Rows built by populateList; the click listener indexes it by position, so it must be the
	 * same list given to the adapter.
	 */
	private ArrayList<HashMap<String,String>> list;
	private LinearLayout				topLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mTitle = getString(R.string.title_Contact_us);
		
		// The trip theme applies while a trip is open, otherwise the intro theme;
		// configureElements and applyTheme both read this field.
		if (AppController.sharedInstance().isInTrip())
			theme = VersionTheme.currentTheme(getApplicationContext());
		else
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		
		setContentView(R.layout.activity_contactus);
		instantiateNavElements();
		
		// Must be loaded before configureElements, which prints it and builds the rows from it.
		contacts = VersionSettings.sharedInstance(getApplicationContext()).getContactsJSON();
		
		findElements();
		
		// Intro styling is used except for brand 6 with sub-brand 2 or 4.
		boolean isIntro = true;
		
		if (VersionConstants.sharedinstance().brand() == 6
			&& (VersionConstants.sharedinstance().subBrand() == 2 || VersionConstants.sharedinstance().subBrand() == 4))
			isIntro = false;

		configureElements(isIntro);
		
		applyTheme();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Only stops progress when an indicator exists, so leaving the screen without one does
		// nothing here.
		if (progressIndicator != null)
			stopProgress(TAG);
	}
	
	@Override
	protected void findElements()
	{
		debugView = (TextView)findViewById(R.id.debugView);
		contactBlurb = (TextView)findViewById(R.id.contactBlurb);
		topLayout	 = (LinearLayout)findViewById(R.id.topLayout);
		contactsListView = (ManticListViewWithSections)findViewById(R.id.contactsListView);
		
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean isIntro)
	{
		super.configureElements(isIntro);

		if (contacts != null)
		{
			try
			{
				// Pretty-prints the whole array with four-space indentation into the debug view.
				debugView.setText(contacts.toString(4));
			}
			catch (JSONException e)
			{
				Utils.error(TAG, "", e);
			}
		}
		
		String contactUsBlurb = VersionSettings.sharedInstance(getApplicationContext()).getContactUsBlurb();
		// A null blurb leaves whatever text the layout already holds.
		if (contactUsBlurb != null)
			contactBlurb.setText(contactUsBlurb);
		
		contactsListView.setDividerColor(theme.getSeparatorColorSecondary());
		contactsListView.setTheme(theme, true);

		list = populateList();

		int     layoutFile = R.layout.listrow_icon_oneline_secondary_with_footer;
		// The padded row layout is used only when the intro screen has a background image and a
		// header colour other than nullColor.
		if (theme.getBackgroundImageNameForIntroScreen() != null && theme.getTableHeaderBackgroundColorForBackgroundImageIntro() != VersionTheme.nullColor)
			layoutFile = R.layout.listrow_icon_oneline_secondary_with_footer_padded;

		ManticAdapterWithImage listAA = new ManticAdapterWithImage(getApplicationContext(),
				list,
				layoutFile,
				new String[] {"image", "titleText", "sectionHeader", "sectionFooter"},
				new int[] {R.id.iconView, R.id.titleText, R.id.sectionHeader, R.id.sectionFooter},
				this, theme);

		listAA.setScaleType(ImageView.ScaleType.CENTER_CROP);
		listAA.setTableStyle(2);
		listAA.setIconTintColor(2);
		
		// Repeats the brand test from onCreate rather than using the isIntro parameter.
		boolean useIntroStyle = true;
		
		if (VersionConstants.sharedinstance().brand() == 6
			&& (VersionConstants.sharedinstance().subBrand() == 2 || VersionConstants.sharedinstance().subBrand() == 4))
			useIntroStyle = false;

		// Intro style with a background image gets header style 2 plus any non-null header and
		// footer colours; standard style with a background image gets header style 1; otherwise
		// the adapter keeps its default.
		if (useIntroStyle && theme.getBackgroundImageNameForIntroScreen() != null)
		{
			listAA.setHeaderStyle(2);
			if (theme.getTableHeaderBackgroundColorForBackgroundImageIntro() != VersionTheme.nullColor)
				listAA.setHeaderBackgroundColor(theme.getTableHeaderBackgroundColorForBackgroundImageIntro());
			if (theme.getTableFooterBackgroundColorForBackgroundImageIntro() != VersionTheme.nullColor)
				listAA.setFooterBackgroundColor(theme.getTableFooterBackgroundColorForBackgroundImageIntro());
		}
		else if (!useIntroStyle && theme.getBackgroundImageNameForStandardScreen() != null)
			listAA.setHeaderStyle(1);
		

		contactsListView.setAdapter(listAA);
		contactsListView.setSelector(R.drawable.fancy_selector);
		contactsListView.setOnItemClickListener(listViewListener);
	}
	
	private void applyTheme()
	{
		// Brand 6 sub-brand 2 also clears the top layout background; sub-brand 4 only recolours
		// the blurb; every other brand uses the table cell label colour.
		if (VersionConstants.sharedinstance().brand() == 6
			&& VersionConstants.sharedinstance().subBrand() == 2)
		{
			topLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			contactBlurb.setTextColor(theme.getTextColorForStandardScreen());
		}
		else if (VersionConstants.sharedinstance().brand() == 6
			&& VersionConstants.sharedinstance().subBrand() == 4)
		{
			contactBlurb.setTextColor(theme.getTextColorForStandardScreen());
		}
		else
			contactBlurb.setTextColor(theme.getTableCellLabel1Color());
	}
	
	private ArrayList<HashMap<String,String>> populateList()
	{
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		
		if (contacts != null && contacts.length() > 0)
		{
            for (int c = 0; c < contacts.length(); c++)
			{
				JSONObject contact = null;
				
                try
				{
					// An entry that is not an object is skipped silently and adds no rows.
					contact = contacts.getJSONObject(c);
				}
				catch (JSONException e)
				{}
				
				if (contact != null)
				{
					String title   = Utils.getStringFromJSON(contact, "title", null);
					String details = Utils.getStringFromJSON(contact, "details", null);
					
					JSONArray methods = null;
					
					try
					{
						// A contact without a methods array contributes no rows, so its title and
						// details are not shown at all.
						methods = contact.getJSONArray("methods");
					}
					catch (JSONException e)
					{}
					
					if (methods != null)
					{
						for (int i = 0; i < methods.length(); i++)
						{
							JSONObject method = null;
							
							try
							{
								method = methods.getJSONObject(i);
							}
							catch (JSONException e)
							{}
							
							if (method != null)
							{
								HashMap<String,String> map = new HashMap<String,String>();
								
								// For a contact titled "Office" with details "Hours" and two
								// methods, row 0 gets header "Office" and footer "", row 1 gets
								// header "" and footer "Hours"; a single-method contact carries
								// both on one row.
								if (i == 0 && title != null)
									map.put("sectionHeader", title);
								else
									map.put("sectionHeader", "");
								if (i == methods.length() - 1 && details != null)
									map.put("sectionFooter", details);
								else
									map.put("sectionFooter", "");
								
								String type = Utils.getStringFromJSON(method, "type", "");
								map.put("type", type);
								
								String value = Utils.getStringFromJSON(method, "value", "");
								map.put("titleText", value);
								
								// The url key is only stored when present, so the click listener
								// reads null for rows without one.
								String url = Utils.getStringFromJSON(method, "url", null);
								if (url != null)
									map.put("url", url);
								
								// An unrecognised or empty type adds no image key, so that row
								// shows no icon.
								if (type != null)
								{
									if (type.equals("telephone"))
										map.put("image", "icon_phone");
									else if (type.equals("email"))
										map.put("image", "icon_email");
									else if (type.equals("sms"))
										map.put("image", "icon_sms");
									else if (type.equals("web"))
										map.put("image", "icon_web");
								}
									
								list.add(map);
							}
						}
					}
				}
			}
		}
		
		return list;
	}
	
	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener()
	{
	    @Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    	{
	    	// Position maps directly onto list because each row was added in adapter order.
	    	HashMap<String,String> map = list.get(position);
	    	
	    	if (map != null)
	    	{
	    		String type  = map.get("type");
	    		String value = map.get("titleText");
	    		
	    		String url = null;
	    		
	    		try
	    		{
	    			url = map.get("url");
	    		}
	    		catch (Exception e)
	    		{}
	    		
	    		if (type != null && value != null)
	    		{
	    			if (type.equals("telephone"))
	    			{
	    				// ACTION_DIAL opens the dialer with the cleaned number filled in rather
	    				// than placing the call; a device without a dialer lands in the catch and
	    				// shows a message.
	    				String uri = "tel:" + Utils.cleanMobileNumber(value);
	    				
	    				try
	    				{
	    					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
	    					startActivity(callIntent);
	    				}
	    				catch (Exception e)
	    				{
	    					Utils.displayMessage(ActivityContactUs.this, getString(R.string.alert_title_Sorry), "Your device is unable to make calls");
	    				}
	    			}
	    			else if (type.equals("sms"))
	    			{
	    				try
	    				{
	    					// SENDTO with an sms: URI targets messaging apps; failure to find one
	    					// is reported to the user.
	    					Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
	    					smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					smsIntent.setType("vnd.android-dir/mms-sms");
	    					smsIntent.setData(Uri.parse("sms:" + Utils.cleanMobileNumber(value)));
	    					startActivity(smsIntent);
	    				}
	    				catch (Exception e)
	    				{
	    					Utils.displayMessage(ActivityContactUs.this, getString(R.string.alert_title_Sorry), "Your device is unable to send SMS messages");
	    				}
	    			}
	    			else if (type.equals("email"))
	    			{
	    				// Opens a chooser for any app handling plain text sends, with the row's
	    				// value as the only recipient and empty subject and body.
	    				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    				intent.setType("plain/text");
	    				intent.putExtra(android.content.Intent.EXTRA_EMAIL,   new String[]{value});
	    				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
	    				intent.putExtra(android.content.Intent.EXTRA_TEXT,    "");
	    				startActivity(Intent.createChooser(intent, ""));
	    			}
	    			else if (type.equals("web"))
	    			{
	    				// Opens the in-app browser with the stored url, which may be null, and the
	    				// row text as title.
	    				Intent nextScreen = new Intent(ActivityContactUs.this, ActivityURL.class);
	    				nextScreen.putExtra("url", url);
	    				nextScreen.putExtra("title", value);
	    				startActivityForResult(nextScreen, Constants.OPEN_NO_MESSAGE);
	    			}
	    		}
	    	}
    	}
	};
	
}
