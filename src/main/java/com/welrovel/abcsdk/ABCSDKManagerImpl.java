/*
 * Process-wide implementation of the SDK manager, created once from an Application and kept in a
 * static field. It owns a Volley request queue and image loader for network calls, and a config
 * that is restored from preferences at construction and replaced by setConfig. It also holds a
 * connection to ApplicationService, and that connection's bound state is what isTracking reports.
 * Registration runs in RegistrationIntentService, and the caller's listener fires when a local
 * broadcast with action registrationComplete arrives.
 */
package com.welrovel.abcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.welrovel.abcsdk.models.SponsorLogoModel;
import com.welrovel.abcsdk.network.BaseRequest;
import com.welrovel.abcsdk.network.GetSponsorLogoRequest;
import com.welrovel.abcsdk.services.ApplicationService;
import com.welrovel.abcsdk.services.RegistrationIntentService;

public class ABCSDKManagerImpl implements ABCSDKManager {

    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static ABCSDKManagerImpl instance;

    private static final String TAG = ABCSDKManagerImpl.class.getSimpleName();

    private Application application;
    private ABCSDKConfig config;

    private ApplicationService applicationService;
    private boolean applicationServiceBound;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /* Request timeout of 60 seconds*/
    private final RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(60000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    private ABCSDKManagerImpl(Application application) {
        this.application = application;
        // Starts from the last saved config, so the manager works in this process before setConfig
        // is called; the restored config may have a null notificationReceiverClass.
        this.config = ABCSDKConfig.restoreFromPreferences(application);

        requestQueue = Volley.newRequestQueue(application, null, 0);
        // This cache returns no bitmap and stores nothing, so every image load goes through the
        // request queue.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {

            }
        });
    }

    @Override
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Every request gets the shared retry policy, and the tag groups requests so that
     * cancelRequest can cancel them together.
     */
    public <T> void addRequestToQueue(BaseRequest<T> request, Object tag) {
        request.setRetryPolicy(RETRY_POLICY);
        request.setTag(tag);
        requestQueue.add(request);
        Log.d(TAG, request.toString());
    }

    public void cancelRequest(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public static ABCSDKManagerImpl getInstance(Application application) {
        // Only the first Application passed is kept; later arguments are ignored.
        if (instance == null) {
            instance = new ABCSDKManagerImpl(application);
        }
        return instance;
    }

    @Override
    public void startTracking() {
        if (!isTracking()) {
            doBindApplicationService();
        }
    }

    @Override
    public void stopTracking() {
        if (isTracking() && applicationServiceBound) {
            // stopForeground(true) removes the service's foreground notification before the
            // unbind.
            applicationService.stopForeground(true);
            doUnbindApplicationService();
        }
    }

    @Override
    public boolean isTracking() {
        return applicationServiceBound;
    }

    @Override
    public void registerDevice(final RegisterListener listener) {
        // Does nothing when already registered, and in that case the listener is never called, so
        // callers check isRegistered first.
        if (!isRegistered()) {
            // The receiver is registered before the service starts, so a completion broadcast
            // cannot arrive before anything is listening; it hears one completion and is removed.
            LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LocalBroadcastManager.getInstance(application).unregisterReceiver(this);
                    listener.onRegistered();
                }
            }, new IntentFilter("registrationComplete"));

            Intent i = new Intent(application, RegistrationIntentService.class);
            application.startService(i);
        }
    }

    @Override
    public void requestSponsorLogo(final SponsorLogoListener sponsorLogoListener) {
        // The configured base URL and the two 0.0 values are passed as they stand; the null tag
        // means cancelRequest cannot target this request.
        addRequestToQueue(new GetSponsorLogoRequest(getConfig().baseUrl, 0.0, 0.0,
                new Response.Listener<SponsorLogoModel>() {
                    @Override
                    public void onResponse(SponsorLogoModel response) {
                        sponsorLogoListener.onSponsorLogoReceived(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sponsorLogoListener.onError();
            }
        }), null);
    }

    @Override
    public boolean isRegistered() {
        // Reads a stored flag, so it also reflects registration done in earlier launches.
        return ABCPreferences.isAppRegistered(application);
    }

    @Override
    public boolean requestLocationPermissionIfNeed(Activity activity, int requestCode) {
        boolean requested = false;
        // A request is made if either coarse or fine location is missing, and both are asked for
        // together; the answer arrives in the activity's onRequestPermissionsResult with
        // requestCode. Returns false without asking when both are already granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            requested = true;
        }
        return requested;
    }

    public boolean requestLocationPermissionIfNeed(Fragment fragment, int requestCode) {
        boolean requested = false;
        if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Same check as the Activity overload, but the answer is delivered to the fragment's
            // onRequestPermissionsResult.
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            requested = true;
        }
        return requested;
    }

    @Override
    public void enableLogs(boolean enable) {

    }

    @Override
    public void setConfig(ABCSDKConfig config) {
        // Saved before it is kept, so the next process start restores the same values; config must
        // have a non-null notificationReceiverClass.
        config.saveToPreferences(application);
        this.config = config;
    }

    public ABCSDKConfig getConfig() {
        return config;
    }

    private ServiceConnection applicationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The bound flag is set only here, so isTracking stays false between bindService and
            // this callback.
            applicationService = ((ApplicationService.ApplicationServiceBinder) service).getService();
            applicationService.addListener(applicationServiceListener);
            applicationServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            applicationService.removeListener(applicationServiceListener);
            applicationService = null;
            applicationServiceBound = false;
        }
    };

    private final ApplicationService.Listener applicationServiceListener = new ApplicationService.Listener() {
        @Override
        public void onBulletinsChanged() {
        }

        @Override
        public void onBannerChanged() {
        }

        @Override
        public void onNetworkError() {
        }

        @Override
        public void onLocationEnabledChanged() {
        }
    };

    private void doBindApplicationService() {
        if (!applicationServiceBound) {
            // BIND_AUTO_CREATE creates the service if it is not running, and the binding lasts
            // until doUnbindApplicationService.
            application.bindService(new Intent(application, ApplicationService.class),
                    applicationServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindApplicationService() {
        if (applicationServiceBound) {
            applicationService.removeListener(applicationServiceListener);
            application.unbindService(applicationServiceConnection);
            // onServiceDisconnected is not called for an explicit unbind
            applicationServiceBound = false;
        }
    }

}
