/*
 * Forwards two JavaScript calls from a Capacitor app to the TargetOneMobileSDK singleton. Each
 * method reads its arguments from the PluginCall, builds what the SDK needs, and hands it off,
 * with no state kept between calls.
 */
package com.tallelix.plugin;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.zennonex.targetone.Interface.APIResponseInterface;
import com.zennonex.targetone.Model.Customer;
import com.zennonex.targetone.TargetOneMobileSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor exposes this class to JavaScript as "TallelixSDKPlugin". Every method forwards to the
 * TargetOneMobileSDK singleton.
 */
@CapacitorPlugin(name = "TallelixSDKPlugin")
public class TallelixSDKPlugin extends Plugin implements APIResponseInterface {

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void sendClickStream(final PluginCall call) {
        JSONObject map= call.getObject("eventData");
        Context ctx= getActivity().getApplicationContext();
        Activity activity= getActivity();
        // The SDK call is posted to the UI thread, so the activity and application context are
        // captured beforehand for the runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TargetOneMobileSDK.getInstance().sendClickStream(activity,ctx,call.getString("eventName"),map,null);
            }
        });
    }

    @Override
    public void onCallback(int i, JSONObject jsonObject, String s) {

    }
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void setCustomerProfile(PluginCall call) {

        JSONObject object=call.getObject("customer");
        Context ctx= getActivity().getApplicationContext();

        Customer customer= new Customer();

        // Each field has its own try, so a key missing from the customer object skips only that
        // setter: an object holding just email yields a Customer with only email set.
        try {
            customer.setCustomerCode(object.getString("customerCode"));
        } catch (JSONException e) {

        }

        try {
            customer.setEmail(object.getString("email"));
        } catch (JSONException e) {

        }

        try {
            customer.setMobileNo(object.getString("mobile"));
        } catch (JSONException e) {

        }

        // The profile is sent even when no field could be read.
        TargetOneMobileSDK.getInstance().setCustomerProfile(ctx,customer);
    }
}
