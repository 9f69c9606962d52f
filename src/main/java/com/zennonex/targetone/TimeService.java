/*
 * Started service driven by a java.util.Timer. onCreate reads the period from prefs and schedules
 * TimeDisplayTimerTask. Each tick posts to the Handler, and that runnable stores a new encrypted
 * short correlation id and session start time, then sends session data once through
 * ManageUserDetails. The ticks read the event fields that onStartCommand set most recently. Each
 * stored value is encrypted with a freshly generated key, which is saved under a paired pref key,
 * and the get methods reverse this by parsing the stored byte list and decrypting it with the
 * paired key.
 */
package com.zennonex.targetone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Started service. On a fixed period it replaces the encrypted short correlation id and session
 * start time in prefs, and it sends session data once per launch.
 */
public class TimeService extends Service {

    /**
     * Timer period in milliseconds, set in onCreate just before scheduling. scheduleAtFixedRate
     * takes the value once, so changing this field later does not alter the running schedule.
     */
    public long NOTIFY_INTERVAL = 0;
    /**
     * Set from the extras of the latest start. eventData is parsed as JSON object text when
     * session data is sent.
     */
    String eventType, eventData;
    /**
     * A new instance is created in onCreate and at the start of every set and get method, so no
     * method depends on an instance from an earlier call.
     */
    EncryptionClass encryptionClass;
    /**
     * The service itself. It works as a Context from onCreate on, after the framework has attached
     * the base context.
     */
    Context context = this;
    /**
     * Created with the service, on the main thread. Timer ticks are posted here, so their work
     * runs on the main thread, not on the Timer thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private Timer mTimer = null;
    /**
     * Default shared preferences, read again on every tick for the firstapplaunch flag.
     */
    SharedPreferences sf;
    /**
     * Starts empty, not null. onStartCommand may set it to null when the extras lack the key,
     * because Bundle.getString returns null for a missing key.
     */
    String ruleName = "";
    String evttype = "";

