/*
 * Base of the SDK's bound services: the registered listeners, requests sent through the SDK
 * manager's queue and tagged with the service (so a service can cancel its own), the device id
 * sent with them, and whether the app is out of sight.
 */
package com.welrovel.abcsdk.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;

import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.network.BaseRequest;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseService<L> extends Service {

    /**
     * A copy-on-write list, so a listener may add or remove listeners while they are notified.
     */
    protected final List<L> listeners = new CopyOnWriteArrayList<L>();

    public void addListener(L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    protected <T> void executeRequest(BaseRequest<T> request) {
        ABCSDKManagerImpl.getInstance(getApplication()).addRequestToQueue(request, this);
    }

    protected String getUdid() {
        return getUdid(this);
    }

    /**
     * The system's ANDROID_ID; a device that gives none gets a random id, kept in the SDK's
     * preferences so that it stays the same.
     */
    static String getUdid(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (udid == null || udid.isEmpty()) {
            SharedPreferences preferences = ABCPreferences.getPreferences(context);
            udid = preferences.getString("udid", null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                preferences.edit().putString("udid", udid).apply();
            }
        }
        return udid;
    }

    /**
     * True unless this app's process is the one in the foreground.
     */
    protected boolean isApplicationInBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid() || getPackageName().equals(process.processName)) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }
}
