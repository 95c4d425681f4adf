package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Works like ManticAdapter but without text colouring. The theme argument is accepted and not
 * used.
 */
public class ManticAdapterNoTheme extends SimpleAdapter {
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	private Activity activity;
	private Context context;

	public ManticAdapterNoTheme(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, Activity activity, VersionTheme theme) {
		super(context, data, resource, from, to);
		this.context = context;
		this.activity = activity;
	}

	@Override
	public void setViewText(TextView v, String text) {
		// An empty header or detail text collapses that view. Rows are recycled, so any other text
		// shows it again.
		if (v.getId() == R.id.sectionHeader) {
			if (text == null || text.length() == 0) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
		if (v.getId() == R.id.detailText) {
			if (text == null || text.length() == 0) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
		super.setViewText(v, text);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		v.setVisibility(View.VISIBLE);
		// The value bound last, so that an image loaded for an earlier bind of a recycled view is
		// not shown.
		v.setTag(value);

		// value must not be null. The prefix rules match ManticAdapter: substring(9) strips a
		// 9-character "get__x_y_" prefix, and substring(5) strips "url__".
		if (value.equals("none")) {
			v.setVisibility(View.GONE);
		} else if (value.startsWith("get__f_t_")) {
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), false, true, false);
		} else if (value.startsWith("get__t_f_")) {
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), true, false, false);
		} else if (value.startsWith("get__t_t_")) {
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), true, true, false);
		} else if (value.startsWith("get__f_f_")) {
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), false, false, false);
		} else if (value.startsWith("url__")) {
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(5), false, false, false);
		} else if (value.length() > 0) {
			Drawable d = null;
			try {
				d = context.getResources().getDrawable(
						context.getResources().getIdentifier(value, "drawable",
								context.getPackageName()));
			} catch (Exception ex) {

			}
			// An unknown name leaves d null, which clears the image of a recycled view.
			v.setImageDrawable(d);
		}

	}

	public void setScaleType(ImageView.ScaleType s){
		scaleType = s;
	}
}
