/*
 * Checks how push tokens reach the events server. An FCM token from
 * MyFirebaseMessagingService.onNewToken or from registerFcmToken must be sent once as
 * eventDeviceRegistration and handed to the SDK's listener. A registration that found no server
 * must be sent again with the next token, and launching must start DeleteTokenService until a
 * registration has been made. Xiaomi tokens and payloads take a parallel path. The SDK singleton
 * outlives each test, so its listener is cleared in a finally block. The targetone.api.url system
 * property decides which server the SDK posts to.
 */
package com.zennonex.targetone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.zennonex.targetone.EventsServerRule;
import com.zennonex.targetone.TargetOneMobileSDK;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private final TargetOneMobileSDK sdk = TargetOneMobileSDK.getInstance();

    /**
     * Reads body.eventData.deviceToken from a stored registration event.
     */
    private static String deviceToken(JsonObject event) {
        return event.getAsJsonObject("body").getAsJsonObject("eventData").get("deviceToken").getAsString();
    }

    @Test
    public void newTokenIsRegisteredOncePerInstallAndTheListenerHearsEachToken() {
        List<String> heard = new ArrayList<>();
        // Every token the listener hears is appended to the list, in order.
        sdk.setTargetOneListener(heard::add);
        try {
            // Calls onNewToken directly on a created service, as the push system does when it
            // issues a new token.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
            assertEquals("token-1", deviceToken(api.await("eventDeviceRegistration", 1).get(0)));
            // Sends a second, different token through the SDK call. The listener hears it, but
            // after settle there is still only one registration event, so only the first token was
            // sent.
            sdk.registerFcmToken(app, "token-2");
            api.settle();
            assertEquals(1, api.events("eventDeviceRegistration").size());
            assertEquals(List.of("token-1", "token-2"), heard);
        } finally {
            // Cleared so the shared SDK stops calling into this test's list.
            sdk.setTargetOneListener(null);
        }
    }

    @Test
    public void registrationThatCouldNotReachTheServerIsSentWithTheNextToken() throws Exception {
        // Port 0 takes any free port. The socket is closed when the try ends, so the URL then
        // points at a port nothing listens on, and the first registration fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("targetone.api.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        sdk.registerFcmToken(app, "token-1");
        api.settle();
        // Points the SDK at the rule's server. The next token must go out as the first
        // registration the server sees, carrying token-2.
        System.setProperty("targetone.api.url", api.server.url());
        sdk.registerFcmToken(app, "token-2");
        assertEquals("token-2", deviceToken(api.await("eventDeviceRegistration", 1).get(0)));
    }

    @Test
    public void launchStartsTokenDeletionUntilRegisteredAndTheNextTokenIsNew() {
        api.launch();
        api.await("eventDeviceRegistration", 1);
        // Takes the DeleteTokenService start that launch caused off the queue of started services.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DeleteTokenService.class.getName(), started.getComponent().getClassName());
        // getResult works at once because FirebaseMessaging here gives an already completed task;
        // on a task not yet complete it would throw.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Runs the service with flags 0 and start id 1. That should delete the token, so the next
        // getToken issues a different one.
        Robolectric.buildService(DeleteTokenService.class, started).create().startCommand(0, 1);
        api.idleUntil(() -> !token.equals(FirebaseMessaging.getInstance().getToken().getResult()));
        assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());

        // A second launch, made after a registration, must start no service.
        api.launch();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void xiaomiTokenNotificationAndOpen() throws Exception {
        // The first Xiaomi token is sent as eventXiaomiRegistration; after settle, a second,
        // different token sends nothing more.
        sdk.registerXiaomiToken(app, "mi-1");
        assertEquals("mi-1", deviceToken(api.await("eventXiaomiRegistration", 1).get(0)));
        api.settle();
        sdk.registerXiaomiToken(app, "mi-2");
        api.settle();
        assertEquals(1, api.events("eventXiaomiRegistration").size());

        JSONObject payload = new JSONObject().put("t1Notification", "1").put("title", "Mi deal").put("message", "Open it")
                .put("t1_tracking_id", "mi-trk").put("isActulDelivery", "true");
        // isTargetOneNotification accepts both a JSONObject and a message. It answers true with
        // t1Notification present and false without it.
        assertTrue(sdk.isTargetOneNotification(payload));
        assertTrue(sdk.isTargetOneNotification(EventsServerRule.message("t1Notification", "1")));
        assertFalse(sdk.isTargetOneNotification(new JSONObject().put("title", "Other")));
        assertFalse(sdk.isTargetOneNotification(EventsServerRule.message("title", "Other")));
        // handleXiaomiNotification refuses a payload without t1Notification, and it posts one
        // notification for the TargetOne payload.
        assertFalse(sdk.handleXiaomiNotification(app, new JSONObject().put("title", "Other")));
        assertTrue(sdk.handleXiaomiNotification(app, payload));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Opening must report one open event with the payload's tracking id; the settle shows no
        // second event follows.
        sdk.notificationOpen(app, payload);
        List<JsonObject> opens = api.await("eventAppNotification", 1);
        api.settle();
        assertEquals(1, api.events("eventAppNotification").size());
        JsonObject open = opens.get(0).getAsJsonObject("body").getAsJsonObject("eventData");
        assertEquals("mi-trk", open.get("t1TrackingId").getAsString());
        assertEquals("open", open.get("type").getAsString());
    }
}
