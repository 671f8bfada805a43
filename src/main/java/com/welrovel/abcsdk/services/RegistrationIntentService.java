/*
 * Registers this device for push messages: gets a token for the configured GCM sender from
 * InstanceID and sends it with the device id to the server. A successful answer stores the
 * registered flag. However the attempt ends, the local broadcast "registrationComplete" is sent,
 * so whoever waits for it goes on.
 */
package com.welrovel.abcsdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKConfig;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.network.RegisterRequest;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        ABCSDKConfig config = ABCSDKManagerImpl.getInstance(getApplication()).getConfig();
        try {
            String token = InstanceID.getInstance(this).getToken(config.gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            ABCSDKManagerImpl.getInstance(getApplication()).addRequestToQueue(new RegisterRequest(config.baseUrl,
                    BaseService.getUdid(this), token, new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    ABCPreferences.setAppRegistered(context, true);
                    sendRegistrationComplete(context);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Failed to register the device", error);
                    sendRegistrationComplete(context);
                }
            }), null);
        } catch (IOException e) {
            Log.e(TAG, "Failed to get the token", e);
            sendRegistrationComplete(context);
        }
    }

    private static void sendRegistrationComplete(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("registrationComplete"));
    }
}
