/*
 * Records one playback of an audio ad within a report through the audio_ad_increment action, keyed
 * by udid, ad id and report id.
 */
package com.welrovel.abcsdk.network;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TrackAdPlayedRequest extends BaseRequest<Boolean> {
    private final Map<String, String> params = new HashMap<String, String>();

    public TrackAdPlayedRequest(String baseUrl, String udid, long adId, long reportId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "audio_ad_increment", listener, errorListener);
        params.put("udid", udid);
        params.put("audio_ad_id", String.valueOf(adId));
        params.put("report_id", String.valueOf(reportId));
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Boolean parseJSONResponse(JSONObject jsonObject) throws Exception {
        // Any reply that reaches parsing counts as success, and its content is ignored.
        return true;
    }
}
