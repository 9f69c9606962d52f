/*
 * Mutable holder for one clickstream event: source identifiers, site hash, correlator id, request
 * and event times, store id, and nested UserAgent, Session, Customer, Page and Utm objects. Values
 * live only in the plain fields and are reached through matching getters and setters. The setters
 * assign fields and put nothing into the inherited JSONObject map, so any JSON output comes from
 * put calls, not from these fields.
 */
package com.zennonex.targetone.Model;

import org.json.JSONObject;

public class ClickStreamRequest extends JSONObject {
    /**
     * Source fields are free-form strings with no validation or defaults, so unset ones read as
     * null.
     */
    String srcId;
    String srcType;
    String srcRef;
    String siteHash;
    String clientCorrelatorId;
    /**
     * Kept as a plain String; no time format is enforced here, and the same holds for
     * eventDateTime.
     */
    String requestTime;
    UserAgent userAgent;
    /**
     * Nested objects are held by reference: each setter stores the given instance without copying,
     * so later changes to it show through the getter.
     */
    Session session;
    Customer customer;
    Page page;
    String storeId;
    Utm utm;
    String eventDateTime;


    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public String getSrcRef() {
        return srcRef;
    }

    public void setSrcRef(String srcRef) {
        this.srcRef = srcRef;
    }

    public String getClientCorrelatorId() {
        return clientCorrelatorId;
    }

    public void setClientCorrelatorId(String clientCorrelatorId) {
        this.clientCorrelatorId = clientCorrelatorId;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getSiteHash() {
        return siteHash;
    }

    public void setSiteHash(String siteHash) {
        this.siteHash = siteHash;
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Utm getUtm() {
        return utm;
    }

    public void setUtm(Utm utm) {
        this.utm = utm;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(String eventDateTime) {
        this.eventDateTime = eventDateTime;
    }
}
