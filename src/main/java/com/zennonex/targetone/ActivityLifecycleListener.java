/*
 * Tracks when the whole app moves between foreground and background by counting the activities
 * that are currently started. Each move is reported to the TargetOne SDK as a click-stream event
 * whose data holds the current time in milliseconds as a string. Stops and starts caused by a
 * configuration change are not counted as a move. Events are sent only when the activity involved
 * implements APIResponseInterface, which then also serves as the callback.
 */
package com.zennonex.targetone;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zennonex.targetone.Interface.APIResponseInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private SharedPreferences pref = null;
    /**
     * Count of started activities; 0 means no activity is visible.
     */
    private int activityReferences = 0;
    /**
     * Set from the stopping activity at every stop and read at the next start, so the stop and
     * restart of an activity recreated during a configuration change are both skipped.
     */
    private boolean isActivityChangingConfigurations = false;
    /**
     * Starts false, so the first start after launch sends nothing; only a start that follows a
     * real move to background sends eventAppActive.
     */
    private boolean isAppWentToBg = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // For example, if A is started (count 1), B starts (count 2) and A stops (count 1),
        // nothing is sent. On rotation the stop sets the changing flag, so the drop to 0 and the
        // rise back to 1 are both ignored.
        if (++this.activityReferences == 1 && !this.isActivityChangingConfigurations) {
            Log.v("Application", "App Enter foreground");
            if (this.isAppWentToBg) {
                this.isAppWentToBg = false;
                JSONObject data = new JSONObject();
                try {
                    data.put("lastLaunchTime", "" + System.currentTimeMillis());
                } catch (JSONException e) {
                }
                if (activity instanceof APIResponseInterface) {
                    TargetOneMobileSDK.getInstance().sendClickStream(activity.getApplicationContext(), "eventAppActive", data, (APIResponseInterface) activity);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.isActivityChangingConfigurations = activity.isChangingConfigurations();
        // Reads the flag just captured from this activity, so a stop caused by a configuration
        // change never marks the app as backgrounded.
        if (--this.activityReferences == 0 && !this.isActivityChangingConfigurations) {
            this.isAppWentToBg = true;
            Log.v("Application", "App Enter Background");
            JSONObject data = new JSONObject();
            try {
                data.put("lastLaunchTime", "" + System.currentTimeMillis());
            } catch (JSONException e) {
            }
            if (activity instanceof APIResponseInterface) {
                TargetOneMobileSDK.getInstance().sendClickStream(activity.getApplicationContext(), "eventAppExit", data, (APIResponseInterface) activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
