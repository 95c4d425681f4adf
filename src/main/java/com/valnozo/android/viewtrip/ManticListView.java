/*
 * ListView that can set its own layout height to the summed height of all adapter rows, dividers
 * and footer. setUp does the measuring and is triggered from layoutChildren and onDraw. The public
 * resized flag limits measuring to once until a caller clears it. setTheme separately applies the
 * background colour and divider, with an explicitly set divider colour taking precedence over the
 * theme's separator colour.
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

public class ManticListView extends ListView {

    /**
     * While true, setUp does nothing; set it back to false to make the list measure itself again.
     */
    public boolean resized = false;
    private VersionTheme theme;
    private boolean setup = false;
    private boolean populated = false;
    private int old_count = 0;
    private ViewGroup.LayoutParams params;

    private int bgColor = Color.WHITE;
    private int dividerHeightToUse = 2;
    /**
     * VersionTheme.nullColor marks "no divider" and yields a transparent divider of height 0.
     */
    private int dividerColor = VersionTheme.nullColor;
    private boolean dividerColorSet = false;
    private int heightOfFooter = 0;
    private int heightOfList;

    private boolean resizeToFullHeight;

    /**
     * This constructor leaves resizeToFullHeight false, so setUp returns at once and the list
     * keeps its layout height.
     */
    public ManticListView(Context context) {
        super(context);

        // A transparent cache color hint lets the background show while scrolling.
        setCacheColorHint(Color.TRANSPARENT);
    }

    public ManticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        heightOfList = 0;
        resizeToFullHeight = true;

        setCacheColorHint(Color.TRANSPARENT);
    }

    public ManticListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        heightOfList = 0;
        resizeToFullHeight = true;

        setCacheColorHint(Color.TRANSPARENT);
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

    public void setBGColor(int backgroundColor) {
        bgColor = backgroundColor;
    }

    public int getDividerHeightToUse() {
        return dividerHeightToUse;
    }

    public void setDividerHeightToUse(int dividerHeightToUse) {
        this.dividerHeightToUse = dividerHeightToUse;
    }

    /**
     * setBGColor must be called before this, because the background is applied only here. The
     * theme must be non-null unless a divider colour other than nullColor was set explicitly.
     */
    public void setTheme(VersionTheme theme, boolean isSelectable) {
        this.theme = theme;

        this.setBackgroundColor(bgColor);

        if (dividerColorSet) {
            if (dividerColor != VersionTheme.nullColor) {

                this.setDivider(new ColorDrawable(dividerColor));
                this.setDividerHeight(dividerHeightToUse);
            } else {
                this.setDivider(new ColorDrawable(theme.getTransparentBackColor()));
                this.setDividerHeight(0);
            }
        } else {
            if (theme.getSeparatorColor() != VersionTheme.nullColor) {
                this.setDivider(new ColorDrawable(theme.getSeparatorColor()));
                this.setDividerHeight(2);
            } else {
                this.setDivider(new ColorDrawable(theme.getTransparentBackColor()));
                this.setDividerHeight(0);
            }
        }

        this.setDrawSelectorOnTop(false);
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        dividerColorSet = true;
    }

    @Override
    protected void layoutChildren() {
        // setUp runs on every layout pass and draw, since populated stays false. The resized flag
        // inside setUp is what limits measuring to once.
        if (!setup || !populated) {
            setUp();
            setup = true;
        }
        super.layoutChildren();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!setup || !populated) {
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

        if (!resizeToFullHeight)
            return; //do nothing, don't make any adjustments

        if (!resized) {

            if (getAdapter() != null) {
                // measure again when not yet measured or the item count changed
                if (heightOfList == 0 || getAdapter().getCount() != old_count) {

                    old_count = getAdapter().getCount();

                    if (old_count > 0) {
                        params = getLayoutParams();


                        heightOfList = 0;
                        int count = 0;

                        for (int i = 0; i < old_count; i++) {
                            // A null convertView makes the adapter build a fresh row. Measuring
                            // with UNSPECIFIED gives each row its natural height.
                            View v = getAdapter().getView(i, null, this);

                            if (v != null) {
                                count++;

                                v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

                                Utils.error("ManticListView", "height of " + i + " = " + v.getMeasuredHeight());

                                heightOfList += v.getMeasuredHeight();
                            }

                        }
                        // Holds only the rows that produced a view, so a later check re-measures
                        // if some rows returned null.
                        old_count = count;

                        // One divider is counted per row. Rows of 40, 60 and 50 px with a divider
                        // of 2 give 150 + 6 = 156, plus the footer height when footer views exist.
                        heightOfList += this.getDividerHeight() * old_count;

                        if(getFooterViewsCount() > 0)
                            heightOfList += getHeightOfFooter();

                        params.height = heightOfList;


                        this.setLayoutParams(params);
                    }
                }
            }

            // Set even when there is no adapter or it is empty. A list laid out before its adapter
            // is filled is not measured again until resized is cleared.
            resized = true;
        }
    }
}
