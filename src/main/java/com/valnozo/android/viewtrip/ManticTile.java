/*
 * Backs a tile view that holds an icon, either one text line or up to three text lines, and a
 * clickable area, filled from values that callers store through the setters. applyValues pushes
 * those values into the child views. It runs from onFinishInflate after the children are found by
 * id, and it can be called again once an activity is set, because the theme, the resource colors
 * and remote image loading all depend on that activity. When an icon tint is in use, an inner
 * touch listener swaps the icon between the theme's normal and pressed tint.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public abstract class ManticTile extends LinearLayout {

	protected static final String TAG = "ManticTile";
	protected String imageName;
	protected String type;
	protected String singleText;
	protected String text1;
	protected String text2;
	protected String text3;
	protected Drawable image;
	protected TextView singleTextView;
	protected TextView textView1;
	protected TextView textView2;
	protected TextView textView3;
	protected ImageView icon;
	protected ManticClickableLayout clickableLayout;
	protected OnClickListener listener;
	/**
	 * Passed negated to the image loader, along with the full-path and local-only flags from
	 * setImageName.
	 */
	protected boolean imageIsShared = true;
	protected boolean imageIsFullPath = false; 
	protected boolean imageIsLocalOnly = false;
	/**
	 * 0 means no tint, 1 picks the theme's first icon tint pair and 2 the second pair.
	 */
	protected int useTintColor = 0;
	protected LinearLayout multipleTextViewHolder;
	protected LinearLayout singleTextViewHolder;
	protected ManticActivity activity;
	/**
	 * Taken from whichever of setSingleText or setText2 last received a non-null value.
	 */
	private String identifier;
	private VersionTheme theme;
	/**
	 * View bounds captured on ACTION_DOWN in parent coordinates, used to tell when a move leaves
	 * the tile.
	 */
	private Rect rect;
	private boolean textAdjusted = false;
	
	
	public ManticTile(Context context) {
		super(context);
	}

	public ManticTile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ManticTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		icon = (ImageView) findViewById(R.id.icon);
		singleTextView = (TextView) findViewById(R.id.singleTextView);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		clickableLayout = (ManticClickableLayout) findViewById(R.id.clickableLayout);
		multipleTextViewHolder = (LinearLayout) findViewById(R.id.multipleTextViewHolder);
		
		// Runs with whatever was set before inflation; if no activity is set yet, theme and
		// context are null, so text is set without colors and no named image is loaded.
		applyValues();
	}
	
	public void setImage(Drawable image) {
		this.image = image;
	}

	public void setUseTintColor(int useTintColor) {
		this.useTintColor = useTintColor;
	}

	public void setSingleText(String singleText) {
		this.singleText = singleText;
		if (singleText != null) {
			this.identifier = singleText;
		}
	}

	public String getSingleText() {
		return singleText;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public void setText2(String text2) {
		this.text2 = text2;
		if (text2 != null) {
			this.identifier = text2;
		}
	}

	public void setText3(String text3) {
		this.text3 = text3;
	}

	public void setImageName(String imageName, boolean isShared, boolean isFullPath, boolean isLocalOnly) {
		this.imageName = imageName;
		imageIsShared = isShared;
		imageIsFullPath = isFullPath;
		imageIsLocalOnly = isLocalOnly;
	}

	public void setActivity(ManticActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Forwarded only once the clickable layout has been found, so a call before inflation has no
	 * effect.
	 */
	public void setJson(JSONObject json) {
		if (clickableLayout != null)
			clickableLayout.setJson(json);
	}
	
	public void applyValues() {
		Context context = null;
		theme = null;
		if (activity != null) {
			theme = activity.getVersionTheme();
			context = activity.getApplicationContext();
		}

		// A non-null singleText takes precedence, and the three text views and their holder are
		// then left as they were.
		if ((singleText != null) && (singleTextView != null)) {
			singleTextView.setText(singleText);
			if (theme != null) {

				// For brand 12 the theme's label color is used. Otherwise, when an application
				// context exists, a color state list of normal and highlighted resource colors
				// lets the text change with the pressed state. The theme's second label color is
				// the last choice.
				if ((VersionConstants.sharedinstance().brand() == 12)) {
					singleTextView.setTextColor(theme.getTableCellLabel1Color());
				} else if (context != null) {
					ColorStateList csl = Utils.createColorStateList(context.getResources().
							getColor(R.color.tableCellLabel1Color2), 
							context.getResources()
							.getColor(R.color.tableCellLabel1ColorHighlighted2));
					singleTextView.setTextColor(csl);
				} else {
					singleTextView.setTextColor(theme.getTableCellLabel1Color2());
				}
			} 
		} else {
			
			// The holder stays GONE unless at least one of the three texts is shown; setting only
			// text3, for example, makes it VISIBLE.
			int visibility = View.GONE;
			
			if ((text1 != null) && (textView1 != null)) {
				textView1.setText(text1);
				visibility = View.VISIBLE;
				if (theme != null) {
					if ((VersionConstants.sharedinstance().brand() == 12)) {
						textView1.setTextColor(theme.getTableCellLabel1Color());
					} else if (context != null) {
						ColorStateList csl = Utils.createColorStateList(context.getResources().
								getColor(R.color.tableCellLabel1Color2), 
								context.getResources()
								.getColor(R.color.tableCellLabel1ColorHighlighted2));
						textView1.setTextColor(csl);
					} else {
						textView1.setTextColor(theme.getTableCellLabel1Color2());
					}
				} 
			}
			
			if ((text2 != null) && (textView2 != null)) {
				
				textView2.setText(text2);
				visibility = View.VISIBLE;
				if (theme != null) {
					if ((VersionConstants.sharedinstance().brand() == 12)) {
						textView2.setTextColor(theme.getTableCellLabel1Color());
					} else if (context != null) {
						ColorStateList csl = Utils.createColorStateList(context.getResources().
								getColor(R.color.tableCellLabel3Color2), 
								context.getResources()
								.getColor(R.color.tableCellLabel3ColorHighlighted2));
						textView2.setTextColor(csl);
					} else {
						textView2.setTextColor(theme.getTableCellLabel1Color2());
					}
				}
			}
			if ((text3 != null) && (textView3 != null)) {
				textView3.setText(text3);
				visibility = View.VISIBLE;
				if (theme != null) {
					if ((VersionConstants.sharedinstance().brand() == 12)) {
						textView3.setTextColor(theme.getTableCellLabel1Color());
					} else if (context != null) {
						ColorStateList csl = Utils.createColorStateList(context.getResources().
								getColor(R.color.tableCellLabel2Color2), 
								context.getResources()
								.getColor(R.color.tableCellLabel2ColorHighlighted2));
						textView3.setTextColor(csl);
					} else {
						textView3.setTextColor(theme.getTableCellLabel1Color2());
					}
				} 
			}
			
			if (multipleTextViewHolder != null) {
				multipleTextViewHolder.setVisibility(visibility);
			}

		}
		
		// A preset drawable wins. A named image is loaded off the UI thread only while the icon has
		// no drawable, so repeat calls after it is shown do not load it again.
		if ((image != null) && (icon != null)) {
			icon.setImageDrawable(image);
		} else if ((icon != null) && (imageName != null) && (activity != null)
				&& (icon.getDrawable() == null)) {
			// The bitmap is fetched on a new thread and applied through runOnUiThread, because
			// views may only be changed on the UI thread; if nothing is returned, only an
			// AGENCY_GUIDE tile gets a fallback drawable.
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bmp = Utils.getImageFromLocalOrRemote(activity, imageName, "png", !imageIsShared,
							true, 30000L, imageIsFullPath, imageIsLocalOnly);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (bmp != null) {
								icon.setImageBitmap(bmp);
							} else if ("AGENCY_GUIDE".equals(type)) {
								icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.taguide_tile));
							}
						}
					});
				}
			}).start();
		}

		// 1 = primary icon tint, 2 = secondary icon tint
		if (useTintColor > 0) {
			int iconTintColor = VersionTheme.nullColor;
			if (useTintColor == 1) {
				iconTintColor = theme.getIconTintColor();
			} else if (useTintColor == 2) {
				iconTintColor = theme.getIconTintColor2();
			}

			if ((icon != null) && (iconTintColor != VersionTheme.nullColor)) {
				icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP);

				// The touch listener is added only when the pressed tint differs from the normal
				// one, so that a press shows a visible change.
				if ((useTintColor == 1) && (theme.getIconTintColor() != theme.getIconTintColorPressed())) {
					clickableLayout.setOnTouchListener(new TileTouchListener());
				} else if ((useTintColor == 2) && (theme.getIconTintColor2() != theme.getIconTintColor2Pressed())) {
					clickableLayout.setOnTouchListener(new TileTouchListener());
				}
			}
		}

		// A listener set after applyValues takes effect only on the next call.
		if ((listener != null) && (clickableLayout != null)) {
			clickableLayout.setClickable(true);
			clickableLayout.setOnClickListener(listener);
		}
	}
	

	class TileTouchListener implements OnTouchListener {
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false at the end lets the event continue on to the click listener.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			}
			
			// Up, cancel and hover-exit restore the normal tint; a move restores it only once the
			// finger leaves rect; any other action, such as down, applies the pressed tint.
			if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) || (event.getAction() == MotionEvent.ACTION_UP)) {
				//touch cancelled
				setIconColor(false);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Adding the view's position turns the touch point into parent coordinates to
				// match rect; a view at x 100 touched at local x 30 is tested at 130.
				if ((rect != null) && (
						!rect.contains(
								Math.round(v.getX() + event.getX()), 
								Math.round(v.getY() + event.getY())))) {
					setIconColor(false);
				}
			} else {
				setIconColor(true);
			}
	
			return false;
		}


	}
	
	/**
	 * Does nothing without a theme, and leaves the icon as it is when useTintColor is neither 1
	 * nor 2 or when the chosen color is the null color.
	 */
	private void setIconColor(boolean touched) {
		if (theme != null) {
			if (!touched) {
				int iconTintColor = VersionTheme.nullColor;
				if (useTintColor == 1) {
					iconTintColor = theme.getIconTintColor();
				} else if (useTintColor == 2) {
					iconTintColor = theme.getIconTintColor2();
				}
				if ((icon != null) && (iconTintColor != VersionTheme.nullColor)) {
					icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_ATOP);
				}

			} else {
				int iconTintColorPressed = VersionTheme.nullColor;
				if (useTintColor == 1) {
					iconTintColorPressed = theme.getIconTintColorPressed();
				} else if (useTintColor == 2) {
					iconTintColorPressed = theme.getIconTintColor2Pressed();
				}
				if ((icon != null) && (iconTintColorPressed != VersionTheme.nullColor)) {
					icon.setColorFilter(iconTintColorPressed, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}
	
	public void setListener(OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns a fixed 1 here; the class is abstract, so a subclass can override it.
	 */
	public int getSize() {
		return 1;
	}

	public String getIdentifier() {
		return identifier;
	}
}
