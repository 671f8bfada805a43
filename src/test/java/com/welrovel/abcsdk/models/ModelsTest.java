/*
 * Builds the SDK's JSON models from hand-made objects and checks how reports, report lists,
 * locations and banners treat missing, null and optional fields. It also checks how reports sort
 * by distance and where a banner's end time falls.
 */
package com.welrovel.abcsdk.models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Left without its closing brace, so each test appends either "}" or extra fields such as
     * report_new or distance and then the brace. The start ad fields are null and the end ad
     * fields are set, so both cases are covered.
     */
    private static final String REPORT = "{\"report_id\":7,\"report_title\":\"T\",\"report_sound\":\"s\",\"report_published\":100,"
            + "\"report_desc\":\"d\",\"location_id\":3,\"start_ad_id\":null,\"start_audio_ad_sound\":null,"
            + "\"end_ad_id\":2,\"end_audio_ad_sound\":\"e\"";

    @Test
    public void reportReadsOptionalAndNullFields() throws Exception {
        AudioReportModel report = new AudioReportModel(new JSONObject(REPORT + "}"));
        // report_published is read as seconds: 100 becomes 100000 ms.
        assertEquals(100000L, report.dateMillis);
        // Without report_new and distance, the report is not new and its distance is 0.
        assertFalse(report.isNew);
        assertEquals(0, report.distance, 0);
        assertNull(report.startAdId);
        assertNull(report.startAdUrl);
        assertEquals(Long.valueOf(2), report.endAdId);
        AudioReportModel near = new AudioReportModel(new JSONObject(REPORT + ",\"report_new\":1,\"distance\":1.5}"));
        assertTrue(near.isNew);
        assertTrue(AudioReportModel.DISTANCE_COMPARATOR.compare(report, near) < 0);
        // Distances less than 0.0001 apart still sort nearest first.
        List<AudioReportModel> reports = new ArrayList<>();
        for (String distance : new String[]{"0.00012", "0.00006", "0"}) {
            reports.add(new AudioReportModel(new JSONObject(REPORT + ",\"distance\":" + distance + "}")));
        }
        // The three arrive in descending order. List.sort is stable, so a comparator that judged
        // them equal would leave 0.00012 first and fail both checks below.
        reports.sort(AudioReportModel.DISTANCE_COMPARATOR);
        assertEquals(0.00012, reports.get(2).distance, 0);
        assertEquals(0, reports.get(0).distance, 0);
    }

    @Test
    public void reportsListIsEmptyWithoutBulletins() throws Exception {
        assertTrue(new AudioReportsModel(new JSONObject("{}")).bulletins.isEmpty());
        // An explicit null is treated like a missing key.
        assertTrue(new AudioReportsModel(new JSONObject("{\"bulletins\":null}")).bulletins.isEmpty());
        assertEquals(1, new AudioReportsModel(new JSONObject("{\"bulletins\":[" + REPORT + "}]}")).bulletins.size());
    }

    @Test
    public void locationDescriptionFallsBackToNameOnlyWhenMissing() throws Exception {
        assertEquals("N", new LocationModel(new JSONObject("{\"location_id\":1,\"location_name\":\"N\"}")).description);
        // The fallback applies only to an absent key: an explicit null gives "" rather than the
        // name "N".
        assertEquals("", new LocationModel(new JSONObject("{\"location_id\":1,\"location_name\":\"N\",\"location_description\":null}")).description);
    }

    @Test
    public void endHourIsNeverInThePast() throws Exception {
        Date now = new Date();
        // An end_hour of 00:00 has already passed today, so endDate is expected to roll forward to
        // a time not before now and at most 24 hours ahead.
        BannerModel banner = new BannerModel(new JSONObject("{\"banner_img\":\"i\",\"banner_link\":\"l\",\"end_hour\":\"00:00\"}"));
        assertTrue(!banner.endDate.before(now));
        assertTrue(banner.endDate.getTime() - now.getTime() <= 24 * 3600 * 1000L);
    }
}
