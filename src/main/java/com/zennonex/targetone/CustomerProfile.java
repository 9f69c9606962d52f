/*
 * Saves and reads the SDK's customer, user-agent, device-id, session and device-token data in the
 * default SharedPreferences, each entry encrypted with AES. Each write generates a new key, stores
 * it under a companion key name through EncryptionClass, and then stores the ciphertext as a list
 * of bytes in text form. Each read parses that text back into bytes, decrypts it with the key
 * stored under the companion name, and maps the JSON to a model with Gson. Failures are logged and
 * the read returns null. getSessionData creates and saves a new session when none is stored.
 */
package com.zennonex.targetone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.zennonex.targetone.Model.Customer;
import com.zennonex.targetone.Model.Session;
import com.zennonex.targetone.Model.UserAgent;
import com.zennonex.targetone.util.TargetOneSDKContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class CustomerProfile {
    private static final String TAG = CustomerProfile.class.getName();

    /**
     * Clears the identifying fields by overwriting the stored profile with an empty Customer;
     * setcustomerprofile still fills in its uuid.
     */
    public void removeCustomerProfile(Context context) {
        Customer customer = new Customer();
        customer.setCustomerCode(null);
        customer.setEmail(null);
        customer.setMobileNo(null);
        setcustomerprofile(context, customer);
    }

    /**
     * Every call generates a new key and writes it before the ciphertext, so the stored key and
     * data are replaced together. getCustomer later looks up that key by the encodeCustomerKey
     * name.
     */
    public void setcustomerprofile(Context context, Customer cd) {
        EncryptionClass ec = new EncryptionClass(context);
        // Overwrites any uuid the caller set with the correlator id, which is the device id plus
        // an optional prefix.
        cd.setUuid(getclientCorrelatorId(context));
        try {
            SecretKey secret = ec.generateKey();
            ec.setSecretKey(secret, context, context.getResources().getString(R.string.encodeCustomerKey));
            Gson g = new Gson();
            String customerdata = g.toJson(cd, Customer.class);
            ec.encryptMsg(context, customerdata, secret, context.getResources().getString(R.string.Customerdata));
        } catch (Exception e) {
            Log.e(TAG, "CustomerProfile:setcustomerprofile()" + e);
        }
    }

    /**
     * The context must be an Activity; any other context fails the cast below, which is caught and
     * logged, and nothing is stored.
     */
    public void setUserAgent(Context context) {
        EncryptionClass ec = new EncryptionClass(context);
        String os = Build.VERSION.RELEASE;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            Activity act = (Activity) context;
            act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // COMPLEX_UNIT_PX leaves these as the pixel sizes unchanged.
            float dpHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, displayMetrics.heightPixels, context.getResources().getDisplayMetrics());
            float dpWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, displayMetrics.widthPixels, context.getResources().getDisplayMetrics());
            String TimeZone = java.util.TimeZone.getDefault().getID();
            UserAgent userAgent = new UserAgent();
            userAgent.setCustomerDeviceOS("Android");
            userAgent.setCustomerDeviceOSVersion(os);
            userAgent.setCustomerDeviceType("Mobile");
            userAgent.setTimezone(TimeZone);
            userAgent.setMobileDevice(true);
            // The cast truncates toward zero; a display 1080 pixels wide and 2340 high gives
            // "1080x2340".
            userAgent.setScreenResolution(((int) dpWidth) + "x" + ((int) dpHeight));
            userAgent.setLanguage("us-en");
            // The version code, or 0 when the package lookup fails.
            userAgent.setBuild("" + getBuild(context));
            userAgent.setManufacturer(getManufacturer());
            userAgent.setModel(getModel());
            // Runs in the background and writes the id to its own "advertise_id" entry; the id is
            // not added to this user agent.
            getAdvertisingId(context);
            SecretKey secret = ec.generateKey();
            ec.setSecretKey(secret, context, context.getResources().getString(R.string.encodeUserAgentKey));
            Gson g = new Gson();
            String userAgentinfo = g.toJson(userAgent, UserAgent.class);
            ec.encryptMsg(context, userAgentinfo, secret, context.getResources().getString(R.string.UserAgentData));
        } catch (Exception e) {
            Log.e(TAG, "CustomerProfile:setUserAgent()" + e);
        }
    }

    /**
     * Stores the raw ANDROID_ID, without the uuidPrefix that getclientCorrelatorId adds.
     */
    public void setclientCorrelatorId(Context context) {
        EncryptionClass ec = new EncryptionClass(context);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            SecretKey secret = ec.generateKey();
            ec.setSecretKey(secret, context, context.getResources().getString(R.string.encodeDeviceIdKey));
            ec.encryptMsg(context, deviceId, secret, context.getResources().getString(R.string.DeviceId));
        } catch (Exception e) {
            Log.e(TAG, "CustomerProfile:setclientCorrelatorId()" + e);
        }
    }

    /**
     * When nothing is stored, an empty byte array is decrypted and decryptMsg returns "". new
     * JSONObject("") then throws, the exception is caught, and the method returns null.
     */
    public Customer getCustomer(Context context) {
        String c;
        EncryptionClass ec = new EncryptionClass(context);
        Gson g = new Gson();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptedText = pref.getString(context.getResources().getString(R.string.Customerdata), null);
        byte[] strEncryptedText = new byte[0];
        if (encryptedText != null) {
            // Stored in Arrays.toString form: "[b1, b2, ...]"
            String[] items = encryptedText.substring(1, encryptedText.length() - 1).split(", ");
            byte[] bytes = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                // A malformed entry throws NumberFormatException here, outside the try block, so
                // the exception reaches the caller instead of becoming null.
                bytes[i] = Byte.parseByte(items[i]);
            }
            strEncryptedText = bytes;
        }
        try {
            String custinfo = ec.decryptMsg(strEncryptedText, context, context.getResources().getString(R.string.encodeCustomerKey));
            JSONObject jsonObject = new JSONObject(custinfo);
            // The decrypted text is parsed as JSON and written out again before Gson reads it, so
            // text that is not JSON is rejected here.
            c = jsonObject.toString();
            Customer customer = g.fromJson(c, Customer.class);
            return customer;
        } catch (Exception e) {
            Log.e(TAG, "CustomerProfile:getCustomer()" + e);
            return null;
        }
    }

    /**
     * Follows the same parse, decrypt and Gson steps as getCustomer, applied to the stored user
     * agent.
     */
    public UserAgent getUserAgent(Context context) {
        String c;
        EncryptionClass ec = new EncryptionClass(context);
        Gson g = new Gson();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptedText = pref.getString(context.getResources().getString(R.string.UserAgentData), null);
        byte[] strEncryptedText = new byte[0];
        if (encryptedText != null) {
            // Stored in Arrays.toString form: "[b1, b2, ...]"
            String[] items = encryptedText.substring(1, encryptedText.length() - 1).split(", ");
            byte[] bytes = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                bytes[i] = Byte.parseByte(items[i]);
            }
            strEncryptedText = bytes;
        }
        try {
            String custinfo = ec.decryptMsg(strEncryptedText, context, "encodeUserAgentKey");
            JSONObject jsonObject = new JSONObject(custinfo);
            c = jsonObject.toString();
            UserAgent userAgent = g.fromJson(c, UserAgent.class);
            return userAgent;
        } catch (Exception e) {
            Log.e(TAG, "CustomerProfile:getUserAgent()" + e);
            return null;
        }
    }

    /**
     * For example, uuidPrefix "abc" and ANDROID_ID "1f2e" give "abc_1f2e"; with no prefix set, the
     * bare id is returned.
     */
    public String getclientCorrelatorId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TargetOneSDKContext.uuidPrefix != null) {
            String prefix = TargetOneSDKContext.uuidPrefix;
            deviceId = prefix + "_" + deviceId;
        }
        return deviceId;
    }

    public Session getSessionData(Context context) {
        String c;
        EncryptionClass ec = new EncryptionClass(context);
        Gson g = new Gson();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptedText = pref.getString(context.getResources().getString(R.string.SessionData), null);
        byte[] strEncryptedText = new byte[0];
        if (encryptedText != null) {
            // Stored in Arrays.toString form: "[b1, b2, ...]"
            String[] items = encryptedText.substring(1, encryptedText.length() - 1).split(", ");
            byte[] bytes = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                bytes[i] = Byte.parseByte(items[i]);
            }
            strEncryptedText = bytes;
        }
        try {
            // Only a missing or empty entry creates a new session. A stored entry that cannot be
            // decrypted gives "", which fails JSON parsing and returns null.
            if (strEncryptedText.length <= 0) {
                // Any exception thrown while building or saving the new session is also caught by
                // this try and turned into null.
                return getSetSession(context);
            }
            String sessioninfo = ec.decryptMsg(strEncryptedText, context, context.getResources().getString(R.string.encodeSessionKey));
            JSONObject jsonObject = new JSONObject(sessioninfo);
            c = jsonObject.toString();
            Session sessionObject = g.fromJson(c, Session.class);
            return sessionObject;
        } catch (Exception e) {
            Log.e(TAG, "CustomerProfile:getSessionData()" + e);
            return null;
        }
    }

    /**
     * Builds a session whose key and short-lived cookie are the same correlation id from
     * TimeService. The start time is written as UTC text such as "2000-01-01 12:00:00 UTC". The
     * session is saved encrypted, and so is its start time under a separate entry.
     */
    private Session getSetSession(Context context) {
        EncryptionClass ec = new EncryptionClass(context);
        Session session = new Session();
        TimeService ts = new TimeService();
        String mCorrelationid = ts.setshortcorrelationid(context);
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        // Records the start time in milliseconds in a shared static field as well as in the
        // formatted string.
        SingleTonClass.startSessionTime = date.getTime();
        String startTime = utcFormat.format(date) + " UTC";
        String ip = Formatter.formatIpAddress(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());
        session.setSessionKey(mCorrelationid);
        session.setCustomerIPAddress(ip);
        session.setSessionStartTime(startTime);
        session.setLocale("en_US");
        session.setShortLivedCookie(mCorrelationid);
        try {
            SecretKey secret = ec.generateKey();
            ec.setSecretKey(secret, context, context.getResources().getString(R.string.encodeSessionKey));
            Gson g = new Gson();
            String sessionobj = g.toJson(session, Session.class);
            ec.encryptMsg(context, sessionobj, secret, context.getResources().getString(R.string.SessionData));
            // The session's key is stored a second time under the start-time key name, so both
            // encrypted entries decrypt with the same key.
            ec.setSecretKey(secret, context, context.getResources().getString(R.string.encodeSessionstarttimeKey));
            ec.encryptMsg(context, startTime, secret, context.getResources().getString(R.string.sessionstarttime));
            // The session object is returned whether or not saving it succeeded; each catch below
            // returns it too. Runtime exceptions are not caught here and reach getSessionData.
            return session;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return session;
        } catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
            return session;
        } catch (InvalidKeyException e3) {
            e3.printStackTrace();
            return session;
        } catch (NoSuchPaddingException e4) {
            e4.printStackTrace();
            return session;
        } catch (BadPaddingException e5) {
            e5.printStackTrace();
            return session;
        } catch (UnsupportedEncodingException e6) {
            e6.printStackTrace();
            return session;
        } catch (InvalidParameterSpecException e7) {
            e7.printStackTrace();
            return session;
        } catch (IllegalBlockSizeException e8) {
            e8.printStackTrace();
            return session;
        }
    }

    /**
     * decryptMsg catches its own errors, so a missing token or one that cannot be decrypted gives
     * "" rather than null.
     */
    public String getDeviceToken(Context context) {
        EncryptionClass ec = new EncryptionClass(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptedText = pref.getString(context.getResources().getString(R.string.DeviceToken), null);
        byte[] strEncryptedText = new byte[0];
        if (encryptedText != null) {
            // Stored in Arrays.toString form: "[b1, b2, ...]"
            String[] items = encryptedText.substring(1, encryptedText.length() - 1).split(", ");
            byte[] bytes = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                bytes[i] = Byte.parseByte(items[i]);
            }
            strEncryptedText = bytes;
        }
        try {
            String devicetoken = ec.decryptMsg(strEncryptedText, context, context.getResources().getString(R.string.encodeDeviceToken));
            return devicetoken;
        } catch (Exception e) {
            Log.e(TAG, "CustomerProfile:getDeviceToken()" + e);
            return null;
        }
    }

    private int getBuild(Context context) {
        int v = 0;
        try {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return v;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Exception", "Unable to get app build");
            return v;
        }
    }

    private String getModel() {
        String model = Build.MODEL;
        String manufacturer = getManufacturer();
        // Removes the manufacturer's text from the model name; MODEL "Maker Z5" with MANUFACTURER
        // "Maker" gives " Z5", leading space included.
        String value = model.replace(manufacturer, "");
        return value;
    }

    private String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer;
    }

    private void getAdvertisingId(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e2) {
                        e2.printStackTrace();
                    }
                    // Stores "0" when the lookup failed with one of the exceptions caught above
                    // and left the info null.
                    String strAdvertisingId = adInfo != null ? adInfo.getId() : "0";
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("advertise_id", strAdvertisingId);
                    // apply writes in the background, so a read made right after getAdvertisingId
                    // returns may not see the new value yet.
                    editor.apply();
                } catch (Exception e3) {
                    Log.e(CustomerProfile.TAG, " CustomerProfile:getAdvertisingId() :error while getting advertise id" + e3);
                }
            }
        });
    }
}
