/*
 * Registers the device with the register_device action, sending udid, the push token and a fixed
 * platform value of android.
 */
package com.welrovel.abcsdk.network;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterRequest extends BaseRequest<Boolean> {
    private Map<String, String> params = new HashMap<String, String>();

    public RegisterRequest(String baseUrl, String uuid, String gcmRegId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "register_device", listener, errorListener);
        params.put("udid", uuid);
        params.put("token", gcmRegId);
        params.put("platform", "android");
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Boolean parseJSONResponse(JSONObject jsonObject) throws Exception {
        // The reply body is not inspected, so any reply that reaches this method yields true.
        return true;
    }
}
