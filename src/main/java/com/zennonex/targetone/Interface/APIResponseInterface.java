/*
 * Outcome callback carrying a status or error code, an optional JSON body and a message.
 */
package com.zennonex.targetone.Interface;

import org.json.JSONObject;

public interface APIResponseInterface {
    void onCallback(int responseCode,JSONObject jsonObject,String message);
}
