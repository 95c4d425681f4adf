package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
		// An empty header or detail text collapses that view.
		if (v.getId() == R.id.sectionHeader) {
			if (text == null || text.length() == 0) {
				v.setVisibility(View.GONE);
			}
		}
		if (v.getId() == R.id.detailText) {
			if (text == null || text.length() == 0) {
				v.setVisibility(View.GONE);
			}
		}
		super.setViewText(v, text);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		v.setVisibility(View.VISIBLE);

		// value must not be null. The prefix rules match ManticAdapter: substring(9) strips a
		// 9-character "get__x_y_" prefix, and substring(5) strips "url__".
		if (value.equals("none")) {
			v.setVisibility(View.GONE);
		} else if (value.startsWith("get__f_t_")) {
			Bitmap bm = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, true, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bm);
		} else if (value.startsWith("get__t_f_")) {
			Bitmap bm = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, false, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bm);
		} else if (value.startsWith("get__t_t_")) {
			Bitmap bm = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", true, true, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bm);
		} else if (value.startsWith("get__f_f_")) {
			Bitmap bm = Utils.getImageFromLocalOrRemote(activity, value.substring(9), "png", false, false, 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bm);
		} else if (value.startsWith("url__")) {
			Bitmap bm = Utils.getRemoteImage( value.substring(5), 2000);
			v.setScaleType(scaleType);
			v.setImageBitmap(bm);
		} else if (value.length() > 0) {
			Drawable d = null;
			try {
				d = context.getResources().getDrawable(
						context.getResources().getIdentifier(value, "drawable",
								context.getPackageName()));
			} catch (Exception ex) {

			}
			if (d != null) {
				v.setImageDrawable(d);
			}
		}

	}

	public void setScaleType(ImageView.ScaleType s){
		scaleType = s;
	}
}
