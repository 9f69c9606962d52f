/*
 * Saves a location on/off flag under the default SharedPreferences key "isLocation"; reading it
 * gives false when it was never set. The setter also keeps the value in a field, but the getter
 * reads only the stored preference. commit writes synchronously, and a null argument fails when it
 * is unboxed.
 */
package com.zennonex.targetone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EnableLocation {
    Boolean isLocation;

    public Boolean getIsLocation(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean myBoolean = pref.getBoolean("isLocation", false);
        return Boolean.valueOf(myBoolean);
    }

    public void setIsLocation(Context context, Boolean isLocation) {
        this.isLocation = isLocation;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("isLocation", isLocation.booleanValue());
        edit.commit();
    }
}
