/*
 * Hosts the Capacitor web bridge and connects plugins and the TargetOne SDK to it. onCreate
 * registers two plugins, builds an SDK config, starts the SDK singleton with this activity, and
 * then lets the app-events logger augment the bridge's WebView. Permission results with request
 * code 2 and activity results with request code 1 are forwarded to the same singleton. The class
 * implements the SDK's response interface, so code that checks for that interface can pass this
 * activity as a callback; responses delivered here are ignored.
 */
package com.il.mcdelivery;

import android.content.Intent;
import android.os.Bundle;

import com.tallelix.plugin.TallelixSDKPlugin;
import com.facebook.appevents.AppEventsLogger;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;
import com.zennonex.targetone.Interface.APIResponseInterface;
import com.zennonex.targetone.TargetOneMobileSDK;
import com.zennonex.targetone.util.TargetOneSDKContext;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity implements APIResponseInterface {
    /**
     * Always holds this activity once onCreate runs, and is the context handed to every SDK call
     * below.
     */
    private MainActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TallelixSDKPlugin.class);
        super.onCreate(savedInstanceState);
        registerPlugin(FirebaseAnalytics.class);
        this.context = this;
        TargetOneSDKContext config = new TargetOneSDKContext();
        config.shortcorrtime = 1800000L;
        config.enableNotification = true;
        config.enableLocation = true;
        TargetOneMobileSDK.getInstance().init(this.context, config);
        // getBridge() is called after super.onCreate, which sets up the bridge and its WebView.
        AppEventsLogger.augmentWebView(getBridge().getWebView(), this.context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so the bridge still gets every result, whatever the code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // Only request code 2 reaches the SDK; any other code is handled by super alone.
                TargetOneMobileSDK.getInstance().onRequestPermissionsResult(this.context, requestCode, permissions, grantResults);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Only request code 1 is forwarded; results with other codes go only to super.
                TargetOneMobileSDK.getInstance().onActivityResult(this.context, requestCode, resultCode, data);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCallback(int responseCode, JSONObject response, String reqCode) {
    }
}
