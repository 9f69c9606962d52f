// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// which needs Play services on the device: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
