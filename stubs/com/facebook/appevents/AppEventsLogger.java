// Plain stand-in for Facebook app events (com.facebook.android:facebook-core), an ad service that
// is not rebuilt here: the WebView is left as it is.
package com.facebook.appevents;

import android.content.Context;
import android.webkit.WebView;

public class AppEventsLogger {

    /**
     * Adds no JavaScript bridge, unlike the Facebook SDK, which registers one on the WebView.
     */
    public static void augmentWebView(WebView webView, Context context) {
    }
}
