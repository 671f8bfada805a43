/*
 * Checks the splash screen's startup sequence. On first launch the splash points the SDK at the
 * test server and starts RegistrationIntentService. It then shows the sponsor line, and within
 * three virtual seconds it starts MainActivity and finishes. The second test stops the splash
 * during that delay. It expects the start to wait until the splash resumes, the sponsor to be
 * fetched again on return, and no second start afterwards. The main looper is advanced by hand
 * with idleFor, so the delays pass without real waiting.
 */
package com.renvovia.miami.audiotraffic2;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.services.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

    @Test
    public void registersOnceShowsSponsorThenStartsMain() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The stored base URL must include the test server's port, so the SDK's requests in this
        // test reach that server.
        assertEquals(server.getPort() > 0, ABCPreferences.getBaseUrl(app).contains(":" + server.getPort()));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the started service, so the registration is run here by hand.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        waitFor(() -> ABCPreferences.isAppRegistered(app) && !server.devices.isEmpty());

        TextView sponsor = (TextView) splash.findViewById(R.id.splash_brought_label);
        waitFor(() -> "Brought to you by Sample Sponsor".equals(sponsor.getText().toString()));
        // Before the logo delay has passed, no activity has been started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A later registration, as on a token refresh, no longer reaches the finished splash.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        // The next launch is already registered: no second registration.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        // Each launch fetches the sponsor once. The sleep and the idle give any extra request time
        // to arrive and its callbacks time to run, so a third fetch would show up before the exact
        // count of 2 is checked.
        waitFor(() -> count("get_sponsor") >= 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("get_sponsor"));
        assertEquals(2, count("register_device"));
    }

    @Test
    public void leavingDuringTheLogoDelayStartsMainOnlyAfterReturning() throws Exception {
        // Marking the app registered skips the registration service, so only the delay and the
        // lifecycle matter here.
        ABCPreferences.setAppRegistered(app, true);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        TextView sponsor = (TextView) splash.findViewById(R.id.splash_brought_label);
        waitFor(() -> sponsor.getVisibility() == View.VISIBLE);
        // Stopping during the delay: three virtual seconds later, MainActivity must still not have
        // started.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());

        controller.restart().resume();
        // peek leaves the intent in place, so the assertion below can take it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(2, count("get_sponsor"));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Three more seconds must bring no second start, so the delay from the first visit left no
        // start pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
