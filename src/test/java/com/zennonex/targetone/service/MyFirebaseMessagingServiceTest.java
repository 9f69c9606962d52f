/*
 * Checks under Robolectric that TargetOne data messages become system notifications. A message
 * pushed through the rule should post one notification whose title, text, style, layouts and
 * content intent are read back, and a repeated message should report delivery only once. For
 * carousels, tapping the expanded view's buttons should change the item shown.
 * handleFcmNotification must leave other messages to the app. All tests read the application's
 * NotificationManager through its shadow, and last() demands exactly one posted notification, so a
 * test cancels earlier ones before pushing again.
 */
package com.zennonex.targetone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.il.mcdelivery.MainActivity;
import com.zennonex.targetone.EventsServerRule;
import com.zennonex.targetone.R;
import com.zennonex.targetone.TargetOneMobileSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Made once per test instance from the application's NotificationManager, so it sees every
     * notification the SDK posts and holds the enabled switch the tests flip.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The one notification posted (the manager keeps them in no order). */
    private Notification last() {
        List<Notification> all = notifications.getAllNotifications();
        // Fails when no notification or more than one is posted, so a test must cancel earlier
        // ones before checking another.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(View view, int id) {
        // The view must be a TextView. toString drops any styling, so a title sent as "<b>Big</b>
        // deal" reads back as "Big deal".
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void dataMessagePostsANotificationThatOpensTheAppAndReportsDeliveryOnce() throws Exception {
        // The image_url value is text that is not a URL, and the notification must still be posted
        // with the given title and message.
        api.push(EventsServerRule.message("t1Notification", "1", "title", "Lunch deal", "message", "Two for one", "t1_tracking_id", "trk-1",
                "isActulDelivery", "true", "notify_id", "n-1", "image_url", "no image"));
        Notification notification = last();
        assertEquals("Lunch deal", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two for one", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity, with the tracking and notify ids as extras.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("trk-1", open.getStringExtra("t1_tracking_id"));
        assertEquals("n-1", open.getStringExtra("notify_id"));
        // The first stored event must be the delivery report for trk-1.
        JsonObject delivered = api.await("eventAppNotification", 1).get(0).getAsJsonObject("body").getAsJsonObject("eventData");
        assertEquals("trk-1", delivered.get("t1TrackingId").getAsString());
        assertEquals("delivered", delivered.get("type").getAsString());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Repeats trk-1 and n-1, this time with an image the rule serves and no title pair. A
        // title must still appear, and the picture switches the style to BigPictureStyle.
        api.push(EventsServerRule.message("t1Notification", "1", "message", "Again", "image_url", api.imageUrl(), "t1_tracking_id", "trk-1",
                "isActulDelivery", "true", "notify_id", "n-1"));
        notification = last();
        assertEquals("Back end", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // After the queue settles there is still only one eventAppNotification, so the repeated
        // message reported no second delivery.
        api.settle();
        assertEquals(1, api.events("eventAppNotification").size());
    }

    @Test
    public void handleFcmNotificationTakesOnlyTargetOneMessagesAndHonoursDisabledNotifications() {
        // handleFcmNotification returns whether the message was a TargetOne one, whether or not
        // anything gets posted.
        TargetOneMobileSDK sdk = TargetOneMobileSDK.getInstance();
        // A message without t1Notification is refused, and nothing is posted.
        assertFalse(sdk.handleFcmNotification(app, EventsServerRule.message("title", "Other", "message", "Not ours")));
        assertEquals(0, notifications.size());
        // With notifications switched off, a TargetOne message is still claimed (true) but nothing
        // is posted. Once they are switched back on, the same kind of message posts one
        // notification.
        notifications.setNotificationsEnabled(false);
        assertFalse(sdk.handleFcmNotification(app, EventsServerRule.message("title", "Other", "message", "Not ours")));
        assertTrue(sdk.handleFcmNotification(app, EventsServerRule.message("t1Notification", "1", "message", "Hidden")));
        assertEquals(0, notifications.size());
        notifications.setNotificationsEnabled(true);
        assertTrue(sdk.handleFcmNotification(app, EventsServerRule.message("t1Notification", "1", "message", "Shown")));
        assertEquals(1, notifications.size());
    }

    @Test
    public void customNotificationUsesThePushLayoutsAndKeepsItsNotifyId() throws Exception {
        // Replaces the app's meta-data with a bundle holding only an unrelated key; under it, the
        // small icon must be R.drawable.notification_icon.
        Bundle metaData = new Bundle();
        metaData.putString("com.example.other", "set");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The custom notification takes html_title and html_text, both its images from the rule's
        // server, and notify id n-9.
        api.push(EventsServerRule.message("t1Notification", "1", "isCustomNotfication", "true", "html_title", "<b>Big</b> deal",
                "html_text", "Today only", "icon_url", api.imageUrl(), "image_url", api.imageUrl(), "notify_id", "n-9"));
        Notification notification = last();
        assertEquals(R.layout.push_collapsed_new, notification.contentView.getLayoutId());
        assertEquals(R.layout.push_big_picture, notification.bigContentView.getLayoutId());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // RemoteViews.apply inflates the expanded layout into real views, so its TextViews can be
        // read.
        View expanded = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Big deal", text(expanded, R.id.notificationTitle));
        assertEquals("Today only", text(expanded, R.id.notificationText));
        // The notify id must end up in the list NotificationUtils keeps under "notificationIds".
        assertTrue(new com.zennonex.targetone.util.NotificationUtils(app).getArrayList("notificationIds").contains("n-9"));
    }

    @Test
    public void carouselShowsItemZeroAndItsButtonsMoveWithWrapAround() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Three items are built, and the third gets no img_url key, because JSONObject.put
            // with a null value removes the key instead of storing null.
            items.put(new JSONObject().put("img_url", i < 2 ? api.imageUrl() : null).put("caption", "Item " + i).put("subcaption", "Sub " + i));
        }
        // The carousel content is nested JSON sent as a string inside the widget JSON, which is
        // itself sent as a string.
        JSONObject widget = new JSONObject().put("type", "carousel")
                .put("content", new JSONObject().put("orientation", "portrait").put("items", items).toString());
        api.push(EventsServerRule.message("t1Notification", "1", "isCustomNotfication", "true", "html_title", "Menu", "html_text", "Swipe",
                "widget", widget.toString()));
        assertEquals("Item 0", text(last().bigContentView.apply(app, new FrameLayout(app)), R.id.notificationTitle));

        // Trace from item 0: right gives 1, right gives 2, left gives 1, left gives 0, and left
        // from 0 wraps around to the last item, 2.
        int[] buttons = {R.id.right, R.id.right, R.id.left, R.id.left, R.id.left};
        String[] shown = {"Item 1", "Item 2", "Item 1", "Item 0", "Item 2"};
        for (int tap = 0; tap < buttons.length; tap++) {
            String expected = shown[tap];
            // Each tap is made on a freshly inflated copy of the expanded view as currently
            // posted.
            last().bigContentView.apply(app, new FrameLayout(app)).findViewById(buttons[tap]).performClick();
            // The new item shows only once the posted notification has been updated, so the test
            // waits for it before inflating again to assert.
            api.idleUntil(() -> text(last().bigContentView.apply(app, new FrameLayout(app)), R.id.notificationTitle).equals(expected));
            assertEquals(expected, text(last().bigContentView.apply(app, new FrameLayout(app)), R.id.notificationTitle));
        }
    }
}
