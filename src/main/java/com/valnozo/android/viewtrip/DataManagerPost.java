/*
 * Sends one POST to the secure base URL with the caller's JSON object as the body, after attaching
 * a metadata object that carries the action under the "a" key. The reply body is parsed as JSON,
 * and its metadata object decides the result. Success with edited true is reported as an update,
 * success alone as a creation, and anything else as an error. The HTTP client is created for each
 * run, and its connection manager is shut down when the run ends normally.
 */
package com.valnozo.android.viewtrip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON body tagged with an action. The handler gets 1 with a created or updated message on
 * success, and 6 on server refusal, a reply that is not JSON, or I/O failure.
 */
public class DataManagerPost extends Thread {
    private static final String TAG = "DataManagerPost";
    /**
     * The caller's object is changed in place: run() adds a metadata key to it before it is
     * serialized.
     */
    JSONObject json;
    String action;
    Handler handler;

    public DataManagerPost(JSONObject _json, String _action, Handler _handler) {
        json = _json;
        action = _action;
        handler = _handler;
    }

    public void run() {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(Utils.baseURL(true));


        JSONObject metaData = Utils.createMetaData();

        try {
            // A JSONException from put is only printed, and the request still goes out without the
            // action.
            metaData.put("a", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("metadata", metaData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity se = null;
        try {
            // The body is encoded as UTF-8 and the content type says so, so non-ASCII text in the
            // JSON is sent as UTF-8 bytes.
            se = new StringEntity(json.toString(), "UTF-8");
            se.setContentType("application/json;charset=UTF-8");
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));

            post.setEntity(se);

            HttpResponse response = client.execute(post);
            HttpEntity he = response.getEntity();

            String respString = EntityUtils.toString(he);


            JSONObject respJSON = null;

            try {
                // If the body is not JSON, respJSON stays null and the handler receives 6.
                respJSON = new JSONObject(respString);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(Constants.MESSAGE_DISPLAY_ERROR);
            }


            if (respJSON != null) {
                boolean success = false;
                boolean edited = false;

                // A reply without a metadata object leaves success false and is reported as an
                // error, just like an explicit refusal.
                JSONObject metadata = Utils.getObjectFromJSON(respJSON, "metadata");
                long savedTripID = -1;

                if (metadata != null) {
                    success = Utils.getBoolFromJSON(metadata, "success", false);
                    edited = Utils.getBoolFromJSON(metadata, "edited", false);
                    savedTripID = Utils.getLongFromJSON(metadata, "tripId", -1);
                }

                if (success) {
                    String message = "Successfully created trip";
                    if(edited == true){
                        message = "Successfully updated trip";
                    }

                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("message", message);
                    msg.setData(data);
                    msg.what = Constants.MESSAGE_WHAT_SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(Constants.MESSAGE_DISPLAY_ERROR);
                }
            }

        } catch (IOException e) {
            // Because this catch wraps the whole exchange, a failure anywhere from connecting to
            // reading the body skips parsing; the connection manager is still shut down
            // afterwards.
            e.printStackTrace();
            handler.sendEmptyMessage(Constants.MESSAGE_DISPLAY_ERROR);
        }
        client.getConnectionManager().shutdown();
    }
}
