/*
 * Requests the get_reports action for reports near a coordinate pair, sending udid plus lat and
 * lon as strings, and parses the bulletins array into a list of AudioReportModel in array order.
 */
package com.welrovel.abcsdk.network;

import android.util.Log;

import com.android.volley.Response;
import com.welrovel.abcsdk.models.AudioReportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCoordinatesRequest extends BaseRequest<List<AudioReportModel>> {
    private Map<String, String> params = new HashMap<String, String>();

    public ReportCoordinatesRequest(String baseUrl, String udid, double lat, double lng,
                                    Response.Listener<List<AudioReportModel>> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "get_reports", listener, errorListener);
        params.put("udid", udid);
        // String.valueOf on a double uses Java's default form, so 51.5 becomes "51.5" and values
        // below 0.001 appear in exponent form, such as 1.0E-4.
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lng));
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected List<AudioReportModel> parseJSONResponse(JSONObject jsonObject) throws Exception {
        Log.d(GetReportsRequest.class.getSimpleName(), jsonObject.toString());
        // Unlike AudioReportsModel, a missing or null bulletins value is not treated as empty
        // here; getJSONArray throws JSONException.
        JSONArray bulletins = jsonObject.getJSONArray("bulletins");
        // The list is sized to the array length, and one bad element aborts parsing, so no partial
        // list is returned.
        List<AudioReportModel> result = new ArrayList<AudioReportModel>(bulletins.length());
        for (int i = 0; i < bulletins.length(); i++) {
            result.add(new AudioReportModel(bulletins.getJSONObject(i)));
        }
        return result;
    }
}
