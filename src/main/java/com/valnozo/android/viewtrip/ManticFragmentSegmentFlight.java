/*
 * Flight segment card that fills flight number, date, carrier image, route, times, terminals, gate
 * and status from values set beforehand, and colours them with the activity's theme. onCreateView
 * inflates the flight layout. findElements looks up the flight views and then runs the base
 * lookups and button setup, and setUp copies each stored value onto its view. Most values are
 * applied only when both the value and its view are non-null, so unset values leave the layout's
 * defaults. All setters must be called before the view is created.
 */
package com.valnozo.android.viewtrip;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ManticFragmentSegmentFlight extends ManticFragmentSegment {

    protected TextView serviceNoLabel;
    protected TextView dateLabel;
    protected ImageView carrierImageView;
    protected ImageView plane;
    protected TextView toLabel;
    protected TextView fromLabel;
    protected TextView fromIATALabel;
    protected TextView toIATALabel;
    protected TextView refLabel;
    protected TextView arrTimeLabel;
    protected TextView depTimeLabel;
    protected TextView arrTerminalLabel;
    protected TextView depTerminalLabel;
    protected TextView statusLabel;
    private String serviceNo;
    private String dateString;
    private Bitmap carrierImage;
    private String toString;
    private String fromString;
    private String refString;
    private String toIATAString;
    private String fromIATAString;
    private String arrTimeString;
    private String depTimeString;
    private String arrTerminalString;
    private String depTerminalString;
    private String statusString;
    private String statusColorString;
    /**
     * 0 means no status colour has been worked out yet; setStatusColor stores the colour it picks
     * here.
     */
    private int statusLabelColor = 0;
    /**
     * Kept apart from the base class's private wholeClick and wholeListener, but both lookups use
     * R.id.wholeClick in the same root view, so they point at one layout.
     */
    private ManticClickableLayout wholeClick;
    private TextView gateTitlelabel;
    private TextView gatelabel;
    private String gateString;
    private String checkInURL;
    private String checkInInfo;
    /**
     * Set by setActionForWholeClick. setUp applies it after the base setWholeClick, so when
     * non-null it replaces a listener given through setWholeListener.
     */
    private View.OnClickListener wholeListener;
    private int iconTintColorPlane = 0;
    private int iconTintColorCarrier = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_segment_flight, container, false);

        findElements(rootView);

        // Must run after findElements, since it writes to the views found there.
        setUp();

        return rootView;
    }

    public void setIconTintColorPlane(int iconTintColorPlane) {
        this.iconTintColorPlane = iconTintColorPlane;
    }

    public void setIconTintColorCarrier(int iconTintColorCarrier) {
        this.iconTintColorCarrier = iconTintColorCarrier;
    }

    private void setUp() {

        try {
            // The theme comes from the activity only when it is a ManticActivity. Any other
            // activity makes the cast throw, which is logged and leaves the current theme,
            // possibly null.
            ManticActivity mActivity = (ManticActivity) getActivity();
            if (mActivity != null) {
                this.theme = mActivity.getVersionTheme();
            }
        } catch (Exception e) {
            Utils.error(TAG, "", e);
        }

        if (serviceNoLabel != null && serviceNo != null) {
            serviceNoLabel.setText(serviceNo);
        }
        // The text fields below share one pattern: the text is set only when value and view are
        // both non-null, then a theme colour is applied when a theme exists. IATA codes and the
        // gate use label colour 1, and the rest use label colour 2.
        if (dateString != null && dateLabel != null) {
            dateLabel.setText(dateString);
            if (theme != null) {
                dateLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }
        if (carrierImage != null) {
            carrierImageView.setImageBitmap(carrierImage);
            // Only positive values tint, and 0 means no tint; the same rule applies to the plane
            // icon below. No tint is applied without a theme.
            if (iconTintColorCarrier > 0 && theme != null) {
                theme.setIconTintColor(carrierImageView, iconTintColorCarrier);
            }
        }

        // The plane icon is tinted whether or not a carrier image was set.
        if (iconTintColorPlane > 0 && theme != null) {
            theme.setIconTintColor(plane, iconTintColorPlane);
        }

        if (statusString != null && statusLabel != null) {
            statusLabel.setText(statusString);
            if (theme != null) {
                statusLabel.setTextColor(theme.getTextColorForStatusLabel());
            }
        }
        // Applies a colour that an earlier setStatusColor call worked out, if any; the
        // statusColorString step below computes and applies it again.
        if (statusLabelColor != 0 && statusLabel != null) {
            statusLabel.setBackgroundColor(statusLabelColor);
        }
        if (fromString != null && fromLabel != null) {
            fromLabel.setText(fromString);
            if (theme != null) {
                fromLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }
        if (toString != null && toLabel != null) {
            toLabel.setText(toString);
            if (theme != null) {
                toLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }
        if (fromIATAString != null && fromIATALabel != null) {
            fromIATALabel.setText(fromIATAString);
            if (theme != null) {
                fromIATALabel.setTextColor(theme.getTableCellLabel1Color());
            }
        }
        if (toIATAString != null && toIATALabel != null) {
            toIATALabel.setText(toIATAString);
            if (theme != null) {
                toIATALabel.setTextColor(theme.getTableCellLabel1Color());
            }
        }
        if (refString != null && refLabel != null) {
            refLabel.setText(refString);
            if (theme != null) {
                refLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }
        if (depTimeLabel != null && depTimeString != null) {
            depTimeLabel.setText(depTimeString);
            if (theme != null) {
                depTimeLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }
        if (arrTimeLabel != null && arrTimeString != null) {
            arrTimeLabel.setText(arrTimeString);
            if (theme != null) {
                arrTimeLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }
        if (depTerminalLabel != null && depTerminalString != null) {
            depTerminalLabel.setText(depTerminalString);
            if (theme != null) {
                depTerminalLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }
        if (arrTerminalLabel != null && arrTerminalString != null) {
            arrTerminalLabel.setText(arrTerminalString);
            if (theme != null) {
                arrTerminalLabel.setTextColor(theme.getTableCellLabel2Color());
            }
        }

        // The gate row shows only for a non-empty gate. Otherwise the title is made INVISIBLE,
        // which keeps its space in the layout, unlike GONE.
        if (gatelabel != null && gateString != null && gateString.length() > 0) {
            gatelabel.setText(gateString);
            gateTitlelabel.setText(getString(R.string.subtitle_Gate));
            gateTitlelabel.setVisibility(View.VISIBLE);
            if (theme != null) {
                gatelabel.setTextColor(theme.getTableCellLabel1Color());
                gateTitlelabel.setTextColor(theme.getTableCellLabel2Color());
            }
        } else {
            if (gateTitlelabel != null) {
                gateTitlelabel.setVisibility(View.INVISIBLE);
            }
        }
        // Runs after the statusLabelColor step above, so its colour overrides that one.
        if (statusColorString != null) {
            setStatusColor(statusColorString);
        }
        // wholeClick is dereferenced without a check, so the flight layout must contain it. The
        // JSON is applied again here after the base setWholeClick.
        wholeClick.setClickable(true);
        if (wholeListener != null) {
            wholeClick.setOnClickListener(wholeListener);
        }
        if (getJson() != null) {
            wholeClick.setJson(getJson());
        }
    }

    /**
     * Only stores the listener; it takes effect when setUp runs in onCreateView.
     */
    public void setActionForWholeClick(View.OnClickListener listener) {
        wholeListener = listener;
    }

    @Override
    protected void findElements(View rootView) {

        // Looked up before super.findElements, which then runs the base button and whole-click
        // setup.
        serviceNoLabel = (TextView) rootView.findViewById(R.id.serviceNoLabel);
        dateLabel = (TextView) rootView.findViewById(R.id.dateLabel);
        carrierImageView = (ImageView) rootView.findViewById(R.id.carrierImage);
        plane = (ImageView) rootView.findViewById(R.id.plane);
        fromLabel = (TextView) rootView.findViewById(R.id.fromLabel);
        toLabel = (TextView) rootView.findViewById(R.id.toLabel);
        fromIATALabel = (TextView) rootView.findViewById(R.id.fromIATALabel);
        toIATALabel = (TextView) rootView.findViewById(R.id.toIATALabel);
        refLabel = (TextView) rootView.findViewById(R.id.refLabel);
        depTimeLabel = (TextView) rootView.findViewById(R.id.depTimeLabel);
        arrTimeLabel = (TextView) rootView.findViewById(R.id.arrTimeLabel);
        depTerminalLabel = (TextView) rootView.findViewById(R.id.depTerminalLabel);
        arrTerminalLabel = (TextView) rootView.findViewById(R.id.arrTerminalLabel);
        gateTitlelabel = (TextView) rootView.findViewById(R.id.gateTitleLabel);
        gatelabel = (TextView) rootView.findViewById(R.id.gateLabel);
        statusLabel = (TextView) rootView.findViewById(R.id.statusLabel);

        wholeClick = (ManticClickableLayout) rootView.findViewById(R.id.wholeClick);

        super.findElements(rootView);
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public void setCarrierImage(Bitmap carrierImage) {
        this.carrierImage = carrierImage;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public void setToString(String toString) {
        this.toString = toString;
    }

    public void setFromString(String fromString) {
        this.fromString = fromString;
    }

    public void setRefString(String refString) {
        this.refString = refString;
    }

    public void setToIATAString(String toIATAString) {
        this.toIATAString = toIATAString;
    }

    public void setFromIATAString(String fromIATAString) {
        this.fromIATAString = fromIATAString;
    }

    public void setArrTimeString(String arrTimeString) {
        this.arrTimeString = arrTimeString;
    }

    public void setDepTimeString(String depTimeString) {
        this.depTimeString = depTimeString;
    }

    public void setArrTerminalString(String arrTerminalString) {
        this.arrTerminalString = arrTerminalString;
    }

    public void setDepTerminalString(String depTerminalString) {
        this.depTerminalString = depTerminalString;
    }

    public void setGateString(String gateString) {
        this.gateString = gateString;
    }

    /**
     * Kept as text and turned into a status colour by setStatusColor during setUp.
     */
    public void setStatusColorString(String statusColorString) {
        this.statusColorString = statusColorString;
    }

    /**
     * Picks the status colour by comparing the red and green channels of the given colour string.
     * For example, "#FF0000" gives the bad colour, "#00FF00" the good one and "#0000FF" the
     * neutral one. A string that Color.parseColor rejects falls back to black, whose equal
     * channels also give neutral. The chosen colour is applied now if the label exists and is kept
     * in statusLabelColor.
     */
    private void setStatusColor(String colorString) {

        int color = Color.BLACK;
        try {
            color = Color.parseColor(colorString);
        } catch (Exception e) {
            // no problem. we just resort to a default color of black.
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (red > green) {
            color = getResources().getColor(R.color.textColorForStatusBad);
        } else if (green > red) {
            color = getResources().getColor(R.color.textColorForStatusGood);
        } else {
            color = getResources().getColor(R.color.tableCellLabel2Color);
        }
        if (statusLabel != null) {
            statusLabel.setBackgroundColor(color);
        }
        statusLabelColor = color;
    }

    public String getCheckInURL() {
        return checkInURL;
    }

    public void setCheckInURL(String checkInURL) {
        this.checkInURL = checkInURL;
    }

    public String getCheckInInfo() {
        return checkInInfo;
    }

    public void setCheckInInfo(String checkInInfo) {
        this.checkInInfo = checkInInfo;
    }

}
