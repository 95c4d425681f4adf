/*
 * Compound button inflated from image_button, with an icon, a single text line and a
 * ManticClickableLayout as its touch area. Callers set the image or image name, text, activity,
 * tint and listener, then call applyValues to push them into the child views. applyValues also
 * runs once during construction, before any of those values are set. The icon comes from an
 * explicit drawable or is loaded by name on a background thread. A touch listener swaps in a
 * pressed tint while the button is held.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ManticImageButton extends LinearLayout {

    protected Drawable image;
    protected String singleText;
    /**
     * Passed negated as the fourth argument when loading an image by name.
     */
    protected boolean imageIsShared = true;
    protected String imageName;
    protected ImageView icon;
    protected TextView singleTextView;
    protected View.OnClickListener listener;
    protected ManticActivity activity;
    /**
     * Zero means no tint. Values 1 and 2 are compared against the theme's first and second
     * normal/pressed tint pairs to decide whether to add pressed feedback.
     */
    protected int iconTintColor = 0;
    protected ManticClickableLayout clickableLayout;
    /**
     * Defaults to the text given to setSingleText; setIdentifier overrides it.
     */
    private String identifier;
    private Rect rect;
    private VersionTheme theme = null;


    public ManticImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);

    }

    public ManticImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);

    }

    public ManticImageButton(Context context) {
        super(context);
        initializeViews(context);


    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_button, this);

        // Called directly so the child views are bound right after inflating. When this view is
        // itself inflated from XML, the framework calls onFinishInflate again later, so binding
        // and applyValues run a second time.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        icon = (ImageView) findViewById(R.id.icon);


        singleTextView = (TextView) findViewById(R.id.singleTextView);
        clickableLayout = (ManticClickableLayout) findViewById(R.id.clickableLayout);


        applyValues();
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public void setIconTintColor(int iconTintColor) {
        this.iconTintColor = iconTintColor;
    }

    public void setSingleText(String singleText) {
        this.singleText = singleText;

        // A null text leaves the previous identifier unchanged.
        if(singleText != null) {
            identifier = singleText;
        }
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setActivity(ManticActivity activity) {
        this.activity = activity;
    }

    public String getSingleText() {
        return singleText;
    }

    /**
     * Must be called after the setters, because nothing else pushes later values into the views.
     * The theme is refreshed only when an activity has been set; otherwise the last one obtained
     * is kept.
     */
    public void applyValues() {

        if(activity != null)
            theme = activity.getVersionTheme();

        if (singleText != null && singleTextView != null) {
            singleTextView.setText(singleText);
            if (theme != null) {
                // Brand 12 uses one fixed colour. Every other brand gets a state list whose
                // highlighted colour shows while the button is pressed.
                if (VersionConstants.sharedinstance().brand() != 12) {
                    ColorStateList textColor = Utils.createColorStateList(
                            theme.getTableCellLabel1Color2(),
                            theme.getTableCellLabel1ColorHighlighted2()
                    );
                    singleTextView.setTextColor(textColor);
                } else {
                    singleTextView.setTextColor(theme.getTableCellLabel1Color());
                }
            }
        } else if (singleText != null && singleTextView == null) {
        }

        // An explicit drawable wins. Otherwise imageName is loaded off the UI thread only while
        // the icon has no drawable, so repeated calls after it is shown do not fetch it again.
        if (image != null && icon != null) {
            icon.setImageDrawable(image);
        } else if (icon != null && imageName != null &&
                activity != null && icon.getDrawable() == null) {
            new Thread(new Runnable() {
                public void run() {
                    Bitmap tempImage = null;

                    // A bare name is fetched locally or remotely as a png with a 30000 ms timeout.
                    // A name containing a slash is treated as a server path appended to
                    // SERVER_WEB_DOMAIN with a 3000 ms timeout, so "icons/car.png" becomes the
                    // domain followed by "icons/car.png".
                    if (imageName.indexOf("/") == -1) {
                        tempImage = Utils.getImageFromLocalOrRemote(activity,
                                imageName, "png", !imageIsShared, true, 30000L);
                    } else {
                        //we have a full image path from the server
                        tempImage = Utils.getRemoteImage((Constants.SERVER_WEB_DOMAIN + imageName), 3000L);
                    }

                    final Bitmap loaded = tempImage;
                    // The bitmap must be set on the UI thread. A failed load leaves the icon
                    // empty, so a later applyValues starts another load.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (loaded != null)
                                icon.setImageBitmap(loaded);
                        }
                    });
                }
            }).start();
        }

        //set icon if applicable
        if (iconTintColor > 0) {

            // Relies on a theme having been obtained from an activity before tinting.
            theme.setIconTintColor(icon, iconTintColor);

            // Touch feedback is added only when the pressed colour differs from the normal one;
            // otherwise pressing would show no change.
            if (iconTintColor == 1 &&
                    theme.getIconTintColor() != theme.getIconTintColorPressed()) {
                clickableLayout.setOnTouchListener(new ButtonTouchListener());
            } else if (iconTintColor == 2 &&
                    theme.getIconTintColor2() != theme.getIconTintColor2Pressed()) {
                clickableLayout.setOnTouchListener(new ButtonTouchListener());
            }

        }

        // Links the clickable area back to this button.
        clickableLayout.setImageButton(this);

        if (listener != null && clickableLayout != null) {
            clickableLayout.setClickable(true);
            clickableLayout.setOnClickListener(listener);
        }

    }


    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public int getSize() {
        //count of how many "cells" this takes up in the grid
        return 1;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * ACTION_DOWN records the view's bounds in parent coordinates. UP, CANCEL, HOVER_EXIT and a
     * MOVE outside those bounds restore the normal tint. DOWN and any other action apply the tint
     * number plus 100 as the pressed tint, so 1 becomes 101. Returning false lets the click
     * listener still receive the events.
     */
    class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }


            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_UP) {
                theme.setIconTintColor(icon, iconTintColor);
            } else if (event.getAction() ==  MotionEvent.ACTION_MOVE) {
                // Adding the view's position to the event's local coordinates puts the point in
                // the same parent coordinates as the recorded rect.
                if ( rect != null && !rect.contains(Math.round(v.getX() + event.getX()), Math.round(v.getY() + event.getY() ) ) ) {
                    theme.setIconTintColor(icon, iconTintColor);
                }
            } else {
                theme.setIconTintColor(icon, iconTintColor + 100);
            }

            return false;    // To continue listening
        }
    }
}
