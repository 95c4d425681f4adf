/*
 * A LinearLayout that carries a JSON object, a ManticImageButton and a type string set by whoever
 * builds it, so they can be read back from the view later; the class itself only stores and
 * returns them.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class ManticClickableLayout extends LinearLayout {
	
	/**
	 * Stored by reference: getJson returns the same object setJson received.
	 */
	protected JSONObject json;
	protected ManticImageButton imageButton;
	protected String type;

    public ManticClickableLayout(Context context) {
        super(context);
    }
    
    public ManticClickableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ManticClickableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    public JSONObject getJson() {
		return json;
	}
	
    public void setJson(JSONObject json) {
		this.json = json;
	}

    public ManticImageButton getImageButton() {
		return imageButton;
	}

	public void setImageButton(ManticImageButton imageButton) {
		this.imageButton = imageButton;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
