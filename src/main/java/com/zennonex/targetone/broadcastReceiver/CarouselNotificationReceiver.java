/*
 * Receives carousel notification broadcasts and passes the intent to CarouselNotificationUtils,
 * which re-renders the notification.
 */
package com.zennonex.targetone.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zennonex.targetone.events.EventException;
import com.zennonex.targetone.util.CarouselNotificationUtils;

public class CarouselNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = CarouselNotificationReceiver.class.getName();
    @Override
    public void onReceive(Context context, final Intent intent) {
        try {
            CarouselNotificationUtils carouselNotificationUtils = new CarouselNotificationUtils(context);
            // Any exception from rendering is logged and reported through EventException with a
            // null page, so the broadcast never fails.
            carouselNotificationUtils.reRenderCarouselNotification(intent);
        } catch (Exception e) {
            Log.e(TAG, "CarouselNotificationReceiver:onReceive()"+e);
            new EventException().eventException(context, null, e+"", "CarouselNotificationReceiver:onReceive()");
        }
    }
}
