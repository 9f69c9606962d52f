/*
 * Shows an HTML banner in a centred box that takes 90% of the display's width and height, drawn in
 * a transparent WebView. The box is sized in onCreateView and resized in onConfigurationChanged,
 * and both orientations use the same 90% rule. The fragment arguments carry the HTML, tracking id,
 * trigger time and animation type; these go to a FragmentUtils instance, which reports "open" on
 * load and "close" from the cancel button. Page and button stay hidden until the first load
 * finishes. Links equal to FragmentUtils.dummyUrl finish the activity, and other links open
 * externally. Tearing down the view also finishes the host activity.
 */
package com.zennonex.targetone.BannerFragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennonex.targetone.JavaScriptInterface;
import com.zennonex.targetone.R;
import com.zennonex.targetone.util.FragmentUtils;
import com.zennonex.targetone.util.NotificationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class InterstitialFragment extends Fragment {
    private WebView htmlWebView;
    private ImageView btnCancle;
    WebView.HitTestResult hr;
    private String t1_tracking_id;
    /**
     * Holds the construction time in milliseconds; destroyActivity logs the difference to
     * closeBannerTimer in seconds.
     */
    private Double openBannerTimer = (double) System.currentTimeMillis(), closeBannerTimer;
    private Double triggerBannerTimer;
    private String clickUrl = "";
    private Boolean click = false;

    /**
     * The container that is sized to 90% of the display and centred.
     */
    private RelativeLayout rel_main;


    private Context context;
    FragmentUtils fragmentUtils;
    private DecimalFormat df2 = new DecimalFormat("#.##");

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both branches compute the same size, 90% of each dimension with truncation. Example:
        // 1920x1080 in landscape gives a width of 1728 and a height of 972.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {


            // MATCH_PARENT is only the starting value; the width and height below replace it and
            // the two centre rules position the box.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceWidth = displayMetrics.widthPixels;
            int deviceHeight = displayMetrics.heightPixels;
            params.height = (int) (deviceHeight * 0.9);
            params.width = (int) (deviceWidth * 0.9);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            rel_main.setLayoutParams(params);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Portrait uses the same sizing, so 1080x1920 gives a width of 972 and a height of
            // 1728.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceHeight = displayMetrics.heightPixels;
            int deviceWidth = displayMetrics.widthPixels;
            params.height = (int) (deviceHeight * 0.9);
            params.width = (int) (deviceWidth * 0.9);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            rel_main.setLayoutParams(params);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interstitial, container, false);
        context = getActivity().getBaseContext();
        rel_main = (RelativeLayout) view.findViewById(R.id.rel_main);
        // Creation-time sizing compares the resource display metrics rather than reading a
        // Configuration. Both branches then give the same 90% result.
        if (this.getResources().getDisplayMetrics().widthPixels > this.getResources().getDisplayMetrics().heightPixels) {


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceHeight = displayMetrics.heightPixels;
            int deviceWidth = displayMetrics.widthPixels;

            // Logs the raw display height in pixels before it is scaled.
            Log.v("height ", " " + deviceHeight);
            params.height = (int) (deviceHeight * 0.9);
            params.width = (int) (deviceWidth * 0.9);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            rel_main.setLayoutParams(params);
        } else {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceHeight = displayMetrics.heightPixels;
            int deviceWidth = displayMetrics.widthPixels;

            Log.v("height ", " " + deviceHeight);
            params.height = (int) (deviceHeight * 0.9);
            params.width = (int) (deviceWidth * 0.9);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            rel_main.setLayoutParams(params);
        }
        htmlWebView = (WebView) view.findViewById(R.id.htmlWebview);
        htmlWebView.getSettings().setJavaScriptEnabled(true);
        htmlWebView.setBackgroundColor(Color.TRANSPARENT);
        view.setBackgroundColor(Color.TRANSPARENT);
        btnCancle = (ImageView) view.findViewById(R.id.btn_cancel);
        // Hidden until onPageFinished so the user never sees an empty or partly drawn banner.
        htmlWebView.setVisibility(View.INVISIBLE);
        btnCancle.setVisibility(View.INVISIBLE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString returns the key name itself when the key is absent, and getDouble returns
            // 0.0 for a missing triggerTime.
            t1_tracking_id = bundle.getString("t1_tracking_id", "t1_tracking_id");
            String t1_popup_content = bundle.getString("t1_popup_content", "t1_popup_content");
            triggerBannerTimer = bundle.getDouble("triggerTime");



            fragmentUtils = new FragmentUtils(getActivity(), context);
            // FragmentUtils records its own open time here, distinct from the openBannerTimer
            // field set at construction.
            fragmentUtils.setOpenBannerTimer((double)System.currentTimeMillis());
            fragmentUtils.setTriggerBannerTimer(triggerBannerTimer);
            fragmentUtils.setT1TrackingId(t1_tracking_id);

            // replaceHashWithDummyUrl's output is the HTML that loads, and any link it maps to
            // FragmentUtils.dummyUrl becomes a close link below.
            String decodedHtml = fragmentUtils.replaceHashWithDummyUrl(t1_popup_content);
            // "open" is reported before the page load starts, so it is sent even if loading later
            // fails.
            fragmentUtils.eventAPI("open", "");
            try {
                // URL-encoded because loadData percent-decodes its data. URLEncoder writes spaces
                // as '+', which would display as a plus, so they are turned into %20. For example,
                // "x y+z" becomes "x+y%2Bz", then "x%20y%2Bz".
                htmlWebView.loadData(URLEncoder.encode(decodedHtml, "utf-8").replaceAll("\\+", "%20"), "text/html", "utf-8");
                // Exposes a JavaScriptInterface to the page's scripts as the global name
                // "interface".
                htmlWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "interface");

                htmlWebView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {

                        // The click is reported on every touch event, and returning false lets the
                        // WebView still act on that touch.
                        fragmentUtils.sendClickUrlResponse(v, "InterstitialFragment");
                        return false;
                    }
                });
                htmlWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Only the first finished load reveals the page and the cancel button;
                        // later loads find them already visible.
                        if (htmlWebView.getVisibility() == View.INVISIBLE) {
                            htmlWebView.setVisibility(View.VISIBLE);
                            btnCancle.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.equalsIgnoreCase(FragmentUtils.dummyUrl)) {
                            // The dummy URL ends the banner through the private destroyActivity,
                            // which logs the shown time and finishes the activity without sending
                            // "close".
                            destroyActivity();
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // Returning true means the WebView never loads a tapped link itself; a
                        // missing handler app only prints the exception.
                        return true;
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //applying animation
            String animType = bundle.getString("animType", "0");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceHeight = displayMetrics.heightPixels;
            // setAnimationType gets the root view, the display height in pixels and animType, with
            // "0" when the argument is missing.
            NotificationUtils.setAnimationType(view, deviceHeight, animType);
        }
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cancel button closes via fragmentUtils' own destroyActivity, then sends the
                // "close" event.
                fragmentUtils.destroyActivity();
                fragmentUtils.eventAPI("close", "");
            }
        });



        return view;
    }


    private void destroyActivity()
    {
        closeBannerTimer = (double) System.currentTimeMillis();

        // Seconds shown, as (close - open) / 1000: 3000 ms to 8250 ms logs 5.25.
        Log.d("BannerView Timer : ", String.valueOf((closeBannerTimer - openBannerTimer) / 1000));
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        openBannerTimer=null;
        closeBannerTimer=null;
        // Unlike the other banner fragments, destroying this view also finishes the host activity,
        // and the WebView is destroyed afterwards.
        getActivity().finish();
        htmlWebView.destroy();
    }
}
