/*
 * When Google Play services refreshes the instance ID token, starts ManticGcmRegistrationService
 * to fetch and upload a new one.
 */
package com.valnozo.android.viewtrip;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ManticInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = ManticInstanceIDListenerService.class.getSimpleName();
    public ManticInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, ManticGcmRegistrationService.class);
        startService(intent);
    }
}
