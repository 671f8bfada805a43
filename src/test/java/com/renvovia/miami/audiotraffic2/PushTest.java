/*
 * Exercises the push path under Robolectric. A GCM delivery is handed to the SDK's listener
 * service and the posted notification is read back. Its content intent then launches the main
 * screen, which must fetch and show the bulletin that the push named. The second test drives a
 * token refresh into exactly one registration, then stops the server so that the next location fix
 * ends in a network-error dialog. Both tests call createServices first and use the inherited app,
 * server, fix, waitFor and count.
 */
package com.renvovia.miami.audiotraffic2;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.gcm.ABCGcmListenerService;
import com.welrovel.abcsdk.gcm.ABCInstanceIDListenerService;
import com.welrovel.abcsdk.services.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    @Test
    public void pushPostsNotificationThatOpensMainScreenAndPlaysItsBulletin() throws Exception {
        createServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pushes are turned off first, so the delivery below must post nothing while the setting
        // is off.
        ABCPreferences.setPushNotificationEnabled(app, false);
        push("Ignored", "3");
        assertEquals(0, shadowOf(notifications).size());
        ABCPreferences.setPushNotificationEnabled(app, true);
        push("Disabled truck near Homestead", "4");
        // The notification is looked up under 4, the bulletin id sent in the push, so the bulletin
        // id is expected to be used as the notification id.
        Notification notification = shadowOf(notifications).getNotification(4);
        assertEquals("Disabled truck near Homestead", notification.extras.getString(Notification.EXTRA_TEXT));

        // Report 4 is out of range and not listed, so the main screen fetches it by id to play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseFilesUrl() + "bulletin4.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The saved intent is what the notification's PendingIntent would fire, so launching
        // MainActivity with it plays the user's tap.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        TextView title = (TextView) main.findViewById(R.id.report_title);
        // The expected title is the server's title for report 4, not the push text, so seeing it
        // proves the report was fetched and loaded.
        waitFor(() -> "Turnpike near Homestead".equals(title.getText().toString()));
        assertEquals("4", server.requests.stream().filter(r -> "get_report".equals(r.get("action"))).findFirst().get().get("id"));
    }

    @Test
    public void tokenRefreshRegistersAgainAndFailingRequestShowsNetworkError() throws Exception {
        createServices();
        // Services already recorded as started are cleared, so getNextStartedService below can
        // only return what the token refresh starts.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(ABCInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric only records started services and does not run them, so the registration is
        // run here by hand.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        waitFor(() -> ABCPreferences.isAppRegistered(app));
        assertEquals(1, count("register_device"));

        // With the server stopped, the requests that the fix triggers fail, and the main screen is
        // expected to report this in a dialog titled Network error.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        fix(25.7743, -80.1937);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network error", shadowOf(dialog).getTitle().toString());
    }

    /**
     * Sends the message and the bulletin_id as string extras, the way push data arrives, and runs
     * the listener service's start synchronously.
     */
    private void push(String message, String bulletinId) {
        Intent delivery = new Intent(app, ABCGcmListenerService.class).putExtra("message", message).putExtra("bulletin_id", bulletinId);
        Robolectric.buildService(ABCGcmListenerService.class, delivery).create().startCommand(0, 1);
    }
}
