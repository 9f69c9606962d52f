/*
 * Runs on the IntentService worker thread and deletes the current Firebase messaging token when a
 * stored device token exists.
 */
package com.zennonex.targetone.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zennonex.targetone.CustomerProfile;

public class DeleteTokenService extends IntentService {
    public static final String TAG = DeleteTokenService.class.getSimpleName();
    CustomerProfile customerProfile;
    public DeleteTokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        customerProfile = new CustomerProfile();
        try {
            String realToken = customerProfile.getDeviceToken(this);
            Log.d(TAG, "Token before deletion: " + realToken);
            // With no stored token the delete is skipped.
            if(realToken != null){
                // deleteToken returns a Task, so the deletion may still be pending when the log
                // line below runs.
                FirebaseMessaging.getInstance().deleteToken();
            }
            Log.d(TAG, "Getting new token");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
