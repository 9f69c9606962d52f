/*
 * Calls the TallelixSDKPlugin methods through the Capacitor bridge, as a page would, and checks
 * what the events server receives. Clickstream events must share the launch's session key until
 * the session start time is aged past the window, and each event must be sent exactly once. A
 * customer profile must ride on later events until a logout event clears it, while the device uuid
 * remains.
 */
package com.tallelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonObject;
import com.il.mcdelivery.MainActivity;
import com.zennonex.targetone.EventsServerRule;
import com.zennonex.targetone.SingleTonClass;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TallelixSDKPluginTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    /**
     * Counts earlier events of this name first, so the new entry in the awaited list is the one
     * this call produced. With 2 earlier page views it waits for 3 and returns the body at index
     * 2.
     */
    private JsonObject send(MainActivity activity, String eventName, JSONObject eventData) throws Exception {
        int before = api.events(eventName).size();
        api.callPlugin(activity, "sendClickStream", new JSONObject().put("eventName", eventName).put("eventData", eventData));
        return api.await(eventName, before + 1).get(before).getAsJsonObject("body");
    }

    private static String sessionKey(JsonObject body) {
        return body.getAsJsonObject("session").get("sessionKey").getAsString();
    }

    @Test
    public void clickStreamEventsShareTheSessionWithinTheWindowAndAreSentOnce() throws Exception {
        MainActivity activity = api.launch().get();
        JsonObject launch = api.events("eventAppLaunch").get(0).getAsJsonObject("body");

        JsonObject view = send(activity, "eventPageView", new JSONObject().put("page", "menu"));
        assertEquals("menu", view.getAsJsonObject("eventData").get("page").getAsString());
        JsonObject cart = send(activity, "eventAddToCart", new JSONObject().put("item", "burger"));
        assertEquals(sessionKey(launch), sessionKey(view));
        assertEquals(sessionKey(view), sessionKey(cart));
        // Within a session the short-lived cookie carries the same value as the session key.
        assertEquals(sessionKey(cart), cart.getAsJsonObject("session").get("shortLivedCookie").getAsString());

        // Moves the shared static session start just over 1800000 ms into the past, so the next
        // event has to start a new session.
        SingleTonClass.startSessionTime -= 1800001L;
        JsonObject checkout = send(activity, "eventCheckout", new JSONObject());
        assertNotEquals(sessionKey(cart), sessionKey(checkout));

        // After settling, each event type must have been received exactly once, which rules out
        // duplicate sends.
        api.settle();
        for (String event : new String[]{"eventAppLaunch", "eventPageView", "eventAddToCart", "eventCheckout"}) {
            assertEquals(event, 1, api.events(event).size());
        }
    }

    @Test
    public void customerProfileRidesOnEventsUntilAcceptedLogout() throws Exception {
        MainActivity activity = api.launch().get();
        // The secure android_id is set before sending, and the customer block reports it as uuid.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "device-1");
        api.callPlugin(activity, "setCustomerProfile", new JSONObject().put("customer",
                new JSONObject().put("customerCode", "C1").put("email", "c1@example.test").put("mobile", "5550001")));
        JsonObject customer = send(activity, "eventPageView", new JSONObject()).getAsJsonObject("customer");
        assertEquals("C1", customer.get("customerCode").getAsString());
        assertEquals("c1@example.test", customer.get("email").getAsString());
        assertEquals("5550001", customer.get("mobile").getAsString());
        assertEquals("device-1", customer.get("uuid").getAsString());

        // The second profile replaces the first one whole: the email it omits is absent, not
        // carried over.
        api.callPlugin(activity, "setCustomerProfile", new JSONObject().put("customer",
                new JSONObject().put("customerCode", "C2").put("mobile", "5550002")));
        customer = send(activity, "eventPageView", new JSONObject()).getAsJsonObject("customer");
        assertEquals("C2", customer.get("customerCode").getAsString());
        assertFalse(customer.has("email"));
        assertEquals("5550002", customer.get("mobile").getAsString());

        // settle() lets the logout request finish before the next event is checked for the cleared
        // customer code.
        send(activity, "eventLogout", new JSONObject());
        api.settle();
        customer = send(activity, "eventPageView", new JSONObject()).getAsJsonObject("customer");
        assertFalse(customer.has("customerCode"));
        assertTrue(customer.has("uuid"));
    }
}
