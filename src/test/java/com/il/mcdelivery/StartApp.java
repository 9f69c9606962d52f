/*
 * Launches MainActivity against the rule's events server and makes the two plugin calls a page
 * would make. It then prints every received event with its type, session key, customer and event
 * data. The event name and its JSON data come from the event and data system properties; they
 * default to eventPageView with page menu.
 */
package com.il.mcdelivery;

import com.google.gson.JsonObject;
import com.zennonex.targetone.EventsServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way this host runs it (not part of the default test run; see README):
 * launches MainActivity against the events API stand-in, does the web app's part through the
 * Capacitor bridge (setCustomerProfile, then sendClickStream with -Devent and -Ddata), and prints
 * every event the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    @Test
    public void run() throws Exception {
        // A data value that is not valid JSON makes the JSONObject constructor throw, so the run
        // fails before anything launches.
        String event = System.getProperty("event", "eventPageView");
        JSONObject data = new JSONObject(System.getProperty("data", "{\"page\":\"menu\"}"));
        MainActivity activity = api.launch().get();
        api.callPlugin(activity, "setCustomerProfile", new JSONObject().put("customer",
                new JSONObject().put("customerCode", "C1001").put("email", "guest@example.test").put("mobile", "5550100")));
        api.callPlugin(activity, "sendClickStream", new JSONObject().put("eventName", event).put("eventData", data));
        // Awaiting the clickstream event and then settling lets trailing requests land before the
        // list is printed.
        api.await(event, 1);
        api.settle();
        System.out.println("The events API stand-in at " + api.server.url() + " received:");
        for (JsonObject received : api.server.events()) {
            JsonObject body = received.getAsJsonObject("body");
            System.out.println(received.get("eventType").getAsString()
                    + "  session " + body.getAsJsonObject("session").get("sessionKey")
                    + "  customer " + body.get("customer") + "  eventData " + body.get("eventData"));
        }
    }
}
