/*
 * Holds one audio report parsed from a JSON object: ids, title, sound URL, publish time,
 * description, a new flag, optional start and end ad ids and sound URLs, and a distance. Three
 * comparators order reports by publish time, either way, or by distance. The private constructor
 * behind empty() sets every field to zero or an empty string, so its ad ids are 0 rather than
 * null.
 */
package com.welrovel.abcsdk.models;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioReportModel {
    public final static Comparator<AudioReportModel> TIME_COMPARATOR = new Comparator<AudioReportModel>() {
        @Override
        public int compare(AudioReportModel lhs, AudioReportModel rhs) {
            // The millisecond gap is divided by 1000, so reports within the same second compare
            // equal; for example, 5,000 ms against 5,999 ms gives (int)(-999 / 1000) = 0.
            return (int) ((lhs.dateMillis - rhs.dateMillis) / 1000);
        }
    };
    public final static Comparator<AudioReportModel> TIME_REVERSE_COMPARATOR = new Comparator<AudioReportModel>() {
        @Override
        public int compare(AudioReportModel lhs, AudioReportModel rhs) {
            // Same seconds-based difference with the operands swapped, so later reports sort
            // first.
            return (int) ((rhs.dateMillis - lhs.dateMillis) / 1000);
        }
    };
    /**
     * Nearer first; distances are compared as they are, so the order is the same however the list
     * is arranged.
     */
    public final static Comparator<AudioReportModel> DISTANCE_COMPARATOR = new Comparator<AudioReportModel>() {
        @Override
        public int compare(AudioReportModel lhs, AudioReportModel rhs) {
            return Double.compare(lhs.distance, rhs.distance);
        }
    };

    public final long id;
    public final String title;
    public final String url;
    public final long dateMillis;
    public final String description;
    public final boolean isNew;
    public final double distance;
    public final long locationId;
    public final String startAdUrl;
    public final String endAdUrl;
    public final Long startAdId;
    public final Long endAdId;

    public AudioReportModel(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getLong("report_id");
        title = jsonObject.getString("report_title");
        url = jsonObject.getString("report_sound");
        // The JSON value is read as seconds and scaled to milliseconds, so 1,500 becomes
        // 1,500,000.
        dateMillis = jsonObject.getLong("report_published") * 1000;
        description = jsonObject.getString("report_desc");
        // A missing report_new key means not new; a present value counts as new only when it is
        // greater than zero.
        if (jsonObject.has("report_new")) {
            isNew = jsonObject.getInt("report_new") > 0;
        } else {
            isNew = false;
        }
        locationId = jsonObject.getLong("location_id");
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // leaves the ad id and its URL null.
        if (!jsonObject.isNull("start_ad_id")) {
            startAdId = jsonObject.getLong("start_ad_id");
        } else {
            startAdId = null;
        }
        if (!jsonObject.isNull("start_audio_ad_sound")) {
            startAdUrl = jsonObject.getString("start_audio_ad_sound");
        } else {
            startAdUrl = null;
        }
        if (!jsonObject.isNull("end_ad_id")) {
            endAdId = jsonObject.getLong("end_ad_id");
        } else {
            endAdId = null;
        }
        if (!jsonObject.isNull("end_audio_ad_sound")) {
            endAdUrl = jsonObject.getString("end_audio_ad_sound");
        } else {
            endAdUrl = null;
        }
        // Reports without a distance key get 0, which DISTANCE_COMPARATOR places before any
        // positive distance.
        if (jsonObject.has("distance")) {
            distance = jsonObject.getDouble("distance");
        } else {
            distance = 0;
        }
    }

    private AudioReportModel() {
        id = 0L;
        title = "";
        url = "";
        dateMillis = 0L;
        description = "";
        isNew = false;
        locationId = 0L;
        startAdId = 0L;
        startAdUrl = "";
        endAdId = 0L;
        endAdUrl = "";
        distance = 0.0;
    }

    public static AudioReportModel empty() {
        return new AudioReportModel();
    }
}
