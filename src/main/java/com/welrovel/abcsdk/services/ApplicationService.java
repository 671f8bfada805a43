/*
 * Tracks the device's location through a bound LocationService, fetches nearby audio bulletins and
 * a banner over the network for each new position, and passes the bulletins to a bound
 * PlayerService. Response listeners replace the shared bulletin list and banner field, then notify
 * every registered Listener. Banner refreshes run from a Timer set to the banner's end date, or
 * one minute after a failed request. When the last listener is removed, the service goes to the
 * foreground with a Stop button and may schedule an automatic shutdown; adding a listener cancels
 * both. onCreate sets up the bindings and the preference listener, and onDestroy releases them.
 */
package com.welrovel.abcsdk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvovia.abcsdk.R;
import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.gcm.ABCGcmListenerService;
import com.welrovel.abcsdk.models.AudioReportModel;
import com.welrovel.abcsdk.models.AudioReportsModel;
import com.welrovel.abcsdk.models.BannerModel;
import com.welrovel.abcsdk.network.GetBannerRequest;
import com.welrovel.abcsdk.network.GetReportsRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ApplicationService extends BaseService<ApplicationService.Listener> implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * onStartCommand checks only the STOP action, so a START intent falls through to the branch
     * that goes to the foreground when no listeners are attached.
     */
    private final static String START_TRACKING_ACTION = "com.audiotraffic.sdk.START_TRACKING";
    private final static String STOP_TRACKING_ACTION = "com.audiotraffic.sdk.STOP_TRACKING";

    /**
     * The foreground notification and the one posted in onDestroy share this id, so the later one
     * replaces the earlier one.
     */
    private final static int FOREGROUND_NOTIFICATION_ID = 123456;

    private final ApplicationServiceBinder binder = new ApplicationServiceBinder();

    /**
     * One list instance is cleared and refilled in place, so getBulletins callers and
     * PlayerService.setPlaylist hold this same reference.
     */
    private final List<AudioReportModel> bulletins = new ArrayList<>();
    private BannerModel bannerModel;

    /**
     * Every place that schedules a refresh cancels this timer first, so at most one banner timer
     * is pending.
     */
    private Timer updateBannerTimer;

    /**
     * Holds the last position from LocationService and stays 0.0 until the first update;
     * requestReports and UpdateBannerTask read it.
     */
    private double currentLat;
    private double currentLon;

    private LocationService locationService;
    /**
     * Binding is asynchronous, so each use of the service references is guarded by these flags,
     * which become true only in onServiceConnected.
     */
    private boolean locationServiceBound;

    private PlayerService playerService;
    private boolean playerServiceBound;

    private final Handler shutdownHandler = new Handler();

    /**
     * removeListener posts this when the last listener leaves; stopForeground(true) also removes
     * the notification.
     */
    private final Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            stopForeground(true);
            stopSelf();
        }
    };

    /**
     * On failure the list is emptied so listeners see no stale bulletins; every listener gets
     * onNetworkError before onBulletinsChanged.
     */
    private final Response.ErrorListener bulletinsListErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            error.printStackTrace();
            bulletins.clear();
            for (final Listener listener : listeners) {
                listener.onNetworkError();
            }
            for (final Listener listener : listeners) {
                listener.onBulletinsChanged();
            }
        }
    };

    private final Response.ErrorListener bannerErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            error.printStackTrace();
            bannerModel = null;

            for (final Listener listener : listeners) {
                listener.onBannerChanged();
            }

            // The old timer is cancelled before it is replaced, and the retry is scheduled 60000
            // ms, one minute, from now.
            if (updateBannerTimer != null) {
                updateBannerTimer.cancel();
                updateBannerTimer.purge();
            }
            updateBannerTimer = new Timer("UpdateBannerTimer");
            updateBannerTimer.schedule(new UpdateBannerTask(), new Date(System.currentTimeMillis() + 60000));
        }
    };

    private final Response.Listener<AudioReportsModel> audioReportsModelListener = new Response.Listener<AudioReportsModel>() {
        @Override
        public void onResponse(AudioReportsModel response) {
            bulletins.clear();
            bulletins.addAll(response.bulletins);
            for (final Listener listener : listeners) {
                listener.onBulletinsChanged();
            }
            // If the player is not bound yet, playerServiceConnection passes the list over once
            // the player connects.
            if (playerServiceBound) {
                playerService.setPlaylist(bulletins);
            }
        }
    };

    private final Response.Listener<BannerModel> bannerModelListener = new Response.Listener<BannerModel>() {
        @Override
        public void onResponse(BannerModel response) {
            bannerModel = response;

            if (updateBannerTimer != null) {
                updateBannerTimer.cancel();
                updateBannerTimer.purge();
            }
            updateBannerTimer = new Timer("UpdateBannerTimer");
            // The next banner fetch happens at the banner's end date; java.util.Timer runs a task
            // at once when the given date has already passed.
            updateBannerTimer.schedule(new UpdateBannerTask(), bannerModel.endDate);

            for (final Listener listener : listeners) {
                listener.onBannerChanged();
            }
        }
    };

    public List<AudioReportModel> getBulletins() {
        return bulletins;
    }

    public BannerModel getBannerModel() {
        return bannerModel;
    }

    public boolean isLocationEnabled() {
        // Returns true while LocationService is still unbound, and asks the service only once it
        // is connected.
        return !locationServiceBound || locationService.isLocationEnabled();
    }

    private void requestReports() {
        // Sends the current coordinates, the device id and the radius from the preferences; the
        // result goes to audioReportsModelListener or bulletinsListErrorListener.
        executeRequest(new GetReportsRequest(ABCSDKManagerImpl.getInstance(getApplication()).getConfig().baseUrl,
                currentLat, currentLon, getUdid(), ABCPreferences.getReportsRadius(this),
                audioReportsModelListener, bulletinsListErrorListener));
    }

    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            locationService = ((LocationService.LocationServiceBinder) service).getService();
            // Listeners are told that location availability may have changed, because
            // isLocationEnabled now asks the connected service.
            locationService.addListener(locationListener);
            locationServiceBound = true;
            for (final Listener l : listeners) {
                l.onLocationEnabledChanged();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference and flag makes the guarded calls skip the service until it
            // reconnects.
            locationService = null;
            locationServiceBound = false;
        }
    };

    private final LocationService.Listener locationListener = new LocationService.Listener() {
        @Override
        public void onLocationChanged(double lat, double lng) {
            currentLat = lat;
            currentLon = lng;
            // Each update sends both a report request and a banner request; onBulletinsChanged
            // fires at once with the current list, before either response arrives.
            requestReports();
            executeRequest(new GetBannerRequest(ABCSDKManagerImpl.getInstance(getApplication()).getConfig().baseUrl,
                    currentLat, currentLon, bannerModelListener, bannerErrorListener));
            for (final Listener listener : listeners) {
                listener.onBulletinsChanged();
            }
        }

        @Override
        public void onBulletinsObtained(List<AudioReportModel> bulletins) {
            if (bulletins != null && bulletins.size() > 0) {
                // Discarded already notified bulletins
                for (int i = 0; i < bulletins.size(); i++) {
                    if (ABCPreferences.isBulletinNotified(ApplicationService.this, bulletins.get(i).id)) {
                        bulletins.remove(i);
                        i--;
                    }
                }
                if (bulletins.size() > 0) {
                    // The list is sorted with TIME_REVERSE_COMPARATOR before it becomes the
                    // player's pushed playlist.
                    Collections.sort(bulletins, AudioReportModel.TIME_REVERSE_COMPARATOR);
                    if (playerServiceBound) {
                        playerService.setLocalPushedPlaylist(bulletins);
                    }
                    // In the background, autoplay plays the pushed playlist, and otherwise a
                    // notification is posted for each bulletin. In the foreground, the list is
                    // played only when autoplay is on and the player is bound.
                    if (isApplicationInBackground()) {
                        if (ABCPreferences.isAutoplayEnabled(ApplicationService.this)) {
                            // Autoplay in background
                            if (playerServiceBound) {
                                playerService.playPushedPlaylist();
                            }
                        } else {
                            // Just create notifications
                            // Post them in reverse of the sorted order
                            for (int i = bulletins.size() - 1; i >= 0; i--) {
                                AudioReportModel bulletin = bulletins.get(i);
                                ABCGcmListenerService.generateNotification(getApplication(),
                                        bulletin.title, bulletin.id);
                                // Marking the id makes the filter above drop this bulletin from
                                // later batches; the autoplay paths do not mark ids.
                                ABCPreferences.addNotifiedBulletinId(ApplicationService.this, bulletin.id);
                            }
                        }
                    } else if (ABCPreferences.isAutoplayEnabled(ApplicationService.this) && playerServiceBound) {
                        playerService.playPushedPlaylist();
                    }
                }
            }
        }

        @Override
        public void onLocationEnabledChanged() {
            for (final Listener listener : listeners) {
                listener.onLocationEnabledChanged();
            }
        }
    };

    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            playerService = ((PlayerService.PlayerServiceBinder) service).getService();
            playerServiceBound = true;
            // Passes over any bulletins that arrived before the binding completed.
            playerService.setPlaylist(bulletins);
        }

        public void onServiceDisconnected(ComponentName className) {
            playerService = null;
            playerServiceBound = false;
        }
    };

    @Override
    public void addListener(final Listener listener) {
        super.addListener(listener);
        // A listener is attached, so the pending shutdown is cancelled and the foreground
        // notification removed. The location service is asked to recheck its enabled state, which
        // comes back through onLocationEnabledChanged.
        if (listeners.size() > 0) {
            shutdownHandler.removeCallbacks(shutdownRunnable);
            stopForeground(true);

            if (locationServiceBound) {
                locationService.checkLocationEnabledUpdated();
            }
        }
    }

    @Override
    public void removeListener(final Listener listener) {
        super.removeListener(listener);
        if (listeners.size() == 0) {
            // Converts minutes to milliseconds, so 5 becomes 300000 ms. A value of 0 or less skips
            // the shutdown, but the service still goes to the foreground.
            int autoshutdownMinutes = ABCPreferences.getAutoshutdownMinutes(this);
            if (autoshutdownMinutes > 0) {
                shutdownHandler.postDelayed(shutdownRunnable, autoshutdownMinutes * 60 * 1000);
            }
            startForeground();
        }
    }

    private void doBindLocationService() {
        bindService(new Intent(this, LocationService.class), locationServiceConnection, BIND_AUTO_CREATE);
    }

    private void doUnbindLocationService() {
        // The guard keeps the code from dereferencing locationService before it has connected.
        if (locationServiceBound) {
            locationService.removeListener(locationListener);
            unbindService(locationServiceConnection);
        }
    }

    private void doBindPlayerService() {
        bindService(new Intent(this, PlayerService.class), playerServiceConnection, BIND_AUTO_CREATE);
    }

    private void doUnbindPlayerService() {
        if (playerServiceBound) {
            unbindService(playerServiceConnection);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        doBindLocationService();
        doBindPlayerService();
        ABCPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // The bindings, preference listener and banner timer are released before the final
        // notification is posted.
        doUnbindLocationService();
        doUnbindPlayerService();
        ABCPreferences.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // The banner timer's thread would outlive the service and keep fetching banners.
        if (updateBannerTimer != null) {
            updateBannerTimer.cancel();
            updateBannerTimer.purge();
        }

        // The Start button sends this service a START intent; onStartCommand then goes to the
        // foreground because no listeners are attached yet.
        final Intent startTrackingIntent = new Intent(this, ApplicationService.class);
        startTrackingIntent.setAction(START_TRACKING_ACTION);
        final PendingIntent stopTrackingPendingIntent = PendingIntent.getService(this, 0, startTrackingIntent, 0);

        final RemoteViews remoteViews = new RemoteViews(getApplication().getPackageName(), R.layout.service_notification);
        remoteViews.setTextViewText(R.id.notification_btn, "Start");
        remoteViews.setOnClickPendingIntent(R.id.notification_btn, stopTrackingPendingIntent);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, getServiceNotification(remoteViews));
        super.onDestroy();
    }

    @Override
    public @Nullable
    IBinder onBind(final Intent intent) {
        // Every bind gets the same binder, which hands clients this service instance directly.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopForeground(false) leaves the notification visible until onDestroy replaces it with
        // the Start version; START_NOT_STICKY keeps the system from recreating the service after
        // it is killed.
        if (STOP_TRACKING_ACTION.equals(intent.getAction())) {
            stopForeground(false);
            stopSelf();
        } else if (listeners.size() == 0) {
            startForeground();
        }
        return START_NOT_STICKY;
    }

    private void startForeground() {
        final Intent stopTrackingIntent = new Intent(this, ApplicationService.class);
        stopTrackingIntent.setAction(STOP_TRACKING_ACTION);
        // Uses request code 0 like the Start intent in onDestroy; the two intents differ by
        // action, so they give distinct PendingIntents.
        final PendingIntent stopTrackingPendingIntent = PendingIntent.getService(this, 0, stopTrackingIntent, 0);

        final RemoteViews remoteViews = new RemoteViews(getApplication().getPackageName(), R.layout.service_notification);
        remoteViews.setTextViewText(R.id.notification_btn, "Stop");
        remoteViews.setOnClickPendingIntent(R.id.notification_btn, stopTrackingPendingIntent);

        startForeground(FOREGROUND_NOTIFICATION_ID, getServiceNotification(remoteViews));
    }

    private Notification getServiceNotification(RemoteViews content) {
        // Tapping the notification opens the notificationReceiverClass from the configuration,
        // with flags that clear its task.
        Intent notificationIntent = new Intent(this, ABCSDKManagerImpl.getInstance(getApplication()).getConfig().notificationReceiverClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true)
                .setContent(content)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis()).build();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "reportRadius" key triggers a new report request, using the new radius at the
        // last known coordinates.
        if ("reportRadius".equals(key)) {
            requestReports();
        }
    }

    /**
     * Bound clients call getService to reach the outer service directly.
     */
    public class ApplicationServiceBinder extends Binder {
        public ApplicationService getService() {
            return ApplicationService.this;
        }
    }

    /**
     * Called from the network response listeners and the location callbacks above.
     */
    public interface Listener {
        void onBulletinsChanged();
        void onBannerChanged();
        void onNetworkError();
        void onLocationEnabledChanged();
    }

    private class UpdateBannerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread; both banner listeners schedule a new task, so the
            // refreshes keep repeating while the service lives.
            executeRequest(new GetBannerRequest(ABCSDKManagerImpl.getInstance(getApplication()).getConfig().baseUrl,
                    currentLat, currentLon, bannerModelListener, bannerErrorListener));
        }
    }
}
