/*
 * Shows an HTML banner pinned to the bottom of the screen inside a WebView, sized to 40 percent of
 * the display height in portrait and three fifths in landscape, both when the view is created and
 * on later orientation changes. onCreateView reads the tracking id, HTML and trigger time from the
 * fragment arguments, hands them to a FragmentUtils instance, reports an "open" event and loads
 * the page while it is hidden. The WebViewClient reveals the page when loading finishes. Closing
 * happens through the cancel button, which goes through FragmentUtils, or through a link to
 * FragmentUtils.dummyUrl, which ends the activity via destroyActivity.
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

/**
 * Class used to show Bottom Banner in device
 */

public class StickyFooterFragment extends Fragment {
    private String t1_tracking_id;
    private WebView htmlWebView;
    private ImageView btnCancle;
    private Context context;
    /**
     * Set when the fragment instance is constructed, not when its view is built, so the duration
     * that destroyActivity logs counts from construction; onDestroyView resets it to null.
     */
    private Double openBannerTimer = (double) System.currentTimeMillis();
    private Double closeBannerTimer;
    /**
     * Read from the "triggerTime" argument, which gives 0.0 when the key is absent, and passed on
     * to FragmentUtils.
     */
    private Double triggerBannerTimer;
    private RelativeLayout rel_main;
    /**
     * Created only when arguments are present; both the cancel button handler and the touch
     * listener call it.
     */
    FragmentUtils fragmentUtils;

    /**
     * Changing OrientationMode
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Checks the orientation of screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Recomputes the bottom-anchored container height for the new orientation with the
            // same ratios that onCreateView uses, so the two places must change together.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Multiplies before dividing so integer math keeps the fraction: a display 1080 pixels
            // high in landscape gives 1080*3/5 = 648 pixels.
            int height = displayMetrics.heightPixels * 3 / 5;
            params.height = height;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rel_main.setLayoutParams(params);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Portrait uses 40 percent, truncated by the cast: a 2000-pixel display gives 800, and
            // 1999 gives 799.6, stored as 799.
            int height = (int) ((displayMetrics.heightPixels) * (0.40));
            params.height = height;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rel_main.setLayoutParams(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticky_footer, container, false);
        context = getActivity().getBaseContext();
        rel_main = (RelativeLayout) view.findViewById(R.id.rel_main);
        // Picks the starting height by comparing the resource width and height, because no
        // Configuration is passed here; a display with equal sides gets the portrait ratio.
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels * 3 / 5;
            params.height = height;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rel_main.setLayoutParams(params);

        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = (int) ((displayMetrics.heightPixels) * (0.40));
            params.height = height;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rel_main.setLayoutParams(params);
        }

        htmlWebView = (WebView) view.findViewById(R.id.htmlWebview);
        htmlWebView.getSettings().setJavaScriptEnabled(true);
        htmlWebView.setBackgroundColor(Color.TRANSPARENT);
        view.setBackgroundColor(Color.TRANSPARENT);

        btnCancle = (ImageView) view.findViewById(R.id.btn_cancel);
        // Both views start hidden and only onPageFinished shows them, so the banner and its close
        // button appear together after the HTML has loaded.
        htmlWebView.setVisibility(View.INVISIBLE);
        btnCancle.setVisibility(View.INVISIBLE);


        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to the key name itself as the string value.
            t1_tracking_id = bundle.getString("t1_tracking_id", "t1_tracking_id");
            String t1_popup_content = bundle.getString("t1_popup_content", "t1_popup_content");
            triggerBannerTimer = bundle.getDouble("triggerTime");
            // Calling API as soon as Banner open
            fragmentUtils = new FragmentUtils(getActivity(), context);
            fragmentUtils.setOpenBannerTimer((double) System.currentTimeMillis());
            fragmentUtils.setTriggerBannerTimer(triggerBannerTimer);
            fragmentUtils.setT1TrackingId(t1_tracking_id);
            // The HTML goes through replaceHashWithDummyUrl before loading; navigations to
            // FragmentUtils.dummyUrl are later caught in shouldOverrideUrlLoading and treated as a
            // close.
            String replacedHashedHTML = fragmentUtils.replaceHashWithDummyUrl(t1_popup_content);
            fragmentUtils.eventAPI("open", "");
            try {
                // URLEncoder produces form encoding, with spaces written as '+'; loadData reads
                // its data as percent-encoded, so each '+' becomes %20 to keep spaces from showing
                // as plus signs. The catch below covers only the charset name.
                htmlWebView.loadData(java.net.URLEncoder.encode(replacedHashedHTML, "utf-8").replaceAll("\\+", "%20"), "text/html", "utf-8");
                // Exposes a JavaScriptInterface to page script under the name "interface".
                htmlWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "interface");
                htmlWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        fragmentUtils.sendClickUrlResponse(v, "StickyFooterFragment");
                        // Returning false leaves the event unconsumed, so the WebView still
                        // scrolls and follows links; the click report goes out on every touch
                        // event, not only on taps.
                        return false;
                    }
                });
                htmlWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The visibility check makes the reveal happen once, even if later page
                        // loads also finish.
                        if (htmlWebView.getVisibility() == View.INVISIBLE) {
                            htmlWebView.setVisibility(View.VISIBLE);
                            btnCancle.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every branch returns true, so the WebView never navigates by itself: the
                        // close URL ends the activity, and any other URL is handed to an external
                        // ACTION_VIEW activity.
                        if (url.equalsIgnoreCase(FragmentUtils.dummyUrl)) {
                            destroyActivity();
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        return true;
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The animation type defaults to "0" and is applied with the full display height, not
            // the banner height.
            String animationType = bundle.getString("animType", "0");
            //Code for Screen size pixels
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            NotificationUtils.setAnimationType(view, height, animationType);
        }

        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel path finishes through FragmentUtils and then reports a "close" event.
                // The dummy-URL path instead calls this fragment's own destroyActivity and reports
                // no event.
                fragmentUtils.destroyActivity();
                fragmentUtils.eventAPI("close", "");
            }
        });
        return view;
    }

    /**
     * Logs how long the banner was shown and finishes the activity
     */
    private void destroyActivity() {
        closeBannerTimer = Double.valueOf(System.currentTimeMillis());
        // Converts milliseconds to seconds: opened at 1000 ms and closed at 13500 ms, it logs
        // 12.5.
        double finalTimer = (closeBannerTimer - openBannerTimer) / 1000;
        Log.d("BannerView Timer : ", String.valueOf(finalTimer));
        getActivity().finish();
    }

    /**
     * Clears the timers and destroys the WebView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        openBannerTimer = null;
        closeBannerTimer = null;
        // Releases the WebView when the fragment's view is torn down.
        htmlWebView.destroy();
    }
}
