/*
 * Holds the SDK settings and copies them field by field to and from preferences. The receiver
 * class is stored by name and loaded again with Class.forName; if that class cannot be found, the
 * restored field stays null.
 */
package com.welrovel.abcsdk;

import android.content.Context;

public class ABCSDKConfig {

    public String baseUrl;
    public String gcmSenderId;
    public float minCheckingDistance;
    public Class notificationReceiverClass;

    public static ABCSDKConfig restoreFromPreferences(Context context) {
        ABCSDKConfig result = new ABCSDKConfig();

        result.baseUrl = ABCPreferences.getBaseUrl(context);
        result.gcmSenderId = ABCPreferences.getGcmSenderId(context);
        try {
            result.notificationReceiverClass =  Class.forName(ABCPreferences.getMainClass(context));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        result.minCheckingDistance = ABCPreferences.getMinCheckingDistance(context);

        return result;
    }

    /**
     * notificationReceiverClass must be non-null here, since its name is read.
     */
    public void saveToPreferences(Context context) {
        ABCPreferences.setBaseUrl(context, baseUrl);
        ABCPreferences.setGcmSenderId(context, gcmSenderId);
        ABCPreferences.setMainClass(context, notificationReceiverClass.getName());
        ABCPreferences.setMinCheckingDistance(context, minCheckingDistance);
    }
}
