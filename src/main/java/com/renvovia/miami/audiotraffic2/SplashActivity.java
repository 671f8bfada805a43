/*
 * Splash screen that configures the sponsor SDK, makes sure the device is registered with it,
 * shows the sponsor logo it returns and then hands over to MainActivity. onCreate saves the config
 * before onStart uses the manager. onStart registers the device first when needed, and only if
 * Google Play Services is available; it then requests the logo from the registration callback, or
 * right away if the device is already registered. Both logo outcomes end in the same step: ask for
 * location permission if it is missing, then start MainActivity either at once or from
 * onRequestPermissionsResult after the user answers.
 */
package com.renvovia.miami.audiotraffic2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.welrovel.abcsdk.ABCSDKConfig;
import com.welrovel.abcsdk.ABCSDKManager;
import com.welrovel.abcsdk.models.SponsorLogoModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * The two request codes differ, so permission results and the Play Services recovery result
     * can be told apart in the callbacks below.
     */
    static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    private ABCSDKManager abcsdkManager;

    private NetworkImageView sponsorLogoImageView;
    private TextView broughtToYouTextView;
    /** Holds the delayed hand-over to MainActivity, so that onStop can cancel it. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        // Shared manager instance; only the Application passed on its first creation is kept.
        abcsdkManager = ABCSDKManager.Factory.getManager(getApplication());

        ABCSDKConfig config = new ABCSDKConfig();
        // The system property "abc.baseUrl" points the app at another server, e.g. the stand-in.
        config.baseUrl = System.getProperty("abc.baseUrl", "http://api.sponsor-service.example/index.php");
        config.minCheckingDistance = 100;
        config.gcmSenderId = "YOUR_GCM_SENDER_ID";
        config.notificationReceiverClass = MainActivity.class;

        // setConfig writes these values to preferences as well as keeping them, and it runs here
        // so the manager is configured before onStart uses it.
        abcsdkManager.setConfig(config);

        sponsorLogoImageView = (NetworkImageView) findViewById(R.id.splash_sponsor_banner);
        broughtToYouTextView = (TextView) findViewById(R.id.splash_brought_label);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // When Play Services is unavailable, neither registration nor the logo request happens,
        // and the user is left with the recovery dialog or a finishing activity.
        if (!abcsdkManager.isRegistered()) {
            if (checkPlayServices()) {
                // registerDevice reports back only when registration completes, so the logo is
                // requested from inside the callback.
                abcsdkManager.registerDevice(new ABCSDKManager.RegisterListener() {
                    @Override
                    public void onRegistered() {
                        abcsdkManager.requestSponsorLogo(sponsorLogoListener);
                    }
                });
            }
        } else {
            abcsdkManager.requestSponsorLogo(sponsorLogoListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving during the logo delay cancels the hand-over; onStart asks for the logo again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Created with the activity, before onCreate, but it touches the views only when a callback
     * arrives, after they have been looked up.
     */
    private final ABCSDKManager.SponsorLogoListener sponsorLogoListener =
            new ABCSDKManager.SponsorLogoListener() {
                @Override
                public void onSponsorLogoReceived(SponsorLogoModel sponsorLogoModel) {
                    sponsorLogoImageView.setImageUrl(sponsorLogoModel.imageUrl, abcsdkManager.getImageLoader());
                    sponsorLogoImageView.setVisibility(View.VISIBLE);
                    broughtToYouTextView.setText(sponsorLogoModel.sponsorText);
                    broughtToYouTextView.setVisibility(View.VISIBLE);

                    // Keeps the logo on screen for 3000 ms (3 seconds) before moving on; the error
                    // path skips this delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A true result means the permission dialog was shown, so navigation
                            // is left to onRequestPermissionsResult instead of happening here.
                            if (!abcsdkManager.requestLocationPermissionIfNeed(SplashActivity.this, REQUEST_CODE_LOCATION_PERMISSION)) {
                                MainActivity.start(SplashActivity.this);
                                finish();
                            }
                        }
                    }, 3000);
                }

                @Override
                public void onError() {
                    if (!abcsdkManager.requestLocationPermissionIfNeed(SplashActivity.this, REQUEST_CODE_LOCATION_PERMISSION)) {
                        MainActivity.start(SplashActivity.this);
                        finish();
                    }
                }
            };


    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        // Returns true only when Play Services reports SUCCESS. A recoverable error shows the Play
        // dialog and an unrecoverable one shows a toast and finishes; both return false.
        boolean result = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            result = false;
        }
        return result;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param errorCode can be one of {@link com.google.android.gms.common.ConnectionResult#SERVICE_MISSING},
     *                  {@link com.google.android.gms.common.ConnectionResult#SERVICE_UPDATING},
     *                  {@link com.google.android.gms.common.ConnectionResult#SERVICE_VERSION_UPDATE_REQUIRED} or
     *                  {@link com.google.android.gms.common.ConnectionResult#SERVICE_INVALID}.
     */
    void showErrorDialog(int errorCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
        dialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                // Only a cancelled recovery closes the splash; any other result leaves the
                // activity as it is.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // MainActivity starts whether or not the permissions were granted, because
            // grantResults is not inspected.
            MainActivity.start(this);
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
