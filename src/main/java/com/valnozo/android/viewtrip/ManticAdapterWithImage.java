/*
 * Binds list rows from string maps. SimpleAdapter calls setViewText and setViewImage for each
 * mapped view, and these overrides restyle, hide or load content for that view. Text views are
 * shown or hidden by whether their text is empty, then recolored from the VersionTheme according
 * to headerStyle and tableStyle. A placeholder text view's value picks the row's background
 * drawable. Image values are prefix-coded keys handed to ManticAdapter.setImageInBackground,
 * drawable resource names, or "none". Setters affect only rows bound after they are called, and
 * icons whose tint has a distinct pressed color get a ListTouchListener on their row.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ManticAdapterWithImage extends SimpleAdapter {
    
	/**
	 * Only 2 selects the alternate "…2" cell label colors; any other value, including this
	 * default, uses the standard ones.
	 */
	private int tableStyle = 1;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	/**
	 * 0 leaves icons untinted. Positive values are passed to the theme as the tint code, and 1 and
	 * 2 also decide whether the pressed-state listener is attached.
	 */
	private int iconTintColor = 0;
	private int headerStyle = 0;
	/**
	 * VersionTheme.nullColor means unset, in which case the header or footer background is reset
	 * to transparent on each bind.
	 */
	private int headerBackgroundColor = VersionTheme.nullColor;
	private int footerBackgroundColor = VersionTheme.nullColor;

	private Activity activity;
	private VersionTheme theme;
	/**
	 * context supplies colors and drawables in setViewText; activity is used for image loading and
	 * drawable lookup in setViewImage.
	 */
	private Context context;

	public ManticAdapterWithImage(Context context, List<? extends Map<String, ?>> data, 
			int resource, String[] from, int[] to, Activity activity, VersionTheme theme) 
	{
		super(context, data, resource, from, to);
		this.activity = activity;
		this.theme = theme;
		this.context = context;
	}
	
	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
	}
	
	public void setTableStyle(int tableStyle){
		this.tableStyle = tableStyle;
	}
	
	public void setHeaderStyle(int headerStyle){
		this.headerStyle = headerStyle;
	}
	
	public void setIconTintColor(int iconTintColor){
		this.iconTintColor = iconTintColor;
	}

	public void setHeaderBackgroundColor(int backgroundColor){
		this.headerBackgroundColor = backgroundColor;
	}

	public int getFooterBackgroundColor() {
		return footerBackgroundColor;
	}

	public void setFooterBackgroundColor(int footerBackgroundColor) {
		this.footerBackgroundColor = footerBackgroundColor;
	}

	/**
	 * Called by SimpleAdapter once per bound TextView. The checks below are chosen by view id, and
	 * the final super call sets the text for every id, the background placeholder included.
	 */
	@Override
	public void setViewText(TextView v, String text) {

		// The placeholder's text is a key: "timeline_block_tripgap" or "timeline_block" picks the
		// background of the changeableBackground layout found from v's root view. Any other text
		// leaves that background as it was.
		if (v.getId() == R.id.fakeForBackground){
		
			View cb = v.getRootView().findViewById(R.id.changeableBackground);
			if (cb != null && cb instanceof LinearLayout){

				{
					if ("timeline_block_tripgap".equals(text)){
				        cb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block_tripgap));
					}
					else if ("timeline_block".equals(text)){
				        cb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timeline_block));
					}
				}
			}
			
		}
		else {
		    
	        // Hide sectionHeader and sectionFooter if they have no content
			if (v.getId() == R.id.sectionHeader)
			{
				// Visibility is set both ways because rows are recycled, so a header hidden for an
				// empty value must be shown again when a reused row gets text.
				if (text == null || text.length() == 0){
					v.setVisibility(View.GONE);
				}
				else {
					v.setVisibility(View.VISIBLE);
				}
			}

	        // Hide sectionHeader and sectionFooter if they have no content
			if (v.getId() == R.id.sectionFooter)
			{
				if (text == null || text.length() == 0){
					v.setVisibility(View.GONE);
				}
				else {
					v.setVisibility(View.VISIBLE);
				}
			}

			// Hide detailText if empty				
			if (v.getId() == R.id.detailText)
			{
				if (text == null || text.length() == 0)
				{
					v.setVisibility(View.GONE);
				}
				else {
					v.setVisibility(View.VISIBLE);
				}
			}

			// Coloring happens only with a theme; without one, text colors stay as the layout set
			// them.
			if (theme != null)
			{
				if (v.getId() == R.id.sectionHeader)
				{
					if (theme == null)
					{
						if (this.headerStyle == 0){
							v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColor));
						}
						else if (this.headerStyle == 1){
							v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));
						}
						else if (this.headerStyle == 2){
							v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro));
						}
					}
					else {
						// headerStyle picks the getter: 0 standard, and 1 and 2 the
						// background-image variants. Any other value leaves the header text color
						// unchanged.
						if (this.headerStyle == 0){
							v.setTextColor(theme.getTableHeaderTextColor());
						}
						else if (this.headerStyle == 1){
							v.setTextColor(theme.getTableHeaderTextColorForBackgroundImage());
						}
						else if (this.headerStyle == 2){
							v.setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());
						}
					}

					// The background is set on every bind, transparent when unset, so a recycled
					// header does not keep an earlier row's color.
					if (headerBackgroundColor != VersionTheme.nullColor){
						v.setBackgroundColor(headerBackgroundColor);
					}
					else {
						v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					}
				}

				if (v.getId() == R.id.sectionFooter)
				{
					if (theme == null)
					{
						if (this.headerStyle == 2)
							v.setTextColor(context.getResources().getColor(R.color.tableFooterTextColorForBackgroundImageIntro));
						else if (this.headerStyle == 1)
							v.setTextColor(context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage));
						else
							v.setTextColor(context.getResources().getColor(R.color.textColorForStandardScreen));
					}
					else {
						// Unlike the header, any headerStyle other than 1 or 2 falls back to the
						// standard screen text color, so the footer always gets a color here.
						if (this.headerStyle == 2)
							v.setTextColor(theme.getTableFooterTextColorForBackgroundImageIntro());
						else if (this.headerStyle == 1)
							v.setTextColor(theme.getTableHeaderTextColorForBackgroundImage());
						else
							v.setTextColor(theme.getTextColorForStandardScreen());
					}

					if (footerBackgroundColor != VersionTheme.nullColor){
						v.setBackgroundColor(footerBackgroundColor);
					}
					else {
						v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					}
					
				}

				if (v.getId() == R.id.titleText)
				{
					if (theme == null)
					{
						if (this.tableStyle == 2)
						{
							ColorStateList csl = Utils.createColorStateList(
									context.getResources().getColor(R.color.tableCellLabel1Color2), 
									context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted2));
							v.setTextColor(csl);
						}
						else {
							ColorStateList csl = Utils.createColorStateList(
									context.getResources().getColor(R.color.tableCellLabel1Color), 
									context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted));
							v.setTextColor(csl);
						}
					}
					else {
						// Each label gets a ColorStateList built by Utils.createColorStateList
						// from the normal and highlighted colors of the pair that tableStyle
						// selects.
						if (this.tableStyle == 2)
						{
							ColorStateList csl = Utils.createColorStateList(
									theme.getTableCellLabel1Color2(), 
									theme.getTableCellLabel1ColorHighlighted2());
							v.setTextColor(csl);
						}
						else {
							ColorStateList csl = Utils.createColorStateList(
									theme.getTableCellLabel1Color(), 
									theme.getTableCellLabel1ColorHighlighted());
							v.setTextColor(csl);

						}
					}
				}

				if (v.getId() == R.id.detailText || v.getId() == R.id.detailText2)
				{
					if (theme == null)
					{
						if (this.tableStyle == 2)
						{
							ColorStateList csl = Utils.createColorStateList(
									context.getResources().getColor(R.color.tableCellLabel2Color2), 
									context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted2));
							v.setTextColor(csl);
						}
						else {
							ColorStateList csl = Utils.createColorStateList(
									context.getResources().getColor(R.color.tableCellLabel2Color), 
									context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted));
							v.setTextColor(csl);
						}
					}
					else {
						if (this.tableStyle == 2)
						{
							ColorStateList csl = Utils.createColorStateList(
									theme.getTableCellLabel2Color2(), 
									theme.getTableCellLabel2ColorHighlighted2());
							v.setTextColor(csl);
						}
						else
						{
							ColorStateList csl = Utils.createColorStateList(
									theme.getTableCellLabel2Color(), 
									theme.getTableCellLabel2ColorHighlighted());
							v.setTextColor(csl);
						}
					}
				}

				// Standout, date and day labels share the third label color pair.
				if (v.getId() == R.id.standoutText || v.getId() == R.id.dateText || v.getId() == R.id.dayText)
				{
					if (theme == null)
					{
						if (this.tableStyle == 2)
						{
							ColorStateList csl = Utils.createColorStateList(
									context.getResources().getColor(R.color.tableCellLabel3Color2), 
									context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted2));
							v.setTextColor(csl);
						}
						else {
							ColorStateList csl = Utils.createColorStateList(
									context.getResources().getColor(R.color.tableCellLabel3Color), 
									context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted));
							v.setTextColor(csl);
						}
					}
					else {
						if (this.tableStyle == 2)
						{
							ColorStateList csl = Utils.createColorStateList(
									theme.getTableCellLabel3Color2(), 
									theme.getTableCellLabel3ColorHighlighted2());
							v.setTextColor(csl);
						}
						else
						{
							ColorStateList csl = Utils.createColorStateList(
									theme.getTableCellLabel3Color(), 
									theme.getTableCellLabel3ColorHighlighted());
							v.setTextColor(csl);
						}
					}
				}
			}
		}
		super.setViewText(v,text);
	}
	
	/**
	 * Replaces SimpleAdapter's image binding entirely, with no super call, and decodes the string
	 * value by its prefix.
	 */
	@Override
	public void setViewImage(ImageView v, String value) {
		v.setVisibility(View.VISIBLE);
		// The value bound last, so that an image loaded for an earlier bind of a reused row is not
		// shown.
		v.setTag(value);
		// "none" hides the image. Longer prefixes must be tested first: "get__f_t_" is also a
		// prefix of "get__f_t_t_", so swapping those branches would cut "get__f_t_t_abc" at 9 and
		// load "t_abc" instead of "abc".
		if (value.equals("none"))
			v.setVisibility(View.GONE);
		else if (value.startsWith("get__f_t_t_")){
			// The t/f letters map in order to the brandSpecific, addIdiom and imageIsFullPath
			// arguments.
			v.setScaleType(scaleType);
			// substring(11) strips the 11-character prefix, so "get__f_t_t_abc" becomes "abc". The
			// nine-character "get__" prefixes below are stripped the same way.
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(11), false, true, true);
		}
		else if (value.startsWith("get__f_t_")){
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), false, true, false);
		}
		else if (value.startsWith("get__t_f_")){
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), true, false, false);
		}
		else if (value.startsWith("get__t_t_")){
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), true, true, false);
		}
		else if (value.startsWith("get__f_f_")){
			v.setScaleType(scaleType);
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(9), false, false, false);
		}
		else if (value.startsWith("url__")){
			v.setScaleType(scaleType);
			// url__ strips five characters and passes the rest with all three flags false.
			ManticAdapter.setImageInBackground(activity, v, value, value.substring(5), false, false, false);
		 }
		else if (value.length() > 0){
			// Any other non-empty value is a drawable resource name looked up in the activity's
			// package. An empty string matches no branch and leaves the current image in place,
			// still visible.
			Drawable d = null;
			// getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
			// Resources.NotFoundException. Catching it leaves d null, which clears the previous
			// image.
			try {
				d = activity.getResources().getDrawable(
						activity.getResources().getIdentifier(value,"drawable", activity.getPackageName()));
			}
			catch (Exception e){
			}
			v.setImageDrawable(d);
		}
		
		// Apply icon tint only for tables where it was specifically requested
		if (iconTintColor > 0 && v.getId() != R.id.pinImage) {
			theme.setIconTintColor(v, iconTintColor);
			if ((iconTintColor == 1 && theme.getIconTintColorPressed() != theme.getIconTintColor()) ||
					(iconTintColor == 2 && theme.getIconTintColor2Pressed() != theme.getIconTintColor2())) {
				// The listener goes on the parent because that is the view touched.
				// ListTouchListener then takes the first ImageView among the parent's children,
				// which is v only if no other ImageView comes before it.
				View parentView = (View) v.getParent();
				parentView.setOnTouchListener(new ListTouchListener());
			}
		}
	}

    /**
     * A single field on the adapter, shared by every ListTouchListener it creates. Each
     * ACTION_DOWN overwrites it, and it is in the parent's coordinates, like getLeft and getTop.
     */
    private Rect rect;   // Bounds of the row at the moment it was pressed

    /**
     * Swaps the icon between the normal and pressed tint while a row is touched.
     */
    class ListTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            ImageView iconView = null;
            // The cast throws ClassCastException if v is not a ViewGroup. The catch leaves
            // iconView null, and the event is then ignored.
            try {
                // Get the first ImageView in the button (there should be only one in most cases, but perhaps the id's should be passed in if necessary)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
                    View nextChild = ((ViewGroup) v).getChildAt(i);
                    if (nextChild instanceof ImageView) {
                        iconView = (ImageView) nextChild;
                        break;
                    }
                }
            } catch (Exception ex) {
            }
            if (iconView != null) {
                // When the button is pressed down
                Utils.debug("ManticAdaptorWithImage", "Action = " + event.getAction());
                // ACTION_DOWN records the row bounds and also reaches the final else below, so the
                // pressed tint is applied on the same event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                }
                // When an animation or click event is cancelled or when the finger leaves the button area
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_UP) {
                    theme.setIconTintColor(iconView, iconTintColor);
                }
                // When the finger moves outside of the current area
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Event coordinates are relative to v, so adding v.getX() and v.getY() moves
                    // them into the parent's space to compare with rect. For example, a row
                    // spanning top 200 to bottom 300 with an event y of 120 gives 320, which is
                    // outside, so the normal tint returns. A move that stays inside changes
                    // nothing.
                    if (rect != null && !rect.contains(Math.round(v.getX() + event.getX()), Math.round(v.getY() + event.getY()))) {
                        theme.setIconTintColor(iconView, iconTintColor);
                    }
                }
                // When the button becomes highlighted
                else {
                    // Every other action, such as ACTION_DOWN or a second pointer, applies tint
                    // code iconTintColor + 100.
                    theme.setIconTintColor(iconView, iconTintColor + 100);
                }
            }
            // Returning false leaves the event to the row's own touch handling, so clicks still
            // reach it.
            return false;
        }
    }

}
