/*
 * Tracks a session for each analytics event and sends the event to the server, adding device
 * location when it can. The constructor checks whether the short correlation window has run out.
 * If it has, or no start time exists yet, it refreshes the correlation id and start time through
 * TimeService. It then passes the event to setSessionData. setSessionData decides between sending
 * at once, reading the last known location through getDeviceLocation, or asking for the location
 * permission, based on the event type, EnableLocation, GPS state and a stored
 * "ask_permission_call" flag. Each send comes after an attempt to store the session as Gson JSON,
 * encrypted with a newly generated key in default SharedPreferences, and getSessionData reads it
 * back. startAlarmManager schedules a repeating broadcast to AlarmReceiver that carries the shared
 * static event fields.
 */
package com.zennonex.targetone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.zennonex.targetone.Interface.APIResponseInterface;
import com.zennonex.targetone.Model.Session;
import com.zennonex.targetone.VolleyAPIs.APIRequestClass;
import com.zennonex.targetone.broadcastReceiver.AlarmReceiver;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * ManageUserDetails class is used to create , update or expire user session
 */
public class ManageUserDetails extends AppCompatActivity {
    private static final String TAG = "ManageUserDetails";
    /**
     * Kept static so that startAlarmManager on any instance can cancel the alarm an earlier
     * instance scheduled before it sets a new one. Both stay null until the first
     * startAlarmManager call.
     */
    public static AlarmManager alarmManager;
    public static PendingIntent alarmIntent;
    TargetOne userDeviceDetails;
    EncryptionClass encryptionClass;
    APIRequestClass APIRequestClass;
    /**
     * Request code passed to ActivityCompat.requestPermissions for fine location.
     * onRequestPermissionsResult acts only on results that carry this code.
     */
    public final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    /**
     * Request code that onActivityResult matches. On that result the location permission is
     * checked again, and the code either reads the location or asks for the permission.
     */
    public final int PERMISSIONS_REQUEST_GPS = 1;

    /**
     * Used by getDeviceLocation in place of an Application context, because the completion
     * listener there is registered with an Activity. Only onCreate and the long constructor set
     * it.
     */
    Activity activity;
    /**
     * The event fields and the response callback are static, so every instance shares them. The
     * most recently constructed instance, or the latest setSessionData call, decides what any
     * pending permission result or alarm sends; the constructor also decides who hears the answer.
     * A location request keeps the event it was made for.
     */
    private static JSONObject eventData;
    private static String eventType;
    private static String functionType = "";

    private static String rule_name;
    /**
     * Unlike the event fields, this is per instance. Preferences, system services and API calls
     * all go through it, and getDeviceLocation may replace it with activity.
     */
    private Context context;
    String api_call = "no";
    private static APIResponseInterface apiResponseInterface;

