/*
 * Supplies the contents of a Google Maps marker info window. It inflates mantic_infowindow with
 * the marker's title and a tap hint, coloured from the activity's theme. It also shows a rating
 * image chosen by name from the GooglePlace mapped to that marker.
 */
package com.valnozo.android.viewtrip;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

public class ManticInfoWindowAdapter implements GoogleMap.InfoWindowAdapter  {

    private ManticActivity activity;
    private HashMap<Marker, GooglePlace> markerMap;
    private static final String TAG = "ManticInfoWindowAdapter";


    public ManticInfoWindowAdapter(ManticActivity activity, HashMap<Marker, GooglePlace> markerMap) {
        this.activity = activity;
        this.markerMap = markerMap;
    }

    @Override
    public View getInfoWindow(Marker m) {
        // Returning null keeps the default window frame, and the Maps API then calls
        // getInfoContents to fill it.
        return null;
    }

    @Override
    public View getInfoContents(Marker m) {
        View v  = activity.getLayoutInflater().inflate(R.layout.mantic_infowindow,null);

        m.getPosition();



        TextView titleText = (TextView) v.findViewById(R.id.titleText);
        titleText.setText(m.getTitle());

        VersionTheme theme = activity.getVersionTheme();
        if (theme != null) {
            titleText.setTextColor(theme.getTableCellLabel1Color());
        }

        TextView tapText = (TextView) v.findViewById(R.id.tapText);
        if(theme != null) {
            tapText.setTextColor(theme.getAppTintColor());
        }

        ImageView ratingImage = (ImageView) v.findViewById(R.id.ratingImage);

        //get string rating value
        String ratingString;

        // A marker with no map or no GooglePlace entry keeps the layout's default rating image.
        if (markerMap != null) {
            GooglePlace gp = markerMap.get(m);

            if (gp != null) {
                ratingString = "none";

                // A rating of -1 or below gives "rating_none". Otherwise the rating is rounded, so
                // 3.6 becomes "rating_4".
                if (gp.getUserRating() > -1.0) {
                    ratingString = "" + Math.round(gp.getUserRating());
                }

                ratingString = "rating_" + ratingString;
                try {
                    // getIdentifier returns 0 for an unknown name, and getDrawable then throws
                    // NotFoundException, which hides the rating image.
                    ratingImage.setImageDrawable(
                            activity.getResources().getDrawable(
                                    activity.getResources().getIdentifier(
                                            ratingString, "drawable", activity.getPackageName()
                                    )
                            )
                    );
                } catch (Resources.NotFoundException e) {
                    ratingImage.setVisibility(View.GONE);
                }

                if (theme != null) {
                    // The image is tinted with tint number 1 even when it was hidden above.
                    theme.setIconTintColor(ratingImage, 1);
                }
            }
        }


        return v;
    }
}
