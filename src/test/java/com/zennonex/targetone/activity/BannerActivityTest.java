/*
 * Checks the in-app banner path under Robolectric. A TargetOne data message pushed while the app
 * is in the foreground should start BannerActivity, which picks a banner fragment by
 * t1_content_type, loads the popup HTML into its WebView and reports user actions as
 * eventAppNotification events. deliver builds and pushes the message, show takes the activity
 * start it caused and runs the activity through setup, and fragment and webView reach into the
 * result. appIn must run first, since the faked process importance and top activity decide between
 * a banner, nothing, and a system notification. Static state the tests change is restored in
 * finally blocks.
 */
package com.zennonex.targetone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.il.mcdelivery.MainActivity;
import com.zennonex.targetone.BannerFragment.CoverFragment;
import com.zennonex.targetone.BannerFragment.HalfInterstitialFragment;
import com.zennonex.targetone.BannerFragment.InterstitialFragment;
import com.zennonex.targetone.BannerFragment.StickyFooterFragment;
import com.zennonex.targetone.BannerFragment.StickyHeaderFragment;
import com.zennonex.targetone.EventsServerRule;
import com.zennonex.targetone.JavaScriptInterface;
import com.zennonex.targetone.R;
import com.zennonex.targetone.util.TargetOneSDKContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    /**
     * Sent as t1_popup_content in every delivery. The tests compare the WebView's decoded page
     * with it, and its href is the link the tap test expects back as clickUrl.
     */
    private static final String POPUP = "<p><a href=\"https://deals.example.test/burger\">Burger deal</a></p>";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Fakes the app's running state: one process for this package with the given importance, and
     * one task whose top activity is MainActivity. In the tests below, FOREGROUND gets a banner
     * started and CACHED gets a system notification. The name the blockInApp test adds is this top
     * activity's simple name.
     */
    private void appIn(int importance) {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Uses pid 1 and a package list holding only this package; importance is set afterwards
        // because the constructor takes none.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = importance;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        // Robolectric makes the AppTask with no system behind it, so its task info has to be set
        // by hand for a top activity to be reported.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(activityManager).setAppTasks(Collections.singletonList(task));
    }

    /**
     * Builds the key/value list for a TargetOne banner message, with the fixed pairs first and the
     * caller's extra pairs appended. For deliver("3", "timer", "3") that is 12 + 2 = 14 strings,
     * with tracking id "banner-3". The extras must come in key/value pairs too.
     */
    private void deliver(String contentType, String... more) {
        String[] pairs = {"t1Notification", "1", "title", "Deal", "message", "Open it", "t1_content_type", contentType,
                "t1_tracking_id", "banner-" + contentType, "t1_popup_content", POPUP};
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        api.push(EventsServerRule.message(all));
    }

    /**
     * Expects the delivery to have started BannerActivity. getNextStartedActivity removes that
     * intent from the queue, so each call sees only the start it caused. A delivery that started
     * nothing fails with a NullPointerException on getComponent. setup runs the activity through
     * create, start, resume and visible.
     */
    private BannerActivity show(String contentType, String... more) {
        deliver(contentType, more);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BannerActivity.class, started).setup().get();
    }

    /**
     * Returns whatever fragment the activity placed in its banner container, or null if it placed
     * none.
     */
    private static Fragment fragment(BannerActivity banner) {
        return banner.getFragmentManager().findFragmentById(R.id.fragment_banner_container);
    }

    private static WebView webView(BannerActivity banner) {
        // Works only after setup, once the fragment's view exists; before that getView is null.
        return fragment(banner).getView().findViewById(R.id.htmlWebview);
    }

    /**
     * Waits until an eventAppNotification whose eventData.type equals type has been stored. It
     * then returns the eventData of the first such event in the list api.events returns.
     */
    private JsonObject notificationEvent(String type) {
        api.idleUntil(() -> api.events("eventAppNotification").stream().anyMatch(e -> type.equals(data(e).get("type").getAsString())));
        return api.events("eventAppNotification").stream().filter(e -> type.equals(data(e).get("type").getAsString()))
                .map(BannerActivityTest::data).findFirst().get();
    }

    /**
     * A stored event keeps the posted JSON under "body", and the SDK's fields sit in its eventData
     * object.
     */
    private static JsonObject data(JsonObject event) {
        return event.getAsJsonObject("body").getAsJsonObject("eventData");
    }

    @Test
    public void eachContentTypeShowsItsBannerWithThePopupAndReportsOpen() throws Exception {
        api.launch();
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Class<?>[] fragments = {InterstitialFragment.class, CoverFragment.class, HalfInterstitialFragment.class,
                StickyHeaderFragment.class, StickyFooterFragment.class};
        // Content types 1 to 5 map to fragments[type - 1]; type 3, for example, must give
        // HalfInterstitialFragment.
        for (int type = 1; type <= 5; type++) {
            BannerActivity banner = show(String.valueOf(type));
            assertEquals(fragments[type - 1], fragment(banner).getClass());
            // The WebView's last loaded data is URL-encoded, so it is decoded as UTF-8 before
            // being compared with POPUP.
            assertEquals(POPUP, URLDecoder.decode(shadowOf(webView(banner)).getLastLoadData().data, "utf-8"));
        }
        // The count 5 matches the five banners shown above; the first open event found must then
        // carry the first banner's tracking id.
        api.await("eventAppNotification", 5);
        assertEquals("banner-1", notificationEvent("open").get("t1TrackingId").getAsString());

        // An unknown content type shows no banner; a touch closes the screen.
        BannerActivity empty = Robolectric.buildActivity(BannerActivity.class, new Intent(app, BannerActivity.class).putExtra("t1_content_type", "9")).setup().get();
        // An ACTION_DOWN at (5, 5) with down time and event time 0 is enough; no ACTION_UP
        // follows.
        empty.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(empty.isFinishing());
    }

    @Test
    public void closeButtonLinkTapAndTimerScriptEndTheBanner() throws Exception {
        api.launch();
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Timings are sent with a decimal point whatever the device's locale.
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. Only the show call runs under it, and
        // the finally block restores the default even if show fails.
        Locale.setDefault(Locale.GERMANY);
        BannerActivity banner;
        try {
            banner = show("1");
        } finally {
            Locale.setDefault(locale);
        }
        // Lets about 3000 ms of wall-clock time pass with the banner up. The close event's
        // userViewTime should then be near 3, and the delta of 0.5 accepts 2.5 to 3.5.
        long up = System.currentTimeMillis() + 3000;
        api.idleUntil(() -> System.currentTimeMillis() >= up);
        // The cancel button must both finish the activity and report a close event carrying the
        // same tracking id.
        fragment(banner).getView().findViewById(R.id.btn_cancel).performClick();
        assertTrue(banner.isFinishing());
        JsonObject close = notificationEvent("close");
        assertEquals("banner-1", close.get("t1TrackingId").getAsString());
        assertEquals(3, close.get("userViewTime").getAsDouble(), 0.5);
        assertTrue(notificationEvent("open").get("userActionTime").getAsDouble() < 60);

        banner = show("2");
        WebView webView = webView(banner);
        // Robolectric's WebView does no hit testing, so the result is set by hand. It is an anchor
        // whose URL is the popup's href, and the click event must report that URL as clickUrl.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://deals.example.test/burger"));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the WebView must be enough for a click event to be reported. Its
        // times come from uptimeMillis, as real touch events use.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        JsonObject click = notificationEvent("click");
        assertEquals("banner-2", click.get("t1TrackingId").getAsString());
        assertEquals("https://deals.example.test/burger", click.get("clickUrl").getAsString());

        // The extra pair timer=3 is appended after the fixed pairs. The loaded page must then
        // contain count=3 and a call to interface.callFromJS().
        banner = show("3", "timer", "3");
        String page = URLDecoder.decode(shadowOf(webView(banner)).getLastLoadData().data, "utf-8");
        assertTrue(page.contains("count=3") && page.contains("interface.callFromJS()"));
        ((JavaScriptInterface) shadowOf(webView(banner)).getJavascriptInterface("interface")).callFromJS();
        assertTrue(banner.isFinishing());
    }

    @Test
    public void blockedScreenGetsNoBannerAndTheBackgroundGetsANotificationInstead() {
        api.launch();
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // TargetOneSDKContext.blockInApp is a static set shared with every test. Adding
        // MainActivity, the top activity appIn reports, must stop the banner, and the finally
        // block removes the entry even when an assertion fails.
        TargetOneSDKContext.blockInApp.add("MainActivity");
        try {
            deliver("1");
            // Null means no activity was started at all.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            TargetOneSDKContext.blockInApp.remove("MainActivity");
        }

        // A cached process counts as in the background, so the next delivery must post a
        // notification rather than start a banner.
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        deliver("4");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Exactly one notification must be posted: the blocked foreground delivery posted none,
        // and the background delivery posted one.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's content intent carries the banner's content type, popup and tracking
        // id unchanged.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("4", open.getStringExtra("t1_content_type"));
        assertEquals(POPUP, open.getStringExtra("t1_popup_content"));
        assertEquals("banner-4", open.getStringExtra("t1_tracking_id"));
    }
}