    /**
     * @param activity             current Activity
     * @param cntxt                context of current activity
     * @param apiResponseInterface api interface , has onSuccess and onFailure callbacks
     * @param shortcorrtime        Sets time for short correlation cookie expiry
     * @param eventData            Holds json data for an event to be sent to the server
     * @param eventType            describes the event ,data belongs from
     * @param ruleName             Holds rule name for scheduler related requests
     * @param funType              describes a real time or clickstream request
     */
    public ManageUserDetails(Activity activity, Context cntxt, APIResponseInterface apiResponseInterface, long shortcorrtime, JSONObject eventData, String eventType, String ruleName, String funType) {
        this.activity = activity;
        context = cntxt;
        this.eventData = eventData;
        this.eventType = eventType;
        this.rule_name = ruleName;
        functionType = funType;
        // Created before any session work, because setSessionData, and set_getSession within it,
        // encrypt, decrypt and send at once.
        this.encryptionClass = new EncryptionClass(context);
        userDeviceDetails = new TargetOne(context);
        this.apiResponseInterface = apiResponseInterface;
        // The request client keeps the callback given here. Every realtime or clickstream call
        // made through this instance reports to it, including late ones made after a location
        // lookup completes.
        this.APIRequestClass = new APIRequestClass(apiResponseInterface);

        // Stored before the expiry check, so startAlarmManager, which reads only the preference,
        // later uses the same window as the check below.
        setShortCorrTime(cntxt, shortcorrtime);
        Log.v(TAG, "ManageUserDetails: m_config.startSessionTime " + SingleTonClass.startSessionTime);
        // No start time recorded yet in this process, so a new correlation id and start time are
        // created instead of reusing a stored session, and the event is sent in that session.
        if (SingleTonClass.startSessionTime == null) {
            /*set short cookie correlation ID*/
            new TimeService().setshortcorrelationid(cntxt);
            /*set session start timestamp*/
            new TimeService().setsessionstarttime(cntxt, eventType, eventData.toString(), ruleName, funType);
            setSessionData(cntxt, eventType, eventData, ruleName, funType);

        } else {
            Log.v(TAG, "ManageUserDetails: 30 mins later" + (SingleTonClass.startSessionTime + shortcorrtime));
            // Worked example: a start time of 1,000,000 ms with shortcorrtime 1,800,000 gives a
            // deadline of 2,800,000. At 2,900,000 the session has expired and is renewed; at
            // 2,500,000 it is reused. The comparison is strict, so at exactly 2,800,000 the
            // session is still current.
            if ((new Date()).getTime() > (SingleTonClass.startSessionTime + shortcorrtime)) {
                // session expired so set up new session
                new TimeService().setshortcorrelationid(cntxt);
                // eventData is dereferenced here and in the first branch, so a null eventData
                // throws whenever a new session starts.
                new TimeService().setsessionstarttime(cntxt, eventType, eventData.toString(), ruleName, funType);
                setSessionData(cntxt, eventType, eventData, ruleName, funType);
            } else {
                // Within the window the stored session is reused. If getSessionData returns null
                // because nothing decrypts, this constructor sends no event at all.
                Session session = getSessionData(cntxt);
                if (session != null) {
                    setSessionData(cntxt, eventType, eventData, ruleName, funType);
                }
            }
        }
    }


    /**
     * Sets only the context and the helpers. The static event fields keep whatever the last
     * constructor or setSessionData stored, and activity stays null, so getDeviceLocation on this
     * instance cannot replace an Application context.
     */
    public ManageUserDetails(Context cntxt) {
        context = cntxt;
        this.encryptionClass = new EncryptionClass(context);
        // The callback is the latest request's, so a permission result's resend answers it.
        this.APIRequestClass = new APIRequestClass(apiResponseInterface);

    }

