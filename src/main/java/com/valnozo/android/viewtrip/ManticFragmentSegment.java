/*
 * Base fragment for one trip segment card. It inflates a layout, finds up to four action buttons
 * and a whole-card click area, and configures them from type, listener and JSON values that
 * callers store beforehand. Creation runs onCreateView, then findElements, which links each button
 * back to this fragment and then calls setUpButtons and setWholeClick. So setButtonType,
 * setButtonListener, setJson, setWholeListener and setWholeClickType must be called before the
 * view is created, or the new values stay unused until those two methods run again. Subclasses
 * swap the layout, extend findElements and read the shared theme field.
 */
package com.valnozo.android.viewtrip;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public abstract class ManticFragmentSegment extends Fragment {

    protected static final String TAG = "ManticFragmentSegment";

    /**
     * The four button views are found in findElements. setUpButtons hides or fills each one from
     * the type and listener with the same number.
     */
    public ManticSegmentButton button1;
    public ManticSegmentButton button2;
    public ManticSegmentButton button3;
    public ManticSegmentButton button4;
    /**
     * Types start as BLANK, so a button that is never given a type is hidden.
     */
    protected Enums.SegmentButtonType button1Type = Enums.SegmentButtonType.BLANK;
    protected Enums.SegmentButtonType button2Type = Enums.SegmentButtonType.BLANK;
    protected Enums.SegmentButtonType button3Type = Enums.SegmentButtonType.BLANK;
    protected Enums.SegmentButtonType button4Type = Enums.SegmentButtonType.BLANK;
    /**
     * Listeners stay null until setButtonListener fills them, and a null listener means
     * setUpButtons sets no click listener on that button.
     */
    protected View.OnClickListener button1Listener;
    protected View.OnClickListener button2Listener;
    protected View.OnClickListener button3Listener;
    protected View.OnClickListener button4Listener;
    private JSONObject json;
    private Double longitude;
    private Double latitude;
    private String goToURL;
    /**
     * Starts as an empty string rather than null, as do segmentType and mapMarkerTitle; the other
     * string fields start null.
     */
    private String tripGapType = "";
    private Enums.Page page;
    private String info;
    private String segmentType = "";
    private String locName;
    private String tagid;
    private int carouselNum;
    /**
     * Whole-card click settings, held here until setWholeClick passes them to the wholeClick
     * layout.
     */
    private View.OnClickListener wholeListener;
    private String wholeClickType;
    private ManticClickableLayout wholeClick;
    private String mapMarkerTitle = "";
    /**
     * Null until setTheme runs or a subclass assigns it, so any reader must check for null before
     * use.
     */
    protected VersionTheme theme = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, as onCreateView requires; the fragment system attaches
        // the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_segment, container, false);
        findElements(rootView);
        return rootView;
    }

    /**
     * Looks up the shared views and applies the stored settings. Subclasses look up their own
     * views first and then call this, so the button and click setup always runs after their
     * lookups. If a view is missing, setSegment throws a NullPointerException. Any exception is
     * only printed, the remaining steps are skipped and onCreateView still returns the view.
     */
    protected void findElements(View rootView) {

        try {

            button1 = (ManticSegmentButton) rootView.findViewById(R.id.button1);
            button1.setSegment(this);

            button2 = (ManticSegmentButton) rootView.findViewById(R.id.button2);
            button2.setSegment(this);

            button3 = (ManticSegmentButton) rootView.findViewById(R.id.button3);
            button3.setSegment(this);

            button4 = (ManticSegmentButton) rootView.findViewById(R.id.button4);
            button4.setSegment(this);

            wholeClick = (ManticClickableLayout) rootView.findViewById(R.id.wholeClick);

            // Runs only after all four buttons are found, because setUpButtons dereferences each
            // of them.
            setUpButtons();
            setWholeClick();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setButton1Type(Enums.SegmentButtonType type) {
        this.button1Type = type;
    }

    private void setButton2Type(Enums.SegmentButtonType type) {
        this.button2Type = type;
    }

    private void setButton3Type(Enums.SegmentButtonType type) {
        this.button3Type = type;
    }

    private void setButton4Type(Enums.SegmentButtonType type) {
        this.button4Type = type;
    }

    /**
     * Maps a 1-based position to its field, and any other number, such as 0 or 5, is ignored. The
     * new type takes effect only when setUpButtons next runs.
     */
    public void setButtonType(int which, Enums.SegmentButtonType type) {

        if (which == 1) {
            setButton1Type(type);
        } else if (which == 2) {
            setButton2Type(type);
        } else if (which == 3) {
            setButton3Type(type);
        } else if (which == 4) {
            setButton4Type(type);
        }
    }

    /**
     * Applies each stored type and listener to its button in turn. A null or BLANK type hides the
     * button with GONE, so it takes no space. Any other type gets its label, a top drawable and
     * VISIBLE. None of the four views is null-checked, so this must run after findElements has
     * found them.
     */
    public void setUpButtons() {

        if (button1Type == null || button1Type == Enums.SegmentButtonType.BLANK) {
            button1.setVisibility(View.GONE);
        } else {
            button1.setText(getButtonText(button1Type));
            Drawable image = getButtonDrawable(button1Type);
            // setCompoundDrawables draws nothing unless bounds are set, so the drawable is sized
            // to its own intrinsic size; a 48x48 image gets bounds 0,0,48,48.
            int h = image.getIntrinsicHeight();
            int w = image.getIntrinsicWidth();
            image.setBounds(0, 0, w, h);
            // Only the top slot is filled, which puts the icon above the label.
            button1.setCompoundDrawables(null, image, null, null);
            button1.setVisibility(View.VISIBLE);
            if (button1Listener != null) {
                button1.setOnClickListener(button1Listener);
            }
        }

        if (button2Type == null || button2Type == Enums.SegmentButtonType.BLANK) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setText(getButtonText(button2Type));
            Drawable image = getButtonDrawable(button2Type);
            int h = image.getIntrinsicHeight();
            int w = image.getIntrinsicWidth();
            image.setBounds(0, 0, w, h);
            button2.setCompoundDrawables(null, image, null, null);
            button2.setVisibility(View.VISIBLE);
            if (button2Listener != null) {
                button2.setOnClickListener(button2Listener);
            }
        }

        if (button3Type == null || button3Type == Enums.SegmentButtonType.BLANK) {
            button3.setVisibility(View.GONE);
        } else {
            button3.setText(getButtonText(button3Type));
            Drawable image = getButtonDrawable(button3Type);
            int h = image.getIntrinsicHeight();
            int w = image.getIntrinsicWidth();
            image.setBounds(0, 0, w, h);
            button3.setCompoundDrawables(null, image, null, null);
            button3.setVisibility(View.VISIBLE);
            if (button3Listener != null) {
                button3.setOnClickListener(button3Listener);
            }
        }

        if (button4Type == null || button4Type == Enums.SegmentButtonType.BLANK) {
            button4.setVisibility(View.GONE);
        } else {
            button4.setText(getButtonText(button4Type));
            Drawable image = getButtonDrawable(button4Type);
            int h = image.getIntrinsicHeight();
            int w = image.getIntrinsicWidth();
            image.setBounds(0, 0, w, h);
            button4.setCompoundDrawables(null, image, null, null);
            button4.setVisibility(View.VISIBLE);
            if (button4Listener != null) {
                button4.setOnClickListener(button4Listener);
            }
        }
    }

    /**
     * Needs the fragment attached, since getString reads resources. DETAILS and FLIGHT_DETAILS
     * share one label. BLANK, null and any type not listed give an empty string.
     */
    protected String getButtonText(Enums.SegmentButtonType type) {

        if (type == Enums.SegmentButtonType.BLANK) {
            return "";
        } else if (type == Enums.SegmentButtonType.CHECKIN) {
            return getString(R.string.button_Check_in);
        } else if (type == Enums.SegmentButtonType.DETAILS) {
            return getString(R.string.button_Details);
        } else if (type == Enums.SegmentButtonType.FLIGHT_DETAILS) {
            return getString(R.string.button_Details);
        } else if (type == Enums.SegmentButtonType.EDIT) {
            return getString(R.string.button_Edit);
        } else if (type == Enums.SegmentButtonType.GUIDE) {
            return getString(R.string.button_Guide);
        } else if (type == Enums.SegmentButtonType.INVOICE) {
            return getString(R.string.button_Invoice);
        } else if (type == Enums.SegmentButtonType.MAP) {
            return getString(R.string.button_Map);
        } else if (type == Enums.SegmentButtonType.SHARE) {
            return getString(R.string.button_Share);
        } else if (type == Enums.SegmentButtonType.TIMELINE) {
            return getString(R.string.button_Timeline);
        } else if (type == Enums.SegmentButtonType.WEATHER) {
            return getString(R.string.button_Weather);
        }
        return "";
    }

    /**
     * Returns a drawable for every type, which setUpButtons needs because it reads the intrinsic
     * size straight away. DETAILS and FLIGHT_DETAILS share one image. BLANK, null and unlisted
     * types fall back to the blank image.
     */
    protected Drawable getButtonDrawable(Enums.SegmentButtonType type) {

        Drawable image;

        if (type == Enums.SegmentButtonType.BLANK) {
            image = getResources().getDrawable(R.drawable.button_blank);
        } else if (type == Enums.SegmentButtonType.CHECKIN) {
            image = getResources().getDrawable(R.drawable.button_checkin);
        } else if (type == Enums.SegmentButtonType.DETAILS) {
            image = getResources().getDrawable(R.drawable.button_details);
        } else if (type == Enums.SegmentButtonType.FLIGHT_DETAILS) {
            image = getResources().getDrawable(R.drawable.button_details);
        } else if (type == Enums.SegmentButtonType.EDIT) {
            image = getResources().getDrawable(R.drawable.button_edit);
        } else if (type == Enums.SegmentButtonType.GUIDE) {
            image = getResources().getDrawable(R.drawable.button_guide);
        } else if (type == Enums.SegmentButtonType.INVOICE) {
            image = getResources().getDrawable(R.drawable.button_invoice);
        } else if (type == Enums.SegmentButtonType.MAP) {
            image = getResources().getDrawable(R.drawable.button_map);
        } else if (type == Enums.SegmentButtonType.SHARE) {
            image = getResources().getDrawable(R.drawable.button_share);
        } else if (type == Enums.SegmentButtonType.TIMELINE) {
            image = getResources().getDrawable(R.drawable.button_timeline);
        } else if (type == Enums.SegmentButtonType.WEATHER) {
            image = getResources().getDrawable(R.drawable.button_weather);
        } else {
            image = getResources().getDrawable(R.drawable.button_blank);
        }
        return image;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public View.OnClickListener getButton1Listener() {
        return button1Listener;
    }

    private void setButton1Listener(View.OnClickListener button1Listener) {
        this.button1Listener = button1Listener;
    }

    private void setButton2Listener(View.OnClickListener button2Listener) {
        this.button2Listener = button2Listener;
    }

    private void setButton3Listener(View.OnClickListener button3Listener) {
        this.button3Listener = button3Listener;
    }

    private void setButton4Listener(View.OnClickListener button4Listener) {
        this.button4Listener = button4Listener;
    }

    /**
     * Uses the same 1 to 4 mapping as setButtonType and ignores other values. Nothing is applied
     * to the view until setUpButtons runs.
     */
    public void setButtonListener(int which, View.OnClickListener listener) {

        if (which == 1) {
            setButton1Listener(listener);
        } else if (which == 2) {
            setButton2Listener(listener);
        } else if (which == 3) {
            setButton3Listener(listener);
        } else if (which == 4) {
            setButton4Listener(listener);
        }
    }

    /**
     * Copies the stored listener, JSON and type onto the whole-card layout, each only when
     * non-null, so a null value leaves whatever the layout already had. The layout is made
     * clickable even when no listener is set. If the layout was not found, only an error is
     * logged.
     */
    public void setWholeClick() {

        if (wholeClick != null) {
            wholeClick.setClickable(true);
            if (wholeListener != null) {
                wholeClick.setOnClickListener(wholeListener);
            }
            if (getJson() != null) {
                wholeClick.setJson(getJson());
            }
            if (wholeClickType != null) {
                wholeClick.setType(wholeClickType);
            }
        } else {
            Utils.error(TAG, "wholeClick layout was null");
        }
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getMapMarkerTitle() {
        return mapMarkerTitle;
    }

    public void setMapMarkerTitle(String mapMarkerTitle) {
        this.mapMarkerTitle = mapMarkerTitle;
    }

    public String getGoToURL() {
        return goToURL;
    }

    public void setGoToURL(String goToURL) {
        this.goToURL = goToURL;
    }

    public String getTripGapType() {
        return tripGapType;
    }

    public void setTripGapType(String tripGapType) {
        this.tripGapType = tripGapType;
    }

    public Enums.Page getPage() {
        return page;
    }

    public void setPage(Enums.Page page) {
        this.page = page;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getSegmentType() {
        return segmentType;
    }

    public void setSegmentType(String segmentType) {
        this.segmentType = segmentType;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public String getTagid() {
        return tagid;
    }

    public void setTagid(String tagid) {
        this.tagid = tagid;
    }

    public int getCarouselNum() {
        return carouselNum;
    }

    public void setCarouselNum(int carouselNum) {
        this.carouselNum = carouselNum;
    }

    public void setTheme(VersionTheme theme) {
        this.theme = theme;
    }

    public void setWholeListener(View.OnClickListener wholeListener) {
        this.wholeListener = wholeListener;
    }

    public void setWholeClickType(String wholeClickType) {
        this.wholeClickType = wholeClickType;
    }
}
