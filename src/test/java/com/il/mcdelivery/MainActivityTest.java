/*
 * Drives MainActivity under Robolectric against the events server that EventsServerRule starts,
 * and checks which lifecycle events reach that server. Each test launches through the rule, which
 * returns only after the eventAppLaunch request arrives, then reads received events by type.
 * settle() runs before counts are asserted, so a late duplicate would already be counted. The
 * helpers unwrap an event's body.eventData and build a rotated Configuration. backgroundAndBack
 * expects exit and active events to grow in step on each round trip.
 */
package com.il.mcdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.zennonex.targetone.EventsServerRule;
import com.zennonex.targetone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    /**
     * Every received event carries its payload under body.eventData; a missing key makes Gson's
     * getAsJsonObject return null, so the caller's next get throws.
     */
    private static JsonObject eventData(JsonObject event) {
        return event.getAsJsonObject("body").getAsJsonObject("eventData");
    }

    @Test
    public void launchStoresSettingsAndReportsLaunchAndRegistrationOnce() {
        MainActivity activity = api.launch().get();
        assertNotNull(activity.getBridge().getPlugin("TallelixSDKPlugin"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("enablenotification", false));
        assertTrue(prefs.getBoolean("isLocation", false));
        // Launch stores this long under the shortcorrtime key; a result of 0 would mean nothing
        // was stored.
        assertEquals(1800000L, prefs.getLong(activity.getString(R.string.shortcorrtime), 0));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        JsonObject launch = eventData(api.events("eventAppLaunch").get(0));
        assertEquals(token, launch.get("deviceToken").getAsString());
        // On a first launch no earlier time is stored yet, so lastLaunchTime is sent as JSON null.
        assertTrue(launch.get("lastLaunchTime").isJsonNull());
        // Registration can arrive after the launch event, so this waits for it instead of reading
        // the current list.
        List<JsonObject> registrations = api.await("eventDeviceRegistration", 1);
        assertEquals(token, eventData(registrations.get(0)).get("deviceToken").getAsString());

        // The second launch must report the time the first one stored. settle() gives a second
        // registration request time to arrive before the test checks that there is only one.
        String firstLaunchTime = prefs.getString("lastlaunchtime", null);
        api.launch();
        api.settle();
        assertEquals(firstLaunchTime, eventData(api.events("eventAppLaunch").get(1)).get("lastLaunchTime").getAsString());
        assertEquals(1, api.events("eventDeviceRegistration").size());
    }

    @Test
    public void launchFromNotificationReportsOpen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("t1_tracking_id", "track-7");
        api.launch(intent);
        JsonObject open = eventData(api.await("eventAppNotification", 1).get(0));
        assertEquals("track-7", open.get("t1TrackingId").getAsString());
        assertEquals("open", open.get("type").getAsString());
    }

    /**
     * Swaps width and height along with the orientation, so the change looks like a real rotation;
     * copying current keeps every other field.
     */
    private static Configuration rotated(Configuration current, int orientation) {
        Configuration turned = new Configuration(current);
        turned.orientation = orientation;
        turned.screenWidthDp = current.screenHeightDp;
        turned.screenHeightDp = current.screenWidthDp;
        return turned;
    }

    /**
     * trips is the number of this round trip. The exit is awaited first while active events must
     * still be one behind, which proves the order. After the resume both counts must equal trips.
     * For trips 3, exits reach 3 while actives are still 2.
     */
    private void backgroundAndBack(ActivityController<MainActivity> controller, int trips) {
        controller.pause().stop();
        api.await("eventAppExit", trips);
        assertEquals(trips - 1, api.events("eventAppActive").size());
        controller.restart().resume();
        api.await("eventAppActive", trips);
        api.settle();
        assertEquals(trips, api.events("eventAppExit").size());
        assertEquals(trips, api.events("eventAppActive").size());
    }

    @Test
    public void backgroundAndBackReportExitThenActiveButRotationAndRelaunchReportNoMore() {
        ActivityController<MainActivity> controller = api.launch();
        MainActivity activity = controller.get();
        Configuration portrait = activity.getResources().getConfiguration();
        // Rotating out and back must leave the controller holding the same instance and must send
        // no launch, exit or active event.
        controller.configurationChange(rotated(portrait, Configuration.ORIENTATION_LANDSCAPE));
        controller.configurationChange(rotated(portrait, Configuration.ORIENTATION_PORTRAIT));
        api.settle();
        assertSame(activity, controller.get());
        assertEquals(1, api.events("eventAppLaunch").size());
        assertEquals(0, api.events("eventAppExit").size() + api.events("eventAppActive").size());
        backgroundAndBack(controller, 1);

        // Finishing and destroying produces the second exit. The relaunch sends the second active
        // event, so the next round trip is the third, and launches total two.
        activity.finish();
        controller.pause().stop().destroy();
        api.await("eventAppExit", 2);
        controller = api.launch();
        api.await("eventAppActive", 2);
        backgroundAndBack(controller, 3);
        assertEquals(2, api.events("eventAppLaunch").size());
    }
}
