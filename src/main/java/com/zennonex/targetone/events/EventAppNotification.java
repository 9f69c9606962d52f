/*
 * Builds a notification interaction event and sends it through APIRequestClass.clickstreamapi
 * under the name "eventAppNotification".
 */
package com.zennonex.targetone.events;

import android.content.Context;
import android.util.Log;

import com.zennonex.targetone.VolleyAPIs.APIRequestClass;

import org.json.JSONObject;

public class EventAppNotification {

    public EventAppNotification(Context context, String tPageviewid, String type, String clickUrl, String t1LinkId, String userActionTime, String userViewTime) {
        JSONObject row = null;
        APIRequestClass apiRequestClass = new APIRequestClass();
        try {
            row = new JSONObject();
            row.put("t1TrackingId", tPageviewid);
            row.put("type", type);
            row.put("clickUrl", clickUrl);
            row.put("t1LinkId", t1LinkId);
            // Both times must be numeric strings; a null or non-numeric value throws, the catch
            // only logs, and nothing is sent.
            row.put("userActionTime", Double.parseDouble(userActionTime));
            row.put("userViewTime", Double.parseDouble(userViewTime));

            Log.v("EventAppNotification", row.toString());
            apiRequestClass.clickstreamapi(context, row, "eventAppNotification");
        } catch (Exception e) {
            Log.e("eventAppNotification", "" + e);
        }
    }

    /**
     * It has a void return type, so this is an ordinary method, not a constructor.
     */
    public void EventAppNotification() {
    }
}
