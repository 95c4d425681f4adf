/*
 * Gives screen size in dp, display density and a segment width dimension from one shared instance
 * that holds a Context.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.util.DisplayMetrics;

public class Measurements {
	
	private static Measurements instance;
	private Context context;
	
	private Measurements(Context context) {
		this.context = context;
	}
	
	/**
	 * Keeps the first Context passed; later calls return the same instance and ignore their
	 * argument.
	 */
	public static Measurements sharedInstance(Context context) {
	    if (instance == null) {
	    	instance = new Measurements(context);
	    }
	    return instance;
	}
	
	 public float getScreenWidthDP() {
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		 // Pixels divided by density give dp, so a screen 1080 px wide at density 3.0 is 360 dp.
		 return metrics.widthPixels / metrics.density;
	 }

	public float getScreenHeightDP() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels / metrics.density;
	}
	
	public float getDensity() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	 }
	
	public float getSegmentWidth() {
		// getDimension returns the value already scaled to pixels; getSegmentWidthDP divides it
		// back by density.
		return context.getResources().getDimension(R.dimen.width_segment);
	}
	
	public float getSegmentWidthDP() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return context.getResources().getDimension(R.dimen.width_segment) / metrics.density;
	}
	
}
