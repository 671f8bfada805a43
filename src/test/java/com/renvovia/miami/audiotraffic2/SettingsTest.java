/*
 * Drives the main screen's settings drawer end to end. After a location fix has produced a first
 * reports request, the test opens the drawer, moves the radius slider and flips the autoplay, push
 * and location switches. After each change it checks that ABCPreferences holds the new value. For
 * radius it also checks that a new request reached the server, and for location that the
 * LocationManager was released.
 */
package com.renvovia.miami.audiotraffic2;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.SeekBar;

import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.fragments.NavigationDrawerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsOpenInDrawerAndChangesAreStoredAndApplied() throws Exception {
        createServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(25.7743, -80.1937);
        // The first get_reports request shows the screen is live, so the later request with radius
        // 20 is a separate one caused by the slider.
        waitFor(() -> count("get_reports") > 0);

        main.findViewById(R.id.btn_settings).performClick();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames, so the drawer's slide is stepped here as each frame's draw would.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        SeekBar radius = (SeekBar) main.findViewById(R.id.settings_radius_seek_bar);
        radius.setProgress(15);
        ((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).onStopTrackingTouch(radius);
        waitFor(() -> server.requests.stream().anyMatch(r -> "get_reports".equals(r.get("action")) && "20".equals(r.get("radius"))));
        assertEquals(20, ABCPreferences.getReportsRadius(app));

        // The starting values are read first because the test only checks that each click flips
        // them, whatever their defaults are.
        boolean autoplay = ABCPreferences.isAutoplayEnabled(app);
        main.findViewById(R.id.settings_autoplay_switch).performClick();
        assertEquals(!autoplay, ABCPreferences.isAutoplayEnabled(app));
        boolean push = ABCPreferences.isPushNotificationEnabled(app);
        main.findViewById(R.id.settings_push_switch).performClick();
        assertEquals(!push, ABCPreferences.isPushNotificationEnabled(app));

        assertTrue(ABCPreferences.isLocationEnabled(app));
        main.findViewById(R.id.settings_location_switch).performClick();
        assertFalse(ABCPreferences.isLocationEnabled(app));
        // Turning location off must also remove every location listener, not just change the
        // stored flag.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }
}
