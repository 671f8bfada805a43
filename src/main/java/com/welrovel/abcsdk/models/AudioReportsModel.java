/*
 * Wraps the bulletins array of a response as a list of AudioReportModel, kept in array order.
 */
package com.welrovel.abcsdk.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioReportsModel {
    public final List<AudioReportModel> bulletins;

    public AudioReportsModel(JSONObject jsonObject) throws JSONException {
        // An absent or null bulletins value gives an empty list instead of an exception, but any
        // element that fails to parse aborts the whole constructor with JSONException.
        if (!jsonObject.has("bulletins") || jsonObject.isNull("bulletins")) {
            bulletins = new ArrayList<AudioReportModel>();
            return;
        }
        JSONArray bulletinsJson = jsonObject.getJSONArray("bulletins");
        bulletins = new ArrayList<AudioReportModel>(bulletinsJson.length());
        for (int i = 0; i < bulletinsJson.length(); i++) {
            bulletins.add(new AudioReportModel(bulletinsJson.getJSONObject(i)));
        }
    }
}
