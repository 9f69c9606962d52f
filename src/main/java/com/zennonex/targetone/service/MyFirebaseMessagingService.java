/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to MyFirebaseTokenUtils. For a
 * message, it records the arrival time, stores it on a new MyFirebaseTokenUtils as triggerTime and
 * passes the data map to handleDataMessage. For a new token, it passes the token to
 * onTokenRefresh. Errors from data handling are reported through EventException.
 */
package com.zennonex.targetone.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennonex.targetone.events.EventException;
import com.zennonex.targetone.util.MyFirebaseTokenUtils;
import com.zennonex.targetone.util.NotificationUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private NotificationUtils notificationUtils;
    private Double triger_time;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        // Taken first, before any processing, so triggerTime reflects when the message arrived.
        triger_time = (double) System.currentTimeMillis();

        if (remoteMessage == null) {
            Log.e(TAG, "ERROR: remoteMessage is null");
            return;
        }

        MyFirebaseTokenUtils myFirebaseTokenUtils = new MyFirebaseTokenUtils(getApplicationContext());
        // Set before handleDataMessage runs so that the handling sees this arrival time.
        myFirebaseTokenUtils.triggerTime = triger_time;
        if (remoteMessage.getData() != null) {
            // Messages with an empty data map are ignored here.
            if (remoteMessage.getData().size() > 0){
                try {
                    myFirebaseTokenUtils.handleDataMessage(remoteMessage.getData());
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                    // Only the exception's message text is reported, so an exception without a
                    // message is sent as "null".
                    new EventException().eventException(getApplicationContext(), null, e.getMessage() + "", "MyFirebaseMessagingService:onMessageReceived()");
                }
            }

        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.v("NEW_TOKEN", refreshedToken);
        Log.d("eventDeviceRegistration", "eventDeviceRegistration from My Firebase Services.");
        MyFirebaseTokenUtils myFirebaseTokenUtils = new MyFirebaseTokenUtils(getApplicationContext());
        myFirebaseTokenUtils.onTokenRefresh(refreshedToken);
    }
}
