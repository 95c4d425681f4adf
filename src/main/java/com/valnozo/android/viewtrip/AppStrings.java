/*
 * Looks up string resources by name, so itinerary text can vary with the item type without a
 * per-type branch.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;

public class AppStrings {

    //itinerary
    public static String presentablenameForItineraryItemType(String type, Context context) {
        return AppStrings.getStringResourceByName("itinerary_type_" + type, context);
    }

    /**
     * Tries key_type first, then the bare key, then returns an empty string. For key "label" and
     * type "flight" it looks up label_flight and then label.
     */
    public static String getStringForItineraryItemType(String type, String key, Context context) {
        String retStr = getStringResourceByName(key + "_" + type, context);

        if (retStr ==  null || retStr.length() == 0) { //no sub type specific string found
            retStr = getStringResourceByName(key, context);
        }

        if (retStr ==  null || retStr.length() == 0) {
            retStr = "";
        }

        return retStr;
    }

    public static String getStringResourceByName(String key, Context context) {
        String s = "";
        try {
            String packageName = context.getPackageName();
            int resId = context.getResources().getIdentifier(key, "string", packageName);
            // getIdentifier returns 0 for an unknown name, so an unknown key gives an empty
            // string.
            if (resId > 0) {
                s = context.getString(resId);
            }
        } catch (Exception e) {
            Utils.error("AppStrings.getStringResourceByName", "failed to find string " + key, e);
        }
        return s;
    }
}
