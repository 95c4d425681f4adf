/*
 * Makes a ListView that, when resizeToFullHeight is set, sizes its own height once to fit every
 * adapter row, so it does not need to scroll by itself. The resize runs from layoutChildren or
 * onDraw through setUp. setUp measures each row off-screen, adds dividers and an optional footer
 * height, and writes the total into the layout params. Callers should set resizeToFullHeight and
 * any footer height before the first layout pass; setTheme supplies the white background and the
 * divider.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ManticMenuListView extends ListView {

	private boolean resizeToFullHeight;
	/**
	 * Public so callers can clear it and make setUp measure again after rows change; setUp sets it
	 * true after its first run with resizing on.
	 */
	public boolean resized = false;
	private boolean setup = false;
	private boolean populated = false;
	private int old_count = 0;
	private int heightOfList;
	private int heightOfFooter;
	
	private ViewGroup.LayoutParams params;
	
	private VersionTheme theme;
	

	public ManticMenuListView(Context context) {
		super(context);
		this.setSelector(R.drawable.menu_selector); 
		heightOfFooter = 0;
		this.setCacheColorHint(Color.TRANSPARENT);
	}

	public ManticMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setSelector(R.drawable.menu_selector); 
		heightOfFooter = 0;
		heightOfList = 0;
		resizeToFullHeight = false;
		this.setCacheColorHint(Color.TRANSPARENT);
	}

	public ManticMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setSelector(R.drawable.menu_selector);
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

	public void setTheme(VersionTheme theme, boolean isSelectable, int dividerHeight) {
		this.theme = theme;
		this.setBackgroundColor(Color.WHITE);
		this.setDivider(new ColorDrawable(theme.getTransparentBackColor()));
		this.setDividerHeight(dividerHeight);
		this.setDrawSelectorOnTop(false);
	}

	@Override
	protected void layoutChildren() {
		// populated is never set true in this class, so setUp is called on every pass; setUp
		// itself returns at once after resized is true.
		if ((!setup) || (!populated)) {
			setUp();
			setup = true;
		}
		super.layoutChildren();
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		if ((!setup) || (!populated)) {
			setUp();
			setup = true;
		}
		super.onDraw(canvas);
	}
	
	public boolean isResizeToFullHeight() {
		return resizeToFullHeight;
	}

	public void setResizeToFullHeight(boolean resizeToFullHeight) {
		this.resizeToFullHeight = resizeToFullHeight;
	}
	
	public void setUp() {
		if (resizeToFullHeight && (!resized)) {
			//check that we have a non-zero adapter only, or if the sizes don't match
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
							// Measuring with no limit in either direction lets each row report its
							// natural height rather than one bounded by the list.
							v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
							heightOfList += (v.getMeasuredHeight());
						}
					}
					
					// Rows whose view is null are not counted, so dividers are added only for
					// measured rows; for example, three rows of 40 px with divider height 2 give
					// 120 + 3 × 2 = 126 px, plus heightOfFooter if any footer view is attached.
					old_count = count;
					
					heightOfList += (getDividerHeight() * old_count);
					if (getFooterViewsCount() > 0)
						heightOfList += getHeightOfFooter();
					
					params.height = heightOfList;
					setLayoutParams(params);
				}
			}
			// Set even when nothing was measured, such as with an empty adapter, so with resizing
			// on setUp measures at most once until resized is cleared.
			resized = true;
		}
	}
}
