/*
 * Builds an event payload from device, customer and session data and POSTs it to an events
 * endpoint with Volley, retrying failed attempts every ten seconds. clickstreamapi and realtimeapi
 * each assemble the JSON body and URL and store them, with the context and event type, in instance
 * fields. They then start api_call or real_time_api_call, whose retry runnables re-enter those
 * methods and read the same fields. Outcomes reach the caller through the APIResponseInterface
 * given to the constructor, and a status code is written under "StatusCode" in the default
 * SharedPreferences. On the clickstream path, an accepted response also updates registration
 * flags, clears the profile on logout or records a deep link, depending on the event type.
 */
package com.zennonex.targetone.VolleyAPIs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zennonex.targetone.CustomerProfile;
import com.zennonex.targetone.Interface.APIResponseInterface;
import com.zennonex.targetone.Model.Customer;
import com.zennonex.targetone.Model.Session;
import com.zennonex.targetone.Model.UserAgent;
import com.zennonex.targetone.TargetOneMobileSDK;
import com.zennonex.targetone.util.DemoConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class APIRequestClass {
    /**
     * Request body, URL, context and event type for the current event. clickstreamapi or
     * realtimeapi sets them and every retry reads them again, so a second event started on the
     * same instance replaces what pending retries will send.
     */
    JSONObject json;
    String url;
    Context context;
    /**
     * Shared queue from RequestQueueSingleton, fetched again for each event.
     */
    RequestQueue requestQueue;
    /**
     * Bound to the main looper of the stored context and used only to delay retries.
     */
    Handler handler;
    String eventType;
    /**
     * Starts at 1, and api_call runs only while count <= 5, so there are at most five attempts.
     * Each failure increments it. The error callback fires once count passes 5, i.e. after the
     * fifth and last failure, whose scheduled retry does nothing.
     */
    int count=1;
    /**
     * Starts at 0, and real_time_api_call runs while count_realtime <= 5, so there are at most six
     * attempts. The error callback fires after the sixth and last failure.
     */
    int count_realtime=0;
    public static final int DEFAULT_TIMEOUT_MS = 60000;
    public static final int DEFAULT_MAX_RETRIES = 0;
    public static final float DEFAULT_BACKOFF_MULT = 1f;
    /**
     * Receives success results and the final failure; the no-argument constructor leaves it null.
     */
    APIResponseInterface apiResponseInterface;

    public APIRequestClass() {

    }

    public APIRequestClass(APIResponseInterface apiResponse) {
        apiResponseInterface = apiResponse;
    }

    /**
     * Assembles the clickstream body from a freshly read UserAgent, the stored customer and
     * session, the app label and version, and ecEvent under "eventData", then posts it to the
     * events path ending in event_type. Each sub-object is filled inside its own try, so a failure
     * part way leaves that object partly filled instead of aborting. A null customer, for example,
     * yields an empty {} because the object exists before the first getter throws. Counters are
     * not reset here, so attempts are counted per instance, not per event.
     */
    public void clickstreamapi(Context con, JSONObject ecEvent, String event_type) {
        CustomerProfile customerProfile = null;
        try {
            customerProfile = new CustomerProfile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        UserAgent userAgent = null;
        try {
            userAgent = UserAgent.getUserAgentInfo(con);
        } catch (Exception ex) {

        }

        Customer customer = null;
        try {
            customer = customerProfile.getCustomer(con);
        } catch (Exception ex) {

        }

        Session sesssion = null;
        try {
            sesssion = customerProfile.getSessionData(con);
        } catch (Exception ex) {

        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        // The advertising id comes from the default preferences key "advertise_id" and is "0" when
        // nothing has been stored.
        userAgent.setAdvertisingId(defaultSharedPreferences.getString("advertise_id","0"));

        JSONObject jsonUserAgent=null;
        try {

            // org.json drops a key whose value is null, so fields that getUserAgentInfo never
            // sets, such as build, do not appear in the sent object.
            jsonUserAgent = new JSONObject();
            jsonUserAgent.put("customerDeviceOs", userAgent.getCustomerDeviceOS());
            jsonUserAgent.put("customerDeviceOsVersion", userAgent.getCustomerDeviceOSVersion());
            jsonUserAgent.put("customerDeviceType", userAgent.getCustomerDeviceType());
            jsonUserAgent.put("timezone", userAgent.getTimezone());
            jsonUserAgent.put("isMobileDevice", userAgent.getMobileDevice());
            jsonUserAgent.put("screenResolution", userAgent.getScreenResolution());
            jsonUserAgent.put("language", userAgent.getLanguage());
            jsonUserAgent.put("build", userAgent.getBuild());
            jsonUserAgent.put("manufacturer", userAgent.getManufacturer());
            jsonUserAgent.put("model", userAgent.getModel());
            jsonUserAgent.put("advertisingId", userAgent.getAdvertisingId());

            // Whether the user currently allows notifications for this app, read at send time.
            if (NotificationManagerCompat.from(con).areNotificationsEnabled()){
                jsonUserAgent.put("deviceEnabledNotification",true);
            }else {
                jsonUserAgent.put("deviceEnabledNotification",false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // On this path the correlator id serves both as the top-level clientCorrelatorId and as
        // the customer uuid.
        String clientCorrealtionId = customerProfile.getclientCorrelatorId(con);
        JSONObject cust=null;
        try {
            cust = new JSONObject();
            cust.put("customerCode", customer.getCustomerCode());
            cust.put("email", customer.getEmail());
            cust.put("mobile", customer.getMobileNo());
            cust.put("uuid", clientCorrealtionId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject jsonsession=null;
        try {
            jsonsession = new JSONObject();
            jsonsession.put("sessionKey", sesssion.getSessionKey());
            jsonsession.put("customerIPAddress", sesssion.getCustomerIPAddress());
            jsonsession.put("city", sesssion.getCity());
            jsonsession.put("state", sesssion.getState());
            jsonsession.put("country", sesssion.getCountry());
            jsonsession.put("lat", sesssion.getLat());
            jsonsession.put("lon", sesssion.getLong());
            jsonsession.put("cookieId", sesssion.getCookieId());
            jsonsession.put("sessionStartTime", sesssion.getSessionStartTime());
            jsonsession.put("locale", sesssion.getLocale());
            jsonsession.put("shortLivedCookie", sesssion.getShortLivedCookie());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject finaljson = new JSONObject();

        // Epoch milliseconds, sent as a string.
        String requestTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
        ApplicationInfo applicationInfo = con.getApplicationInfo();
        String appname = applicationInfo.loadLabel(con.getPackageManager()).toString();

        // Stays null if the package lookup fails, and org.json then leaves appVersion out of the
        // body.
        String vcode = null;
        try {
            PackageInfo packageinfo =  con.getPackageManager().getPackageInfo(con.getPackageName(),0);
            vcode = packageinfo.versionName;
            Log.d("versionName ", " "+vcode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Minute precision in UTC with a literal " UTC" suffix, so a send at 14:05:37 UTC yields a
        // time part of "14:05 UTC", seconds dropped.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date())+" UTC";

        try {

            // sdkVersion and srcId are fixed literals, and srcType carries the app's label.
            finaljson.put("sdkVersion", "2021R2");
            finaljson.put("appVersion", vcode);
            finaljson.put("srcId", "MobileApp");
            finaljson.put("srcType", appname);
            finaljson.put("clientCorrelatorId", clientCorrealtionId);
            finaljson.put("requestTime", requestTime);
            finaljson.put("userAgent", jsonUserAgent);
            finaljson.put("session", jsonsession);
            finaljson.put("customer", cust);
            finaljson.put("eventDateTime",utcTime);
            finaljson.put("eventData", ecEvent);
            // The header is added only when the SDK returns one.
            JSONObject jsonObject = TargetOneMobileSDK.getInstance().getEventHeader(con);
            if (jsonObject!=null) {
                finaljson.put("eventHeader",jsonObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        requestQueue = RequestQueueSingleton.getInstance(con).getRequestQueue();
        String tenentId = "YOUR_TENANT_ID";
        // event_type becomes the last path segment with no encoding, and the SDK's dev-build flag
        // switches to the dev host.
        String api_url = "https://events-api.example/rest/events/" + tenentId + "/" + event_type;
        if (TargetOneMobileSDK.getInstance().isEnableDevBuild()){
            api_url = "https://events-api-dev.example/rest/events/" + tenentId + "/" + event_type;
        }

        // These fields must be set before api_call, which reads them now and again on each delayed
        // retry.
        context = con;
        json = finaljson;
        url = api_url;
        eventType=event_type;

        // Retries are posted to the main thread of the context.
        handler = new Handler(context.getMainLooper());
        api_call();
    }

    /**
     * Builds the same kind of body as clickstreamapi, with these differences: the UserAgent is the
     * one stored in CustomerProfile instead of a fresh device read, and only its OS, type,
     * timezone, mobile, resolution and language fields plus the notification flag are sent. The
     * customer uuid comes from the stored customer, and an empty "page" object is added. The URL
     * appends portletId after event_type, and sending goes through real_time_api_call, whose
     * success hands back the response JSON.
     */
    public void realtimeapi(Context con, JSONObject ecEvent, String event_type, String portletId) {
        CustomerProfile customerProfile = null;
        try {
            customerProfile = new CustomerProfile();
        } catch (Exception ex) {

        }

        UserAgent userAgent = null;
        try {
            userAgent = customerProfile.getUserAgent(con);
        } catch (Exception ex) {

        }

        Customer customer = null;
        try {
            customer = customerProfile.getCustomer(con);
        } catch (Exception ex) {

        }

        Session sesssion = null;
        try {
            sesssion = customerProfile.getSessionData(con);
        } catch (Exception ex) {

        }

        JSONObject jsonUserAgent=null;
        try {

            jsonUserAgent = new JSONObject();
            jsonUserAgent.put("customerDeviceOs", userAgent.getCustomerDeviceOS());
            jsonUserAgent.put("customerDeviceOsVersion", userAgent.getCustomerDeviceOSVersion());
            jsonUserAgent.put("customerDeviceType", userAgent.getCustomerDeviceType());
            jsonUserAgent.put("timezone", userAgent.getTimezone());
            jsonUserAgent.put("isMobileDevice", userAgent.getMobileDevice());
            jsonUserAgent.put("screenResolution", userAgent.getScreenResolution());
            jsonUserAgent.put("language", userAgent.getLanguage());

            Log.d("not enabled "," "+NotificationManagerCompat.from(con).areNotificationsEnabled());

            if (NotificationManagerCompat.from(con).areNotificationsEnabled()){
                jsonUserAgent.put("deviceEnabledNotification",true);
            }else {
                jsonUserAgent.put("deviceEnabledNotification",false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject cust=null;
        try {
            cust = new JSONObject();
            cust.put("customerCode", customer.getCustomerCode());
            cust.put("email", customer.getEmail());
            cust.put("mobile", customer.getMobileNo());
            cust.put("uuid", customer.getUuid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject jsonsession=null;
        try {
            jsonsession = new JSONObject();
            jsonsession.put("sessionKey", sesssion.getSessionKey());
            jsonsession.put("customerIPAddress", sesssion.getCustomerIPAddress());
            jsonsession.put("city", sesssion.getCity());
            jsonsession.put("state", sesssion.getState());
            jsonsession.put("country", sesssion.getCountry());
            jsonsession.put("lat", sesssion.getLat());
            jsonsession.put("lon", sesssion.getLong());
            jsonsession.put("cookieId", sesssion.getCookieId());
            jsonsession.put("sessionStartTime", sesssion.getSessionStartTime());
            jsonsession.put("locale", sesssion.getLocale());
            jsonsession.put("shortLivedCookie", sesssion.getShortLivedCookie());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject finaljson = new JSONObject();

        String clientCorrelatorId = customerProfile.getclientCorrelatorId(con);

        String requestTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
        ApplicationInfo applicationInfo = con.getApplicationInfo();
        String appname = applicationInfo.loadLabel(con.getPackageManager()).toString();

        String vcode = null;
        try {
            PackageInfo packageinfo = con.getPackageManager().getPackageInfo(con.getPackageName(),0);
            vcode = packageinfo.versionName;
            Log.d("versionName ", " "+vcode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date())+" UTC";

        try {

            finaljson.put("sdkVersion", "2021R2");
            finaljson.put("appVersion", vcode);
            finaljson.put("srcId", "MobileApp");
            finaljson.put("srcType", appname);
            finaljson.put("clientCorrelatorId", clientCorrelatorId);
            finaljson.put("requestTime", requestTime);
            finaljson.put("userAgent", jsonUserAgent);
            finaljson.put("session", jsonsession);
            finaljson.put("customer", cust);
            // Always an empty object on this path.
            finaljson.put("page", new JSONObject());
            finaljson.put("eventDateTime",utcTime);
            finaljson.put("eventData", ecEvent);
            // Put without a check; a null header is simply left out by org.json, the same result
            // as the null check in clickstreamapi.
            finaljson.put("eventHeader",TargetOneMobileSDK.getInstance().getEventHeader(con));

        } catch (Exception e) {
            e.printStackTrace();
        }

        requestQueue = RequestQueueSingleton.getInstance(con).getRequestQueue();
        String tenentId = "YOUR_TENANT_ID";
        // portletId is appended as a further path segment, also without encoding.
        String api_url = "https://events-api.example/bannerPortlet/events/" + tenentId + "/" + event_type+"/"+portletId;
        if (TargetOneMobileSDK.getInstance().isEnableDevBuild()){
            api_url = "https://events-api-dev.example/bannerPortlet/events/" + tenentId + "/" + event_type+"/"+portletId;
        }

        context = con;
        json = finaljson;
        url = api_url;
        eventType = event_type;

        handler = new Handler(context.getMainLooper());
        // Uses its own counter, count_realtime, independent of count.
        real_time_api_call();
    }

    /**
     * Sends json to url once if attempts remain; otherwise it returns without doing anything,
     * which is how the retry chain ends. The request is a ServerStatusRequestObject, whose
     * listener receives the response as an Integer status code rather than a body.
     */
    public void api_call(){
        Log.d(eventType+" url "," "+url);
        // A fresh editor is made for each attempt; the callbacks below capture it, and apply()
        // writes asynchronously.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        if (count<=5) {
            HashMap<String, String> params = new HashMap<>();
            int method = Request.Method.POST;
            // Content-Type travels in the params map handed to ServerStatusRequestObject.
            params.put("Content-Type", "application/json");
            Log.d(eventType+" json object ", " "+json.toString());

            ServerStatusRequestObject jsonObjectRequest = new ServerStatusRequestObject(method, url, params, json.toString(), new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer integer) {
                    Log.d(eventType+" StatusCode", "" + integer);
                    String msg="";
                    try {
                        // The caller hears each response before the local bookkeeping. Any
                        // exception from the listener, including one from a null listener, is
                        // swallowed so the flags below are still written.
                        apiResponseInterface.onCallback(integer,null,"");
                    } catch (Exception ex) {

                    }
                    // Only 200 and 202 update preferences; any other code that reaches here goes
                    // to the callback and is logged with an empty message.
                    if (integer==200){
                        editor.putString("StatusCode",String.valueOf(integer));
                        editor.apply();
                        msg="The request is successful.";
                    }else if (integer==202){
                        editor.putString("StatusCode",String.valueOf(integer));
                        editor.apply();

                        // An accepted registration marks the device registered and sets the
                        // reinstall and initiated flags together.
                        if (eventType.equals("eventDeviceRegistration")){
                            editor.putBoolean("device_registration",true);
                            editor.putBoolean("flag_reinstall",true);
                            editor.putBoolean("reg_initiated",true);
                            editor.apply();
                        }
                        // A second registration event sets its own separate flag.
                        if (eventType.equals("eventXiaomiRegistration")){
                            editor.putBoolean("xiaomi_device_registration",true);
                            editor.apply();
                        }
                        // An accepted logout clears the stored customer profile through
                        // CustomerProfile.
                        if (eventType.equals("eventLogout")){
                            CustomerProfile customerProfile = new CustomerProfile();
                            customerProfile.removeCustomerProfile(context);
                        }
                        // Copies eventData.clickUrl from the sent body into
                        // DemoConfig.deeplinkurl; a missing key only logs the exception.
                        if (eventType.equals("eventAppNotification")){
                            try {
                                DemoConfig.deeplinkurl=json.getJSONObject("eventData").getString("clickUrl");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        msg="Request accepted.";
                    }
                    Log.d("message",msg);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed registration attempt clears reg_initiated, so the flag reads false
                    // while a retry is pending.
                    if (eventType.equals("eventDeviceRegistration")){
                        editor.putBoolean("reg_initiated",false);
                        editor.apply();
                    }
                    int errorcode=0;
                    String errormessage="";
                    count++;
                    // No networkResponse means no HTTP reply, for example a timeout or no
                    // connection; the code then stays 0 and the message stays empty.
                    if (error.networkResponse!=null){
                        errorcode=error.networkResponse.statusCode;
                        errormessage=error.getMessage();
                    }
                    try {
                        if (count>5) {
                            apiResponseInterface.onCallback(errorcode,null,errormessage);
                        }
                    } catch (Exception ex) {

                    }

                    // StatusCode is overwritten only when a real HTTP code came back, so a
                    // connection failure keeps the previous value.
                    if (errorcode!=0) {
                        editor.putString("StatusCode",String.valueOf(errorcode));
                        editor.apply();
                    }

                    // retry after 10 seconds while the attempt limit allows it
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            api_call();
                        }
                    },10000);
                }
            });
            // Volley runs the request off the main thread and by default delivers both listeners
            // on the main thread.
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Same retry scheme as api_call, but it uses a plain JsonObjectRequest, so success carries the
     * response JSON, and it counts attempts with count_realtime.
     */
    public void real_time_api_call(){
        Log.d(eventType+" url "," "+url);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        if (count_realtime<=5) {
            Map<String, String> params = new HashMap<>();
            int method = Request.Method.POST;
            params.put("Content-Type", "application/json");
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("", response.toString());
                    // The response body is handed over with code 0, because JsonObjectRequest
                    // exposes no status to this listener.
                    apiResponseInterface.onCallback(0,response,"");
                    // Any non-null body records "202" as StatusCode, whatever status the server
                    // actually sent.
                    if (response!=null){
                        editor.putString("StatusCode",String.valueOf(202));
                        editor.apply();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int errorcode=0;
                    String errormessage="";
                    // As in api_call, without an HTTP reply the code stays 0 and StatusCode is
                    // left unchanged below.
                    if (error.networkResponse!=null){
                        errorcode=error.networkResponse.statusCode;
                        errormessage=error.getMessage();
                    }
                    count_realtime++;
                    try {
                        if (count_realtime>5) {
                            apiResponseInterface.onCallback(errorcode,null,errormessage);
                        }
                    } catch (Exception ex) {

                    }

                    if (errorcode!=0) {
                        editor.putString("StatusCode",String.valueOf(errorcode));
                        editor.apply();
                    }

                    // A retry is scheduled even after the final failure; the re-entered call then
                    // sees count_realtime above 5 and returns.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            real_time_api_call();
                        }
                    },10000);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> param = new HashMap<>();
                    param.put("Content-Type", "application/json; charset=utf-8");
                    return param;
                }
            };

            requestQueue.add(jsonObjectRequest);
        }
    }
}
