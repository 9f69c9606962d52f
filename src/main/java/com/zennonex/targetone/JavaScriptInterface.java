/*
 * Gives JavaScript a callFromJS method once an instance is added to a WebView as a JavaScript
 * interface. Calling it finishes the activity it wraps.
 */
package com.zennonex.targetone;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Activity activity;

    public JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void callFromJS() {
        Log.v("callFromJS", "callFromJS devuser");
        this.activity.finish();
    }
}
