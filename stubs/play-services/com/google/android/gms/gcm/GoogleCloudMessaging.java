/*
 * Stand-in for the GCM client library, which is not served here: the scope that
 * RegistrationIntentService asks InstanceID for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
