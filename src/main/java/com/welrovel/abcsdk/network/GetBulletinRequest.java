/*
 * Asks the get_report action for one report by id, sending the device identifier as udid, and
 * parses the nested report object into an AudioReportModel.
 */
package com.welrovel.abcsdk.network;

import android.util.Log;

import com.android.volley.Response;
import com.welrovel.abcsdk.models.AudioReportModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBulletinRequest extends BaseRequest<AudioReportModel> {
    private final Map<String, String> params = new HashMap<String, String>();

    public GetBulletinRequest(String baseUrl, long id, String uuid, Response.Listener<AudioReportModel> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "get_report", listener, errorListener);
        params.put("udid", uuid);
        params.put("id", String.valueOf(id));
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected AudioReportModel parseJSONResponse(JSONObject jsonObject) throws JSONException {
        // Logs the whole raw reply at debug level before parsing, so the reply is visible even
        // when parsing fails.
        Log.d(GetReportsRequest.class.getSimpleName(), jsonObject.toString());
        // The reply must contain a report object; without it getJSONObject throws JSONException
        // and no model is built.
        return new AudioReportModel(jsonObject.getJSONObject("report"));
    }
}
