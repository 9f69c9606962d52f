/*
 * Saves a notification on/off flag under the default SharedPreferences key "enablenotification";
 * reading it gives false when it was never set. The setter also copies the value into a field, but
 * the getter reads only the stored preference. commit writes synchronously, and a null argument
 * fails when it is unboxed.
 */
package com.zennonex.targetone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EnableNotification {
    Boolean isNotification;

    public Boolean getNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean myBoolean = pref.getBoolean("enablenotification", false);
        return Boolean.valueOf(myBoolean);
    }

    public void setNotification(Context context, Boolean isNotification) {
        this.isNotification = isNotification;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("enablenotification", isNotification.booleanValue());
        edit.commit();
    }
}