    /**
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless context is an Activity.
        activity = (Activity) context;

    }

    /**
     * @param context      current activity context
     * @param eventType    describes the event ,data belongs from
     * @param eventData    Holds json data for an event to be sent to the server
     * @param rule_name    Holds rule name for scheduler related requests
     * @param functionType describes a real time or clickstream request
     */
    public void setSessionData(Context context, String eventType, JSONObject eventData, String rule_name, String functionType) {

        // These assignments must come before any getDeviceLocation call below, because that method
        // copies the static fields when it starts.
        this.eventType = eventType;
        this.eventData = eventData;
        this.rule_name = rule_name;
        this.functionType = functionType;
        Log.v("setSessionData == ", " " + functionType + " " + eventType);
        // Fetched up front, though only the ask_permission_call branch uses it, to test the GPS
        // provider.
        LocationManager manager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Registration and app-launch events never wait for location: the session is refreshed and
        // the event goes out immediately. A null eventType throws here.
        if (eventType.equals("eventDeviceRegistration") || eventType.equals("eventAppLaunch")) {
            //get Session
            Session session = set_getSession();
            // Any functionType other than "realtime" goes to clickstreamapi, and only the realtime
            // call carries rule_name. A null functionType throws.
            if (functionType.equals("realtime")) {
                APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
            } else {
                APIRequestClass.clickstreamapi(this.context, eventData, eventType);
            }
        } else {
            EnableLocation location = new EnableLocation();
            // When EnableLocation reports location off, the event is sent with no permission check
            // and no location lookup.
            if (!location.getIsLocation(this.context)) {
                //get Session
                Session session = set_getSession();
                if (functionType.equals("realtime")) {
                    APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                } else {
                    APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                }
            } else {
                // "ask_permission_call" becomes true only after a permission result was not
                // granted. From then on, with GPS on, an event is sent through getDeviceLocation,
                // through the later permission result when an Activity can ask, or else at once
                // without location. With GPS off, it is sent at once without location.
                if (preferences.getBoolean("ask_permission_call", false)) {
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // With the permission already granted, nothing is sent here.
                        // getDeviceLocation sends once the last location resolves.
                        if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            getDeviceLocation();
                        } else if (this.context instanceof Activity) {
                            ActivityCompat.requestPermissions((Activity) this.context,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        } else {
                            Session session = set_getSession();
                            if (functionType.equals("realtime")) {
                                APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                            } else {
                                APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                            }
                        }
                    } else {
                        Session session = set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                        }
                    }
                } else {
                    // The flag is not set yet. A granted permission leads to the location path, as
                    // above.
                    if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        getDeviceLocation();
                    } else {
                        // Unlike the flag branch, the event does not wait here. The dialog is
                        // requested when an Activity is available, and the event is sent at once
                        // without location either way.
                        if (this.context instanceof Activity) {
                            ActivityCompat.requestPermissions((Activity) this.context,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        }
                        //get Session
                        Session session = set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param context current activity context
     * @return Session
     */
    public Session getSessionData(Context context) {
        // Starts as an empty array, so decryptMsg still gets a non-null argument when nothing is
        // stored under SessionData.
        byte[] encryptedData = new byte[0];
        String mString = "";
        String info = "";
        Gson gson = new Gson();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mString = preferences.getString(context.getResources().getString(R.string.SessionData),
                null);

        // The stored value is read as a bracketed list of signed bytes separated by a comma and a
        // space. For example, "[12, -5, 7]" loses its brackets to become "12, -5, 7" and splits
        // into the bytes 12, -5 and 7. This parsing is outside the try, so a malformed entry
        // throws NumberFormatException to the caller.
        if (mString != null) {
            String substring = mString.substring(1, mString.length() - 1);
            String[] split = substring.split(", ");
            encryptedData = new byte[split.length];
            for (int i = 0; i < split.length; i++) {
                encryptedData[i] = Byte.parseByte(split[i]);
            }
        }

        try {
            // The key is read under encodeSessionKey, the same preference name that set_getSession
            // and getDeviceLocation write each new key to.
            info = encryptionClass.decryptMsg(encryptedData, context, context.getResources().getString(R.string.encodeSessionKey));
            // A null or empty plain text counts as no session. Otherwise the text passes through
            // JSONObject before Gson, so text that is not a JSON object throws and falls to the
            // catches below.
            if (info != null && info.length() > 0) {
                JSONObject jsonObject = new JSONObject(info);
                Session session = gson.fromJson(jsonObject.toString(), Session.class);
                return session;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * check permission for location
     */
    public void getDeviceLocation() {
        // The event is read now, so that a later event cannot replace it before the location
        // arrives.
        final JSONObject eventData = ManageUserDetails.eventData;
        final String eventType = ManageUserDetails.eventType, rule_name = ManageUserDetails.rule_name, functionType = ManageUserDetails.functionType;
        // The listener below is registered with an Activity cast of context. When neither context
        // nor activity is an Activity, that cast throws inside the try, and the outer catch sends
        // the event without location.
        if ((context instanceof Application)) {
            if (activity != null) {
                context = activity;
            }
        }
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        try {
            // Checked again because this method is also reached from onRequestPermissionsResult
            // and onActivityResult, not only from setSessionData.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationProviderClient.getLastLocation().addOnCompleteListener((Activity) context, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // There are three outcomes: the task failed, no last known location exists
                        // (a null result), or a location is present. The first two send without
                        // location after set_getSession.
                        if (task.isSuccessful()) {
                            Location location = task.getResult();
                            if (location != null) {
                                Double lat = location.getLatitude();
                                Double lon = location.getLongitude();
                                Geocoder geocoder = new Geocoder(ManageUserDetails.this.context, Locale.getDefault());
                                try {
                                    // Only the first geocoder match is used. An empty list makes
                                    // get(0) throw, and a geocoder IOException is also caught;
                                    // both reach the catch below and the event is sent without
                                    // location.
                                    List<Address> addressList = geocoder.getFromLocation(lat, lon, 1);
                                    String city = addressList.get(0).getLocality();
                                    String state = addressList.get(0).getAdminArea();
                                    String country = addressList.get(0).getCountryName();
                                    TimeService s = new TimeService();
                                    String correl = s.getshortcorrelationid(context);
                                    String start = s.getsessionstarttime(context);
                                    WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
                                    String ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                                    if (ipAddress.equals("0.0.0.0")) {
                                        try {
                                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                            while (interfaces.hasMoreElements()) {
                                                NetworkInterface iface = interfaces.nextElement();
                                                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                                                while (addresses.hasMoreElements()) {
                                                    InetAddress addr = addresses.nextElement();
                                                    if (!addr.isLoopbackAddress()) {
                                                        String sAddr = addr.getHostAddress().toString();
                                                        ipAddress = sAddr;
                                                    }
                                                }
                                            }
                                        } catch (SocketException ignored) {
                                        }

                                    }
                                    // getSessionData can return null. The setter calls then throw
                                    // NullPointerException, and the catch below refreshes the
                                    // session through set_getSession and still sends. Locale is
                                    // not set on this path, so the stored session keeps the locale
                                    // it had.
                                    Session session = getSessionData(context);
                                    // The correlation id serves as both the session key and the
                                    // short-lived cookie, as in set_getSession.
                                    session.setSessionKey(correl);
                                    session.setCustomerIPAddress(ipAddress);
                                    session.setCity(city);
                                    session.setState(state);
                                    session.setCountry(country);
                                    session.setLat(String.valueOf(lat));
                                    session.setLong(String.valueOf(lon));
                                    session.setShortLivedCookie(correl);
                                    session.setSessionStartTime(start);
                                    //set session data
                                    Log.v("set session data ", " " + session.getCity()
                                            + " " + session.getState() + " " + session.getLat() + " " +
                                            session.getLong());
                                    try {
                                        // Each save generates a new key and stores it under
                                        // encodeSessionKey before encrypting. The key and the
                                        // SessionData entry written here therefore replace the
                                        // earlier pair that getSessionData reads.
                                        SecretKey secretKey = encryptionClass.generateKey();
                                        encryptionClass.setSecretKey(secretKey, context, context.getResources().getString(R.string.encodeSessionKey));
                                        Gson gson = new Gson();
                                        String data = gson.toJson(session, Session.class);
                                        encryptionClass.encryptMsg(context, data, secretKey, context.getResources().getString(R.string.SessionData));
                                    } catch (NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                    } catch (InvalidKeySpecException e) {
                                        e.printStackTrace();
                                    } catch (InvalidKeyException e) {
                                        e.printStackTrace();
                                    } catch (NoSuchPaddingException e) {
                                        e.printStackTrace();
                                    } catch (BadPaddingException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (InvalidParameterSpecException e) {
                                        e.printStackTrace();
                                    } catch (IllegalBlockSizeException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        // A save failure is only printed. The event is still sent
                                        // below with the captured values.
                                        e.printStackTrace();
                                    }
                                    // Uses the final copies taken at the start, not the static
                                    // fields, so the event sent is the one that was current when
                                    // getDeviceLocation began, even if another event arrived
                                    // meanwhile.
                                    if (functionType.equals("realtime")) {
                                        APIRequestClass.realtimeapi(ManageUserDetails.this.context, eventData, eventType, rule_name);
                                    } else {
                                        APIRequestClass.clickstreamapi(ManageUserDetails.this.context, eventData, eventType);
                                    }
                                } catch (Exception e) {
                                    set_getSession();
                                    if (functionType.equals("realtime")) {
                                        APIRequestClass.realtimeapi(ManageUserDetails.this.context, eventData, eventType, rule_name);
                                    } else {
                                        APIRequestClass.clickstreamapi(ManageUserDetails.this.context, eventData, eventType);
                                    }
                                }

                            } else {
                                set_getSession();
                                if (functionType.equals("realtime")) {
                                    APIRequestClass.realtimeapi(ManageUserDetails.this.context, eventData, eventType, rule_name);
                                } else {
                                    APIRequestClass.clickstreamapi(ManageUserDetails.this.context, eventData, eventType);
                                }
                            }
                        } else {
                            set_getSession();
                            if (functionType.equals("realtime")) {
                                APIRequestClass.realtimeapi(ManageUserDetails.this.context, eventData, eventType, rule_name);
                            } else {
                                APIRequestClass.clickstreamapi(ManageUserDetails.this.context, eventData, eventType);
                            }
                        }
                    }
                });

            }
        } catch (Exception e) {
            // Failures before or while registering the listener, such as the Activity cast, fall
            // back to sending without location, using the copied event values.
            Log.e("", e.getMessage());
            set_getSession();
            if (functionType.equals("realtime")) {
                APIRequestClass.realtimeapi(ManageUserDetails.this.context, eventData, eventType, rule_name);
            } else {
                APIRequestClass.clickstreamapi(ManageUserDetails.this.context, eventData, eventType);
            }
        }
    }


    /**
     * @param context context of current activity
     * @param value   set short correlation cookie
     */
    public void setShortCorrTime(Context context, Long value) {

        // Stored in milliseconds under the shortcorrtime preference name, which startAlarmManager
        // reads back. A null Long throws when it is unboxed in putLong.
        SharedPreferences.Editor editor;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPrefs.edit();
        editor.putLong(context.getResources().getString(R.string.shortcorrtime), value);
        editor.apply();
    }


    /**
     * @return Session
     */
    public Session set_getSession() {
        //get session
        Session sessionObj;
        // Starting from the stored session keeps its city, state, country and coordinates from an
        // earlier location save. A new Session is used only when none decrypts, and its location
        // fields then stay unset.
        Session ses = getSessionData(context);
        if (ses == null) {
            sessionObj = new Session();
        } else {
            sessionObj = ses;
        }
        TimeService s = new TimeService();
        String correl = s.getshortcorrelationid(context);
        String start = s.getsessionstarttime(context);
        WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
        String ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        if (ipAddress.equals("0.0.0.0")) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface iface = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = iface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toString();
                            ipAddress = sAddr;
                        }
                    }
                }
            } catch (SocketException ignored) {
            }

        }
        // Only these fields are overwritten on each call: correlation id as key and cookie, IP,
        // start time, and a locale fixed to "en_US" whatever the device locale is.
        sessionObj.setSessionKey(correl);
        sessionObj.setCustomerIPAddress(ipAddress);
        sessionObj.setSessionStartTime(start);
        sessionObj.setLocale("en_US");
        sessionObj.setShortLivedCookie(correl);

        //set session data
        try {
            // Only the listed checked exceptions are caught. Unlike the catch-all in
            // getDeviceLocation, a RuntimeException from encryption or Gson reaches the caller.
            SecretKey secretKey = encryptionClass.generateKey();
            encryptionClass.setSecretKey(secretKey, context, context.getResources().getString(R.string.encodeSessionKey));
            Gson gson = new Gson();
            String data = gson.toJson(sessionObj, Session.class);
            encryptionClass.encryptMsg(context, data, secretKey, context.getResources().getString(R.string.SessionData));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // Returns the object built above even if storing it failed, so the caller's copy and the
        // stored one can differ.
        return sessionObj;
    }


    /**
     * @param requestCode  An int containing the requestCode for a permission.
     * @param permissions
     * @param grantResults An int array containing each permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // A cancelled request delivers an empty grantResults and is handled as a denial.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    getDeviceLocation();
                } else {
                    // Both branches below do the same work: they set the flag, refresh the session
                    // and send without location. The rationale check needs context to be an
                    // Activity, or the cast throws.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        SharedPreferences.Editor editor;
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        editor = sharedPrefs.edit();
                        // Once set, ask_permission_call moves every later event in setSessionData
                        // into its GPS-aware branch. Nothing in this class clears it.
                        editor.putBoolean("ask_permission_call", true);
                        editor.apply();
                        //get Session
                        Session session = set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(context, eventData, eventType);
                        }
                    } else {
                        SharedPreferences.Editor editor;
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        editor = sharedPrefs.edit();
                        editor.putBoolean("ask_permission_call", true);
                        editor.apply();

                        Session session = set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(context, eventData, eventType);
                        }

                    }
                }
                break;
            }
        }
    }

    /**
     * @param requestCode An int containing the request code.
     * @param resultCode  An int containing the result returned by the child activity.
     * @param data        An optional intent with return data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only PERMISSIONS_REQUEST_GPS is handled, and any other request code is ignored. A
            // granted permission reads the location; otherwise permission is requested on context,
            // which must be an Activity.
            case PERMISSIONS_REQUEST_GPS: {
                if (ContextCompat.checkSelfPermission(this.context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getDeviceLocation();
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
                break;
            }
        }
    }

    /**
     * Starts an alarm manager for scheduling an api request
     */
    public void startAlarmManager() {
        Calendar mcurrentTime = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when setShortCorrTime never ran. notificationTime, built from the
        // Calendar, is only logged; the alarm below is timed from System.currentTimeMillis.
        Long shortcorrTime = prefs.getLong(context.getResources().getString(R.string.shortcorrtime), 0);
        Log.v("shortcorrtime", "startAlarmManager: " + shortcorrTime);
        Long notificationTime = mcurrentTime.getTimeInMillis() + shortcorrTime;
        Log.v("notificationTime ", " " + notificationTime);
        // Cancelling the earlier alarm first makes each call restart the schedule from now,
        // instead of keeping the old first trigger time.
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The action and the explicit AlarmReceiver class identify this PendingIntent. Any later
        // call with the same values refers to the same alarm, and FLAG_UPDATE_CURRENT gives it
        // the new extras.
        Intent intent = new Intent("com.zennonex.targetone.alarm.action.trigger");
        intent.setClass(context, AlarmReceiver.class);
        intent.putExtra("eventType", eventType);

        // A null eventData is sent as "{}", so the receiver always gets JSON object text.
        // eventType, ruleName and functionType are put as they are and may be null.
        if (eventData == null) {
            intent.putExtra("eventData", "{}");
        } else {
            intent.putExtra("eventData", eventData.toString());
        }

        intent.putExtra("ruleName", rule_name);
        intent.putExtra("functionType", functionType);

        // Request code 0 is also part of the identity, so every call shares one PendingIntent.
        // FLAG_IMMUTABLE stops anyone who receives it from filling in further extras.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        long startUpTimeMillis = System.currentTimeMillis();

        // RTC_WAKEUP counts wall-clock time and wakes the device. With shortcorrTime 1,800,000 the
        // first broadcast comes about 30 minutes from now and then repeats about every 30 minutes,
        // and the inexact repeat lets the system shift and batch the triggers.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startUpTimeMillis + shortcorrTime, (shortcorrTime), alarmIntent);
    }


}
