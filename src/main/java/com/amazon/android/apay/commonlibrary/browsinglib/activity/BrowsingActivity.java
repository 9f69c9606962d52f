package com.amazon.android.apay.commonlibrary.browsinglib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.android.apay.commonlibrary.R;
import com.amazon.android.apay.commonlibrary.browsinglib.browsing.BrowserLauncher;
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.exception.ApayUncaughtExceptionHandler;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

import java.util.UUID;

/**
 * The finished activity returns RESULT_OK with the redirect data under "SUCCESS". Otherwise it
 * returns RESULT_CANCELED with an AmazonPayError under "ERROR".
 */
public class BrowsingActivity extends AppCompatActivity {

    public static final Integer LAUNCH_DELAY_MS = 100;
    public String stitchingId;
    public BrowsingRequest browsingRequest;
    public ApayUncaughtExceptionHandler uncaughtExceptionHandler;

    /*
     * Resolve the stitching id from the saved instance state if present, otherwise from the
     * intent that started the activity, otherwise generate a new random id.
     */
    public final String resolveStitchingId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return savedInstanceState.getString("stitchingId");
        }
        // Reading the stitching id from intent used to create activity.
        if (getIntent().getExtras() != null) {
            return getIntent().getStringExtra("stitchingId");
        }
        return UUID.randomUUID().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is set before super.onCreate so that it applies to the window and the
            // layout inflated below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Before Android 9, use the opaque theme.
                setTheme(R.style.AppTheme_Opaque);
            }

            super.onCreate(savedInstanceState);

            // Set activity specific UncaughtExceptionHandler
            uncaughtExceptionHandler = new ApayUncaughtExceptionHandler(this, "UNKNOWN");
            // The handler must exist before restoreState runs, because restoreState calls
            // setStitchingId on it.
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

            setContentView(R.layout.browsing_activity);

            // Resolve stitching id from saved instance state or the launching intent.
            this.stitchingId = resolveStitchingId(savedInstanceState);

            if (savedInstanceState == null) {
                // Activity is started fresh; read the request from the intent extras.

                Bundle intentExtras = getIntent().getExtras();
                // Without extras there is no request. reportError finishes the activity with
                // RESULT_CANCELED.
                if (intentExtras == null) {
                    reportError("IntentExtrasNotFound", "Invalid Request : Intent Extras not passed from 3p App");
                    return;
                }
                restoreState(intentExtras);
            } else {
                // Activity is recreated from saved state.
                restoreState(savedInstanceState);
            }
            InstrumentUtil.addMetricEvent("OnCreateCalled", "BrowsingActivity", this.stitchingId);
        } catch (Exception e) {
            // Record the failure and finish with an error.
            reportError("OnCreateFailed", e.toString());

        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            InstrumentUtil.addMetricEvent("OnDestroyCalled", "BrowsingActivity", this.stitchingId);

            // Clean up custom UncaughtExceptionHandler
            Thread.setDefaultUncaughtExceptionHandler(this.uncaughtExceptionHandler.getPrevDefaultExceptionHandler());
            this.uncaughtExceptionHandler.tearDown();
            this.uncaughtExceptionHandler = null;
        } catch (Exception e) {
            // Record the failure and finish with an error.
            reportError("OnDestroyFailed", e.toString());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            // The stored intent is replaced so that getIntent() in the next onResume sees the
            // redirect's data URI.
            setIntent(intent);
            // Mark that a new intent arrived.
            // onResume() uses this to tell a redirect back apart from the user cancelling the transaction.
            this.browsingRequest.setIsNewIntentCalled(true);
            InstrumentUtil.addMetricEvent("OnNewIntentCalled", "BrowsingActivity", this.stitchingId);
        } catch (Exception e) {
            // Record the failure and finish with an error.
            reportError("OnNewIntentFailed", e.toString());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Only the first resume launches the browser. Every later resume is treated as a
            // return from the browser.
            if (!this.browsingRequest.isBrowserLaunched()) {
                InstrumentUtil.addMetricEvent("BrowsingInitiated", "BrowsingActivity", this.stitchingId);

                // Launch the browser on the main thread after a short delay, allowing onResume to complete.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        BrowserLauncher.openUrl(this.browsingRequest, this);
                        InstrumentUtil.addMetricEvent("OpenUrlSuccess", "BrowsingActivity", this.stitchingId);
                    } catch (AmazonPayError exceptionInBrowserCreation) {
                        // In case of failure while bringing up the browser, exit the activity.
                        finishWithResult(buildErrorIntent(exceptionInBrowserCreation), Activity.RESULT_CANCELED);
                    }
                }, LAUNCH_DELAY_MS);

                // The flag is set right after posting, not when the launch runs. A resume within
                // the 100 ms delay therefore does not post a second launch.
                this.browsingRequest.setIsBrowserLaunched(true);
            } else {
                Intent intent = getIntent();
                // intent includes deeplink information. Add this information to the result intent.
                if (intent.getData() != null) {
                    InstrumentUtil.addMetricEvent("BrowserRedirectSuccess", "BrowsingActivity", this.stitchingId);
                    // The incoming intent itself becomes the result, with its data URI copied into
                    // the "SUCCESS" extra.
                    intent.putExtra("SUCCESS", getIntent().getData());
                    finishWithResult(intent, Activity.RESULT_OK);
                } else if (!this.browsingRequest.isNewIntentCalled()) {
                    // No redirect data and no new intent: the user returned without completing, so cancel.
                    InstrumentUtil.addMetricEvent("BrowsingCanceled", "BrowsingActivity", this.stitchingId);
                    // This runs only when neither redirect data nor a new intent has arrived. A
                    // new intent without data finishes nothing and leaves the activity open.
                    runOnUiThread(this::cancelTransaction);
                }
            }
        } catch (Exception e) {
            // Record the failure and finish with an error.
            reportError("OnResumeFailed", e.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The request is saved under the same key that restoreState reads. Its launched flag
        // survives recreation, so the browser is not opened again. The stitching id is saved for
        // resolveStitchingId.
        outState.putParcelable("BrowsingActivityRequest", this.browsingRequest);
        outState.putString("stitchingId", this.stitchingId);
    }

    private void cancelTransaction() {
        TextView textView = findViewById(R.id.loading_text);
        textView.setText(R.string.canceling_your_amazon_pay_transaction);
        finishWithResult(buildErrorIntent(new AmazonPayError("PAYMENT_ERROR", "Operation Canceled by User")), Activity.RESULT_CANCELED);
    }

    public final void reportError(String eventName, String errorMessage) {
        InstrumentUtil.addMetricEvent(eventName, "BrowsingActivity", this.stitchingId);
        finishWithResult(buildErrorIntent(new AmazonPayError("PAYMENT_ERROR", errorMessage)), Activity.RESULT_CANCELED);
    }

    public final Intent buildErrorIntent(AmazonPayError error) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("ERROR", error);
        return new Intent().putExtras(bundle);
    }

    public final void finishWithResult(Intent resultIntent, Integer resultCode) {
        // The result must be set before finish() so that the caller receives it.
        setResult(resultCode, resultIntent);
        finish();
    }

    public final void restoreState(Bundle stateBundle) {
        this.browsingRequest = stateBundle.getParcelable("BrowsingActivityRequest");
        // A missing request finishes the activity with an error. The return skips updating the
        // handler's stitching id.
        if (this.browsingRequest == null) {
            InstrumentUtil.addMetricEvent("ExtractStateFailed", "BrowsingActivity", this.stitchingId);
            reportError("ExtractStateFailed", "BrowsingRequestExtractionFailed");
            return;
        }
        this.uncaughtExceptionHandler.setStitchingId(this.stitchingId);
        InstrumentUtil.addMetricEvent("ExtractStateSuccess", "BrowsingActivity", this.stitchingId);
    }
}
