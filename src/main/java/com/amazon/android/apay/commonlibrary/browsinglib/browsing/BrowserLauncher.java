/*
 * Opens the request's URL by starting an ACTION_VIEW intent from the given activity. If no
 * installed app can handle the URL, the platform's ActivityNotFoundException becomes a checked
 * AmazonPayError of type BROWSING_ERROR that keeps the original message.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * Opens the browser at a BrowsingRequest's URL.
 */
public class BrowserLauncher {

    public static void openUrl(BrowsingRequest browsingRequest, Activity activity) throws AmazonPayError {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browsingRequest.getUrl())));
        } catch (ActivityNotFoundException e) {
            // Callers get a typed error rather than an uncaught crash, and BrowsingActivityTest
            // expects exactly this type when nothing resolves the intent.
            throw new AmazonPayError("BROWSING_ERROR", "Unable to open the browser: " + e.getMessage());
        }
    }
}
