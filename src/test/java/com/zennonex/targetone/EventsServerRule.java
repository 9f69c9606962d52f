/*
 * Provides a JUnit rule that starts an events HTTP server for each test, points the SDK at it
 * through the targetone.api.url system property and resets the shared session start time, then
 * tears everything down. Tests drive the app through it: launch builds MainActivity and waits for
 * its launch event, callPlugin and push play the page's and the push service's parts, and events
 * and await read what the server received. Waiting idles Robolectric's main looper in a loop,
 * because work posted there only runs when idled. Optional failing and image servers can be added,
 * and after() stops them.
 */
package com.zennonex.targetone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.il.mcdelivery.MainActivity;
import com.sun.net.httpserver.HttpServer;
import com.zennonex.targetone.service.MyFirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import eventsapi.EventsApiServer;

/**
 * Starts the events API stand-in for a test and points the SDK at it; launches the app as the
 * host does and waits, idling the main looper, for what the server receives.
 */
public class EventsServerRule extends ExternalResource {
    /**
     * Public so that tests can read the server's URL and received events directly.
     */
    public EventsApiServer server;
    /**
     * These two servers are created only when a test asks for them; after() stops whichever exist.
     */
    private HttpServer failing;
    private HttpServer images;
    /**
     * Pre-incremented for each bridge message, so ids start at 1 and stay unique within a test.
     */
    private int callbackId;

    @Override
    protected void before() throws Throwable {
        // The session start lives in a static field, so without this reset it would carry from one
        // test into the next.
        SingleTonClass.startSessionTime = null;
        // Port 0 lets the system pick a free port, and url() reports the chosen one.
        server = EventsApiServer.start(0);
        System.setProperty("targetone.api.url", server.url());
        // Makes Robolectric's WebView shadow report a current WebView package with this name and
        // version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Points the SDK at a server that answers every request with 503 and counts the attempts. */
    public AtomicInteger failingServer() throws IOException {
        AtomicInteger attempts = new AtomicInteger();
        // Binds to a free local port. Resetting the property sends requests that read it
        // afterwards here instead of to the events server.
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            attempts.incrementAndGet();
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("targetone.api.url", "http://127.0.0.1:" + failing.getAddress().getPort());
        return attempts;
    }

    /** Serves a small PNG made here, as a push payload's image URL points at. */
    public String imageUrl() throws IOException {
        // The PNG is encoded once and the server is reused, so every URL in one test points at the
        // same server.
        if (images == null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A blank 64x32 RGB image, encoded in memory as PNG.
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
            images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            images.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                // The exact byte count is sent as Content-Length before the body is written.
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            });
            images.start();
        }
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/image.png";
    }

    @Override
    protected void after() {
        for (HttpServer other : new HttpServer[]{failing, images}) {
            if (other != null) {
                other.stop(0);
            }
        }
        server.stop();
        // Cleared so this test's server URL cannot carry into another test.
        System.clearProperty("targetone.api.url");
    }

    public ActivityController<MainActivity> launch() {
        return launch(null);
    }

    /**
     * Counts launches before building, so a second launch in the same test waits for a new event
     * rather than returning at once. A null intent lets Robolectric build a default one, and
     * setup() runs the activity through to resumed and visible.
     */
    public ActivityController<MainActivity> launch(Intent intent) {
        int launches = events("eventAppLaunch").size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        await("eventAppLaunch", launches + 1);
        return controller;
    }

    /** Does the web app's part: a call from the page as Capacitor's bridge delivers it. */
    public void callPlugin(MainActivity activity, String methodName, JSONObject options) throws JSONException {
        // Builds the JSON message Capacitor's bridge expects from a page: type, a fresh
        // callbackId, plugin id, method name and options.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", "TallelixSDKPlugin").put("methodName", methodName).put("options", options);
        // Takes the object the bridge registered on its WebView under the name androidBridge and
        // posts the message string to it, the same entry point a page script uses.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
    }

    /**
     * pairs is read as key, value, key, value; an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public static RemoteMessage message(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@push.test");
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addData(pairs[i], pairs[i + 1]);
        }
        return builder.build();
    }

    /** Does the push service's part: hands a message to the app's messaging service. */
    public void push(RemoteMessage message) {
        // Creates a fresh service for each message and calls onMessageReceived directly on the
        // test thread.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    /** Events of that type the server received, oldest first. */
    public List<JsonObject> events(String eventType) {
        // Filters the server's full list on every call, so the result reflects everything received
        // up to now.
        return server.events().stream().filter(e -> e.get("eventType").getAsString().equals(eventType)).collect(Collectors.toList());
    }

    /** Waits until the server received count events of that type, then returns them. */
    public List<JsonObject> await(String eventType, int count) {
        // Returns every event of the type, which may be more than count. If the 10-second limit
        // passes first, it returns the shorter list without failing.
        idleUntil(() -> events(eventType).size() >= count);
        return events(eventType);
    }

    public void idleUntil(java.util.function.BooleanSupplier done) {
        // Each pass runs the work posted to the main looper, then sleeps 10 ms so request threads
        // can progress. The 10000 ms limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs any work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives requests under way time to arrive, so that a test can tell that no more do. */
    public void settle() {
        // Waits 500 ms of real time while idling the looper throughout.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

}
