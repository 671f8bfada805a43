/*
 * Pins two SDK rules. The first is the shared date-time format's exact output for a fixed local
 * time. The second is that played and notified bulletin ids are kept as separate sets in
 * preferences: adding an id twice is harmless, and adding another id keeps the earlier ones.
 */
package com.welrovel.abcsdk;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void dateTimeFormatShowsMonthNameAndTwelveHourTime() {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
        // clear() zeroes the seconds and milliseconds, so only the fields set below shape the
        // output.
        calendar.clear();
        // Month 11 is December, because Calendar months count from 0. 13:07 must print as 1:07PM,
        // with no space before PM.
        calendar.set(2026, 11, 5, 13, 7);
        assertEquals("December 5, 2026 1:07PM", ABCFormatters.DATE_TIME_FORMAT.format(calendar.getTime()));
    }

    @Test
    public void playedAndNotifiedIdsAreSeparateLastingSets() {
        Context context = RuntimeEnvironment.getApplication();
        ABCPreferences.addPlayedBulletinId(context, 7);
        ABCPreferences.addPlayedBulletinId(context, 7);
        ABCPreferences.addNotifiedBulletinId(context, 8);
        assertTrue(ABCPreferences.isBulletinPlayed(context, 7));
        assertFalse(ABCPreferences.isBulletinPlayed(context, 8));
        assertFalse(ABCPreferences.isBulletinNotified(context, 7));
        ABCPreferences.addPlayedBulletinId(context, 9);
        assertTrue(ABCPreferences.isBulletinPlayed(context, 7));
        assertTrue(ABCPreferences.isBulletinPlayed(context, 9));
        assertTrue(ABCPreferences.isBulletinNotified(context, 8));
    }
}
