/*
 * Backs a settings panel: it loads stored preferences into switches and seek bars, writes each
 * change back through ABCPreferences, and shows status badges for push notifications and location.
 * Between onStart and onStop it binds ApplicationService, whose isLocationEnabled and listener
 * decide whether the location switch or a DISABLED badge is shown. Turning location on may start a
 * permission request, in which case the preference is saved only in onRequestPermissionsResult
 * once a permission is granted, and the switch is reverted otherwise. All controls share one touch
 * listener that keeps parent views from taking over their drags.
 */
package com.welrovel.abcsdk.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvovia.abcsdk.R;
import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.NotificationManagerUtils;
import com.welrovel.abcsdk.services.ApplicationService;

public class NavigationDrawerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Passed with the location permission request and matched in onRequestPermissionsResult to
     * tell its result apart from others, which go to super.
     */
    private static final int REQUEST_CODE_LOCATION_ACCESS = 2;

    /**
     * Shared by every switch and seek bar here. On ACTION_DOWN it asks the parent not to intercept
     * the gesture, so a scrolling or sliding container cannot take over while the user drags a
     * control. ACTION_UP lifts that request again.
     */
    private final View.OnTouchListener blockInterceptionOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // Returning true stops the framework from calling onTouchEvent itself, so it is called
            // here once to keep the normal toggle and drag behaviour.
            v.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Only location changes matter here, so the bulletin, banner and network-error callbacks are
     * left empty.
     */
    private final ApplicationService.Listener applicationListener = new ApplicationService.Listener() {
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
            updateLocationEnabled();
        }
    };

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     * updateLocationEnabled treats null as location enabled.
     */
    protected ApplicationService applicationService;
    private boolean applicationServiceBound;

    private TextView pushEnabledTextView;
    private TextView locationEnabledTextView;
    private TextView radiusMilesTextView;
    private SwitchCompat locationSwitch;

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a themed copy of the inflater applies the AppTheme_Settings style to this
        // layout without changing the activity's theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Settings));

        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        radiusMilesTextView = (TextView) view.findViewById(R.id.current_report_radius);
        int currentMiles = ABCPreferences.getReportsRadius(getContext());
        // Example: a stored radius of 10 gives "10 miles", and 1 gives "1 mile".
        radiusMilesTextView.setText(currentMiles + " mile" + (currentMiles == 1 ? "" : "s"));
        pushEnabledTextView = (TextView) view.findViewById(R.id.push_notifications_disabled);
        locationEnabledTextView = (TextView) view.findViewById(R.id.location_settings_disabled);
        final TextView autoplayHint = (TextView) view.findViewById(R.id.setting_autoplay_hint);
        autoplayHint.setText(Html.fromHtml(getString(R.string.settings_autoplay_hint)));

        locationSwitch = (SwitchCompat) view.findViewById(R.id.settings_location_switch);
        // Each control gets its stored value before its listener is attached, so setting the
        // initial state does not call back into this class and write the value again.
        locationSwitch.setChecked(ABCPreferences.isLocationEnabled(getContext()));
        locationSwitch.setOnTouchListener(blockInterceptionOnTouchListener);
        locationSwitch.setOnCheckedChangeListener(this);

        // A stored radius of 20 miles starts the bar at progress 15, and onStopTrackingTouch adds
        // the 5 back when saving.
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.settings_radius_seek_bar);
        // The radius seek bar's progress is offset by 5 miles
        seekBar.setProgress(ABCPreferences.getReportsRadius(getActivity()) - 5);
        seekBar.setOnTouchListener(blockInterceptionOnTouchListener);
        seekBar.setOnSeekBarChangeListener(this);

        final SwitchCompat autoplaySwitch = (SwitchCompat) view.findViewById(R.id.settings_autoplay_switch);
        autoplaySwitch.setChecked(ABCPreferences.isAutoplayEnabled(getActivity()));
        autoplaySwitch.setOnTouchListener(blockInterceptionOnTouchListener);
        autoplaySwitch.setOnCheckedChangeListener(this);


        final SwitchCompat pushSwitch = (SwitchCompat) view.findViewById(R.id.settings_push_switch);
        pushSwitch.setChecked(ABCPreferences.isPushNotificationEnabled(getActivity()));
        pushSwitch.setOnTouchListener(blockInterceptionOnTouchListener);
        pushSwitch.setOnCheckedChangeListener(this);

        final SeekBar shutdownSeekBar = (SeekBar) view.findViewById(R.id.settings_shutdown_seek_bar);
        // Unlike the radius bar, this bar's progress is the stored minute count with no offset.
        shutdownSeekBar.setProgress(ABCPreferences.getAutoshutdownMinutes(getActivity()));
        shutdownSeekBar.setOnTouchListener(blockInterceptionOnTouchListener);
        shutdownSeekBar.setOnSeekBarChangeListener(this);

        final TextView shutDownHint = (TextView) view.findViewById(R.id.setting_shutdown_hint);
        shutDownHint.setText(Html.fromHtml(getString(R.string.turn_off_hint)));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unbind in onStop, so the service is bound only while the fragment is
        // started. BIND_AUTO_CREATE creates the service if it is not running.
        doBindApplicationService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume, so the badge follows the notification state each time the
        // fragment returns, independent of the in-app push switch.
        if (NotificationManagerUtils.isNotificationEnabled(getActivity())) {
            pushEnabledTextView.setText("ENABLED");
            pushEnabledTextView.setTextColor(fetchAccentColor());
            pushEnabledTextView.setBackgroundResource(R.drawable.bg_rectangle_enabled);
        } else {
            pushEnabledTextView.setText("DISABLED");
            pushEnabledTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.bulletin_default));
            pushEnabledTextView.setBackgroundResource(R.drawable.bg_rectangle_disabled);
        }

        // Before the service connects this shows the switch, since a null service counts as
        // enabled.
        updateLocationEnabled();
    }

    @Override
    public void onStop() {
        super.onStop();

        doUnbindApplicationService();
    }

    /**
     * Reads colorAccent from the activity through a one-entry attribute array. getColor falls back
     * to 0 if no value is found, and the array is recycled before returning.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();

        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, new int[]{
                R.attr.colorAccent
        });
        int color = a.getColor(0, 0);
        a.recycle();

        return color;
    }

    private void doBindApplicationService() {
        getActivity().bindService(new Intent(getActivity(), ApplicationService.class), applicationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindApplicationService() {
        // The listener is removed only after onServiceConnected has run. The binding made in
        // onStart is always released, which also drops a connection that has not arrived yet or
        // has been lost.
        if (applicationServiceBound) {
            applicationService.removeListener(applicationListener);
        }
        getActivity().unbindService(applicationServiceConnection);
    }

    private ServiceConnection applicationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be an ApplicationServiceBinder, or this cast throws.
            applicationService = ((ApplicationService.ApplicationServiceBinder) service).getService();
            applicationServiceBound = true;

            // The UI is first synced with the current state, and the listener then keeps it in
            // step with later location changes.
            updateLocationEnabled();

            applicationService.addListener(applicationListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes updateLocationEnabled fall back to showing the switch.
            // The cleared flag also keeps doUnbindApplicationService from removing the listener.
            applicationService = null;
            applicationServiceBound = false;
        }
    };

    private void updateLocationEnabled() {
        // Shows the switch when location is enabled or the service is not yet known. Otherwise the
        // switch is replaced by a DISABLED badge styled like the push badge's disabled state.
        if (applicationService == null || applicationService.isLocationEnabled()) {
            locationSwitch.setVisibility(View.VISIBLE);
            locationEnabledTextView.setVisibility(View.GONE);
        } else {
            locationSwitch.setVisibility(View.GONE);
            locationEnabledTextView.setVisibility(View.VISIBLE);
            locationEnabledTextView.setText("DISABLED");
            locationEnabledTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.bulletin_default));
            locationEnabledTextView.setBackgroundResource(R.drawable.bg_rectangle_disabled);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches on the view id because one listener serves all three switches.
        final int viewId = buttonView.getId();
        if (viewId == R.id.settings_autoplay_switch) {
            ABCPreferences.setAutoplayEnabled(getActivity(), isChecked);
        } else if (viewId == R.id.settings_push_switch) {
            ABCPreferences.setPushNotificationEnabled(getActivity(), isChecked);
        } else if (viewId == R.id.settings_location_switch) {
            if (isChecked) {
                // When this returns true, the preference is left unsaved here and only
                // onRequestPermissionsResult can set it. When it returns false, the value is saved
                // at once.
                boolean needPermissionRequest = ABCSDKManagerImpl.getInstance(getActivity().getApplication()).requestLocationPermissionIfNeed(this, REQUEST_CODE_LOCATION_ACCESS);
                if (!needPermissionRequest) {
                    ABCPreferences.setLocationEnabled(getContext(), isChecked);
                }
            } else {
                // Turning location off needs no permission, so it is saved straight away.
                ABCPreferences.setLocationEnabled(getContext(), isChecked);
            }
        }
    }

    /**
     * Nothing is saved while dragging. Both bars are persisted only when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        final int viewId = seekBar.getId();
        if (viewId == R.id.settings_radius_seek_bar) {
            // Example: progress 0 saves and shows 5 miles, and progress 15 saves 20.
            int miles = seekBar.getProgress() + 5;
            ABCPreferences.setReportsRadius(getActivity(), miles);
            radiusMilesTextView.setText(miles + " mile" + (miles == 1 ? "" : "s"));
        } else if (viewId == R.id.settings_shutdown_seek_bar) {
            // Minutes are saved exactly as the bar's progress.
            ABCPreferences.setAutoshutdownMinutes(getActivity(), seekBar.getProgress());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CODE_LOCATION_ACCESS) {
            boolean permissionGranted = false;
            // Any single granted entry counts as success. An empty grantResults counts as denied.
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    break;
                }
            }

            if (permissionGranted) {
                ABCPreferences.setLocationEnabled(getContext(), true);
            } else {
                // The listener is detached while the switch is unchecked, so the revert does not
                // run onCheckedChanged and write the preference. The stored value was never set to
                // true on this path.
                locationSwitch.setOnCheckedChangeListener(null);
                locationSwitch.setChecked(false);
                locationSwitch.setOnCheckedChangeListener(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
