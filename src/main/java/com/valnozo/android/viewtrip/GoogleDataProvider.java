/*
 * Base thread for Google Maps web service calls. The constructor prepares three URLs, for nearby
 * search, place details and geocoding, each already carrying the browser key. Subclasses append
 * their own parameters in run().
 */
package com.valnozo.android.viewtrip;

public abstract class GoogleDataProvider extends Thread
{
	private static final String TAG = "GoogleDataProvider";

	/**
	 * Each instance owns its builders, and run() appends to them, so calling run() twice on one
	 * instance appends the parameters twice.
	 */
	StringBuilder urlBuilder = new StringBuilder();
	StringBuilder detailsURLBuilder;
	StringBuilder addressURLBuilder;

	protected GoogleDataProvider()
	{
		urlBuilder.append(Constants.GOOGLE_API_HOST + "/maps/api/place/nearbysearch/json?key=");
		urlBuilder.append(VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey());
		
		detailsURLBuilder = new StringBuilder();
		detailsURLBuilder.append(Constants.GOOGLE_API_HOST + "/maps/api/place/details/json?key=");
		detailsURLBuilder.append(VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey());

		addressURLBuilder = new StringBuilder();
		addressURLBuilder.append(Constants.GOOGLE_API_HOST + "/maps/api/geocode/json?key=");
		addressURLBuilder.append(VersionSettings.sharedInstance(AppController.getContext()).getGoogleBrowserKey());
	}

	/**
	 * The base run() does nothing.
	 */
	public void run()
	{
	}
}
