/*
 * Obtains a GCM registration token on the IntentService worker thread. The token is stored in
 * AppController, handed to DataManagerGcm for sending to the server, and push is then marked as
 * on. Any exception along the way is logged and marks push as off. ManticInstanceIDListenerService
 * starts this service whenever the token is refreshed.
 */
package com.valnozo.android.viewtrip;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class ManticGcmRegistrationService extends IntentService {

    private static final String TAG = ManticGcmRegistrationService.class.getSimpleName();

    /**
     * Passed to DataManagerGcm as its callback. Its handleMessage ignores every message, so the
     * outcome of the send is not acted on here.
     */
    private final Handler registrationCallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            return;
        }
    };

    public ManticGcmRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Token fetches are serialised on the class's TAG string constant.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Utils.info(TAG, "GCM Registration Token received");
                AppController.sharedInstance().setMC2dmKey(token);
                sendRegistrationToServer(token);
                // Set to true only when getToken, storing the key and starting the sender all
                // return without throwing.
                AppController.sharedInstance().setC2DMOn(true);
            }
        } catch (Exception e) {
            Utils.error(TAG, "Failed to complete token refresh", e);
            AppController.sharedInstance().setC2DMOn(false);
        }
    }

    private void sendRegistrationToServer(String token) {

        DataManagerGcm dm = new DataManagerGcm(registrationCallBack, token);
        dm.start();

    }
}
