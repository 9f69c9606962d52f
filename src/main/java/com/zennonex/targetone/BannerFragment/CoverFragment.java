/*
 * Shows an HTML banner in a transparent WebView; the HTML, tracking id, trigger time and animation
 * type all come from the fragment arguments. onCreateView passes the timing and id to a
 * FragmentUtils instance, reports an "open" event and loads the content. The WebView and cancel
 * button stay hidden until the page finishes loading. Link taps go through the WebViewClient: a
 * URL equal to FragmentUtils.dummyUrl finishes the host activity, and any other URL is handed to
 * an outside app. The cancel button closes through fragmentUtils instead, and onDestroyView
 * releases the WebView.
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

import com.zennonex.targetone.JavaScriptInterface;
import com.zennonex.targetone.R;
import com.zennonex.targetone.util.FragmentUtils;
import com.zennonex.targetone.util.NotificationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CoverFragment extends Fragment {
    private WebView htmlWebView;
    private ImageView btnCancle;
    private String t1_tracking_id;
    /**
     * Set when the fragment object is constructed, in milliseconds held as a double;
     * destroyActivity measures the time shown against it.
     */
    private Double openBannerTimer = (double) System.currentTimeMillis();
    private Double triggerBannerTimer,closeBannerTimer;
    private Context context;
    FragmentUtils fragmentUtils;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cover, container, false);
        context = getActivity().getBaseContext();
        htmlWebView = (WebView) view.findViewById(R.id.htmlWebview);
        htmlWebView.getSettings().setJavaScriptEnabled(true);
        btnCancle = (ImageView) view.findViewById(R.id.btn_cancel);
        // Both start hidden so a half-rendered page is never shown; onPageFinished reveals them
        // together.
        htmlWebView.setVisibility(View.INVISIBLE);
        btnCancle.setVisibility(View.INVISIBLE);
        htmlWebView.setBackgroundColor(Color.TRANSPARENT);
        view.setBackgroundColor(Color.TRANSPARENT);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key yields the key name itself as the value, and a missing triggerTime
            // yields 0.0.
            t1_tracking_id = bundle.getString("t1_tracking_id", "t1_tracking_id");
            String t1_popup_content = bundle.getString("t1_popup_content", "t1_popup_content");
            triggerBannerTimer = bundle.getDouble("triggerTime");


            fragmentUtils = new FragmentUtils(getActivity(), context);
            fragmentUtils.setOpenBannerTimer((double) System.currentTimeMillis());
            fragmentUtils.setTriggerBannerTimer(triggerBannerTimer);
            fragmentUtils.setT1TrackingId(t1_tracking_id);

            // The HTML passes through replaceHashWithDummyUrl and only the result is loaded, so
            // links that end up as FragmentUtils.dummyUrl are the ones shouldOverrideUrlLoading
            // treats as a close request.
            String decodedHtml = fragmentUtils.replaceHashWithDummyUrl(t1_popup_content);
            fragmentUtils.eventAPI("open", "");
            try {
                // loadData percent-decodes its input, so the HTML is URL-encoded first. URLEncoder
                // turns spaces into '+', which would stay a literal plus, hence the swap to %20;
                // real '+' characters are already %2B and are not touched. Example: "a b+c"
                // becomes "a+b%2Bc", then "a%20b%2Bc".
                htmlWebView.loadData(URLEncoder.encode(decodedHtml, "utf-8").replaceAll("\\+", "%20"), "text/html", "utf-8");
                htmlWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "interface");

                htmlWebView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false leaves the touch unconsumed, so the WebView still
                        // scrolls and follows links after the click is reported.
                        fragmentUtils.sendClickUrlResponse(v, "CoverFragement");
                          return false;

                    }
                });
                htmlWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (htmlWebView.getVisibility() == View.INVISIBLE) {
                            htmlWebView.setVisibility(View.VISIBLE);
                            btnCancle.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                        // Returning true stops the WebView from navigating itself in every case,
                        // so the banner page is never replaced. If no app can open the URL, the
                        // exception is only printed and the banner stays up.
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

            // setAnimationType receives the root view, the default display's height in pixels and
            // animType, which is "0" when the argument is absent.
            NotificationUtils.setAnimationType(view,deviceHeight,animType);
        }

        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel path uses fragmentUtils' own destroyActivity rather than the private
                // one below, and sends the "close" event after it.
                fragmentUtils.destroyActivity();
                fragmentUtils.eventAPI("close", "");
            }
        });
            return view;
    }

    private void destroyActivity()
    {
        // Elapsed time is logged in seconds: opened at 1000 ms and closed at 4500 ms logs 3.5.
        closeBannerTimer = (double) System.currentTimeMillis();

        Log.d("BannerView Timer : ", String.valueOf((closeBannerTimer - openBannerTimer) / 1000));

        getActivity().finish();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        openBannerTimer=null;
        closeBannerTimer=null;



        // The WebView is destroyed together with the fragment's view, after the timers are
        // cleared.
        htmlWebView.destroy();

    }
}
