/*
 * Tracks the device location through the network and GPS providers and reports each accepted fix
 * to a server, which answers with bulletins for that place. Both providers feed the same
 * UpdatesListener logic. A fix that beats the stored one on age and accuracy becomes
 * currentLocation and is marked unsent. It is sent as soon as the connectivity receiver reports
 * the device online. Registered listeners hear about sent locations, returned bulletins and
 * provider state changes. Provider listeners are created in onCreate and again whenever the
 * location preference flips, and onDestroy removes them together with the preference and
 * connectivity registrations.
 */
package com.welrovel.abcsdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.models.AudioReportModel;
import com.welrovel.abcsdk.network.ReportCoordinatesRequest;

import java.util.List;

/**
 * Service witch requests location to set bulletins
 */
public class LocationService extends BaseService<LocationService.Listener> implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static String TAG = LocationService.class.getSimpleName();

    /**
     * 120000 ms. A fix more than this far ahead of or behind the stored one wins or loses in
     * isBetterLocation on age alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2; //time difference in milliseconds after which a location is significantly newer or older
    /**
     * Zero lets providers deliver fixes with no minimum interval, so only the configured minimum
     * distance throttles them.
     */
    private static final long MIN_MILLIS = 0; //time for location update in milliseconds

    /**
     * onLocationChanged fires when a location is sent to the server, and once on registration if a
     * fix is already held. It does not fire for every provider update.
     */
    public interface Listener {
        void onBulletinsObtained(List<AudioReportModel> bulletins);
        void onLocationChanged(double latitude, double longitude);
        void onLocationEnabledChanged();
    }

    /**
     * Returned to every binding client and gives in-process access to this service instance.
     */
    private final LocationServiceBinder binder = new LocationServiceBinder();

    private LocationManager locationManager;

    /**
     * Best fix accepted so far. It is null until the first non-null fix arrives and is never
     * cleared afterwards.
     */
    private Location currentLocation;
    /**
     * False from the moment a new fix is accepted until it has been sent, so each accepted fix is
     * sent at most once.
     */
    private boolean currentLocationNotified;

    /**
     * Written only by connectivityReceiver; sending waits until this is true.
     */
    private boolean isInternetConnected;

    /**
     * Null while location is off in preferences or after a SecurityException; otherwise updates
     * have been requested with it.
     */
    private UpdatesListener networkUpdatesListener;
    private UpdatesListener gpsUpdatesListener;

    /**
     * Recomputes connectivity from the active network on every call and ignores the intent's
     * contents, so it can also be called directly with an empty intent. Coming online triggers
     * sending of any fix that is still pending.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isInternetConnected = activeNetwork != null && activeNetwork.isConnected();

            sendCurrentLocationIfNeed();
        }
    };

    private final Response.ErrorListener networkErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Filed to send coordinates", error);
        }
    };

    /**
     * Replays the held fix to a newly added listener so it does not have to wait for the next
     * update. A listener added before any fix gets nothing here.
     */
    @Override
    public void addListener(Listener listener) {
        super.addListener(listener);

        if (currentLocation != null) {
            listener.onLocationChanged(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        ABCPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Called directly before registering so that isInternetConnected is already correct when
        // the first fix comes in.
        connectivityReceiver.onReceive(this, new Intent());
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The network provider is set up before GPS. A cached network fix therefore becomes
        // currentLocation first, and the cached GPS fix replaces it only if isBetterLocation
        // prefers it.
        if (ABCPreferences.isLocationEnabled(this)) {
            networkUpdatesListener = new UpdatesListener();
            try {
                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // getLastKnownLocation may return null, which the listener ignores, so this seeds
                // currentLocation only when a cached fix exists.
                networkUpdatesListener.onLocationChanged(lastKnown);

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Log.d(TAG, "Requested updates by network provider ");
                } else {
                    Log.d(TAG, "Network provider disabled");
                }

                // Updates are requested even when the provider is reported disabled; the log lines
                // above only record its state.
                requestNetworkLocationUpdates();
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException", e);
                networkUpdatesListener = null;
            }
        }

        if (ABCPreferences.isLocationEnabled(this)) {
            gpsUpdatesListener = new UpdatesListener();
            try {
                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                gpsUpdatesListener.onLocationChanged(lastKnown);

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Log.d(TAG, "Requested updates by gps provider ");
                } else {
                    Log.d(TAG, "GPS provider disabled");
                }

                requestGpsLocationUpdates();
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException", e);
                gpsUpdatesListener = null;
            }
        }

        // Notifies listeners once at startup, after both providers are set up, so they can read
        // isLocationEnabled.
        for (Listener listener : listeners) {
            listener.onLocationEnabledChanged();
        }
    }

    /**
     * Sends only when there is a fix that has not been sent yet and the device is online. It is
     * called both when a fix is accepted and when connectivity changes. The fix is marked sent as
     * soon as the request is queued, so a failed request is not repeated until another better fix
     * arrives.
     */
    private void sendCurrentLocationIfNeed() {

        if (currentLocation != null && !currentLocationNotified && isInternetConnected) {
            executeRequest(new ReportCoordinatesRequest(ABCSDKManagerImpl.getInstance(getApplication()).getConfig().baseUrl, getUdid(), currentLocation.getLatitude(),
                    currentLocation.getLongitude(), new Response.Listener<List<AudioReportModel>>() {
                @Override
                public void onResponse(List<AudioReportModel> response) {
                    // An empty response produces no onBulletinsObtained call.
                    if (response.size() > 0) {
                        for (Listener listener : listeners) {
                            listener.onBulletinsObtained(response);
                        }
                    }
                }
            }, networkErrorListener));

            // Listeners are told the location right after the request is queued, without waiting
            // for the server response.
            for (Listener listener : listeners) {
                listener.onLocationChanged(currentLocation.getLatitude(), currentLocation.getLongitude());
            }

            currentLocationNotified = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // The guard lets teardown proceed when no LocationManager was obtained.
        if (locationManager != null) {
            if (networkUpdatesListener != null) {
                locationManager.removeUpdates(networkUpdatesListener);
            }

            if (gpsUpdatesListener != null) {
                locationManager.removeUpdates(gpsUpdatesListener);
            }

            Log.d(TAG, "Listener removed");
        }

        ABCPreferences.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not restart this service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this preference key matters; other preference writes are ignored.
        if ("locationEnabled".equals(key)) {
            checkLocationEnabledUpdated();
        }
    }

    /**
     * Brings each provider listener in line with the location preference. When location is enabled
     * and no listener exists, it creates one and requests updates. When location is disabled, it
     * removes and clears the listener. Otherwise it does nothing. Unlike onCreate, it does not
     * seed currentLocation from a cached fix, so a re-enabled service waits for the next provider
     * update.
     */
    public void checkLocationEnabledUpdated() {
        if (gpsUpdatesListener == null && ABCPreferences.isLocationEnabled(this)) {
            gpsUpdatesListener = new UpdatesListener();
            requestGpsLocationUpdates();
        } else if (gpsUpdatesListener != null && !ABCPreferences.isLocationEnabled(this)) {
            locationManager.removeUpdates(gpsUpdatesListener);
            gpsUpdatesListener = null;
        }

        if (networkUpdatesListener == null && ABCPreferences.isLocationEnabled(this)) {
            networkUpdatesListener = new UpdatesListener();
            requestNetworkLocationUpdates();
        } else if (networkUpdatesListener != null && !ABCPreferences.isLocationEnabled(this)) {
            locationManager.removeUpdates(networkUpdatesListener);
            networkUpdatesListener = null;
        }
    }

    /**
     * On SecurityException the listener is cleared so that a later checkLocationEnabledUpdated call can
     * create and request a fresh one.
     */
    private void requestGpsLocationUpdates() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_MILLIS,
                    ABCSDKManagerImpl.getInstance(getApplication()).getConfig().minCheckingDistance, gpsUpdatesListener);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException", e);
            gpsUpdatesListener = null;
        }
    }

    private void requestNetworkLocationUpdates() {
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_MILLIS,
                    ABCSDKManagerImpl.getInstance(getApplication()).getConfig().minCheckingDistance, networkUpdatesListener);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException", e);
            networkUpdatesListener = null;
        }
    }

    /**
     * Shared logic for both providers; fixes from either compete for currentLocation through
     * isBetterLocation.
     */
    private class UpdatesListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if(location!=null){
                Log.d(TAG, "onLocationChanged " + location.getLatitude() + "; " + location.getLongitude());
                if (isBetterLocation(location)) {
                    Log.d(TAG, "Location is better");

                    currentLocation = location;
                    // Resetting the flag makes the new fix eligible for sending even if the
                    // previous one was already sent.
                    currentLocationNotified = false;

                    sendCurrentLocationIfNeed();
                } else {
                    Log.d(TAG, "Location is worse");
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged provider: " + provider + "; status: " + status + "; extras: " + extras);
        }

        /**
         * Enabling and disabling both map to the same listener callback, so listeners must query
         * isLocationEnabled to learn the new state.
         */
        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled provider: " + provider);

            for (Listener listener : listeners) {
                listener.onLocationEnabledChanged();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled provider: " + provider);

            for (Listener listener : listeners) {
                listener.onLocationEnabledChanged();
            }
        }
    }

    /**
     * True when at least one of the two providers is on and coarse or fine location permission is
     * granted; the location preference is not consulted. It uses locationManager, so it may only
     * be called after onCreate.
     */
    public boolean isLocationEnabled(){
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return false;

        if(ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                ||
           ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED){
            return true;
        }

        return false;
    }

    /**
     * Compares the new fix with currentLocation, by age first and then by accuracy. A fix 150000
     * ms newer than the stored one is better whatever its accuracy, and one 150000 ms older is
     * worse. Within two minutes, a new accuracy of 40 against an old 30 gives a delta of 10. That
     * fix is less accurate, so it wins only if it is newer and from the same provider.
     */
    protected boolean isBetterLocation( Location location) {
        boolean isBetter;

        if (currentLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());

                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A fix more than 200 worse in accuracy loses even when it is newer and from the
                // same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                } else {
                    isBetter = false;
                }
            }
        }

        return isBetter;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe comparison in which two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
