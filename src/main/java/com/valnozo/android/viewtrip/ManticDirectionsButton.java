/*
 * A Button that carries a LatLng as its directions target. The class only stores and returns it,
 * and the value stays null until setLatLng is called.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;

public class ManticDirectionsButton extends Button {

	private LatLng latLng;

    public ManticDirectionsButton(Context context) {
        super(context);
    }

    public ManticDirectionsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManticDirectionsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
