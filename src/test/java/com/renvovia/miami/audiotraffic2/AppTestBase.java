package com.renvovia.miami.audiotraffic2;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.services.ApplicationService;
import com.welrovel.abcsdk.services.LocationService;
import com.welrovel.abcsdk.services.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import sponsorapi.SponsorApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the sponsor API stand-in on a free port and points the app at it. */
public abstract class AppTestBase {

    protected SponsorApiServer server;
    protected Application app;
    protected ApplicationService applicationService;

    @Before
    public void startServer() throws Exception {
        server = SponsorApiServer.start(0, Paths.get("stubs/sponsor-api/sponsorapi/sample-data.properties"));
        System.setProperty("abc.baseUrl", "http://localhost:" + server.getPort() + "/index.php");
        // The SDK keeps its manager in a static field; each test gets a fresh one for its own app.
        Field instance = ABCSDKManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock going with real time, until the condition holds, as answers arrive from the network threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Configures the SDK through the splash, creates its services and hands their binders to whoever binds them, as the system does. */
    protected void createServices() {
        // The splash's onCreate saves the SDK config, as each launch does.
        Robolectric.buildActivity(SplashActivity.class).create();
        Service location = Robolectric.buildService(LocationService.class).create().get();
        Service player = Robolectric.buildService(PlayerService.class).create().get();
        bind(LocationService.class, location.onBind(null));
        bind(PlayerService.class, player.onBind(null));
        applicationService = Robolectric.buildService(ApplicationService.class).create().get();
        bind(ApplicationService.class, applicationService.onBind(null));
    }

    private void bind(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** A location fix from the GPS provider. */
    protected void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected long count(String action) {
        return server.requests.stream().filter(r -> action.equals(r.get("action"))).count();
    }
}
