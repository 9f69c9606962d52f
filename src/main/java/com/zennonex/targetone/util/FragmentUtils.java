/*
 * Tracks how long a banner screen was shown and reports taps on its links. The constructor stamps
 * the open time, callers set the trigger time and tracking id, and destroyActivity stamps the
 * close time before finishing the activity. sendClickUrlResponse reports at most one link tap per
 * instance through eventAPI, which turns the stored millisecond times into durations in seconds
 * for EventAppNotification.
 */
package com.zennonex.targetone.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.zennonex.targetone.events.EventAppNotification;
import com.zennonex.targetone.events.EventException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FragmentUtils {
	public Double closeBannerTimer;
	public Double openBannerTimer;
	Activity activity;
    private Double triggerBannerTimer;
	Context context;
	String t1TrackingId;
	/**
	 * US symbols keep the decimal separator a dot on every device locale; "#.##" rounds to two
	 * decimals and drops trailing zeros, so 2.50 prints as 2.5.
	 */
	private DecimalFormat df2 = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * Set on the first reported tap and never cleared, so later taps in the same instance send
	 * nothing.
	 */
	boolean click;

	public FragmentUtils(Activity activity, Context context) {
		this.activity=activity;
		this.context=context;
		this.openBannerTimer=Double.valueOf(System.currentTimeMillis());
		this.click=false;
	}


	
	public void setTriggerBannerTimer(Double triggerBannerTimer){
			this.triggerBannerTimer=triggerBannerTimer;
	}

	public void setOpenBannerTimer(Double openBannerTimer){
		this.openBannerTimer=openBannerTimer;
	}
	
	public void setCloseBannerTimer(Double closeBannerTimer) {
		this.closeBannerTimer = closeBannerTimer;
	}
	
	public void setT1TrackingId(String t1TrackingIds){
		this.t1TrackingId=t1TrackingIds;
	}

	public Double getTriggerBannerTimer() {
		return triggerBannerTimer;
	}

	public Double getOpenBannerTimer() {
		return openBannerTimer;
	}

	public Double getCloseBannerTimer() {
		return closeBannerTimer;
	}
	
	
	public String getT1TrackingId() {
		return t1TrackingId;
	}
	
	
	
	public void sendClickUrlResponse(View view,String tenantId) {
		try
		{
			Log.v("click "," "+click);
			if(!click)
			{
		       // A view that is not a WebView throws ClassCastException, which the catch below
		       // logs and reports through EventException.
		       WebView.HitTestResult hr = ((WebView)view).getHitTestResult();
			   Log.v("Webview","getExtras -> "+hr.getExtra()+" :: getType -> "+hr.getType()+" :: getClass -> "+hr.getClass());

			    // Only taps on a link or on an image inside a link count; when offline the flag
			    // stays false, so a later tap can still be reported.
			    if ((hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) && isNetworkAvailable()) {
				 click=true;
				 String url = hr.getExtra();
			     Log.v("URL",url);
			     eventAPI("click",url);
			    }
			}
		}
	    catch(Exception e)
	    {
		 Log.e("onTouch webview",""+e);
		 new EventException().eventException(context,tenantId,""+e,"FragementUtil:sendClickUrlResponse()");
	    }
	}

	public void destroyActivity(){
		this.closeBannerTimer=Double.valueOf(System.currentTimeMillis());
		// Seconds on screen: for example, open 1000 and close 4000 give 3.0.
		Log.d("BannerView Timer : ", String.valueOf((closeBannerTimer-openBannerTimer)/1000));
		activity.finish();
	}


	public static  String dummyUrl="https://dummyUrl/";
	public void eventAPI(String action, String url)
	{
		// Durations are sent in seconds with at most two decimals. For example, trigger 1000 and
		// open 3500 give "2.5". Before the close time is set, the view duration is sent as "0".
		// The url is sent as the clickUrl.
		// Without a trigger or open time, nothing is sent.
		if(triggerBannerTimer!=null && openBannerTimer!=null && closeBannerTimer==null) {
			new EventAppNotification(context,t1TrackingId,action, url,"", String.valueOf(df2.format((openBannerTimer - triggerBannerTimer) / 1000)), "0");
		}
		else  if(triggerBannerTimer!=null &&closeBannerTimer!=null && openBannerTimer!=null){
			// With all three times set, trigger 0, open 1000 and close 5500 send "1" and "4.5".
			new EventAppNotification(context,t1TrackingId,action, url,"", String.valueOf(df2.format((openBannerTimer - triggerBannerTimer) / 1000)), String.valueOf(df2.format((closeBannerTimer - openBannerTimer) / 1000)));
		}
		else{
			Log.e("EventAppNotification","null");
		}

	}


	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}



	public String replaceHashWithDummyUrl(String htmlBannerText){
		//here we replacing html "href=\"#\" to href=\""+dummy_url+"\"
		String updatedText = htmlBannerText.replaceAll("href=\"#\"","href=\""+dummyUrl+"\"");
		return updatedText;
	}

}
