/*
 * Reports an error as a JSON row of page, error and method text through
 * APIRequestClass.clickstreamapi under the name "eventException".
 */
package com.zennonex.targetone.events;

import android.content.Context;
import android.util.Log;

import com.zennonex.targetone.VolleyAPIs.APIRequestClass;

import org.json.JSONObject;

public class EventException {
    public void eventException(Context context, String page, String error, String method) {
        JSONObject row = null;
        APIRequestClass apiRequestClass = new APIRequestClass();
        try {
            row = new JSONObject();
            // JSONObject.put with a null value removes the key, so callers that pass a null page
            // send no "page" field.
            row.put("page", page);
            row.put("error", error);
            row.put("method", method);
            Log.v("eventException", row.toString());
            apiRequestClass.clickstreamapi(context, row, "eventException");
        } catch (Exception e) {
            Log.e("eventException", "" + e);
        }
    }
}
