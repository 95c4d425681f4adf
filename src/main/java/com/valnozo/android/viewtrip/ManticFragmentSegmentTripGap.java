/*
 * Shows a gap between trip segments with a background image, a large action button and a close
 * button. Callers set the image, button text and click listeners before the view exists.
 * onCreateView inflates the layout, and findElements binds the widgets and points both segment
 * buttons back at this fragment. setUp then applies the stored values. The large button's text
 * colour is taken from the theme according to the brand resource value and the shared sub-brand
 * value.
 */
package com.valnozo.android.viewtrip;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ManticFragmentSegmentTripGap extends ManticFragmentSegment {

    protected Button actionButton;
    protected TextView areYouReadylabel;
    protected ManticSegmentButton bigButton;
    protected ManticSegmentButton closeButton;

    protected ImageView tgImageView;

    /**
     * Both listeners are stored until setUp, which attaches each one only if it is non-null.
     */
    private View.OnClickListener buttonListener;
    private View.OnClickListener closeListener;

    private Bitmap tgImage;
    private Drawable tgDrawable;

    private String buttonText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_segment_trip_gap, container, false);

        findElements(rootView);
        setUp();

        return rootView;
    }

    private void setUp() {
        VersionTheme versionTheme = null;
        try {
            ManticActivity mActivity = (ManticActivity) getActivity();
            if (mActivity != null)
                versionTheme = mActivity.getVersionTheme();
        } catch (Exception e) {
            Utils.error(TAG, "", e);
        }

        if (tgImage != null && tgImageView != null) {
            tgImageView.setImageBitmap(tgImage);
        } else if (tgDrawable != null && tgImageView != null) {
            tgImageView.setImageDrawable(tgDrawable);
        }
        // A null button text hides the large button with GONE, so it takes no space in the layout.
        if (buttonText != null) {
            bigButton.setText(buttonText);

            if (versionTheme != null) {

                // The brand comes from an integer resource and the sub-brand from
                // VersionConstants. Example: brand 6 with sub-brand 0 or 2 uses the nav bar title
                // colour, while brand 3 with sub-brand 1 falls through to
                // getTableCellLabel3Color2.
                int brand = getResources().getInteger(
                        R.integer.version_brand);

                int subBrand = VersionConstants.sharedinstance().subBrand();

                if (brand == 24) {
                    bigButton.setTextColor(versionTheme
                            .getTableCellLabel1Color());
                } else if (brand == 3 && subBrand == 0) {
                    bigButton.setTextColor(versionTheme
                            .getAppTintColor());
                } else if (brand == 6 && subBrand == 0) {
                    bigButton.setTextColor(versionTheme
                            .getNavBarTitleColor());
                } else if (brand == 6 && subBrand == 2) {
                    bigButton.setTextColor(versionTheme
                            .getNavBarTitleColor());

                } else {
                    bigButton.setTextColor(versionTheme
                            .getTableCellLabel3Color2());
                }
            }
        } else {
            bigButton.setVisibility(View.GONE);
        }

        // Without a listener, each button keeps whatever clickability its layout gives it.
        if (buttonListener != null) {

            bigButton.setClickable(true);
            bigButton.setOnClickListener(buttonListener);

        }
        if (closeListener != null) {

            closeButton.setClickable(true);
            closeButton.setOnClickListener(closeListener);

        }
    }

    /**
     * The layout must contain bigButton and closeButton as ManticSegmentButton views, because
     * their segment field is written straight after lookup.
     */
    protected void findElements(View view) {

        areYouReadylabel = (TextView) view
                .findViewById(R.id.areYouReadyLabel);

        bigButton = (ManticSegmentButton) view
                .findViewById(R.id.bigButton);
        bigButton.segment = this;


        closeButton = (ManticSegmentButton) view
                .findViewById(R.id.closeButton);
        closeButton.segment = this;

        tgImageView = (ImageView) view.findViewById(R.id.mainBackgroundImage);

        super.findElements(view);

    }

    public void setTgImage(Bitmap tgImage) {
        this.tgImage = tgImage;
    }

    public void setTgDrawable(Drawable tgDrawable) {
        this.tgDrawable = tgDrawable;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setButtonListener(View.OnClickListener listener) {
        this.buttonListener = listener;
    }

    public void setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
    }
}
