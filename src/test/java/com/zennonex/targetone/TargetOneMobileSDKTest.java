/*
 * Exercises TargetOneMobileSDK's public calls against the rule's server. It covers the stored
 * event header, the retry schedule of clickstream and realtime requests when the server answers
 * 503, and a realtime answer reaching its callback. Retries are timed on the main looper, so the
 * tests advance Robolectric's clock by 10 seconds per step instead of waiting in real time.
 */
package com.zennonex.targetone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.il.mcdelivery.MainActivity;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TargetOneMobileSDKTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    @Test
    public void eventHeaderIsStoredAndCarriedByEvents() throws Exception {
        MainActivity activity = api.launch().get();
        TargetOneMobileSDK sdk = TargetOneMobileSDK.getInstance();
        // The header is kept in shared preferences under the EventHeaderData key and is sent in
        // each event as body.eventHeader.
        sdk.setEventHeader(activity, new JSONObject().put("channel", "app"));
        assertEquals("app", sdk.getEventHeader(activity).getString("channel"));

        sdk.sendClickStream(activity, "eventPageView", new JSONObject(), activity);
        assertEquals("app", api.await("eventPageView", 1).get(0).getAsJsonObject("body")
                .getAsJsonObject("eventHeader").get("channel").getAsString());

        // Stored text that is not JSON makes getEventHeader return null rather than throw.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.EventHeaderData), "not json").commit();
        assertNull(sdk.getEventHeader(activity));
    }

    @Test
    public void failingRequestIsTriedFiveTimesTenSecondsApartAndTheCallbackHearsOnce() throws Exception {
        MainActivity activity = api.launch().get();
        // The server is switched only after launch, so the launch event still reaches the events
        // server and only this send fails.
        AtomicInteger attempts = api.failingServer();
        List<Integer> errors = new ArrayList<>();
        TargetOneMobileSDK.getInstance().sendClickStream(activity, "eventPageView", new JSONObject(),
                (code, json, message) -> errors.add(code));
        // Each step waits for attempt n and then advances the clock 10 seconds. Attempts stop at
        // 5, and the callback fires once with the fifth failure. The sixth step proves there is no
        // further attempt and no second callback.
        for (int attempt = 1; attempt <= 6; attempt++) {
            int expected = Math.min(attempt, 5);
            api.idleUntil(() -> attempts.get() >= expected);
            api.settle();
            assertEquals(expected, attempts.get());
            assertEquals(attempt >= 5 ? 1 : 0, errors.size());
            // idleFor advances the paused main looper's clock, which runs the next posted retry
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertEquals(1, errors.size());
    }

    @Test
    public void realtimeRequestGoesToThePortletAndTheCallbackGetsTheAnswer() throws Exception {
        // Uses the application context, so no activity or launch event is involved.
        Context app = RuntimeEnvironment.getApplication();
        List<JSONObject> answers = new ArrayList<>();
        TargetOneMobileSDK.getInstance().sendRealtimeAPI(app, "eventBannerView", "portlet-9",
                new JSONObject().put("page", "home"), (code, json, message) -> {
                    assertEquals(0, code);
                    answers.add(json);
                });
        JsonObject received = api.await("eventBannerView", 1).get(0);
        // The portlet id is sent at the top level of the event, beside eventType.
        assertEquals("portlet-9", received.get("portletId").getAsString());
        // The callback is reached through the main looper, so the test idles until it has run.
        api.idleUntil(() -> !answers.isEmpty());
        assertEquals("portlet-9", answers.get(0).getString("portletId"));
        assertEquals("home", answers.get(0).getJSONObject("eventData").getString("page"));
    }

    @Test
    public void failingRealtimeRequestIsTriedSixTimesAndTheCallbackHearsAfterTheLastFailure() throws Exception {
        AtomicInteger attempts = api.failingServer();
        List<Integer> errors = new ArrayList<>();
        TargetOneMobileSDK.getInstance().sendRealtimeAPI(RuntimeEnvironment.getApplication(), "eventBannerView", "portlet-9",
                new JSONObject(), (code, json, message) -> errors.add(code));
        // Uses the same stepping as the clickstream test, but the realtime path stops at 6
        // attempts and reports only after the sixth; the seventh step proves nothing follows.
        for (int attempt = 1; attempt <= 7; attempt++) {
            int expected = Math.min(attempt, 6);
            api.idleUntil(() -> attempts.get() >= expected);
            api.settle();
            assertEquals(expected, attempts.get());
            assertEquals(attempt >= 6 ? 1 : 0, errors.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
    }
}
