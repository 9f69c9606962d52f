package com.zennonex.targetone;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.il.mcdelivery.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.stream.Collectors;

import eventsapi.EventsApiServer;

/**
 * Starts the events API stand-in for a test and points the SDK at it; launches the app as the
 * host does and waits, idling the main looper, for what the server receives.
 */
public class EventsServerRule extends ExternalResource {
    public EventsApiServer server;

    @Override
    protected void before() throws Throwable {
        server = EventsApiServer.start(0);
        System.setProperty("targetone.api.url", server.url());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("targetone.api.url");
    }

    public ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Events of that type the server received, oldest first. */
    public List<JsonObject> events(String eventType) {
        return server.events().stream().filter(e -> e.get("eventType").getAsString().equals(eventType)).collect(Collectors.toList());
    }

    /** Waits until the server received count events of that type, then returns them. */
    public List<JsonObject> await(String eventType, int count) {
        idleUntil(() -> events(eventType).size() >= count);
        return events(eventType);
    }

    public void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

}
