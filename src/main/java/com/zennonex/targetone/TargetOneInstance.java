package com.zennonex.targetone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zennonex.targetone.Interface.APIResponseInterface;
import com.zennonex.targetone.VolleyAPIs.APIRequestClass;
import com.zennonex.targetone.service.DeleteTokenService;
import com.zennonex.targetone.util.MyFirebaseTokenUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass; attachBaseContext only matters when this is the manifest's application
 * class. The SDK also creates it with new, only to call getInstance.
 */
public class TargetOneInstance extends Application {
    private static final String TAG = "TargetOneInstance";

    private TargetOneInstance mInstance;
    /** The application the SDK's lifecycle listener is registered on, once per process. */
    private static Application listenedApplication;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs secondary dex files before any class in them is loaded; on platforms with
        // native multidex this does nothing.
        MultiDex.install(this);
    }

    /**
     * The first call in a process registers the lifecycle listener, and every call stores
     * shortcorrtime. With calltype "launch", context must be an Activity that also implements
     * APIResponseInterface, because the token callback casts it to both. The returned TargetOne
     * exists before that callback runs.
     */
    public synchronized TargetOne getInstance(Long shortcorrtime, final Context context, String calltype){
        //Register activity lifecycle callbacks on the application
        Application app = null;
        try{
            if(context.getApplicationContext() instanceof Application && context.getApplicationContext() != listenedApplication){
                app = (Application) context.getApplicationContext();
                listenedApplication = app;
                app.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
            }
        }
        catch (Exception e){
        }

        SharedPreferences sf;
        sf = PreferenceManager.getDefaultSharedPreferences(context);

        //Initialize Firebase for SDK
        FirebaseApp.initializeApp(context);

        SharedPreferences.Editor editor = sf.edit();
        // Stored under the literal key, which is also the value of the resource string that
        // sendClickStream and TimeService read.
        editor.putLong("shortcorrtime",shortcorrtime);
        editor.apply();
        TargetOne mTargetone;

        // A null calltype throws here.
        if(calltype.equals("launch")) {

            Task<String> task = FirebaseMessaging.getInstance().getToken();
            // The listener runs later on the main thread. The prefs it reads therefore include
            // writes made after getInstance returned.
            task.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.i(TAG, "onComplete: Device Token:- " + token);

                    JSONObject pushData = new JSONObject();

                    //For refreshing SharedPreferences Data
                    SharedPreferences sf;
                    sf = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sf.edit();

                    //Class Objects Declaration
                    APIRequestClass obj = new APIRequestClass();
                    String lastlaunchtime = sf.getString("lastlaunchtime", null);
                    Long shortcorrtime = sf.getLong("shortcorrtime",0);

                    //For performing check first app launch
                    editor.putBoolean("firstapplaunch", true);
                    editor.apply();

                    try {
                        //Adding Device Token
                        if (token != null && !(token.equals(""))) {
                            pushData.put("deviceToken", token);
                        } else {
                            pushData.put("deviceToken", JSONObject.NULL);
                        }
                        //Sending the previous last launch time, if available, and then storing the current time
                        //in shared preferences as the new last launch time
                        if (lastlaunchtime == null) {
                            pushData.put("lastLaunchTime", JSONObject.NULL);
                        } else {
                            pushData.put("lastLaunchTime", lastlaunchtime);
                        }
                        // Written after the previous value was read. Each launch therefore reports
                        // the prior launch's epoch milliseconds, and the first launch reports
                        // null.
                        editor.putString("lastlaunchtime", String.valueOf(System.currentTimeMillis()));
                        editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    SharedPreferences.Editor editor2 = sf.edit();
                    // This is the key every reader uses.
                    editor2.putLong(context.getResources().getString(R.string.shortcorrtime), shortcorrtime);
                    editor2.apply();

                    //send fcm token with eventAPP_LAUNCH
                    String eventname = "eventAppLaunch";
                    TargetOneMobileSDK.getInstance().sendClickStream(context, eventname, pushData, (APIResponseInterface) context);

                    //registering push token for the device if not yet registered
                    if (sf.getBoolean("device_registration", false) == false && token != null) {
                        new MyFirebaseTokenUtils(context).onTokenRefresh(token);
                    }

                    //Capturing the Notification sent by FCM and creating clickstream for the same and sending it to server
                    String firetrackingId = "";
                    Intent intent = ((Activity)context).getIntent();
                    // The t1_tracking_id extra must be a String, because the cast sits outside the
                    // try.
                    if(intent.getExtras()!=null && (intent.getExtras().get("t1_tracking_id")!=null)){
                        Log.v("NotificationExtras", intent.getExtras().toString());
                        firetrackingId = (String) intent.getExtras().get("t1_tracking_id");
                        try {
                            JSONObject event_data = new JSONObject();
                            event_data.put("t1TrackingId", firetrackingId);
                            event_data.put("type", "open");
                            obj.clickstreamapi(context, event_data, "eventAppNotification");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // Starts DeleteTokenService on every launch while flag_reinstall is false or
                    // absent.
                    if (sf.getBoolean("flag_reinstall", false)==false) {
                        context.startService(new Intent(context, DeleteTokenService.class));
                    }


                }
            });
            mTargetone = new TargetOne(context);
        }
        else{
            mTargetone = new TargetOne(context);
        }
        return mTargetone;
    }

    public static void enableNotification(Context context , boolean enable){
        EnableNotification enableTargetOneNotification = new EnableNotification();
        enableTargetOneNotification.setNotification(context , enable);
    }

    public static void enableLocation(Context context , boolean loc){
        EnableLocation enableTargetOneLocation = new EnableLocation();
        enableTargetOneLocation.setIsLocation(context , loc);
    }


}
