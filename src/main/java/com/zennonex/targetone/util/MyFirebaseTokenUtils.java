/*
 * Connects TargetOne push messages, from Firebase Cloud Messaging and from a Xiaomi path, to the
 * app. It registers device tokens with the server through the clickstream API, reports delivered
 * and opened events, and turns data messages into system notifications or an in-app banner. Data
 * messages from both paths go to handleDataMessage, which checks notify_id against a list that
 * NotificationUtils persists, reports delivery, then routes on t1_content_type and on whether the
 * app is in the foreground. Registration state lives in flags in the default SharedPreferences.
 * The editor field is created by onTokenRefresh, which must run before a device registration is
 * sent.
 */
package com.zennonex.targetone.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zennonex.targetone.EnableNotification;
import com.zennonex.targetone.Interface.TargetOneListener;
import com.zennonex.targetone.TargetOneMobileSDK;
import com.zennonex.targetone.VolleyAPIs.APIRequestClass;
import com.zennonex.targetone.activity.BannerActivity;
import com.zennonex.targetone.events.EventAppNotification;
import com.zennonex.targetone.events.EventException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseTokenUtils {
    Context context;
    SharedPreferences sharedPreferences;
    /**
     * Null until onTokenRefresh runs; sendRegistrationToServer writes through it for device
     * registrations.
     */
    SharedPreferences.Editor editor;
    private static final String TAG = "MyFirebaseTokenUtils";
    /**
     * Set by handleXiaomiNotification and never reset by this class.
     */
    private boolean isXiaomiNotified = false;
    /**
     * Reads and saves the persisted notificationIds list; the two show helpers replace it with a
     * new instance for the same context.
     */
    private NotificationUtils notificationUtils;
    /** When the push arrived; a banner's intent carries it as "triggerTime". */
    public double triggerTime = System.currentTimeMillis();

    /**
     * Each construction reads the default preferences and registers the fixed channel again;
     * Android treats a repeated channel id as an update, not a duplicate.
     */
    public MyFirebaseTokenUtils(Context context){
        this.context = context;
        notificationUtils = new NotificationUtils(context);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "Tallelix" is fixed. On an existing channel, Android updates only its
        // name and description, so a change to importance or vibration takes effect only on a
        // fresh install.
        NotificationChannel notificationChannel =
                new NotificationChannel("Tallelix", "Tallelix", NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableVibration(true);
        // Android reads this array as alternating off and on durations in milliseconds, beginning
        // with a 100 ms delay before the first vibration.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Handle notification when it received
     */
    public boolean handleRemoteNotification(RemoteMessage remoteMessage){
        // Returns false, leaving the message to the caller, when there is no data or no
        // t1Notification key; for example, a data map of {"foo":"1"} returns false at the key
        // check.
        if (remoteMessage.getData() != null) {
            if (remoteMessage.getData().size() > 0 ) {
                try {
                    //handling data message
                    Map<String, String> params = remoteMessage.getData();
                    if(!params.containsKey("t1Notification")){
                        return false;
                    }
                    //checking notifications are enabled or not
                    boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                    if (areNotificationsEnabled) {
                        handleDataMessage(params);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    new EventException().eventException(context, null, e + "", "MyFirebaseMessagingService:onMessageReceived()");
                }
                // This is also reached for a TargetOne message when notifications are disabled,
                // and after an exception. In both cases the caller treats the message as consumed.
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the token is refreshed; registers it on the server if not done yet.
     */
    public void onTokenRefresh(String token) {
        // Reloads preferences and opens a fresh editor; sendRegistrationToServer relies on this
        // editor being set.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();

        // The host app's listener, if one is registered, receives every token, whether or not the
        // token is sent to the server.
        TargetOneListener alogonomyListener = TargetOneMobileSDK.getInstance().getTargetOneListener();
        if (alogonomyListener != null)
            alogonomyListener.onTokenRefresh(token);

        boolean isTokenSent = sharedPreferences.getBoolean("device_registration", false);
        boolean isRegInitiated = sharedPreferences.getBoolean("reg_initiated", false);
        // reg_initiated is written before the send check, but the check still uses the value read
        // above. The first call sees false and sends; every later call sees true and sends
        // nothing, even with a new token.
        if (!isRegInitiated){
            editor.putBoolean("reg_initiated", true);
            editor.apply();
        }

        if (!isTokenSent && !isRegInitiated) {
            sendRegistrationToServer(token, "eventDeviceRegistration");
        }
    }


    public void setXiaomiToken(String token) {
        // Uses the preferences loaded in the constructor; this path needs no editor because
        // sendRegistrationToServer writes through it only for eventDeviceRegistration.
        boolean isXiaomiTokenSent = sharedPreferences.getBoolean("xiaomi_device_registration", false);
        if (!isXiaomiTokenSent) {
            sendRegistrationToServer(token, "eventXiaomiRegistration");
        }
    }



    /**
     * Sends the token to the server through the clickstream API.
     *
     * @param token The new token.
     * @param eventKey The registration event to report.
     */
    private void sendRegistrationToServer(String token, String eventKey) {
        Log.v(TAG, "sendRegistrationToServer: "+ token+ " and token: "+ eventKey);
        // commit writes synchronously, so the token is stored before clickstreamapi is called.
        if (eventKey.equals("eventDeviceRegistration")) {
            editor.putString("deviceToken", token);
            editor.commit();
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("deviceToken", token);
            // reinstall is always false, for both registration events.
            payload.put("reinstall", false);
            //Calling clickstream api to store token on server
            new APIRequestClass().clickstreamapi(context, payload, eventKey);
        }catch (Exception e){
            Log.e(TAG, "" + e);
            new EventException().eventException(context, null, e+"", "MyFirebaseTokenUtils:sendRegistrationToServer()");
        }
    }

    /**
     * Plays the notification sound for remote notifications received while the app is in foreground
     *
     * @param remoteMessage
     */
    public void handleNotification(RemoteMessage remoteMessage) {
        // The sound plays only while the app is in the foreground; in the background this method
        // does nothing.
        if (!NotificationUtils.isAppIsInBackground(context)) {
            Log.v(TAG, "NotificationBody: " + remoteMessage.getNotification().getBody());
            Log.v(TAG, "NotificationBody: " + remoteMessage.getNotification().getTitle());
            // A local NotificationUtils is used, so the field is left untouched.
            NotificationUtils notificationUtils = new NotificationUtils(context);
            notificationUtils.playNotificationSound();
        }
    }

    public void handleXiaomiNotificationOpen(JSONObject jsonObject) throws JSONException {
        Map<String, String> data = jsonToMap(jsonObject);
        // Both keys are required; when the tracking id is missing there is nothing to report, so
        // the method returns quietly.
        if(!data.containsKey("t1Notification") || !data.containsKey("t1_tracking_id")){
            return;
        }
        try {
            JSONObject params = new JSONObject();
            String notificationId = (data.get("t1_tracking_id")).toString();
            params.put("t1TrackingId", notificationId);
            params.put("type", "open");
            // Reports the open with type "open" under t1TrackingId; a failure is only printed, not
            // sent to EventException.
            new APIRequestClass().clickstreamapi(context, params, "eventAppNotification");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean handleXiaomiNotification(JSONObject jsonObject) throws JSONException {
        // A JSONException from the conversion propagates to the caller before the flag is set.
        Map<String, String> remoteMessage = jsonToMap(jsonObject);
        if(!remoteMessage.containsKey("t1Notification")){
            return false;
        }
        else {
            // Set before handling, so this message and any later message on this instance skip the
            // delivered event.
            isXiaomiNotified = true;
            handleDataMessage(remoteMessage);
            return true;
        }
    }


    /**
     * Handling data notification
     */
    public void handleDataMessage(Map<String, String> remoteMessage) {
        try {
            String msgid = remoteMessage.get("notify_id");
            // A notify_id found in the list is removed. Trace for id "a": first arrival, not
            // listed, reported and added; second arrival, found, removed and not reported; third
            // arrival, not listed, so it is reported again.
            ArrayList<String> listIds = notificationUtils.getArrayList("notificationIds");
            boolean hmdFlag = false;
            if (listIds != null && listIds.contains(msgid)) {
                hmdFlag = true;
                listIds.remove(msgid);
                notificationUtils.saveArrayList(listIds, "notificationIds");
            }
            String title = remoteMessage.get("title");
            // Without a title, the app's label is shown instead.
            if(title == null){
                title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
            String message = remoteMessage.get("message");
            String bigImageUrl = remoteMessage.get("image_url");
            String iconUrl = remoteMessage.get("icon_url");
            String deliveryEvent = remoteMessage.get("t1_tracking_id");
            String contentType = remoteMessage.get("t1_content_type");
            String animType = remoteMessage.get("animType");
            String timer = remoteMessage.get("timer");
            String script = remoteMessage.get("t1_popup_content");
            // The popup script is rebuilt from t1_popup_content and timer before it is logged or
            // put on a banner intent.
            script = NotificationUtils.setScriptCounterForPopUpClose(script, timer);
            String dry_run = remoteMessage.get("dry_run");
            String channel_id = remoteMessage.get("channel");
            String isCustomNotification = remoteMessage.get("isCustomNotfication");
            String isActualDelivery = remoteMessage.get("isActulDelivery");

            Log.v(TAG, "title: " + title);
            Log.v(TAG, "message: " + message);
            Log.v(TAG, "imageUrl: " + bigImageUrl);
            Log.v(TAG, "icon_url: " + iconUrl);
            Log.v(TAG, "t1_tracking_id: " + deliveryEvent);
            Log.v(TAG, "t1_content_type: " + contentType);
            Log.v(TAG, "t1_popup_content: " + script);

            int priority = NotificationManager.IMPORTANCE_DEFAULT;

            if(remoteMessage.containsKey("notificationPriority")){
                String priorityValue = remoteMessage.get("notificationPriority");
                // A non-numeric value throws here; the outer catch reports it, and nothing further
                // is shown.
                priority = Integer.parseInt(priorityValue);
            }


            // Used only by the banner path below; the null content type path ignores it.
            Boolean flag = new EnableNotification().getNotification(context);
            // The delivered event is reported only for a notify_id not found in the saved list,
            // and only when isActulDelivery is "true" in any case; the reported notify_id is saved
            // so that a repeat is not reported. It is never reported once isXiaomiNotified is set,
            // which stays true for the life of this instance.
            if (!hmdFlag && !isXiaomiNotified){
                if (deliveryEvent != null && isActualDelivery != null && isActualDelivery.equalsIgnoreCase("true")) {
                    new EventAppNotification(context, deliveryEvent, "delivered", "", "", "0", "0");
                    if (msgid != null) {
                        listIds.add(msgid);
                        notificationUtils.saveArrayList(listIds, "notificationIds");
                    }
                }
            }


            // A missing t1_content_type means a plain notification that opens the app's launcher
            // activity.
            if(contentType == null) {
                //Directly launch the app when user clicks on notification
                Intent openAppIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                // Every data key is copied as an extra, so the launched activity receives the
                // whole payload.
                for (Map.Entry<String, String> entry : remoteMessage.entrySet()) {
                    openAppIntent.putExtra(entry.getKey(), entry.getValue());
                }

                if (isCustomNotification != null && isCustomNotification.equalsIgnoreCase("true")) {
                    try {
                        JSONObject json = null;
                        // With isCustomNotfication "true", a widget JSON selects the widget
                        // renderer; without one, NotificationUtils builds the custom layout.
                        if(remoteMessage.get("widget") != null) {
                            json = new JSONObject(remoteMessage.get("widget"));
                        }

                        if (json != null) {
                            String content = json.getString("content");
                            // Only a carousel widget renders; any other type posts nothing.
                            if ("carousel".equalsIgnoreCase(json.getString("type"))) {
                                openAppIntent.putExtra("carousel", content);
                                new CarouselNotificationUtils(context).renderCarouselNotification(openAppIntent);
                            }
                        } else {
                            notificationUtils = new NotificationUtils(context);
                            notificationUtils.customNotication(openAppIntent, remoteMessage);
                        }
                    } catch (Exception e) {
                        Log.e("Exception", e + "");
                        new EventException().eventException(context, null, e+"", "MyFirebaseMessagingService:customNotification");
                    }
                } else if (TextUtils.isEmpty(bigImageUrl)) {
                    showNotificationMessage(context, title, message,openAppIntent, iconUrl, channel_id, priority);
                } else {
                    showNotificationMessageWithBigImage(context, title, message, openAppIntent, bigImageUrl, iconUrl, channel_id, priority);
                }
            } else {
                // The first half can never be true, so this branch runs exactly when contentType
                // is non-empty; an empty contentType falls to the plain notification in the else
                // branch.
                if ((!NotificationUtils.isAppIsInBackground(context) && NotificationUtils.isAppIsInBackground(context)) || !(contentType.isEmpty())) {
                    if (!contentType.isEmpty() && flag) {
                        // Only content types "1" to "5" can produce a banner or a notification on
                        // this path; any other non-empty value shows nothing.
                        boolean canShowBanner = (contentType.equals("1") || contentType.equals("2") || contentType.equals("3") || contentType.equals("4") || contentType.equals("5"));

                        if(!NotificationUtils.isAppIsInBackground(context)){
                            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                            // The top activity of the first app task is taken as the screen
                            // currently in front.
                            ComponentName cn = appTasks.get(0).getTaskInfo().topActivity;
                            String currentActivityName = cn.getShortClassName();

                            if (currentActivityName != null && (currentActivityName.length() > 0)) {
                                // getShortClassName may be relative, such as ".ui.HomeActivity";
                                // cutting after the last dot gives "HomeActivity", the form
                                // matched against blockInApp.
                                int lastIndex = currentActivityName.lastIndexOf(".");
                                String nameWithoutDot = currentActivityName.substring(lastIndex + 1);
                                // A listed screen suppresses the banner entirely; nothing is shown
                                // in its place.
                                if (TargetOneSDKContext.blockInApp != null && TargetOneSDKContext.blockInApp.contains(nameWithoutDot)) {
                                    return;
                                }
                            }

                            if(canShowBanner) {
                                Intent bannerActivity = new Intent(context, BannerActivity.class);
                                setIntentParams(title, message, bigImageUrl, iconUrl, deliveryEvent, contentType, animType, timer, script, bannerActivity);
                                // NEW_TASK is needed because the context here need not be an
                                // Activity.
                                bannerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(bannerActivity);
                            }
                        } else {
                            if (NotificationUtils.isAppIsInBackground(context) && canShowBanner) {
                                Intent openAppIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                // Banner extras go on the launch intent, so tapping the
                                // notification opens the app carrying the same fields a banner
                                // would receive.
                                setIntentParams(title, message, bigImageUrl, iconUrl, deliveryEvent, contentType, animType, timer, script, openAppIntent);
                                if (TextUtils.isEmpty(bigImageUrl)) {
                                    showNotificationMessage(context, title, message, openAppIntent, iconUrl, channel_id, priority);
                                } else {
                                    showNotificationMessageWithBigImage(context, title, message, openAppIntent, bigImageUrl, iconUrl, channel_id, priority);
                                }
                            }
                        }
                    }
                } else {
                    // This launch intent carries none of the payload as extras.
                    Intent openAppIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (TextUtils.isEmpty(bigImageUrl)) {
                        showNotificationMessage(context, title, message, openAppIntent, iconUrl, channel_id, priority);
                    } else {
                        showNotificationMessageWithBigImage(context, title, message, openAppIntent, bigImageUrl, iconUrl, channel_id, priority);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure above ends handling at that point and is reported through
            // EventException, not thrown to the caller.
            Log.e(TAG+" Error ", ""+e);
            new EventException().eventException(context, null, e+"", "MyFirebaseMessagingService:handleDataMessage()");
        }
    }

    /**
     * The image goes under the key imageUrl, while the payload key is image_url.
     */
    private void setIntentParams(String title, String message, String bigImageUrl, String iconUrl, String deliveryEvent, String contentType, String animType, String timer, String script, Intent bannerActivity) {
        bannerActivity.putExtra("title", title);
        bannerActivity.putExtra("message", message);
        bannerActivity.putExtra("imageUrl", bigImageUrl);
        bannerActivity.putExtra("icon_url", iconUrl);
        bannerActivity.putExtra("t1_tracking_id", deliveryEvent);
        bannerActivity.putExtra("t1_content_type", contentType);
        bannerActivity.putExtra("animType", animType);
        bannerActivity.putExtra("timer", timer);
        bannerActivity.putExtra("t1_popup_content", script);
        // triggerTime is set when this instance is constructed, so every intent built by the same
        // instance carries the same value.
        bannerActivity.putExtra("triggerTime", triggerTime);
    }

    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, Intent intent, String iconUrl, String channel_id, int priority) {
        notificationUtils = new NotificationUtils(context);
        // setFlags replaces any earlier flags; CLEAR_TASK with NEW_TASK starts the app in a fresh
        // task that stays out of recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, intent, iconUrl, channel_id, priority);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, Intent intent, String imageUrl, String iconUrl, String channel_id, int priority) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same flags as the text-only helper; the image URL is passed after the icon URL to the
        // image overload.
        notificationUtils.showNotificationMessage(title, message, intent, iconUrl, imageUrl, channel_id, priority);
    }

    /**
     * Each key is copied once. Keys are unique in a JSONObject, so no entry is overwritten.
     */
    public static HashMap<String, String> jsonToMap(JSONObject jo) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();

        Iterator<String> keys = jo.keys();
        while(keys.hasNext()){
            String key = keys.next();
            // getString coerces non-string values, so a number 5 becomes "5" and a nested object
            // becomes its JSON text.
            map.put(key, jo.getString(key));
        }

        return map;
    }
}