    @Override
    public void onCreate() {
        ruleName = "";
        encryptionClass = new EncryptionClass(context);
        sf = PreferenceManager.getDefaultSharedPreferences(context);
        // The period in milliseconds comes from the resource-string shortcorrtime key.
        // Timer.scheduleAtFixedRate throws IllegalArgumentException for a period of zero or less,
        // so a positive value must already be stored.
        NOTIFY_INTERVAL = sf.getLong(context.getResources().getString(R.string.shortcorrtime), 0);
        if (mTimer != null)
            mTimer.cancel();
        else
            mTimer = new Timer();
        // An initial delay of 0 writes the first id and start time right away.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // The periods end with the service; a new start creates a new Timer in onCreate.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only through start requests.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The base onStartCommand returns a sticky mode for current targets, so the system may
        // restart the service with a null intent. In that case the fields keep their current
        // values.
        if (intent != null) {
            // A non-null intent must carry extras; otherwise getExtras() returns null and this
            // throws. These values replace those from any earlier start.
            eventType = intent.getExtras().getString("eventType");
            eventData = intent.getExtras().getString("eventData");
            ruleName = intent.getExtras().getString("ruleName");
            evttype = intent.getExtras().getString("functionType");

            Log.v("eventType ", " " + eventType + " " + evttype);
        }
        // The mode returned here decides whether the system restarts the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Fires on the Timer's own thread and only posts a Runnable. Because a fixed-rate schedule
     * does not wait for the posted work, a busy main thread can collect several queued ticks,
     * which then run back to back.
     */
    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            // run on the handler's thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The new id is stored first. Session data sent below is built after that.
                    setshortcorrelationid(context);
                    setsessionstarttime(context, eventType, eventData, ruleName, evttype);
                    // The flag defaults to true, so the very first tick sends even if no launch
                    // has set it. It is cleared before sending, so a failure below does not cause
                    // a resend.
                    if (sf.getBoolean("firstapplaunch", true)) {
                        // apply updates the in-memory prefs at once and writes to disk in the
                        // background, so the next tick already reads false.
                        SharedPreferences.Editor editor = sf.edit();
                        editor.putBoolean("firstapplaunch", false);
                        editor.apply();

                        JSONObject eventdataJson = null;
                        try {
                            // A missing or unparsable eventData leaves eventdataJson null, and
                            // setSessionData then receives null.
                            eventdataJson = new JSONObject(eventData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Later ticks skip this block until firstapplaunch is stored as true
                        // again.
                        new ManageUserDetails(context).setSessionData(context, eventType, eventdataJson, ruleName, evttype);
                    }
                }
            });
        }
    }


    /**
     * 50 characters, each drawn uniformly from 36 symbols, give about 258 bits. A fresh key is
     * generated and stored with each value, so the id and its key always change together.
     * Exceptions are only logged, and the plain id is still returned.
     */
    public String setshortcorrelationid(Context context) {
        encryptionClass = new EncryptionClass(context);
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        char[] text = new char[50];
        // SecureRandom draws from a cryptographic source; nextInt(36) returns 0 to 35, an index
        // into chars.
        Random r = new SecureRandom();
        for (int i = 0; i < 50; i++) {
            text[i] = chars.charAt(r.nextInt(chars.length()));
        }
        try {
            SecretKey key;
            key = encryptionClass.generateKey();

            // The key goes under encodeShortCorrIdKey and the ciphertext under ShortCorrId;
            // getshortcorrelationid reads that same pair back.
            encryptionClass.setSecretKey(key, context, context.getResources().getString(R.string.encodeShortCorrIdKey));
            encryptionClass.encryptMsg(context, new String(text), key, context.getResources().getString(R.string.ShortCorrId));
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
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
        }
        // The timer tick ignores this return value; direct callers receive the plain id.
        return new String(text);
    }

    /**
     * Stores the new session start time and keeps it as this process's session start in
     * SingleTonClass, which ManageUserDetails reads for expiry. The event itself is not sent here.
     */
    public String setsessionstarttime(Context context, String eventType, String eventData, String ruleName, String functionType) {
        encryptionClass = new EncryptionClass(context);
        // Minute precision in UTC with a " UTC" suffix, so two ticks in the same minute
        // produce equal text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start = new Date();
        String sessionstartTime = dateFormat.format(start) + " UTC";
        // Holds epoch milliseconds at full precision. A start at 10:15:42.500 UTC is stored below
        // as the minute text ending "10:15 UTC", while this field keeps the seconds and
        // milliseconds.
        SingleTonClass.startSessionTime = start.getTime();

        try {
            SecretKey key;
            key = encryptionClass.generateKey();
            // Same pairing as the correlation id: the key goes under encodeSessionstarttimeKey and
            // the ciphertext under sessionstarttime.
            encryptionClass.setSecretKey(key, context, context.getResources().getString(R.string.encodeSessionstarttimeKey));
            encryptionClass.encryptMsg(context, sessionstartTime, key, context.getResources().getString(R.string.sessionstarttime));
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
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
        }
        return sessionstartTime;
    }

    /**
     * Reverses the stored text form "[b1, b2, ...]" of the encrypted bytes. For example, "[12, -5,
     * 7]" gives the bytes {12, -5, 7}. With nothing stored, an empty array is decrypted. Any
     * failure inside the try returns "".
     */
    public String getshortcorrelationid(Context context) {
        encryptionClass = new EncryptionClass(context);

        byte[] encrypted = new byte[0];
        String details = null;
        SharedPreferences sl = PreferenceManager.getDefaultSharedPreferences(context);
        String projectData = sl.getString(context.getResources().getString(R.string.ShortCorrId), null);
        if (projectData != null) {
            // Each element must fit a signed byte, -128..127, or parseByte throws
            // NumberFormatException. Parsing happens before the try, so the catch-all below does
            // not handle it.
            String[] strVar = projectData.substring(1, projectData.length() - 1).split(", ");
            encrypted = new byte[strVar.length];
            for (int i = 0; i < strVar.length; i++) {
                encrypted[i] = Byte.parseByte(strVar[i]);
            }
        }
        try {
            // Uses the key stored under encodeShortCorrIdKey. Each tick replaces both key and
            // ciphertext, so reads in different periods return different ids.
            details = encryptionClass.decryptMsg(encrypted, context, context.getResources().getString(R.string.encodeShortCorrIdKey));
            return details;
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
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after one of the catches; a successful decryption has already returned.
        return "";

    }

    /**
     * Same parsing and fallback as getshortcorrelationid, using the session start time keys.
     */
    public String getsessionstarttime(Context context) {
        encryptionClass = new EncryptionClass(context);

        byte[] encrypted = new byte[0];
        String details = null;
        SharedPreferences sl = PreferenceManager.getDefaultSharedPreferences(context);
        String sessionstarttime = sl.getString(context.getResources().getString(R.string.sessionstarttime), null);
        if (sessionstarttime != null) {
            // Same bracket stripping and signed-byte rule as in getshortcorrelationid.
            String[] strVar = sessionstarttime.substring(1, sessionstarttime.length() - 1).split(", ");
            encrypted = new byte[strVar.length];
            for (int i = 0; i < strVar.length; i++) {
                encrypted[i] = Byte.parseByte(strVar[i]);
            }
        }
        try {
            // On success, this is the text setsessionstarttime stored: a UTC date and time to the
            // minute, followed by " UTC".
            details = encryptionClass.decryptMsg(encrypted, context, context.getResources().getString(R.string.encodeSessionstarttimeKey));
            return details;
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
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
