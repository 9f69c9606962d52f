/*
 * Describes the device for event payloads: OS and version, device type, timezone, screen size,
 * language, manufacturer and model, plus fields such as the advertising id that callers fill in.
 * Values sit in plain fields with getters and setters, not in the inherited JSONObject map.
 * getUserAgentInfo reads the platform and display and returns a filled instance, and any field it
 * does not set stays null.
 */
package com.zennonex.targetone.Model;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.TimeZone;

import org.json.JSONObject;

public class UserAgent extends JSONObject {
    String advertisingId;
    String customerDeviceOS;
    String customerDeviceOSVersion;
    String customerDeviceType;
    String timezone;
    /**
     * Boxed, so it reads null until set; its accessors are named getMobileDevice and
     * setMobileDevice.
     */
    Boolean isMobileDevice;
    String screenResolution;
    String cookieSupport;
    String language;
    String manufacturer;
    String model;
    String build;
    String browserType;
    String browserVersion;

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }


    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }


    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getBrowserType() {
        return browserType;
    }

    public void setBrowserType(String browserType) {
        this.browserType = browserType;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public String getCustomerDeviceOS() {
        return customerDeviceOS;
    }

    public void setCustomerDeviceOS(String customerDeviceOS) {
        this.customerDeviceOS = customerDeviceOS;
    }

    public String getCustomerDeviceOSVersion() {
        return customerDeviceOSVersion;
    }

    public void setCustomerDeviceOSVersion(String customerDeviceOSVersion) {
        this.customerDeviceOSVersion = customerDeviceOSVersion;
    }

    public String getCustomerDeviceType() {
        return customerDeviceType;
    }

    public void setCustomerDeviceType(String customerDeviceType) {
        this.customerDeviceType = customerDeviceType;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Boolean getMobileDevice() {
        return isMobileDevice;
    }

    public void setMobileDevice(Boolean mobileDevice) {
        isMobileDevice = mobileDevice;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public String getCookieSupport() {
        return cookieSupport;
    }

    public void setCookieSupport(String cookieSupport) {
        this.cookieSupport = cookieSupport;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Builds a UserAgent from the current device. Window metrics are read only when the context is
     * an Activity; otherwise the cast fails, the exception is swallowed, the metrics stay zero,
     * and the resolution becomes "0x0".
     */
    public static UserAgent getUserAgentInfo(Context context) {
        // Despite the local name, this is the OS release string, and it is stored as the OS
        // version.
        String model = android.os.Build.VERSION.RELEASE;

        DisplayMetrics displayMetrics = new DisplayMetrics();

        try {
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception e) {
        }
        // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so these are raw pixels
        // despite the dp names: a 1080 by 2340 display gives "1080x2340".
        int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, displayMetrics.widthPixels, context.getResources().getDisplayMetrics());
        int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, displayMetrics.heightPixels, context.getResources().getDisplayMetrics());

        // Zone id of the device's default timezone, as reported by TimeZone.
        String timezone_id = TimeZone.getDefault().getID();

        UserAgent userAgent = new UserAgent();
        // OS name, device type and the mobile flag are fixed values, not detected.
        userAgent.setCustomerDeviceOS("Android");
        userAgent.setCustomerDeviceOSVersion(model);
        userAgent.setCustomerDeviceType("Mobile");
        userAgent.setTimezone(timezone_id);
        userAgent.setMobileDevice(true);
        userAgent.setScreenResolution(dpWidth + "x" + dpHeight);
        // Language is a fixed literal, not read from the device locale.
        userAgent.setLanguage("us-en");
        userAgent.setManufacturer(Build.MANUFACTURER);
        userAgent.setModel(Build.MODEL);

        // Build, browser type and version, cookie support and advertising id are left null for the
        // caller to set.
        return userAgent;
    }
}
