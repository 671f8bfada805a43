/*
 * Stand-in for the Android host: under Robolectric it does the launcher's, the user's and the
 * device's part and no more. It launches the splash against the sponsor API stand-in, grants
 * location, gives a location fix (system properties lat and lon), gives the media player the
 * sounds' durations, runs the main looper for a bounded time and prints what the screens show.
 * Run by start.sh as: mvn test -Dtest=StartApp
 */
package com.renvovia.miami.audiotraffic2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welrovel.abcsdk.services.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent registration = shadowOf(app).getNextStartedService();
        if (registration != null) {
            Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        }
        TextView sponsor = (TextView) splash.findViewById(R.id.splash_brought_label);
        String label = sponsor.getText().toString();
        waitFor(() -> !label.equals(sponsor.getText().toString()));
        System.out.println("SPLASH: " + sponsor.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("SPLASH starts: " + shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        createServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(Double.parseDouble(System.getProperty("lat", "25.7743")), Double.parseDouble(System.getProperty("lon", "-80.1937")));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.bulletins);
        waitFor(() -> count("get_reports") > 0);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (list.getAdapter().getItemCount() == 0) {
            System.out.println("BULLETINS: none listed near the point");
            return;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
            list.getAdapter().onBindViewHolder(holder, i);
            System.out.println("BULLETIN: " + text(holder, R.id.bulletin_title) + " | " + text(holder, R.id.bulletin_date));
        }
        for (String file : new String[]{"ad1", "ad2", "bulletin1", "bulletin2", "bulletin3", "bulletin4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseFilesUrl() + file + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(file.startsWith("ad") ? 500 : 1000, 0));
        }
        main.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("PLAYING: " + ((TextView) main.findViewById(R.id.report_title)).getText());
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("TRACKED: " + server.counts);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("NOTIFICATION: " + notification.extras.get(Notification.EXTRA_TEXT));
        }
    }

    private static CharSequence text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText();
    }
}
