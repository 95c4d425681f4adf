/*
 * Turns one place object from a Google Places JSON response into a holder of name, vicinity,
 * coordinates, one chosen type, a photo reference, place id and rating. The constructor reads each
 * field through Utils helpers that take a default value, so data missing from the JSON leaves
 * marker values that callers can test for; getters expose the fields afterwards.
 */
package com.valnozo.android.viewtrip;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlace {
  private String   name      = "";
  private String   vicinity  = "";
  /**
   * 181 lies outside every valid latitude and longitude, so it remains as an "unknown position"
   * marker when geometry or location is absent.
   */
  private double   latitude  = 181;
  private double   longitude = 181;
  private String   placeType = "";
  private String   photoReference = null;
  private Bitmap   photo = null;
  private String   place_id = null;
  private String   deprecatedId;
  private String   url = null;
  /**
   * Stays -1 when the JSON supplies no rating, which no real rating can be.
   */
  private double   userRating = -1;

  public GooglePlace(JSONObject jsonGooglePlace, ArrayList<String> typeList) {
    // A null object leaves every field at its declared default.
    if (jsonGooglePlace != null) {
      name = Utils.getStringFromJSON(jsonGooglePlace, "name", "");
      vicinity = Utils.getStringFromJSON(jsonGooglePlace, "vicinity", "");
      place_id = Utils.getStringFromJSON(jsonGooglePlace, "place_id", null);
      deprecatedId = Utils.getStringFromJSON(jsonGooglePlace, "id", null);

      JSONObject jsonGeometry = Utils.getObjectFromJSON(jsonGooglePlace,
          "geometry");

      if (jsonGeometry != null) {
        JSONObject jsonLocation = Utils.getObjectFromJSON(jsonGeometry,
            "location");
        if (jsonLocation != null) {
          latitude = Utils.getDoubleFromJSON(jsonLocation, "lat", 181);
          longitude = Utils.getDoubleFromJSON(jsonLocation, "lng", 181);
        }
      }

      JSONArray jsonTypeArray = Utils.getArrayFromJSON(jsonGooglePlace,
      "types");

      // Keeps the first type, in the JSON's order, that typeList contains; e.g. types
      // ["cafe","food"] with typeList ["food"] gives "food", and with no match placeType stays "".
      if (jsonTypeArray != null && jsonTypeArray.length() > 0) {
        // find first place type that the user cares about
        for (int i = 0 ; i < jsonTypeArray.length(); i++) {
          try {
            String type = jsonTypeArray.getString(i);
            if (typeList.contains(type)) {
              placeType = type;
              break;
            }
          } catch (JSONException e) {
          }
        }
      }

      JSONArray jsonPhotoArray = Utils.getArrayFromJSON(jsonGooglePlace,
      "photos");
      // Only the first photo's reference is kept; if that entry is not an object, photoReference
      // stays null.
      if (jsonPhotoArray != null && jsonPhotoArray.length() > 0) {
        // just get the first photo as the default
        try {
          JSONObject jsonDefaultPhoto = jsonPhotoArray.getJSONObject(0);
          photoReference = Utils.getStringFromJSON(jsonDefaultPhoto, "photo_reference", null);
        } catch (JSONException e) {
        }
      }

      userRating = Utils.getDoubleFromJSON(jsonGooglePlace, "rating", -1);

    }
  }

  public String getName() {
    return name;
  }

  public String getVicinity() {
    return vicinity;
  }

  /**
   * The only setter, so vicinity is the one field that can change after construction.
   */
  public void setVicinity(String vicinity) {
    this.vicinity = vicinity;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public String getPlaceType() {
    return placeType;
  }

  public String getPhotoReference() {
    return photoReference;
  }

  public Bitmap getPhoto() {
    return photo;
  }

  public String getPlace_id() {
    return place_id;
  }

  public String getUrl() {
    return url;
  }

  public double getUserRating() {
    return userRating;
  }

}
