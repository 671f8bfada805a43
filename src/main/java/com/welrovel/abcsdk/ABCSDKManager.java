/*
 * Public entry point of the SDK. Factory hands out the shared implementation, and the interface
 * covers device registration, tracking, location permission requests, configuration, and fetching
 * the sponsor logo together with the image loader that displays it. Results come back through the
 * two nested listener interfaces.
 */
package com.welrovel.abcsdk;

import android.app.Activity;
import android.app.Application;

import com.android.volley.toolbox.ImageLoader;
import com.welrovel.abcsdk.models.SponsorLogoModel;

public interface ABCSDKManager {

    class Factory {

        public static ABCSDKManager getManager(Application application) {
            return ABCSDKManagerImpl.getInstance(application);
        }
    }

    void startTracking();

    void stopTracking();

    boolean isTracking();

    void registerDevice(RegisterListener registerListener);

    boolean isRegistered();

    boolean requestLocationPermissionIfNeed(Activity activity, int requestCode);

    void enableLogs(boolean enable);

    void setConfig(ABCSDKConfig config);

    void requestSponsorLogo(SponsorLogoListener sponsorLogoListener);

    ImageLoader getImageLoader();

    interface RegisterListener {

        void onRegistered();

    }

    interface SponsorLogoListener {

        void onSponsorLogoReceived(SponsorLogoModel sponsorLogoModel);

        void onError();

    }
}
