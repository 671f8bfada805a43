/*
 * Reacts to an instance ID token refresh by starting RegistrationIntentService through an explicit
 * intent, with no extras and no other work.
 */
package com.welrovel.abcsdk.gcm;

import android.content.Intent;

import com.welrovel.abcsdk.services.RegistrationIntentService;
import com.google.android.gms.iid.InstanceIDListenerService;

public class ABCInstanceIDListenerService extends InstanceIDListenerService {

    private final String TAG = ABCInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Intent i = new Intent(this, RegistrationIntentService.class);
        startService(i);
    }
}
