/*
 * Robolectric tests of which location fields click-stream and realtime events carry.
 * EventsServerRule launches the app and collects the requests the SDK sends. Before an event is
 * sent, deviceAt sets the three inputs: fine location permission, a last known GPS fix and a
 * geocoder address. session() waits for a given number of events with one name and returns the
 * session object of the last of them. The tests also check that permission and activity results
 * send pending events again, with location or without it.
 */
package com.il.mcdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.zennonex.targetone.EventsServerRule;
import com.zennonex.targetone.TargetOneMobileSDK;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.ShadowGeocoderWithAddress.class)
public class LocationTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    /** Robolectric's geocoder keeps its addresses per instance; this one gives every instance the device's address. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithAddress {
        /**
         * Static, so every Geocoder instance sees the same list. deviceAt clears it before each
         * setup, and getFromLocation returns a copy so callers cannot change it.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(addresses);
        }
    }

    private static final String[] FINE_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private void deviceAt(boolean granted, boolean knownLocation, boolean knownAddress) {
        Context app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Granting or denying replaces the earlier state, so each deviceAt call decides the
            // permission completely.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE_LOCATION);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE_LOCATION);
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(19.076);
        location.setLongitude(72.8777);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, knownLocation ? location : null);
        ShadowGeocoderWithAddress.addresses.clear();
        if (knownAddress) {
            Address address = new Address(Locale.US);
            address.setLocality("Mumbai");
            address.setAdminArea("Maharashtra");
            address.setCountryName("India");
            ShadowGeocoderWithAddress.addresses.add(address);
        }
    }

    private JsonObject session(String eventName, int count) {
        List<JsonObject> events = api.await(eventName, count);
        api.settle();
        // The size is checked after settle, so the test fails if more than count events with this
        // name were sent; duplicates are caught as well as missing events.
        assertEquals(count, api.events(eventName).size());
        // Events are in arrival order, so index count - 1 is the latest; its body holds the
        // session with the location fields.
        return events.get(count - 1).getAsJsonObject("body").getAsJsonObject("session");
    }

    private static void assertLocated(JsonObject session) {
        // Values are compared as text, so the doubles set in deviceAt must appear in their plain
        // decimal form, for example 19.076 as "19.076".
        assertEquals("19.076", session.get("lat").getAsString());
        assertEquals("72.8777", session.get("lon").getAsString());
        assertEquals("Mumbai", session.get("city").getAsString());
        assertEquals("Maharashtra", session.get("state").getAsString());
        assertEquals("India", session.get("country").getAsString());
    }

    private void sendFromPage(MainActivity activity, String eventName) throws Exception {
        // Sends through api.callPlugin with the action sendClickStream rather than calling
        // TargetOneMobileSDK directly.
        api.callPlugin(activity, "sendClickStream", new JSONObject().put("eventName", eventName).put("eventData", new JSONObject()));
    }

    @Test
    public void eventCarriesLocationOnlyWhenPermittedKnownAndGeocoded() throws Exception {
        MainActivity activity = api.launch().get();
        // Each of the first three cases removes one input: permission is denied, there is no fix,
        // or there is no address.
        deviceAt(false, true, true);
        sendFromPage(activity, "eventNotPermitted");
        assertFalse(session("eventNotPermitted", 1).has("lat"));

        deviceAt(true, false, true);
        sendFromPage(activity, "eventNoFix");
        assertFalse(session("eventNoFix", 1).has("lat"));

        deviceAt(true, true, false);
        sendFromPage(activity, "eventNoAddress");
        // Without an address the city is missing, even though the permission and the fix are
        // present.
        assertFalse(session("eventNoAddress", 1).has("city"));

        deviceAt(true, true, true);
        sendFromPage(activity, "eventLocated");
        assertLocated(session("eventLocated", 1));

        // Two events before the location arrives: each is sent once, with its own name.
        TargetOneMobileSDK.getInstance().sendClickStream(activity, "eventFirst", new JSONObject(), activity);
        TargetOneMobileSDK.getInstance().sendClickStream(activity, "eventSecond", new JSONObject(), activity);
        assertLocated(session("eventFirst", 1));
        assertLocated(session("eventSecond", 1));
    }

    @Test
    public void permissionResultSendsThePendingEventWithOrWithoutLocation() throws Exception {
        MainActivity activity = api.launch().get();
        deviceAt(false, true, true);
        TargetOneMobileSDK.getInstance().sendClickStream(activity, "eventPageView", new JSONObject(), activity);
        assertFalse(session("eventPageView", 1).has("lat"));
        // Sending without permission also requests it with request code 2, and the results below
        // use that code.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(2, FINE_LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result sends the pending event again, still without location, and stores that
        // the user has been asked.
        assertFalse(session("eventPageView", 2).has("lat"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ask_permission_call", false));

        deviceAt(true, true, true);
        // Request code 3 is not the location request, so nothing is sent and the count stays at
        // two.
        activity.onRequestPermissionsResult(3, FINE_LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        api.settle();
        assertEquals(2, api.events("eventPageView").size());
        activity.onRequestPermissionsResult(2, FINE_LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result with code 2 sends a third copy of the event, now carrying location.
        assertLocated(session("eventPageView", 3));

        // After the refusal, the page's events still go out: permission missing, then GPS off.
        deviceAt(false, true, true);
        sendFromPage(activity, "eventNotPermitted");
        session("eventNotPermitted", 1);
        // Turns off the GPS provider while the permission is still denied.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        sendFromPage(activity, "eventGpsOff");
        session("eventGpsOff", 1);
    }

    @Test
    public void realtimeRequestIsSentAgainWithLocationWhenAllowedAndItsCallbackHearsBothAnswers() throws Exception {
        MainActivity activity = api.launch().get();
        deviceAt(false, true, true);
        List<JSONObject> answers = new ArrayList<>();
        TargetOneMobileSDK.getInstance().sendRealtimeAPI(activity, "eventBannerView", "portlet-9", new JSONObject(),
                (code, json, message) -> answers.add(json));
        assertFalse(session("eventBannerView", 1).has("lat"));
        // Answers arrive asynchronously, so the test runs the looper until the first one has
        // arrived.
        api.idleUntil(() -> answers.size() == 1);
        assertEquals("portlet-9", answers.get(0).getString("portletId"));

        deviceAt(true, true, true);
        activity.onRequestPermissionsResult(2, FINE_LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertLocated(session("eventBannerView", 2));
        api.idleUntil(() -> answers.size() == 2);
        assertEquals("portlet-9", answers.get(1).getString("portletId"));
    }

    @Test
    public void activityResultRechecksThePermission() {
        MainActivity activity = api.launch().get();
        deviceAt(false, true, true);
        // onActivityResult with request code 1 checks the permission again and, while it is
        // missing, asks for it with code 2.
        activity.onActivityResult(1, 0, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        deviceAt(true, true, true);
        activity.onActivityResult(1, 0, null);
        // The event sent when the app launched counts as the first eventAppLaunch. The recheck,
        // now permitted, sends a second one, and that second event is the one with location.
        assertLocated(session("eventAppLaunch", 2));
    }
}
