/*
 * Requests the get_sponsor action with the coordinates as lat and lon strings, and parses the
 * reply directly into a SponsorLogoModel.
 */
package com.welrovel.abcsdk.network;

import com.android.volley.Response;
import com.welrovel.abcsdk.models.SponsorLogoModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetSponsorLogoRequest extends BaseRequest<SponsorLogoModel> {
    private final Map<String, String> params = new HashMap<String, String>();

    public GetSponsorLogoRequest(String baseUrl, double lat, double lng, Response.Listener<SponsorLogoModel> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "get_sponsor", listener, errorListener);
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lng));
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected SponsorLogoModel parseJSONResponse(JSONObject jsonObject) throws Exception {
        // The whole reply object is the sponsor data, and an unparseable end_hour escapes as
        // ParseException.
        return new SponsorLogoModel(jsonObject);
    }
}
