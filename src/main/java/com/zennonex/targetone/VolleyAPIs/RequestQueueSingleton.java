/*
 * Builds one Volley RequestQueue on the first getInstance call and hands the same queue to every
 * later caller. Its HurlStack rewrites each outgoing URL just before connecting, so the system
 * property is read per request and can change while the queue is alive.
 */
package com.zennonex.targetone.VolleyAPIs;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One RequestQueue for the process. The events host is fixed in APIRequestClass: when the system
 * property targetone.api.url is set (for example http://127.0.0.1:8089), every request URL's
 * scheme and host are replaced by it; unset, URLs go out as written.
 */
public class RequestQueueSingleton {
    private static RequestQueueSingleton instance;
    private final RequestQueue requestQueue;

    private RequestQueueSingleton(Context context) {
        // Passes the application context, so the queue keeps no reference to the Activity or
        // Service given to getInstance.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String apiUrl = System.getProperty("targetone.api.url");
                if (apiUrl == null || apiUrl.isEmpty()) {
                    return originalUrl;
                }
                Uri api = Uri.parse(apiUrl);
                // Only the scheme and the authority change. A request for path /v1/events?x=1
                // keeps that path and query under the property's scheme and host:port.
                return Uri.parse(originalUrl).buildUpon().scheme(api.getScheme()).encodedAuthority(api.getEncodedAuthority()).build().toString();
            }
        }));
    }

    /**
     * synchronized, so two threads calling for the first time at once still create one queue. The
     * Context passed on later calls is ignored.
     */
    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueSingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
