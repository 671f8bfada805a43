/*
 * Plays the listed bulletins through the player controls and checks the title and button label. It
 * then checks that a full bulletin plays between two ads and that each one is reported to the
 * server in order.
 */
package com.renvovia.miami.audiotraffic2;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.welrovel.abcsdk.ABCPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {

    @Test
    public void playPauseNextPreviousPlayAdsAroundBulletinAndTrackThem() throws Exception {
        createServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(25.7743, -80.1937);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.bulletins);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        for (String file : new String[]{"ad1", "ad2", "bulletin1", "bulletin2", "bulletin3"}) {
            // Ads last half a second and bulletins one second, so advancing the looper carries
            // playback through to completion.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseFilesUrl() + file + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(file.startsWith("ad") ? 500 : 1000, 0));
        }
        TextView title = (TextView) main.findViewById(R.id.report_title);
        Button play = (Button) main.findViewById(R.id.play);

        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("US-1 southbound at Dadeland", title.getText().toString());
        // The button label follows the state: Pause while playing, Play once paused.
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Play", play.getText().toString());
        main.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SR-836 eastbound at NW 57th Ave", title.getText().toString());
        main.findViewById(R.id.previous).performClick();
        // From the second bulletin, two presses of previous end on Golden Glades, report 1.
        main.findViewById(R.id.previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("I-95 northbound at Golden Glades", title.getText().toString());

        // Report 1: start ad 1, the bulletin, end ad 2, each reported as it ends.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return count("audio_ad_increment") == 2;
        });
        // Each tracking request becomes action:ad id:report id, with the ad id left empty for a
        // listen.
        List<String> tracked = server.requests.stream()
                .filter(r -> r.get("action").endsWith("_increment"))
                .map(r -> r.get("action") + ":" + r.getOrDefault("audio_ad_id", "") + ":" + r.get("report_id"))
                .collect(Collectors.toList());
        assertEquals(List.of("audio_ad_increment:1:1", "report_listened_increment::1", "audio_ad_increment:2:1"), tracked);
        // Hearing the bulletin out marks report 1 as played in the preferences.
        assertTrue(ABCPreferences.isBulletinPlayed(app, 1));
        // After the end ad the player stops and the button reads Play again.
        assertEquals("Play", play.getText().toString());
    }
}
