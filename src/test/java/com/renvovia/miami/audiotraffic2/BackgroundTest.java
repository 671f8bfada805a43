/*
 * Checks what the SDK does while the app is out of sight: bulletins in range are notified once
 * each or, with autoplay on, played and reported. Leaving the main screen puts tracking in the
 * foreground with a Stop button and an automatic shutdown, and shows a Start button once tracking
 * is stopped.
 */
package com.renvovia.miami.audiotraffic2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestBase {

    @Test
    public void newBulletinsInRangeNotifyOnceOrAutoplayInBackground() throws Exception {
        // Lists this process as cached, not foreground, so the background check finds it by pid
        // and reports the app as out of sight.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        createServices();
        ABCPreferences.setAutoplayEnabled(app, false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        fix(25.7743, -80.1937);
        // The first fix has three bulletins in range, one notification each.
        waitFor(() -> shadowOf(notifications).size() == 3);
        assertEquals("I-95 northbound at Golden Glades", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        notifications.cancelAll();
        fix(25.7750, -80.1900);
        // After the second fix and its lookups, another second of idling lets any late
        // notification appear; none does, as those bulletins were already notified.
        waitFor(() -> count("get_reports") >= 4);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(notifications).size());

        ABCPreferences.setAutoplayEnabled(app, true);
        // A one-second duration lets the player run the bulletin to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseFilesUrl() + "bulletin4.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        fix(25.47, -80.48);
        // The far fix reaches bulletin 4, which autoplay plays and reports as listened instead of
        // notifying.
        waitFor(() -> count("report_listened_increment") == 1);
        assertEquals("4", server.requests.stream().filter(r -> "report_listened_increment".equals(r.get("action"))).findFirst().get().get("report_id"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void leavingMainScreenTracksInForegroundWithStopAndStartAndShutsDown() throws Exception {
        createServices();
        ABCPreferences.setAutoshutdownMinutes(app, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Stopping the main screen puts the service in the foreground with a notification whose
        // button reads Stop.
        main.pause().stop();
        Notification foreground = shadowOf(applicationService).getLastForegroundNotification();
        assertEquals("Stop", button(foreground).getText().toString());
        // Sixty-one seconds passes the one-minute shutdown set above.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(applicationService).isStoppedBySelf());

        // Cleared so that the next started service is the one the click sends.
        shadowOf(app).clearStartedServices();
        button(foreground).performClick();
        assertEquals("com.audiotraffic.sdk.STOP_TRACKING", shadowOf(app).getNextStartedService().getAction());
        // Destroying the service posts notification 123456, whose button starts tracking again.
        applicationService.onDestroy();
        Notification stopped = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123456);
        button(stopped).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.audiotraffic.sdk.START_TRACKING", start.getAction());

        ABCSDKManagerImpl manager = ABCSDKManagerImpl.getInstance(app);
        manager.startTracking();
        waitFor(manager::isTracking);
        manager.stopTracking();
        assertFalse(manager.isTracking());
    }

    /**
     * Inflates the notification's remote views to reach and click its button.
     */
    private TextView button(Notification notification) {
        View view = notification.contentView.apply(app, null);
        return (TextView) view.findViewById(R.id.notification_btn);
    }
}
