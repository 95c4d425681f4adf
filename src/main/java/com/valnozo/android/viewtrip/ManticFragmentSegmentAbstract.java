/*
 * Segment card that adds a background image, fetched on a worker thread, and a days-to-go badge to
 * the base card's buttons and whole-card click. setMainImageFileName and setNumDaysToGo must be
 * called before the view is created, because onCreateView reads them only once.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ManticFragmentSegmentAbstract extends ManticFragmentSegment {

    protected ImageView mainBackgroundImage;
    protected TextView daysToGo;
    private String mainImageFileName;
    /**
     * 9999 marks the count as not set, so passing 9999 itself also hides the badge.
     */
    private int numDaysToGo = 9999;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_segment_abstract, container, false);
        findElements(rootView);

        if (mainImageFileName != null) {
            // Fetched off the UI thread and shown when it arrives. A null result keeps the layout's
            // own image.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                public void run() {
                    final Bitmap bm = Utils.getImageFromLocalOrRemote(activity, mainImageFileName, "png", false, true, 30 * 1000L);
                    // The bitmap is handed back to the UI thread, because views must only be
                    // changed there.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (bm != null) {
                                mainBackgroundImage.setImageBitmap(bm);
                            }
                        }
                    });
                }
            }).start();
        }

        if (numDaysToGo != 9999) { // 9999 means the property was never set... so ignore.
            // Positive counts shrink the text as digits are added: 1200 shows at 50% of
            // daystogo_text_size, 150 at 70% and 42 at full size.
            if (numDaysToGo > 0) {
                daysToGo.setText("" + numDaysToGo);
                if (numDaysToGo > 999) {
                    daysToGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.daystogo_text_size) * 0.50f);
                } else if (numDaysToGo > 99) {
                    daysToGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.daystogo_text_size) * 0.70f);
                } else {
                    daysToGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.daystogo_text_size));
                }
            } else {
                // Zero or negative counts become a day number on the day background, so 0 gives 1
                // and -3 gives 4.
                int dayNum = (numDaysToGo * -1) + 1;
                daysToGo.setText("" + dayNum);
                daysToGo.setBackgroundResource(R.drawable.day);
            }
        } else {
            daysToGo.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    protected void findElements(View rootView) {

        // Found before the base class runs its lookups and button setup. onCreateView then uses
        // both views without a null check.
        mainBackgroundImage = (ImageView) rootView.findViewById(R.id.mainBackgroundImage);
        daysToGo = (TextView) rootView.findViewById(R.id.daysToGo);

        super.findElements(rootView);
    }

    public String getMainImageFileName() {
        return mainImageFileName;
    }

    public void setMainImageFileName(String mainImageFileName) {
        this.mainImageFileName = mainImageFileName;
    }

    public void setNumDaysToGo(int numDaysToGo) {
        this.numDaysToGo = numDaysToGo;
    }
}
