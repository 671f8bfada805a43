/*
 * Builds a request for the get_banner action that carries the coordinates as lat and lon strings,
 * and turns the JSON reply into a BannerModel.
 */
package com.welrovel.abcsdk.network;

import com.android.volley.Response;
import com.welrovel.abcsdk.models.BannerModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetBannerRequest extends BaseRequest<BannerModel> {
    private final Map<String, String> params = new HashMap<String, String>();

    public GetBannerRequest(String baseUrl, double lat, double lng, Response.Listener<BannerModel> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "get_banner", listener, errorListener);
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lng));
    }

    @Override
    public Map<String, String> getParams() {
        // Returns the same map instance on every call, holding the values put in by the
        // constructor.
        return params;
    }

    @Override
    protected BannerModel parseJSONResponse(JSONObject jsonObject) throws Exception {
        // A malformed end_hour raises ParseException, which the throws Exception signature lets
        // pass out of this method.
        return new BannerModel(jsonObject);
    }
}
