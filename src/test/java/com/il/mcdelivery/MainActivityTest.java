package com.il.mcdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.zennonex.targetone.EventsServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public EventsServerRule api = new EventsServerRule();

    @Test
    public void launchBuildsBridgeStoresSettingsAndRegistersToken() {
        MainActivity activity = api.launch().get();
        assertNotNull(activity.getBridge().getPlugin("TallelixSDKPlugin"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("enablenotification", false));
        assertTrue(prefs.getBoolean("isLocation", false));
        assertEquals(1800000L, prefs.getLong(activity.getString(com.zennonex.targetone.R.string.shortcorrtime), 0));

        List<JsonObject> registrations = api.await("eventDeviceRegistration", 1);
        assertEquals(1, registrations.size());
        JsonObject eventData = registrations.get(0).getAsJsonObject("body").getAsJsonObject("eventData");
        assertTrue(eventData.get("deviceToken").getAsString().length() > 0);
    }
}
