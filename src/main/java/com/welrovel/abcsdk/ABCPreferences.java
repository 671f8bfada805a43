/*
 * The SDK's settings and state, kept in one SharedPreferences file: the saved config, the
 * registered flag, the played and notified bulletin ids and the user's settings. The services
 * listen to this file and react to the "reportRadius" and "locationEnabled" keys.
 */
package com.welrovel.abcsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Each accessor looks the file up again through getPreferences and writes with apply(), so a new
 * value is seen at once by readers in this process while the disk write happens later.
 */
public class ABCPreferences {

    /**
     * All state lives under this name; a different name would start every setting from its
     * default.
     */
    private static final String PREFERENCES_NAME = "abcsdk";

    private static final String BASE_URL = "baseUrl";
    private static final String GCM_SENDER_ID = "gcmSenderId";
    private static final String MAIN_CLASS = "mainClass";
    private static final String MIN_CHECKING_DISTANCE = "minCheckingDistance";
    private static final String APP_REGISTERED = "appRegistered";
    private static final String PLAYED_BULLETIN_IDS = "playedBulletinIds";
    private static final String NOTIFIED_BULLETIN_IDS = "notifiedBulletinIds";
    /**
     * This value and the next are the keys the services react to, so they must keep their exact
     * spelling.
     */
    private static final String REPORT_RADIUS = "reportRadius";
    private static final String LOCATION_ENABLED = "locationEnabled";
    private static final String AUTOPLAY_ENABLED = "autoplayEnabled";
    private static final String PUSH_NOTIFICATION_ENABLED = "pushNotificationEnabled";
    private static final String AUTOSHUTDOWN_MINUTES = "autoshutdownMinutes";

    /**
     * Miles; the settings seek bar starts at 5, so no radius is smaller.
     */
    private static final int DEFAULT_REPORT_RADIUS = 10;

    /**
     * Going through the application context gives the same file for any context passed in;
     * MODE_PRIVATE keeps it to this app.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getBaseUrl(Context context) {
        // Null until a config is saved; the same holds for the sender id below.
        return getPreferences(context).getString(BASE_URL, null);
    }

    public static void setBaseUrl(Context context, String baseUrl) {
        getPreferences(context).edit().putString(BASE_URL, baseUrl).apply();
    }

    public static String getGcmSenderId(Context context) {
        return getPreferences(context).getString(GCM_SENDER_ID, null);
    }

    public static void setGcmSenderId(Context context, String gcmSenderId) {
        getPreferences(context).edit().putString(GCM_SENDER_ID, gcmSenderId).apply();
    }

    /**
     * Empty until a config is saved, so Class.forName fails with ClassNotFoundException.
     */
    public static String getMainClass(Context context) {
        return getPreferences(context).getString(MAIN_CLASS, "");
    }

    public static void setMainClass(Context context, String mainClass) {
        getPreferences(context).edit().putString(MAIN_CLASS, mainClass).apply();
    }

    public static float getMinCheckingDistance(Context context) {
        // Zero until a config sets it.
        return getPreferences(context).getFloat(MIN_CHECKING_DISTANCE, 0);
    }

    public static void setMinCheckingDistance(Context context, float minCheckingDistance) {
        getPreferences(context).edit().putFloat(MIN_CHECKING_DISTANCE, minCheckingDistance).apply();
    }

    public static boolean isAppRegistered(Context context) {
        // False until a registration answer succeeds; a failed attempt leaves it unchanged.
        return getPreferences(context).getBoolean(APP_REGISTERED, false);
    }

    public static void setAppRegistered(Context context, boolean registered) {
        getPreferences(context).edit().putBoolean(APP_REGISTERED, registered).apply();
    }

    /**
     * Ids are kept as decimal strings in a string set, so id 4 is stored as "4" and lookups
     * convert the same way.
     */
    public static void addPlayedBulletinId(Context context, long id) {
        addId(context, PLAYED_BULLETIN_IDS, id);
    }

    public static boolean isBulletinPlayed(Context context, long id) {
        // A missing key reads as an empty set, so every id counts as not played until one is
        // added.
        return getPreferences(context).getStringSet(PLAYED_BULLETIN_IDS, new HashSet<String>()).contains(String.valueOf(id));
    }

    public static void addNotifiedBulletinId(Context context, long id) {
        addId(context, NOTIFIED_BULLETIN_IDS, id);
    }

    public static boolean isBulletinNotified(Context context, long id) {
        return getPreferences(context).getStringSet(NOTIFIED_BULLETIN_IDS, new HashSet<String>()).contains(String.valueOf(id));
    }

    /**
     * The stored set must not be changed in place, so a copy is written back.
     */
    private static void addId(Context context, String key, long id) {
        // Copying into a new HashSet also covers the first call, when the key is missing and the
        // empty default is used.
        Set<String> ids = new HashSet<String>(getPreferences(context).getStringSet(key, new HashSet<String>()));
        // add returns false for an id already present, so adding 4 twice writes only once.
        if (ids.add(String.valueOf(id))) {
            getPreferences(context).edit().putStringSet(key, ids).apply();
        }
    }

    public static int getReportsRadius(Context context) {
        // Ten miles until the user moves the seek bar; this is the radius the first report request
        // sends.
        return getPreferences(context).getInt(REPORT_RADIUS, DEFAULT_REPORT_RADIUS);
    }

    /**
     * No range check here; any int is stored as given.
     */
    public static void setReportsRadius(Context context, int miles) {
        getPreferences(context).edit().putInt(REPORT_RADIUS, miles).apply();
    }

    public static boolean isLocationEnabled(Context context) {
        // Location defaults to on, and push notifications likewise, while autoplay defaults to
        // off.
        return getPreferences(context).getBoolean(LOCATION_ENABLED, true);
    }

    public static void setLocationEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(LOCATION_ENABLED, enabled).apply();
    }

    public static boolean isAutoplayEnabled(Context context) {
        return getPreferences(context).getBoolean(AUTOPLAY_ENABLED, false);
    }

    public static void setAutoplayEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(AUTOPLAY_ENABLED, enabled).apply();
    }

    public static boolean isPushNotificationEnabled(Context context) {
        return getPreferences(context).getBoolean(PUSH_NOTIFICATION_ENABLED, true);
    }

    public static void setPushNotificationEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(PUSH_NOTIFICATION_ENABLED, enabled).apply();
    }

    /**
     * Zero, the default, means the tracking service never stops itself.
     */
    public static int getAutoshutdownMinutes(Context context) {
        return getPreferences(context).getInt(AUTOSHUTDOWN_MINUTES, 0);
    }

    public static void setAutoshutdownMinutes(Context context, int minutes) {
        // Stored as whole minutes, so 1 gives a one-minute shutdown.
        getPreferences(context).edit().putInt(AUTOSHUTDOWN_MINUTES, minutes).apply();
    }
}
