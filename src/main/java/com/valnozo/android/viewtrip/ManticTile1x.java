package com.valnozo.android.viewtrip;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * One-cell trip summary tile. It inflates tile_1x into itself and then runs onFinishInflate by
 * hand, so the child lookups in ManticTile also happen when the tile is built in code.
 */
public class ManticTile1x extends ManticTile {

	public ManticTile1x(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this view as root, the children of the merge are attached directly to this
		// LinearLayout.
		inflater.inflate(R.layout.tile_1x, this);

		// The framework calls onFinishInflate only for views inflated from XML, so it is called
		// here for the child lookups in ManticTile.
		onFinishInflate();
	}
}
