/*
 * Puts a metric report in front of the process-wide default handler that existed at construction
 * time. That earlier handler is captured once, in the constructor, and
 * getPrevDefaultExceptionHandler exposes it so the owner can reinstall it later. The stitching id
 * can be changed after creation and is read only when an exception arrives.
 */
package com.amazon.android.apay.commonlibrary.commonlib.exception;

import android.content.Context;

import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;

/**
 * Reports an uncaught exception with the screen's stitching id, then hands it on to the default
 * handler that was in place when this one was made.
 */
public class ApayUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler prevDefaultExceptionHandler;
    private Context context;
    private String stitchingId;

    public ApayUncaughtExceptionHandler(Context context, String stitchingId) {
        this.context = context;
        this.stitchingId = stitchingId;
        this.prevDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public Thread.UncaughtExceptionHandler getPrevDefaultExceptionHandler() {
        return prevDefaultExceptionHandler;
    }

    public void setStitchingId(String stitchingId) {
        this.stitchingId = stitchingId;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The event is logged first because delegating to the earlier handler is the last step.
        // With no earlier handler, the exception is only logged.
        InstrumentUtil.addMetricEvent("UncaughtException", throwable.toString(), stitchingId);
        if (prevDefaultExceptionHandler != null) {
            prevDefaultExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    public void tearDown() {
        context = null;
    }
}
