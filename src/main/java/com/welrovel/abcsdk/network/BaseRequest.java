/*
 * Base of the SDK's requests: a POST to the configured base URL whose form body holds the action
 * and the subclass's parameters. The answer is read as one JSON object and handed to
 * parseJSONResponse; a body that is not JSON, or that the subclass cannot parse, reaches the
 * error listener as a ParseError. Either listener may be null.
 */
package com.welrovel.abcsdk.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {

    private final String action;
    private final Response.Listener<T> listener;

    public BaseRequest(String baseUrl, String action, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, baseUrl, errorListener);
        this.action = action;
        this.listener = listener;
    }

    @Override
    public abstract Map<String, String> getParams();

    protected abstract T parseJSONResponse(JSONObject jsonObject) throws Exception;

    @Override
    public byte[] getBody() {
        StringBuilder body = new StringBuilder();
        try {
            body.append("action=").append(URLEncoder.encode(action, getParamsEncoding()));
            for (Map.Entry<String, String> param : getParams().entrySet()) {
                if (param.getValue() != null) {
                    body.append('&').append(URLEncoder.encode(param.getKey(), getParamsEncoding()))
                            .append('=').append(URLEncoder.encode(param.getValue(), getParamsEncoding()));
                }
            }
            return body.toString().getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(parseJSONResponse(new JSONObject(json)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
