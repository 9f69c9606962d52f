/*
 * Bean of eleven string fields describing one session: key, client IP, city, state and country,
 * coordinates, cookie values, start time and locale. Every value is text, so callers format
 * coordinates and times before setting them. Gson maps it by field name, so renaming a field
 * changes its JSON key.
 */
package com.zennonex.targetone.Model;

/**
 * The session that ManageUserDetails and CustomerProfile store encrypted with Gson. The longitude
 * is kept as lon, the key APIRequestClass sends it under.
 */
public class Session {
    String sessionKey;
    String customerIPAddress;
    String city;
    String state;
    String country;
    String lat;
    String lon;
    String cookieId;
    String sessionStartTime;
    String locale;
    String shortLivedCookie;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getCustomerIPAddress() {
        return customerIPAddress;
    }

    public void setCustomerIPAddress(String customerIPAddress) {
        this.customerIPAddress = customerIPAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    /**
     * Returns the lon field as text; despite the name, it has nothing to do with the primitive
     * long type.
     */
    public String getLong() {
        return lon;
    }

    /**
     * Writes lon, so the JSON carries the value under lon and not under a key named long.
     */
    public void setLong(String lon) {
        this.lon = lon;
    }

    /**
     * cookieId has no setter. It is filled by Gson deserialization or by direct field access
     * within this package.
     */
    public String getCookieId() {
        return cookieId;
    }

    public String getSessionStartTime() {
        return sessionStartTime;
    }

    public void setSessionStartTime(String sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getShortLivedCookie() {
        return shortLivedCookie;
    }

    public void setShortLivedCookie(String shortLivedCookie) {
        this.shortLivedCookie = shortLivedCookie;
    }
}
