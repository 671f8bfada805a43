/*
 * Parses a sponsor logo URL, its message text and an HH:mm end time into the next local date at
 * that clock time. empty() instead gives blank strings and an end date at Long.MAX_VALUE
 * milliseconds.
 */
package com.welrovel.abcsdk.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorLogoModel {
    public final Date endDate;
    public final String imageUrl;
    public final String sponsorText;

    public SponsorLogoModel(JSONObject jsonObject) throws JSONException, ParseException {
        imageUrl = jsonObject.getString("sponsor_logo");
        sponsorText = jsonObject.getString("sponsor_message");

        String endHourStr = jsonObject.getString("end_hour");
        // Parsing in UTC and then reading hour and minute in the default zone shifts the clock
        // time by that zone's epoch offset; under UTC-5, for example, 03:00 reads back as 22:00.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar endHoursCalendar = Calendar.getInstance();
        endHoursCalendar.setTimeInMillis(format.parse(endHourStr).getTime());
        Calendar endDateCalendar = Calendar.getInstance();
        endDateCalendar.set(Calendar.SECOND, 0);
        endDateCalendar.set(Calendar.MILLISECOND, 0);
        endDateCalendar.set(Calendar.HOUR_OF_DAY, endHoursCalendar.get(Calendar.HOUR_OF_DAY));
        endDateCalendar.set(Calendar.MINUTE, endHoursCalendar.get(Calendar.MINUTE));
        // If that hour and minute have already passed today, one day is added; 23:00 checked at
        // 23:10 becomes 23:00 tomorrow, while a time later today stays on today.
        if (endDateCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        endDate = endDateCalendar.getTime();
    }

    private SponsorLogoModel() {
        imageUrl = "";
        sponsorText = "";
        endDate = new Date(Long.MAX_VALUE);
    }

    public static SponsorLogoModel empty() {
        return new SponsorLogoModel();
    }
}
