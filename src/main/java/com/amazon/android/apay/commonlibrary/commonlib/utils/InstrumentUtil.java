/*
 * Writes each metric event as one info-level line tagged InstrumentUtil, joining the event name,
 * the source and the stitching id. Nothing is stored or sent.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils;

import android.util.Log;

/**
 * Records the payment flow's metric events in the log.
 */
public class InstrumentUtil {
    private static final String TAG = "InstrumentUtil";

    public static void addMetricEvent(String eventName, String source, String stitchingId) {
        Log.i(TAG, eventName + " from " + source + " (stitchingId " + stitchingId + ")");
    }
}
