/*
 * Holds a Button with two extra values that callers attach: a segment button type, which every
 * constructor starts at BLANK, and the fragment segment it belongs to, which stays null until
 * setSegment is called.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ManticSegmentButton extends Button {
	
	Enums.SegmentButtonType type;
	ManticFragmentSegment segment;
	
	public Enums.SegmentButtonType getType() {
		return type;
	}

	public void setType(Enums.SegmentButtonType type) { 
		this.type = type;
	}

	public ManticSegmentButton(Context context) {
		super(context);
		type = Enums.SegmentButtonType.BLANK;
	}

	public ManticSegmentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		type = Enums.SegmentButtonType.BLANK;
	}

	public ManticSegmentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		type = Enums.SegmentButtonType.BLANK;
	}

	public ManticFragmentSegment getSegment() {
		return segment;
	}

	public void setSegment(ManticFragmentSegment segment) {
		this.segment = segment;
	}

}
