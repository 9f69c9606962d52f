/*
 * Robolectric tests that drive BrowsingActivity through its lifecycle with an ActivityController
 * and check what it starts and what result it sets. The browser launch is delayed, so each test
 * advances the paused main looper by LAUNCH_DELAY_MS before looking for started activities. A
 * success leaves RESULT_OK with the redirect Uri under SUCCESS; a cancel leaves RESULT_CANCELED
 * with an AmazonPayError under ERROR, and the tests tell the error cases apart by type and
 * message.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.android.apay.commonlibrary.R;
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.exception.ApayUncaughtExceptionHandler;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowsingActivityTest {
    private static final String URL = "https://pay.example.test/checkout?o=1";

    private static ActivityController<BrowsingActivity> start(Intent intent) {
        return Robolectric.buildActivity(BrowsingActivity.class, intent);
    }

    /**
     * The complete intent the activity expects: a BrowsingRequest under BrowsingActivityRequest
     * plus a stitching id. The tests that leave out either one expect an immediate cancel.
     */
    private static Intent request() {
        return new Intent(RuntimeEnvironment.getApplication(), BrowsingActivity.class)
                .putExtra("BrowsingActivityRequest", new BrowsingRequest(URL)).putExtra("stitchingId", "stitch-1");
    }

    private static void afterLaunchDelay() {
        // Robolectric's paused looper runs posted work only as its clock advances. Idling for
        // exactly LAUNCH_DELAY_MS runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BrowsingActivity.LAUNCH_DELAY_MS));
    }

    private static AmazonPayError error(ShadowActivity activity) {
        // Checking the code before reading the extra means every error lookup also proves the
        // result was a cancel.
        assertEquals(Activity.RESULT_CANCELED, activity.getResultCode());
        return activity.getResultIntent().getParcelableExtra("ERROR");
    }

    @Test
    public void opensTheBrowserOnceAndReturnsTheRedirect() {
        // Captured before creation so the end of the test can check that destroy put the same
        // handler back.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<BrowsingActivity> controller = start(request()).create().start().resume();
        BrowsingActivity activity = controller.get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ApayUncaughtExceptionHandler);
        assertTrue(activity.findViewById(R.id.loading_spinner) != null);
        // peek leaves the queue untouched. Nothing has started yet because the launch delay has
        // not elapsed.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        afterLaunchDelay();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());

        // pause, newIntent and then resume is the order the platform uses when a redirect deep
        // link brings the activity back from the browser.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://return?status=ok"))).resume();
        afterLaunchDelay();
        // A second delay must not open the browser again once the redirect has arrived.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.parse("myapp://return?status=ok"), shadowOf(activity).getResultIntent().getParcelableExtra("SUCCESS"));
        controller.destroy();
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void comingBackWithoutRedirectCancels() {
        ActivityController<BrowsingActivity> controller = start(request()).setup();
        afterLaunchDelay();
        // Coming back without a new intent is treated as the user returning without a redirect, so
        // the activity shows the canceling text and sets a cancel result.
        controller.pause().resume();
        BrowsingActivity activity = controller.get();
        assertEquals(activity.getString(R.string.canceling_your_amazon_pay_transaction),
                ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        AmazonPayError error = error(shadowOf(activity));
        assertEquals("PAYMENT_ERROR", error.getType());
        assertEquals("Operation Canceled by User", error.getMessage());
    }

    @Test
    public void missingExtrasOrRequestCancelAtOnce() {
        // An intent with no extras at all.
        BrowsingActivity bare = Robolectric.buildActivity(BrowsingActivity.class).create().get();
        assertTrue(bare.isFinishing());
        assertTrue(error(shadowOf(bare)).getMessage().contains("Intent Extras not passed"));

        Intent noRequest = new Intent(RuntimeEnvironment.getApplication(), BrowsingActivity.class).putExtra("stitchingId", "s");
        BrowsingActivity empty = start(noRequest).create().get();
        // Extras are present but there is no request, which yields a different message from the
        // bare case.
        assertEquals("BrowsingRequestExtractionFailed", error(shadowOf(empty)).getMessage());
    }

    @Test
    public void recreatedAfterLaunchDoesNotOpenTheBrowserAgain() {
        ActivityController<BrowsingActivity> controller = start(request()).setup();
        afterLaunchDelay();
        // Started activities are recorded for the whole application, so this removes the first
        // launch and the later null check sees only what the recreated activity starts.
        shadowOf(controller.get()).getNextStartedActivity();
        Bundle saved = new Bundle();
        // The Bundle saved after the launch goes to a new instance through setup(saved), the path
        // a recreation takes.
        controller.pause().saveInstanceState(saved).stop().destroy();
        BrowsingActivity recreated = start(request()).setup(saved).get();
        afterLaunchDelay();
        assertNull(shadowOf(recreated).getNextStartedActivity());
    }

    @Test
    public void noAppForTheUrlCancelsWithTheBrowsingError() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for an intent
        // that no registered activity resolves, which reaches the catch in BrowserLauncher.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BrowsingActivity activity = start(request()).setup().get();
        afterLaunchDelay();
        assertTrue(activity.isFinishing());
        assertEquals("BROWSING_ERROR", error(shadowOf(activity)).getType());
    }
}
