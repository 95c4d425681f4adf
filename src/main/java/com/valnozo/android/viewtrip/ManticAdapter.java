/*
 * Binds row maps to list rows for a SimpleAdapter, restyling text and loading images as each view
 * is bound. SimpleAdapter calls setViewText and setViewImage for each view named in the to array.
 * setViewText picks a text colour from the view id and tableStyle or headerStyle, taking it from
 * the VersionTheme or from app colour resources, then lets the superclass set the text.
 * setViewImage reads a prefix on the bound value to choose a background load through
 * setImageInBackground, a drawable resource by name, or hiding. Call the setters before rows are
 * bound, because only later binds read them.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ManticAdapter extends SimpleAdapter {
	/**
	 * Applied only to images loaded in the background; drawables found by name keep the view's own
	 * scale type.
	 */
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	/**
	 * Used for background image loads and to post their results back to the UI thread.
	 */
	private Activity activity;
	/**
	 * When null, colours come from app resources instead of the theme.
	 */
	private VersionTheme theme;
	private Context context;
	/**
	 * 3 selects the single special cell colours, 2 the second normal/highlighted pair, and any
	 * other value, including this default, the first pair.
	 */
	private int tableStyle = 1;
	/**
	 * 0, 1 or 2 picks one of three header colours; any other value leaves the header's colour as
	 * it was.
	 */
	private int headerStyle = 0;

	public ManticAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, Activity activity, VersionTheme theme) {
		super(context, data, resource, from, to);
		this.theme = theme;
		this.context = context;
		this.activity = activity;
	}

	public void setTableStyle(int tableStyle) {
		this.tableStyle = tableStyle;
	}
	
	public void setHeaderStyle(int headerStyle) {
		this.headerStyle = headerStyle;
	}
	
	@Override
	public void setViewText(TextView v, String text) {
		// A null or empty header or detail text collapses the view, and any other text shows it
		// again, which a recycled row needs after an earlier empty bind.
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

		// Colours are chosen by view id; ids not listed here keep whatever colour they already
		// had.
		if (v.getId() == R.id.sectionHeader) {
			if(theme==null) {
				if (headerStyle==0) {
					v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColor));
				} else if (headerStyle==1) {
					v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));					
				} else if (headerStyle==2) {
					v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro));					
				}
			}else{
				// if version has a special colour for the types of style
				if (headerStyle==0) {
					v.setTextColor(theme.getTableHeaderTextColor());
				} else if (headerStyle==1) {
					v.setTextColor(theme.getTableHeaderTextColorForBackgroundImage());
				} else if (headerStyle==2) {
					v.setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());
				}
			}
		} else if (v.getId() == R.id.titleText || v.getId() == R.id.share_text) {
			if (theme==null) {
				if (tableStyle==3) {
					v.setTextColor(context.getResources().getColor(R.color.tableCellLabel1ColorSpecial));
				} else if (tableStyle==2) {
					// Pairs a normal and a highlighted colour into one ColorStateList through
					// Utils.createColorStateList.
					ColorStateList csl = Utils.createColorStateList(
							context.getResources().getColor(R.color.tableCellLabel1Color2),
							context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted2));
					v.setTextColor(csl);
				} else {
					ColorStateList csl = Utils.createColorStateList(
							context.getResources().getColor(R.color.tableCellLabel1Color),
							context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted));
					v.setTextColor(csl);
				}
			}else{
				// if version has a special colour for the types of style
				if (tableStyle==3) {
					v.setTextColor(theme.getTableCellLabel1ColorSpecial());
				} else if (tableStyle==2) {
					ColorStateList csl = Utils.createColorStateList(
							theme.getTableCellLabel1Color2(),
							theme.getTableCellLabel1ColorHighlighted2());
					v.setTextColor(csl);
				} else {
					ColorStateList csl = Utils.createColorStateList(
							theme.getTableCellLabel1Color(),
							theme.getTableCellLabel1ColorHighlighted());
					v.setTextColor(csl);
				}

			}
		} else if (v.getId() == R.id.detailText || v.getId() == R.id.detailText2) {
			if(theme==null) {
				if (tableStyle==3) {
					v.setTextColor(context.getResources().getColor(R.color.tableCellLabel2ColorSpecial));
				} else if (tableStyle==2) {
					ColorStateList csl = Utils.createColorStateList(
							context.getResources().getColor(R.color.tableCellLabel2Color2),
							context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted2));
					v.setTextColor(csl);
				} else {
					ColorStateList csl = Utils.createColorStateList(
							context.getResources().getColor(R.color.tableCellLabel2Color),
							context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted));
					v.setTextColor(csl);
				}
			}else{
				// if version has a special colour for the types of style
				if (tableStyle==3) {
					v.setTextColor(theme.getTableCellLabel2ColorSpecial());
				} else if (tableStyle==2) {
					ColorStateList csl = Utils.createColorStateList(
							theme.getTableCellLabel2Color2(),
							theme.getTableCellLabel2ColorHighlighted2());
					v.setTextColor(csl);
				} else {
					ColorStateList csl = Utils.createColorStateList(
							theme.getTableCellLabel2Color(),
							theme.getTableCellLabel2ColorHighlighted());
					v.setTextColor(csl);
				}
			}
		} else if (v.getId() == R.id.standoutText ||
				v.getId() == R.id.dateText ||
				v.getId() == R.id.dayText) {
			if(theme==null) {
				if (tableStyle==3) {
					v.setTextColor(context.getResources().getColor(R.color.tableCellLabel3ColorSpecial));
				} else if (tableStyle==2) {
					ColorStateList csl = Utils.createColorStateList(
							context.getResources().getColor(R.color.tableCellLabel3Color2),
							context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted2));
					v.setTextColor(csl);
				} else {
					ColorStateList csl = Utils.createColorStateList(
							context.getResources().getColor(R.color.tableCellLabel3Color),
							context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted));
					v.setTextColor(csl);
				}
			}else{
				// if version has a special colour for the types of style
				if (tableStyle==3) {
					v.setTextColor(theme.getTableCellLabel3ColorSpecial());
				} else if (tableStyle==2) {
					ColorStateList csl = Utils.createColorStateList(
							theme.getTableCellLabel3Color2(),
							theme.getTableCellLabel3ColorHighlighted2());
					v.setTextColor(csl);
				} else {
					ColorStateList csl = Utils.createColorStateList(
							theme.getTableCellLabel3Color(),
							theme.getTableCellLabel3ColorHighlighted());
					v.setTextColor(csl);
				}
			}
		}

		// The text is set last, after visibility and colour, so the superclass only fills in the
		// string.
		super.setViewText(v, text);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		v.setVisibility(View.VISIBLE);
		// The value bound last, so that an image loaded for an earlier bind of a recycled view is
		// not shown.
		v.setTag(value);


		// Each get__ prefix is nine characters, so substring(9) leaves the image name, and its two
		// letters set brandSpecific and addIdiom in that order. For example, get__t_f_logo loads
		// logo with brandSpecific true and addIdiom false. The url__ prefix is five characters,
		// and the rest of the value is the address.
		if (value.equals("none")) {
			v.setVisibility(View.GONE);
		} else if (value.startsWith("get__f_t_")) {
			v.setScaleType(scaleType);
			setImageInBackground(activity, v, value, value.substring(9), false, true, false);
		} else if (value.startsWith("get__t_f_")) {
			v.setScaleType(scaleType);
			setImageInBackground(activity, v, value, value.substring(9), true, false, false);
		} else if (value.startsWith("get__t_t_")) {
			v.setScaleType(scaleType);
			setImageInBackground(activity, v, value, value.substring(9), true, true, false);
		} else if (value.startsWith("get__f_f_")) {
			v.setScaleType(scaleType);
			setImageInBackground(activity, v, value, value.substring(9), false, false, false);
		} else if (value.startsWith("url__")) {
			v.setScaleType(scaleType);
			setImageInBackground(activity, v, value, value.substring(5), false, false, false);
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
			} else {
				Utils.error("ManticAdapter","couldn't find image "+value);
			}

		} else {
			// An empty value hides the image but, unlike none, keeps its space in the layout.
			v.setVisibility(View.INVISIBLE);
		}

	}

	public void setScaleType(ImageView.ScaleType s) {
		scaleType = s;
	}

	/**
	 * Loads a "get__" image by name, or a "url__" one from its address, off the UI thread, then
	 * shows it unless the view has been bound to another value meanwhile. Shared by the Mantic
	 * adapters.
	 */
	static void setImageInBackground(final Activity activity, final ImageView v, final String value, final String name,
			final boolean brandSpecific, final boolean addIdiom, final boolean imageIsFullPath) {
		// Each call starts a new thread, so loading never blocks the bind that asked for it.
		new Thread(new Runnable() {
			public void run() {
				// A url__ value is fetched as a remote image from name; any other value is looked
				// up as a png by name, with the caller's flags.
				final Bitmap bm = value.startsWith("url__") ? Utils.getRemoteImage(name, 2000)
						: Utils.getImageFromLocalOrRemote(activity, name, "png", brandSpecific, addIdiom, 2000, imageIsFullPath, false);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The tag holds the value bound last, so if the view was rebound while
						// loading, this bitmap is dropped. The check and setImageBitmap both run
						// on the UI thread, so they cannot interleave with a bind.
						if (value.equals(v.getTag())) {
							v.setImageBitmap(bm);
						}
					}
				});
			}
		}).start();
	}
}
