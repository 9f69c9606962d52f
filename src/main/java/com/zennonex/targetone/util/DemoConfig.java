/*
 * Holds app-wide constants: two notification ids, production and development event endpoint base
 * URLs, a broadcast name, a preferences file name and a version label.
 */
package com.zennonex.targetone.util;

public class DemoConfig {
	public static final int NOTIFICATION_ID = 100;
	public static final int NOTIFICATION_ID_BIG_IMAGE = 101;	

		public static final String prodRTUrl="https://events.example/bannerPortlet/events/YOUR_TENANT_KEY/";
		public static final String prodCSUrl="https://events.example/rest/events/YOUR_TENANT_KEY/";

	 	public static final String devRTUrl="https://events-dev.example/bannerPortlet/events/YOUR_TENANT_KEY/";
	 	public static final String devCSUrl="https://events-dev.example/rest/events/YOUR_TENANT_KEY/";


	public static final String PUSH_NOTIFICATION = "pushNotification";
	
	public static final String SHARED_PREF = "ah_firebase";
		
	public static final String VERSION_NAME = "2021R2";

	/**
	 * This is the only non-final field, so any code in the app can reassign the shared link at run
	 * time.
	 */
	public static String deeplinkurl ="";

}
