package com.valnozo.android.viewtrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that, when resizeToFullHeight is set, sets its own layout height to the sum of all row
 * heights plus dividers and footer, so it does not scroll internally.
 */
public class ManticListViewWithSections extends ListView {

	private static final String TAG = "ManticListViewWithSections";
	private boolean resizeToFullHeight;
	public boolean resized = false;
	private boolean setup = false;
	private boolean populated = false;
	private int old_count = 0;
	private int bgColor = 0;
	private int dividerHeightToUse = 2;
	private int dividerColor = VersionTheme.nullColor;
	private boolean dividerColorSet = false;
	private int heightOfList;
	private int heightOfFooter;
	
	
	private ViewGroup.LayoutParams params;
	
	private VersionTheme theme;
	

	public ManticListViewWithSections(Context context) {
		super(context);
		this.setSelector(R.drawable.fancy_selector); 
		heightOfFooter = 0;
		this.setCacheColorHint(Color.TRANSPARENT);
	}

	public ManticListViewWithSections(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setSelector(R.drawable.fancy_selector); 
		heightOfFooter = 0;
		heightOfList = 0;
		resizeToFullHeight = false;
		this.setCacheColorHint(Color.TRANSPARENT);
	}

	public ManticListViewWithSections(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setSelector(R.drawable.fancy_selector);
		heightOfFooter = 0;
		heightOfList = 0;
		resizeToFullHeight = false;
		this.setCacheColorHint(Color.TRANSPARENT);
	}

	public int getHeightOfFooter() {
		return heightOfFooter;
	}

	public void setHeightOfFooter(int heightOfFooter) {
		this.heightOfFooter = heightOfFooter;
	}
	
	public VersionTheme getTheme() {
		return theme;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
	
	/**
	 * Applies the background and divider colors, using the theme where no divider color was set.
	 * @param theme
	 */
	public void setTheme(VersionTheme theme, boolean isSelectable) {
		this.theme = theme;
		
		this.setBackgroundColor(bgColor);
		
		if (dividerColorSet) {
			if (dividerColor != VersionTheme.nullColor) {
				this.setDivider(new ColorDrawable(dividerColor));
				this.setDividerHeight(dividerHeightToUse);
			} else {
				this.setDivider(new ColorDrawable(theme.getTransparentBackColor()));
				this.setDividerHeight(0);
			}
		} else {
			if (theme.getSeparatorColor() != VersionTheme.nullColor) {
				this.setDivider(new ColorDrawable(theme.getSeparatorColor()));
				this.setDividerHeight(2);
			} else {
				this.setDivider(new ColorDrawable(theme.getTransparentBackColor()));
				this.setDividerHeight(0);
			}
		}
		this.setDrawSelectorOnTop(false);
		
	}
	
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		setUp();
		setup = true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		//need to run this to reset everything whenever list view content changes based on user interaction
		setUp();
		setup = true;
		super.onDraw(canvas);
	}
	
	public boolean isResizeToFullHeight() {
		return resizeToFullHeight;
	}

	public void setResizeToFullHeight(boolean resizeToFullHeight) {
		this.resizeToFullHeight = resizeToFullHeight;
	}
	
	/**
	 * Example: rows of 40, 60 and 40 px, divider height 2 and a 50 px footer give 140 + 6 + 50 =
	 * 196.
	 */
	private void setUp() {
		if (resizeToFullHeight && (!resized)) {
			//check that we have a non-zero adapter only--if any of your rows are dynamic be sure to recall setup() whenever they alter their counters or layout
			if ((heightOfList == 0) || (getAdapter().getCount() != old_count)) {
				old_count = getAdapter().getCount();
				
				//now we calculate the size
				if (old_count > 0) {
					params = getLayoutParams();
					
					heightOfList = 0;
					
					//need to fully populate them before measuring their height
					int count = 0;
					
					for (int i=0; i < old_count; i++) {
						View v = getAdapter().getView(i, null, this);
						if (v != null) {
							count++;
							// UNSPECIFIED in both directions, so each row reports
							// its natural height rather than one limited by the list.
							v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
							Utils.error(TAG, "height of " + i + " = " + v.getMeasuredHeight() );
							heightOfList += (v.getMeasuredHeight());
						}
					}
					
					// Rows for which the adapter returned null get no divider allowance either.
					old_count = count;
					
					// One divider is counted per row, not per gap between rows.
					heightOfList += (getDividerHeight() * old_count);
					if (getFooterViewsCount() > 0)
						heightOfList += getHeightOfFooter();
					
					params.height = heightOfList;
					setLayoutParams(params);
				}
				
				// This is also reached with an empty adapter. Rows added later are not measured
				// unless resized is reset to false.
				resized = true;
			}
		}
	}

	public int getDividerHeightToUse() {
		return dividerHeightToUse;
	}

	public void setDividerHeightToUse(int dividerHeightToUse) {
		this.dividerHeightToUse = dividerHeightToUse;
	}
	
	public void setDividerColor(int c) {
		this.dividerColor = c;
		this.dividerColorSet = true; 
	}
}
