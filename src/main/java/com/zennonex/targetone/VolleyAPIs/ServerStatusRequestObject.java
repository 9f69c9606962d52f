/*
 * Volley request whose result is only the HTTP status code. getBody sends the stored string as
 * UTF-8, parseNetworkResponse ignores the response body and wraps statusCode, and deliverResponse
 * hands that code to the listener on Volley's delivery thread. With Volley's default network,
 * codes outside 200 to 299 go to the error listener instead, so the listener normally sees success
 * codes.
 */
package com.zennonex.targetone.VolleyAPIs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a JSON text body with the given headers and delivers the HTTP status code. APIRequestClass
 * does its own retries, so Volley sends each attempt once.
 */
public class ServerStatusRequestObject extends com.android.volley.Request<Integer> {
    private final Map<String, String> headers;
    private final String body;
    private final Response.Listener<Integer> listener;

    public ServerStatusRequestObject(int method, String url, Map<String, String> headers, String body, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.body = body;
        this.listener = listener;
        // Timeout, retry count and backoff all come from APIRequestClass, so every request of this
        // type uses the same limits.
        setRetryPolicy(new DefaultRetryPolicy(APIRequestClass.DEFAULT_TIMEOUT_MS, APIRequestClass.DEFAULT_MAX_RETRIES, APIRequestClass.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() {
        // The given map is returned as it is; Volley adds these headers to every attempt.
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        // Cache headers are parsed only because Response.success needs a cache entry; the response
        // bytes are never read.
        return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Integer statusCode) {
        listener.onResponse(statusCode);
    }
}
