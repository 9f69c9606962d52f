/*
 * Sends events through APIRequestClass, either realtimeapi or clickstreamapi, after it refreshes
 * an encrypted session record kept in default SharedPreferences, and adds device location when it
 * can. The event constructor puts the event in static fields, stores the short correlation time
 * and starts TimeService with the event. If a stored session can be decrypted, it then calls
 * setSessionData. setSessionData either sends at once through set_getSession, or calls
 * getDeviceLocation, which merges geocoded place, coordinates and IP into the session before it
 * sends. Answers to the permission prompt and the GPS settings screen come back through
 * onRequestPermissionsResult and onActivityResult, which read the same static event fields.
 */
package com.zennonex.targetone;

import android.Manifest;
import android.app.Activity;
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

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class ManageUserDetails_Work extends AppCompatActivity {
    /**
     * Every method reads this context. The permission prompt, the rationale check and the location
     * listener all cast it to Activity.
     */
    private  Context context;
    Activity activity;
    /**
     * These event fields are static, so every new instance overwrites them for all instances. A
     * location callback still pending from an earlier instance keeps the event it was made for.
     */
    private static JSONObject eventData;
    private static String rule_name;
    private static String eventType;
    /**
     * Any value other than "realtime", this empty default included, sends through clickstreamapi
     * instead of realtimeapi.
     */
    private static String functionType = "";
    /**
     * Request codes: 2 marks the fine-location prompt, whose answer comes to
     * onRequestPermissionsResult; 1 marks the GPS-settings result handled in onActivityResult.
     */
    public final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    public final int PERMISSIONS_REQUEST_GPS = 1;
    EncryptionClass encryptionClass;
    APIRequestClass APIRequestClass;
    String api_call="no";
    APIResponseInterface apiResponseInterface;
    TargetOne userDeviceDetails;

    /**
     * Builds only the helpers: no event is stored, TimeService is not started and
     * userDeviceDetails stays null. The request class is given the apiResponseInterface field,
     * which nothing has set at this point.
     */
    public ManageUserDetails_Work(Context context)
    {
        this.context=context;
        encryptionClass = new EncryptionClass(context);
        APIRequestClass = new APIRequestClass(apiResponseInterface);
    }

    /**
     * Registers one event. Every call sets the static event fields, stores identity_profile as the
     * short correlation time and starts TimeService; the send step runs only when a stored session
     * already decrypts.
     */
    public ManageUserDetails_Work(Context context, APIResponseInterface apiResponseInterface, long identity_profile, JSONObject event_data, String event_type, String rulename,String function_type) {
        this.context = context;
        eventData = event_data;
        eventType = event_type;
        rule_name = rulename;
        functionType = function_type;
        encryptionClass = new EncryptionClass(context);
        userDeviceDetails = new TargetOne(context);
        // A null listener leaves the field untouched, but the request class below is built from
        // the parameter either way.
        if (apiResponseInterface != null) {
            this.apiResponseInterface = apiResponseInterface;
        }
        APIRequestClass = new APIRequestClass(apiResponseInterface);
        setShortCorrTime(context,identity_profile);
        Intent serviceIntent = new Intent(context, TimeService.class);
        serviceIntent.putExtra("eventType",event_type);
        // A null event reaches the service as the JSON text {}, so the extra is always present.
        if(event_data == null){
            serviceIntent.putExtra("eventData","{}");
        }else {
            serviceIntent.putExtra("eventData", event_data.toString());
        }
        serviceIntent.putExtra("ruleName",rulename);
        serviceIntent.putExtra("functionType",functionType);
        context.startService(serviceIntent);
        // With no readable stored session, the event goes only to TimeService. The arguments
        // passed here equal the statics set above.
        if(getSessionData(context)!=null) {
            setSessionData(context,eventType,event_data,rulename,functionType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the constructor's context as an Activity; the cast holds only when that context is
        // one.
        activity = (Activity) context;
    }

    /**
     * Replaces the static event fields, then either sends at once or goes through location. The
     * context parameter is never read; this.context is used throughout. Every direct send calls
     * set_getSession first, so the stored session is refreshed before the API call.
     */
    public void setSessionData(Context context,String eventname, JSONObject eventdata, String rulename, String funtype){
        eventType=eventname;
        eventData=eventdata;
        rule_name=rulename;
        functionType=funtype;
        Log.v("setSessionData == "," "+functionType+" "+eventType);
        // Used only for the GPS-provider check.
        LocationManager manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE );
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Device registration and app launch events never wait for location.
        if(eventType.equals("eventDeviceRegistration") || eventType.equals("eventAppLaunch")) {
            set_getSession();
            if (functionType.equals("realtime")) {
                APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
            } else {
                APIRequestClass.clickstreamapi(this.context, eventData, eventType);
            }
        }
        else {
            // For other events, when location is on and no denial is recorded: with GPS on and
            // permission held, fetch location; with GPS on and no permission, prompt if possible
            // and send now. In every other case, send now. After a denial, fetch only if
            // permission is held. With location off, send now.
            if(new EnableLocation().getIsLocation(this.context)) {
                // ask_permission_call stays false until a denial is recorded. If the GPS provider
                // is off on this branch, the event is sent without location.
                if (!sharedPref.getBoolean("ask_permission_call", false)) {
                    if ( manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            getDeviceLocation();
                        } else {
                            // The answer goes to the Activity, not to this instance, so permission
                            // is only asked when an Activity can show the prompt, and the event is
                            // sent right away without location.
                            if (this.context instanceof Activity) {
                                Log.v("context,", " " + (Activity) this.context);
                                ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                            set_getSession();
                            if (functionType.equals("realtime")) {
                                APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                            } else {
                                APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                            }
                        }
                    } else {
                        set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                        }
                    }
                } else {
                    // Once a denial is recorded, no further prompt is shown, but a permission
                    // granted later still turns location back on.
                    if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        getDeviceLocation();
                    } else {
                        set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                        }
                    }
                }
            }
            else{
                set_getSession();
                if (functionType.equals("realtime")) {
                    APIRequestClass.realtimeapi(this.context, eventData, eventType, rule_name);
                } else {
                    APIRequestClass.clickstreamapi(this.context, eventData, eventType);
                }
            }
        }
    }

    /**
     * Reads the encrypted session stored under the SessionData key and rebuilds a Session through
     * JSON and Gson. The stored text is parsed as a bracketed list of signed bytes split on
     * comma-space. For example, "[12, -7, 3]" becomes "12, -7, 3" and then the bytes {12, -7, 3}.
     * Byte.parseByte throws NumberFormatException for a value outside -128..127, and that parsing
     * runs outside the try, so the exception reaches the caller.
     */
    public Session getSessionData(Context context){
        Gson gson = new Gson();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Session session = null;
        String strUserDetails=sharedPref.getString(context.getResources().getString(R.string.SessionData),null);
        // With nothing stored, an empty array is still handed to decryptMsg.
        byte []encryptresult=new byte[0];
        if(strUserDetails!=null) {
            String[] sessionarray = strUserDetails.substring(1, strUserDetails.length() - 1).split(", ");
            encryptresult= new byte[sessionarray.length];
            for(int i=0;i<sessionarray.length;i++)
            {
                encryptresult[i] = Byte.parseByte(sessionarray[i]);
            }
        }
        try{
            // The key is looked up by the encodeSessionKey name, the same name under which
            // set_getSession and getDeviceLocation store each new key.
            String decryptSession=encryptionClass.decryptMsg(encryptresult,context,context.getResources().getString(R.string.encodeSessionKey));

            JSONObject sessionJson=new JSONObject(decryptSession);
            session = gson.fromJson(sessionJson.toString(),Session.class);
            return session;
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
        // Reached only after a caught failure, so session is still null here. The constructor and
        // set_getSession check for null.
        return session;
    }

    /**
     * Reads the last known location, reverse-geocodes it, merges place, coordinates, IP and
     * session times into the stored session, saves it, then sends the captured event. A failed
     * task, a null location and a thrown exception each lead to sending the event without
     * location, after set_getSession.
     */
    public void getDeviceLocation() {
        // The event is read now, so that a later event cannot replace it before the location
        // arrives.
        final JSONObject eventData = ManageUserDetails_Work.eventData;
        final String eventType = ManageUserDetails_Work.eventType, rule_name = ManageUserDetails_Work.rule_name, functionType = ManageUserDetails_Work.functionType;
        Log.v("in device location ", "");
        Log.v("functionType==", " "+functionType+" "+eventType);
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        try {
            // All shown callers check this permission first; this repeat guards the
            // getLastLocation call.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation gives the cached fix, which can be null; that case is handled
                // below.
                Task<Location> location = mFusedLocationProviderClient.getLastLocation();
                // The listener is tied to the Activity and runs later, with the event read above.
                location.addOnCompleteListener((Activity) context, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        Log.e("==== ", " " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            Location mlocation = task.getResult();
                            if (mlocation != null) {
                                Double mLatitude = mlocation.getLatitude();
                                Double mLongitude = mlocation.getLongitude();
                                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                                List<Address> addresses = null;
                                try {
                                    addresses = gcd.getFromLocation(mLatitude, mLongitude, 1);
                                    // Only the first address is used. An empty list throws here,
                                    // as does a Geocoder I/O failure, and both end in the catch
                                    // below that sends without location.
                                    String city = addresses.get(0).getLocality();
                                    String state = addresses.get(0).getAdminArea();
                                    String country = addresses.get(0).getCountryName();

                                    // A plain TimeService instance is made only to read the stored
                                    // correlation id and session start time through context.
                                    TimeService session_time = new TimeService();
                                    String profilecookie = session_time.getshortcorrelationid(context);
                                    String committed_time = session_time.getsessionstarttime(context);
                                    //getting wifimanager to get ipaddress
                                    WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
                                    String ipaddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                                    //If ipaddress equals 0.0.0.0, then get ipaddress from the network interfaces
                                    if (ipaddress.equals("0.0.0.0")) {
                                        try {
                                            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                                            while (en.hasMoreElements()) {
                                                NetworkInterface intf = en.nextElement();
                                                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                                                while (enumIpAddr.hasMoreElements()) {
                                                    InetAddress inetAddress = enumIpAddr.nextElement();
                                                    if (!inetAddress.isLoopbackAddress()) {
                                                        ipaddress = inetAddress.getHostAddress().toString();
                                                    }
                                                }
                                            }
                                        } catch (SocketException ex) {
                                        }
                                    }

                                    // The stored session is reused; unlike in set_getSession, the
                                    // locale is left as stored. If no session decrypts, the first
                                    // setter call throws and the catch below sends without
                                    // location.
                                    Session sessiondata = getSessionData(context);
                                    sessiondata.setSessionKey(profilecookie);
                                    sessiondata.setCustomerIPAddress(ipaddress);
                                    sessiondata.setCity(city);
                                    sessiondata.setState(state);
                                    sessiondata.setCountry(country);
                                    sessiondata.setLat(String.valueOf(mLatitude));
                                    sessiondata.setLong(String.valueOf(mLongitude));
                                    sessiondata.setShortLivedCookie(profilecookie);
                                    sessiondata.setSessionStartTime(committed_time);
                                    Log.v("set session data ", " " + sessiondata.getCity() + " " + sessiondata.getState() + " " + sessiondata.getLat() + " " + sessiondata.getLong());
                                    Log.v("api_call ", " " + api_call);
                                    try {
                                        // Each save makes a new key and passes it to setSecretKey
                                        // under the encodeSessionKey name before encrypting with
                                        // it, so the key and the ciphertext stay a pair that
                                        // getSessionData can read.
                                        SecretKey secretKey = encryptionClass.generateKey();
                                        encryptionClass.setSecretKey(secretKey, context, context.getResources().getString(R.string.encodeSessionKey));

                                        Gson gson = new Gson();
                                        String jsonSession = gson.toJson(sessiondata, Session.class);
                                        encryptionClass.encryptMsg(context, jsonSession, secretKey, context.getResources().getString(R.string.SessionData));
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
                                        e.printStackTrace();
                                    }
                                    // Sent with the event captured when the request began, not
                                    // with the current statics.
                                    if (functionType.equals("realtime")) {
                                        APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                                    } else {
                                        APIRequestClass.clickstreamapi(context, eventData, eventType);
                                    }
                                } catch (Exception e) {
                                    // Any failure in geocoding, the IP lookup or the session merge
                                    // lands here.
                                    Log.v("functionType"," "+functionType);
                                    set_getSession();
                                    if (functionType.equals("realtime")) {
                                        APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                                    } else {
                                        APIRequestClass.clickstreamapi(context, eventData, eventType);
                                    }
                                }
                            } else {
                                // No cached fix, so the event is sent without location.
                                set_getSession();
                                if (functionType.equals("realtime")) {
                                    APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                                } else {
                                    APIRequestClass.clickstreamapi(context, eventData, eventType);
                                }
                            }
                        } else {
                            // The location task failed, so the event is sent without location.
                            set_getSession();
                            if (functionType.equals("realtime")) {
                                APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                            } else {
                                APIRequestClass.clickstreamapi(context, eventData, eventType);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Reached when the Activity cast or the listener registration throws, for example with
            // a non-Activity context. The event is then sent without location, using the copies
            // read above.
            e.printStackTrace();
            set_getSession();
            if (functionType.equals("realtime")) {
                APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
            } else {
                APIRequestClass.clickstreamapi(context, eventData, eventType);
            }
        }
    }

    /**
     * Stores the given id as a long under the shortcorrtime key. The log reads before apply(), so
     * it prints the value stored before this call, or 0 if there was none.
     */
    public void setShortCorrTime(Context activity, Long session)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(activity.getResources().getString(R.string.shortcorrtime),session);
        Log.v("set shortcorrtime"," "+sharedPref.getLong(activity.getResources().getString(R.string.shortcorrtime),0));
        editor.apply();
    }

    /**
     * Loads the stored session or starts a new one. It refreshes the session key and short-lived
     * cookie (both from the correlation id), the IP, the start time and a fixed en_US locale, then
     * saves the session encrypted under a fresh key. Location fields already stored are kept.
     */
    public Session set_getSession(){
        Session sessiondata = getSessionData(context);

        if(sessiondata==null)
        {
            sessiondata=new Session();
        }
        TimeService session_time = new TimeService();

        String profilecookie = session_time.getshortcorrelationid(context);
        String committed_time = session_time.getsessionstarttime(context);
        //getting wifimanager to get ipaddress
        WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
        String ipaddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        //If ipaddress equals 0.0.0.0, then get ipaddress from the network interfaces
        if(ipaddress.equals("0.0.0.0")) {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            // Same scan as in getDeviceLocation: the last non-loopback address
                            // found is kept.
                            ipaddress = inetAddress.getHostAddress().toString();
                        }
                    }
                }
            } catch (SocketException ex) {

            }
        }
        sessiondata.setSessionKey(profilecookie);
        sessiondata.setCustomerIPAddress(ipaddress);
        sessiondata.setSessionStartTime(committed_time);
        sessiondata.setLocale("en_US");
        sessiondata.setShortLivedCookie(profilecookie);

        try {
            SecretKey secretKey = encryptionClass.generateKey();
            encryptionClass.setSecretKey(secretKey, context, context.getResources().getString(R.string.encodeSessionKey));

            Gson gson = new Gson();
            String jsonSession = gson.toJson(sessiondata, Session.class);
            encryptionClass.encryptMsg(context,jsonSession,secretKey,context.getResources().getString(R.string.SessionData));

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
        return  sessiondata;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                Log.v("here ", " " + grantResults.length);
                // An empty result, as when the prompt is dismissed, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getDeviceLocation();
                } else {
                    // Both outcomes of the rationale check take the same steps.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context), Manifest.permission.ACCESS_FINE_LOCATION);
                    if (showRationale) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("ask_permission_call", true);
                        editor.apply();
                        set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(context, eventData, eventType);
                        }
                    } else {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("ask_permission_call", true);
                        editor.apply();
                        set_getSession();
                        if (functionType.equals("realtime")) {
                            APIRequestClass.realtimeapi(context, eventData, eventType, rule_name);
                        } else {
                            APIRequestClass.clickstreamapi(context, eventData, eventType);
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_GPS: {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getDeviceLocation();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }
    }
}
