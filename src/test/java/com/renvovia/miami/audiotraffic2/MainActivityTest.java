/*
 * Drives the main screen against the server: the reports listed for a fix and their two orders,
 * and the list giving way to a message when no location provider is on. It also covers the sponsor
 * banner and its link, and checks that bindings are released when the screen stops early.
 */
package com.renvovia.miami.audiotraffic2;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welrovel.abcsdk.services.ApplicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void fixListsBulletinsInRadiusByTimeThenDistance() throws Exception {
        createServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(25.7743, -80.1937);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.bulletins);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The default radius of ten miles is what the first report request carries.
        assertEquals("10", server.requests.stream().filter(r -> "get_reports".equals(r.get("action")) && r.containsKey("radius"))
                .findFirst().get().get("radius"));
        // By time, Dadeland comes first and Golden Glades last; by distance, SR-836 leads and
        // Dadeland drops to last.
        assertEquals("US-1 southbound at Dadeland", title(list, 0));
        assertEquals("I-95 northbound at Golden Glades", title(list, 2));
        main.findViewById(R.id.list_by_distance_radio).performClick();
        assertEquals("US-1 southbound at Dadeland", title(list, 2));
        assertEquals("SR-836 eastbound at NW 57th Ave", title(list, 0));
        assertEquals(View.VISIBLE, list.getVisibility());

        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With both GPS and network providers off, the screen shows the no-location message and
        // hides the list.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        waitFor(() -> main.findViewById(R.id.no_location_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void bannerShownAndTapOpensItsLink() throws Exception {
        createServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(25.7743, -80.1937);
        View banner = main.findViewById(R.id.banner_image);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        // The tap starts a view intent for the banner's link.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://sponsor.example/offer", opened.getDataString());

        // The timer set for the next banner ends with the service.
        applicationService.onDestroy();
        Field timer = ApplicationService.class.getDeclaredField("updateBannerTimer");
        timer.setAccessible(true);
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which is how
        // the test sees that the service ended it.
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(applicationService)).schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void leavingBeforeServicesConnectReleasesTheirBindings() throws Exception {
        createServices();
        // Counts the bindings left after the services are created, so only those the screen adds
        // are compared.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        controller.stop();
        // Stopping right after start must drop every connection the screen opened, even before any
        // of them has connected.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    private static String title(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a holder itself, so any position can be read whether or not the list
        // has laid out that row.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.bulletin_title)).getText().toString();
    }
}
