package com.zennonex.targetone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.il.mcdelivery.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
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
        sdk.setEventHeader(activity, new JSONObject().put("channel", "app"));
        assertEquals("app", sdk.getEventHeader(activity).getString("channel"));

        sdk.sendClickStream(activity, "eventPageView", new JSONObject(), activity);
        assertEquals("app", api.await("eventPageView", 1).get(0).getAsJsonObject("body")
                .getAsJsonObject("eventHeader").get("channel").getAsString());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.EventHeaderData), "not json").commit();
        assertNull(sdk.getEventHeader(activity));
    }

    @Test
    public void failingRequestIsTriedFiveTimesTenSecondsApartAndTheCallbackHearsOnce() throws Exception {
        MainActivity activity = api.launch().get();
        AtomicInteger attempts = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            attempts.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            System.setProperty("targetone.api.url", "http://127.0.0.1:" + failing.getAddress().getPort());
            List<Integer> errors = new ArrayList<>();
            TargetOneMobileSDK.getInstance().sendClickStream(activity, "eventPageView", new JSONObject(),
                    (code, json, message) -> errors.add(code));
            for (int attempt = 1; attempt <= 6; attempt++) {
                int expected = Math.min(attempt, 5);
                api.idleUntil(() -> attempts.get() >= expected);
                api.settle();
                assertEquals(expected, attempts.get());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
            assertEquals(1, errors.size());
        } finally {
            failing.stop(0);
        }
    }
}
