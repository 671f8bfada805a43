/*
 * Builds the get_reports call for one position and radius: the constructor fills a fixed parameter
 * map once, getParams hands it back unchanged, and BaseRequest encodes it after the action. The
 * JSON answer becomes an AudioReportsModel.
 */
package com.welrovel.abcsdk.network;

import com.android.volley.Response;
import com.welrovel.abcsdk.models.AudioReportsModel;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the reports within a radius (in miles) of a coordinate for a device.
 */
public class GetReportsRequest extends BaseRequest<AudioReportsModel> {
    private final Map<String, String> params = new HashMap<String, String>();

    public GetReportsRequest(String baseUrl, double lat, double lng, String udid, int radius,
                             Response.Listener<AudioReportsModel> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "get_reports", listener, errorListener);
        params.put("udid", udid);
        params.put("lat", String.valueOf(lat));
        // The longitude goes out under the key "lon", not "lng".
        params.put("lon", String.valueOf(lng));
        params.put("radius", String.valueOf(radius));
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected AudioReportsModel parseJSONResponse(JSONObject jsonObject) throws Exception {
        return new AudioReportsModel(jsonObject);
    }
}
