/*
 * Binds timeline rows for a SimpleAdapter, adding timeline extras to the image and text handling
 * it shares with ManticAdapter. A hidden text view's value switches the background of a sibling
 * block. Calendar buttons get an icon from their value and a click listener that reports the row
 * position to ActivityTimeline. The icon view is tinted with colours given through the setters,
 * and ordinary images go through ManticAdapter.setImageInBackground, which uses the tag set in
 * setViewImage to drop results for rebound rows. Call the tint and header setters before binding
 * so that rows pick them up.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ManticAdapterForTimeline extends SimpleAdapter {
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	private ActivityTimeline activity;
	private VersionTheme theme;
	private Context context;
	/**
	 * Used to turn a clicked calendar button back into a row position.
	 */
	private ListView listView;
	/**
	 * 0 means unset, because tinting only happens for a value above zero.
	 */
	private int iconTintColor = 0;
	private int iconTintColorFaded = 0;
	private int headerStyle = 0;

	public ManticAdapterForTimeline(Context context, List<? extends Map<String, ?>> data,
									int resource, String[] from, int[] to, ActivityTimeline activity,
									ListView listView,
									VersionTheme t) {
		super(context, data, resource, from, to);
		this.activity = activity;
		this.theme = t;
		this.context = context;
		this.listView = listView;
	}

	public void setIconTintColor(int color) {
		iconTintColor = color;
	}
	public void setIconTintColorFaded(int color) {
		iconTintColorFaded = color;
	}
	public void setScaleType(ImageView.ScaleType s) {
		scaleType = s;
	}
	public void setHeaderStyle(int headerStyle) {
		this.headerStyle = headerStyle;
	}

	@Override
	public void setViewText(TextView v, String text) {
		// This view's text is not content but the name of a background for the
		// changeableBackground layout, found through the same LinearLayout parent; the text is
		// still passed to the superclass below.
		if (v.getId() == R.id.fakeForBackground) {
			View cb = null;
			ViewParent pv = v.getParent();
			if (pv != null && pv instanceof LinearLayout) {
				cb = ((LinearLayout) pv).findViewById(R.id.changeableBackground);
			}
			if (cb != null && cb instanceof LinearLayout) {
				if (text == "timeline_block_tripgap") {
					cb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block_tripgap));
				} else if (text == "timeline_block") {
					cb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block));
				}
			}
		} else {
			// Hiding an empty header and showing a non-empty one keeps recycled rows correct.
			if (v.getId() == R.id.sectionHeader) {
				if (text == null || text.length() == 0) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
				}
			}
			// Text colours change only when a theme is given; without one, every text view keeps
			// the colours from its layout.
			if (theme != null) {
				if (v.getId() == R.id.sectionHeader) {
					if (theme == null) {
						if (headerStyle == 0) {
							v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColor));
						} else if (headerStyle == 1) {
							v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));
						} else if (headerStyle == 2) {
							v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro));
						}
					} else {
						// if version has a special colour for the types of style
						if (headerStyle == 0) {
							v.setTextColor(theme.getTableHeaderTextColor());
						} else if (headerStyle == 1) {
							v.setTextColor(theme.getTableHeaderTextColorForBackgroundImage());
						} else if (headerStyle == 2) {
							v.setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());
						}

					}
				}
				// Timeline cells always use the special variant of each label colour, with no
				// table style to choose between pairs.
				if (v.getId() == R.id.titleText) {
					if (theme == null) {
						v.setTextColor(context.getResources().getColor(R.color.tableCellLabel1ColorSpecial));
					} else {
						v.setTextColor(theme.getTableCellLabel1ColorSpecial());
					}
				}
				if (v.getId() == R.id.detailText || v.getId() == R.id.detailText2) {
					if (theme == null) {
						v.setTextColor(context.getResources().getColor(R.color.tableCellLabel2ColorSpecial));
					} else {
						v.setTextColor(theme.getTableCellLabel2ColorSpecial());
					}
				}
				if (v.getId() == R.id.standoutText ||
						v.getId() == R.id.dateText ||
						v.getId() == R.id.dayText) {
					if (theme == null) {
						v.setTextColor(context.getResources().getColor(R.color.tableCellLabel3ColorSpecial));
					} else {
						v.setTextColor(theme.getTableCellLabel3ColorSpecial());
					}
				}

			}
		}
		super.setViewText(v, text);
	}

	@Override
	public void setViewImage(ImageView v, final String value) {
		v.setVisibility(View.VISIBLE);
		// The value bound last, so that an image loaded for an earlier bind of a recycled row is
		// not shown.
		v.setTag(value);
		// The calendar button's value names its state: tick, refresh and plus pick the icon, and
		// none hides the button.
		if (v.getId() == R.id.calendarButton) {
			if (value.equals("none")) {
				v.setVisibility(View.GONE);
			} else if (value.equals("tick")) {
				v.setImageDrawable(context.getResources().getDrawable(R.drawable.button_calendartick));
				v.setClickable(false);
			} else if (value.equals("refresh")) {
				v.setImageDrawable(context.getResources().getDrawable(R.drawable.button_calendarrefresh));
			} else if (value.equals("plus")) {
				v.setImageDrawable(context.getResources().getDrawable(R.drawable.button_calendar));
			}
			// A new listener is attached on every bind, replacing the one from an earlier row. The
			// position is therefore worked out at click time from the button's parent rather than
			// captured now.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = listView.getPositionForView((View) v.getParent());
					activity.calendarButtonPressed(pos, (ImageView) v);
				}
			});
		} else {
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
					d = activity.getResources().getDrawable(
							activity.getResources().getIdentifier(value, "drawable",
									activity.getPackageName()));
				} catch (Exception ex) {

				}

				if (d != null) {
					v.setImageDrawable(d);
				}
			}

			// tint the timeline icon
			if (v.getId()==R.id.iconView) {
				// A value containing tripgap gets the faded tint and other icons the normal one.
				// For two brand and sub-brand pairs from VersionConstants, a fixed colour parsed
				// from a string replaces the configured one.
				if (value.indexOf("tripgap")>-1 && iconTintColorFaded>0) {
					if ((VersionConstants.sharedinstance().brand()==6 && VersionConstants.sharedinstance().subBrand()==5) ||
							(VersionConstants.sharedinstance().brand()==25 && VersionConstants.sharedinstance().subBrand()==2)) {
						theme.setIconTintColor(v, Color.parseColor("#cc" + "ffffff"));
					} else {
						theme.setIconTintColor(v, iconTintColorFaded);
					}
				} else if (iconTintColor>0) {
					if ((VersionConstants.sharedinstance().brand()==6 && VersionConstants.sharedinstance().subBrand()==5) ||
							(VersionConstants.sharedinstance().brand()==25 && VersionConstants.sharedinstance().subBrand()==2)) {
						theme.setIconTintColor(v, Color.parseColor("#ff" + "ffffff"));
					} else {
						theme.setIconTintColor(v, iconTintColor);
					}

				}
			}

		}

	}
}
