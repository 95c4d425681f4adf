/*
 * Applies a batch of remote file updates described by a JSON array, run as a Runnable. For each
 * object it reads path, fileType, version and an isShared flag, then asks
 * Utils.updateFileFromRemote to refresh that file, passing the inverse of isShared. The largest
 * version returned across entries is stored in AppController only when it exceeds the current
 * update version.
 */
package com.valnozo.android.viewtrip;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFiles implements Runnable {

  private static final String TAG = "UpdateFiles";

  /**
   * Static, so constructing any instance replaces the activity that every instance passes to the
   * update call.
   */
  private static Activity activity;
  private JSONArray updates;

  public UpdateFiles(JSONArray updates, Activity activity)
  {
    this.updates = updates;
    UpdateFiles.activity = activity;
  }


  @Override
  public void run()
  {
    if (this.updates!=null)
    {
      try
      {
        // Starting at -1 means that for an empty array, or if all calls return -1 or less, the
        // stored version is not raised; returns of 3, 5 and 2 give 5.
        int highestVersion = -1;
        for (int u=0; u<this.updates.length(); u++)
        {
          JSONObject update = null;

          try
          {
            update = this.updates.getJSONObject(u);
          }
          catch (JSONException e)
          {
            // An unreadable entry is logged and skipped, and the remaining entries still run.
            Utils.error(TAG,"",e);
          }

          if (update!=null)
          {
            String path = Utils.getStringFromJSON(update,"path", null);
            // When absent, isShared defaults to true, so the call receives false.
            boolean isShared = Utils.getBoolFromJSON(update,"isShared", true);
            String fileType = Utils.getStringFromJSON(update,"fileType", null);
            int version = Utils.getIntFromJSON(update,"version", -1);
            int retVersion = Utils.updateFileFromRemote(path, fileType, !isShared, version, activity);
            if (retVersion>highestVersion)
              highestVersion=retVersion;
          }
        }

        if (highestVersion>AppController.sharedInstance().updateVersion())
          AppController.sharedInstance().setUpdateVersion(highestVersion);

      }
      catch (Exception e)
      {
        // Any other exception ends the remaining entries and skips the version update.
        Utils.error(TAG,"",e);
      }
    }
  }
}
