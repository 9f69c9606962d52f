/*
 * Checks two routes to session renewal. The first test sends a clickstream event, starts the alarm
 * and expects it to repeat every 1800000 ms with that event's type and data as extras. Firing the
 * alarm must produce a new short correlation id and session start, and must leave one alarm with
 * the same extras. The second test runs TimeService with a 200 ms period. It expects the event to
 * be sent once on the first tick after a launch, the id to be renewed each period, and renewal to
 * stop once the service is destroyed.
 */
package com.zennonex.targetone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.il.mcdelivery.MainActivity;
import com.zennonex.targetone.broadcastReceiver.AlarmReceiver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;


@RunWith(RobolectricTestRunner.class)
public class SessionRenewalTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    /**
     * These are the extras the alarm's PendingIntent must carry after the menu page view;
     * functionType is expected as an empty string, not null.
     */
    private static void assertExtras(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("eventPageView", intent.getStringExtra("eventType"));
        assertEquals("{\"page\":\"menu\"}", intent.getStringExtra("eventData"));
        assertEquals("", intent.getStringExtra("functionType"));
    }

    @Test
    public void alarmRenewsTheSessionAndSchedulesTheNextWithTheSameExtras() throws Exception {
        MainActivity activity = api.launch().get();
        // Sending an event first gives the alarm an event type and data to carry.
        TargetOneMobileSDK.getInstance().sendClickStream(activity, "eventPageView", new JSONObject().put("page", "menu"), activity);
        api.await("eventPageView", 1);
        TargetOne.manageUserDetails.startAlarmManager();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The first trigger is expected about 1800000 ms from now, with 5 seconds allowed for the
        // test's own running time.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 1800000L) < 5000);
        assertEquals(1800000L, alarm.interval);
        assertExtras(alarm);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String correlationId = new TimeService().getshortcorrelationid(activity);
        String storedStart = prefs.getString(activity.getString(R.string.sessionstarttime), null);
        // Sending the PendingIntent broadcasts its saved intent. The renewal can finish on a later
        // looper pass, so the test idles until the id changes.
        alarm.operation.send();
        api.idleUntil(() -> !correlationId.equals(new TimeService().getshortcorrelationid(activity)));
        assertNotEquals(correlationId, new TimeService().getshortcorrelationid(activity));
        assertNotEquals(storedStart, prefs.getString(activity.getString(R.string.sessionstarttime), null));
        // Renewal leaves exactly one alarm scheduled rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertExtras(alarms.getNextScheduledAlarm());

        // A firing without event data schedules the next alarm with "{}".
        new AlarmReceiver().onReceive(activity, new Intent().putExtra("eventType", "eventPageView"));
        assertEquals("{}", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("eventData"));

        // A later event's alarm carries that event.
        TargetOneMobileSDK.getInstance().sendClickStream(activity, "eventCartView", new JSONObject(), activity);
        api.await("eventCartView", 1);
        // Starting the alarm again after the cart view makes the scheduled alarm carry
        // eventCartView.
        TargetOne.manageUserDetails.startAlarmManager();
        assertEquals("eventCartView", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("eventType"));
    }

    @Test
    public void sessionServiceRenewsEachPeriodAndSendsOnlyOnItsFirstTickAfterALaunch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A 200 ms period makes ticks arrive well inside the wait limit, and firstapplaunch is set
        // true to stand for a fresh launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(app.getString(R.string.shortcorrtime), 200L).putBoolean("firstapplaunch", true).commit();
        Intent intent = new Intent(app, TimeService.class).putExtra("eventType", "eventPageView")
                .putExtra("eventData", "{\"page\":\"menu\"}").putExtra("ruleName", "").putExtra("functionType", "");
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        ServiceController<TimeService> service = Robolectric.buildService(TimeService.class, intent).create().startCommand(0, 1);
        try {
            assertEquals("menu", api.await("eventPageView", 1).get(0).getAsJsonObject("body")
                    .getAsJsonObject("eventData").get("page").getAsString());
            // Two renewals in a row must each change the id; settle() afterwards confirms the page
            // view was still sent only once.
            for (int tick = 0; tick < 2; tick++) {
                String correlationId = new TimeService().getshortcorrelationid(app);
                api.idleUntil(() -> !correlationId.equals(new TimeService().getshortcorrelationid(app)));
                assertNotEquals(correlationId, new TimeService().getshortcorrelationid(app));
            }
            api.settle();
            assertEquals(1, api.events("eventPageView").size());
        } finally {
            // Destroyed in finally so that a failed assertion cannot leave it ticking into later
            // waits.
            service.destroy();
        }
        // Once the service is gone, its periods stop.
        api.settle();
        String correlationId = new TimeService().getshortcorrelationid(app);
        api.settle();
        assertEquals(correlationId, new TimeService().getshortcorrelationid(app));
    }
}
