/*
 * Singleton front door of the SDK, sharing one preferences store with TargetOneInstance. init
 * copies the config flags, applies the notification and location settings, then starts the
 * "launch" flow, whose token callback sends the app-launch click stream later and asynchronously.
 * The click stream, realtime and profile calls read the stored shortcorrtime, getting 0 until it
 * has been written, and pass it on. Push-token and payload helpers delegate to a fresh
 * MyFirebaseTokenUtils, and the event header is kept as a JSON string under a resource-string key.
 */
package com.zennonex.targetone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zennonex.targetone.Interface.APIResponseInterface;
import com.zennonex.targetone.Interface.TargetOneListener;
import com.zennonex.targetone.Model.Customer;
import com.zennonex.targetone.util.MyFirebaseTokenUtils;
import com.zennonex.targetone.util.TargetOneSDKContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetOneMobileSDK {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static TargetOneMobileSDK instance = new TargetOneMobileSDK();
    /**
     * Reassigned by each send and profile call rather than set once, so it always reflects the
     * Context passed to the latest of those calls.
     */
    SharedPreferences sharedPreferences;
    private TargetOneSDKContext targetOneSDKContext;

    public boolean isEnableDevBuild() {
        return enableDevBuild;
    }

    public void setEnableDevBuild(boolean enableDevBuild) {
        this.enableDevBuild = enableDevBuild;
    }

    /**
     * Filled from the config in init; a later setEnableDevBuild call overrides that value.
     */
    private boolean enableDevBuild;

    TargetOneListener targetOneListener;

    public TargetOneListener getTargetOneListener() {
        return targetOneListener;
    }

    public void setTargetOneListener(TargetOneListener targetOneListener) {
        this.targetOneListener = targetOneListener;
    }

    public static TargetOneMobileSDK getInstance() {
        return instance;
    }

    /**
     * Because this ends in the "launch" flow, context must be an Activity that implements
     * APIResponseInterface, or the token callback fails when it casts it.
     */
    public void init(Context context, TargetOneSDKContext targetOneSDKContext) {
        this.targetOneSDKContext = targetOneSDKContext;
        // The flags are copied before getInstance starts the token fetch.
        this.enableDevBuild = targetOneSDKContext.enableDevBuild;

        EnableNotification enableTargetOneNotification = new EnableNotification();
        enableTargetOneNotification.setNotification(context, targetOneSDKContext.enableNotification);

        EnableLocation enableTargetOneLocation = new EnableLocation();
        enableTargetOneLocation.setIsLocation(context, targetOneSDKContext.enableLocation);

        TargetOneInstance mInstance = new TargetOneInstance();
        // The returned TargetOne is dropped; the launch event is sent later, from the token
        // callback.
        mInstance.getInstance(targetOneSDKContext.shortcorrtime, context, "launch");
    }

    public void registerFcmToken(Context context, String token) {
        //FCM Registration token
        MyFirebaseTokenUtils myFirebaseTokenUtils = new MyFirebaseTokenUtils(context);
        myFirebaseTokenUtils.onTokenRefresh(token);
    }

    public void registerXiaomiToken(Context context, String token) {
        //Xiaomi Registration token
        MyFirebaseTokenUtils myFirebaseTokenUtils = new MyFirebaseTokenUtils(context);
        myFirebaseTokenUtils.setXiaomiToken(token);
    }

    /**
     * Only the presence of the key counts, so a "t1Notification" entry with an empty value still
     * returns true.
     */
    public boolean isTargetOneNotification(RemoteMessage paramRemoteMessage) {
        Map<String, String> payloadData = paramRemoteMessage.getData();
        if (payloadData == null) {
            return false;
        }
        if (payloadData.containsKey("t1Notification")) {
            return true;
        }
        return false;
    }

    public boolean isTargetOneNotification(JSONObject payloadData) {
        try {
            // A payload that jsonToMap cannot convert throws JSONException, which is caught, so
            // this returns false instead of propagating.
            Map newPayloadData = MyFirebaseTokenUtils.jsonToMap(payloadData);
            if (newPayloadData != null && newPayloadData.containsKey("t1Notification")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the JSON isTargetOneNotification, a JSONException from the delegate is not caught
     * here and reaches the caller.
     */
    public boolean handleXiaomiNotification(Context context, JSONObject payload) throws JSONException {
        if (new MyFirebaseTokenUtils(context).handleXiaomiNotification(payload)) {
            return true;
        }
        return false;
    }

    public boolean handleFcmNotification(Context context, RemoteMessage remoteMessage) {
        if (new MyFirebaseTokenUtils(context).handleRemoteNotification(remoteMessage)) {
            return true;
        }
        return false;
    }

    public void notificationOpen(Context context, JSONObject payload) throws JSONException {
        new MyFirebaseTokenUtils(context).handleXiaomiNotificationOpen(payload);
    }

    //Performs the click stream task
    public void sendClickStream(Context context, String eventname, JSONObject eventdata, APIResponseInterface cbi) {
        // A null Activity is passed on to ManageUserDetails, which gets only the Context.
        sendClickStream(null, context, eventname, eventdata, cbi);
    }

    public void sendClickStream(Activity activity, Context context, String eventname, JSONObject eventdata, APIResponseInterface cbi) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String ruleName = "";
        String functionType = "";
        // Reads the resource-string key, whose value is the literal key that init stores.
        long shortcorrtime = sharedPreferences.getLong(context.getResources().getString(R.string.shortcorrtime), 0);

        // The two empty strings fill the slots where sendRealtimeAPI passes the url and the type
        // "realtime"; this call and sendRealtimeAPI differ only in those two arguments.
        ManageUserDetails ud = new ManageUserDetails(activity, context, cbi, shortcorrtime, eventdata, eventname, ruleName, functionType);
    }

    public void sendRealtimeAPI(Context context, String eventname, String url, JSONObject eventdata, APIResponseInterface cbi) {
        sendRealtimeAPI(null, context, eventname, url, eventdata, cbi);
    }
    public void sendRealtimeAPI(Activity activity, Context context, String eventname, String url, JSONObject eventdata, APIResponseInterface cbi) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String functionType = "realtime";
        // Same key and default 0 as sendClickStream, so both calls see the value init stored.
        long shortcorrtime = sharedPreferences.getLong(context.getResources().getString(R.string.shortcorrtime), 0);

        ManageUserDetails ud = new ManageUserDetails(activity, context, cbi, shortcorrtime, eventdata, eventname, url, functionType);
    }


    public void setCustomerProfile(Context context, Customer customer) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        long shortcorrtime = sharedPreferences.getLong(context.getResources().getString(R.string.shortcorrtime), 0);
        // "api" skips the token fetch. It still initializes Firebase and rewrites shortcorrtime
        // with the value just read.
        TargetOneInstance targetOneInstance = new TargetOneInstance();
        targetOneInstance.getInstance(shortcorrtime, context, "api");

        // The profile goes through the static TargetOne.profile field once getInstance has run
        // with "api".
        TargetOne.profile.setcustomerprofile(context,customer);
    }

    public void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // Only the Context is given here; the result codes are handed straight to the new object.
        ManageUserDetails user = new ManageUserDetails(context);
        user.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        ManageUserDetails user = new ManageUserDetails(context);
        user.onActivityResult(requestCode, resultCode, data);
    }

    public void setEventHeader(Context context, JSONObject eventHeaderData) {
        String eventHeader = eventHeaderData.toString();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Each call replaces the whole header stored under this key; nothing is merged.
        editor.putString(context.getResources().getString(R.string.EventHeaderData), eventHeader);
        editor.apply();
    }

    /**
     * Returns null both when no header was ever set and when the stored text fails to parse as
     * JSON.
     */
    public JSONObject getEventHeader(Context context) {
        JSONObject eventHeader = null;
        String eventHeaderData = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.EventHeaderData), null);
        if(eventHeaderData != null) {
            try {
                eventHeader = new JSONObject(eventHeaderData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return eventHeader;
    }


}
