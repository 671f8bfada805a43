/*
 * Records one listen of a report through the report_listened_increment action, sending udid and
 * the report id as a string.
 */
package com.welrovel.abcsdk.network;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TrackBulletinPlayedRequest extends BaseRequest<Boolean> {
    private final Map<String, String> params = new HashMap<String, String>();

    public TrackBulletinPlayedRequest(String baseUrl, String udid, long reportId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "report_listened_increment", listener, errorListener);
        params.put("udid", udid);
        params.put("report_id", String.valueOf(reportId));
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Boolean parseJSONResponse(JSONObject jsonObject) throws Exception {
        // The reply content is ignored, and reaching this method always yields true.
        return true;
    }
}
