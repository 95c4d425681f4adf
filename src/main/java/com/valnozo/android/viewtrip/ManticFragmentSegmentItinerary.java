/*
 * Shows one itinerary entry made of date, time, detail, address and phone text plus an icon.
 * Callers store each value through its setter before the view exists. onCreateView then inflates
 * the layout, findElements binds the widgets, and setUp copies every stored value into its widget.
 * setUp is private and only onCreateView calls it, so values set after the view is built appear
 * only when the view is created again. Text colours come from the hosting activity's VersionTheme
 * when one can be obtained.
 */
package com.valnozo.android.viewtrip;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ManticFragmentSegmentItinerary extends ManticFragmentSegment {

    protected TextView dateLabel;
    protected TextView timeLabel;
    protected TextView detailLabel;
    protected TextView addressLabel;
    protected TextView phoneLabel;
    protected ImageView iconImageView;


    private String dateString;
    private String phoneString;
    private String addressString;
    private String detailString;
    private String timeString;

    private Bitmap iconImage;
    private Drawable iconDrawable;
    /**
     * Zero means no tint; setUp tints only when this is above zero, so negative values skip
     * tinting as well.
     */
    private int iconTintColor = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_segment_itinerary, container, false);

        // The widgets must be bound before setUp runs; otherwise every label field is still null
        // and each guarded block in setUp is silently skipped.
        findElements(rootView);
        setUp();

        return rootView;
    }

    public void setIconTintColor(int iconTintColor) {
        this.iconTintColor = iconTintColor;
    }

    /**
     * Each value is applied only when both the value and its widget are non-null, so an unset
     * value or a view missing from the layout keeps the layout's default. If the host is not a
     * ManticActivity, the cast throws; the exception is logged and the theme stays null. Every
     * label then keeps its layout colour, and no tint is applied.
     */
    private void setUp() {
        VersionTheme versionTheme = null;
        try {
            ManticActivity mActivity = (ManticActivity) getActivity();
            if (mActivity != null)
                versionTheme = mActivity.getVersionTheme();
        } catch (Exception e) {
            Utils.error(TAG, "", e);
        }


        if (dateString != null && dateLabel != null) {
            dateLabel.setText(dateString);

            if (versionTheme != null)
                dateLabel.setTextColor(versionTheme.getTableCellLabel3Color());
        }

        if (timeString != null && timeLabel != null) {
            timeLabel.setText(timeString);

            if (versionTheme != null)
                timeLabel.setTextColor(versionTheme.getTableCellLabel3Color());
        }

        if (detailString != null && detailLabel != null) {
            detailLabel.setText(detailString);

            if (versionTheme != null)
                detailLabel.setTextColor(versionTheme.getTableCellLabel1Color());
        }
        if (addressString != null && addressLabel != null) {
            addressLabel.setText(addressString);

            if (versionTheme != null)
                addressLabel.setTextColor(versionTheme.getTableCellLabel2Color());
        }
        if (phoneLabel != null && phoneString != null) {
            phoneLabel.setText(phoneString);

            if (versionTheme != null)
                phoneLabel.setTextColor(versionTheme.getTableCellLabel3Color());
        }


        // A bitmap takes precedence over a drawable when both were set.
        if (iconImage != null && iconImageView != null) {
            iconImageView.setImageBitmap(iconImage);
        } else if (iconDrawable != null && iconImageView != null) {
            iconImageView.setImageDrawable(iconDrawable);
        }

        // The colour number is handed unchanged to the theme, which decides what it means.
        if (iconTintColor > 0 && versionTheme != null) {
            versionTheme.setIconTintColor(iconImageView, iconTintColor);
        }
    }

    /**
     * This class's own views are looked up first; then the base class binds its views from the
     * same root.
     */
    protected void findElements(View view) {

        dateLabel = (TextView) view.findViewById(R.id.dateLabel);
        timeLabel = (TextView) view.findViewById(R.id.timeLabel);
        detailLabel = (TextView) view.findViewById(R.id.detailLabel);
        addressLabel = (TextView) view.findViewById(R.id.addressLabel);
        phoneLabel = (TextView) view.findViewById(R.id.phoneLabel);
        iconImageView = (ImageView) view.findViewById(R.id.iconImage);
        super.findElements(view);

    }

    public void setPhoneString(String phoneString) {
        this.phoneString = phoneString;
    }

    public void setAddressString(String addressString) {
        this.addressString = addressString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public void setIconImage(Bitmap iconImage) {
        this.iconImage = iconImage;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

}
