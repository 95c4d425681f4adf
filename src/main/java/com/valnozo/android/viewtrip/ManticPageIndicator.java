/*
 * Shows a row of dot characters, one per page, in a single-row grid centred in a horizontal
 * layout, and colors one of them as the current page. setColumnCount builds the dots and attaches
 * the click listener, and highlightPage then recolors them. The two color setters only affect dots
 * built or recolored after they are called.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ManticPageIndicator extends LinearLayout {

	private GridLayout grid;
	private ArrayList<TextView> textViews = new ArrayList<TextView>(); 

	private int circleColor = Color.LTGRAY;
	private int highlightedCircleColor = Color.WHITE;
	
	public ManticPageIndicator(Context context) {
		super(context);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		setUpGrid(context);
	}

	public ManticPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		setUpGrid(context);
	}

	public ManticPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		setUpGrid(context);
	}

	public void setHighlightedCircleColor(int highlightedCircleColor) {
		this.highlightedCircleColor = highlightedCircleColor;
	}
	
	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}
	
	private void setUpGrid(Context context) {
	
		grid = new GridLayout(context);
		grid.setRowCount(1);
		addView(grid);
	}
	
	public void setColumnCount(int colCount, OnClickListener listener) {
		// Old dots are dropped first and the list is rebuilt, so each call replaces every page,
		// also with fewer pages than before.
		grid.removeAllViewsInLayout();
		grid.setColumnCount(colCount);
		textViews = new ArrayList<TextView>();
		
		// Base size is 16 sp, or 12 sp for one brand and sub-brand pair; above eight dots it
		// shrinks by 8 / colCount, so 16 dots at 16 sp become 8 sp each.
		float textSize = 16;
		if ( (VersionConstants.sharedinstance().brand() == 11) && (VersionConstants.sharedinstance().subBrand() == 0)) {
			textSize = 12;
		}
		
		float textSizeAdjuster = 1;
		if (colCount > 8) 
			textSizeAdjuster = (float) 8 / colCount;
		textSize *= textSizeAdjuster;

		for (int i=0; i < colCount; i++) {
			TextView tv = new TextView(getContext());
			tv.setPadding(20, 3, 20, 0);
			// The tag holds the dot's index, which the shared listener can read to know which page
			// was tapped.
			tv.setTag(new Integer(i));
			tv.setClickable(true);
			tv.setOnClickListener(listener);
			tv.setText(" \u25CF ");
			tv.setTextColor(circleColor);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			grid.addView(tv);
			textViews.add(i, tv);
		}
	}
	
	public void highlightPage(int page) {
		
		// Out-of-range pages, including negative ones, leave every dot unchanged; otherwise the
		// chosen dot gets the highlight color and all others return to circleColor.
		if ((textViews.size() > page) && (page >= 0)) {
			int count = 0;
			for (TextView tv : textViews) {
				if (count == page) {
					tv.setTextColor(highlightedCircleColor);
				} else {
					tv.setTextColor(circleColor);
				}
				count++;
			}
		}
	}
	
}
