/*
 * Parses a banner image URL, its link and an end time given as an HH:mm string, and turns that
 * time into the next local moment at that hour and minute. empty() gives blank strings and an end
 * date as late as a Date can hold.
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

public class BannerModel {
    public final Date endDate;
    public final String bannerUrl;
    public final String bannerLink;

    public BannerModel(JSONObject jsonObject) throws JSONException, ParseException {
        bannerUrl = jsonObject.getString("banner_img");
        bannerLink = jsonObject.getString("banner_link");

        String endHourStr = jsonObject.getString("end_hour");
        // The HH:mm string is parsed in UTC onto the epoch day, and only its hour and minute are
        // read back in the default zone. With a zone of UTC+2, for example, 10:00 becomes 12:00.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar endHoursCalendar = Calendar.getInstance();
        endHoursCalendar.setTimeInMillis(format.parse(endHourStr).getTime());
        Calendar endDateCalendar = Calendar.getInstance();
        endDateCalendar.set(Calendar.SECOND, 0);
        endDateCalendar.set(Calendar.MILLISECOND, 0);
        endDateCalendar.set(Calendar.HOUR_OF_DAY, endHoursCalendar.get(Calendar.HOUR_OF_DAY));
        endDateCalendar.set(Calendar.MINUTE, endHoursCalendar.get(Calendar.MINUTE));
        // A time already past today moves to the same time tomorrow, so endDate is not earlier
        // than the moment of this check; 08:00 read at 09:30 gives 08:00 the next day.
        if (endDateCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        endDate = endDateCalendar.getTime();
    }

    private BannerModel() {
        bannerUrl = "";
        bannerLink = "";
        endDate = new Date(Long.MAX_VALUE);
    }

    public static BannerModel empty() {
        return new BannerModel();
    }
}
