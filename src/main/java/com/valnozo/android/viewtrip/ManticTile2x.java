package com.valnozo.android.viewtrip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

/**
 * Two-cell trip summary tile. It inflates tile_2x into itself and then runs onFinishInflate by
 * hand, so the child lookups in ManticTile also happen when the tile is built in code.
 */
public class ManticTile2x extends ManticTile {

	public ManticTile2x(Context context) {
		super(context);
		initializeViews(context);
	}

	public ManticTile2x(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context);
	}

	public ManticTile2x(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context);
	}

	private void initializeViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this view as root, the children of the merge are attached directly to this
		// LinearLayout.
		inflater.inflate(R.layout.tile_2x, this);

		// Called by hand so the child lookups and applyValues run in every constructor. When the
		// tile itself comes from XML, the framework calls onFinishInflate again later, so both
		// steps run twice.
		onFinishInflate();
	}

	/**
	 * Spans both columns of the trip summary grid.
	 */
	@Override
	public int getSize() {
		return 2;
	}
}
