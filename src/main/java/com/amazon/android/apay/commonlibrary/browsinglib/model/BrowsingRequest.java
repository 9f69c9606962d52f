/*
 * Parcelable holder for one browsing attempt: an immutable URL plus two mutable flags that the
 * caller sets as the flow advances. writeToParcel and the Parcel constructor must agree on field
 * order: the string first, then two bytes. The platform uses CREATOR to rebuild the object from an
 * intent extra or from saved state.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What BrowsingActivity opens: the URL, and whether the browser was launched and a new intent
 * came back, which survive the activity's recreation.
 */
public class BrowsingRequest implements Parcelable {
    private final String url;
    private boolean browserLaunched;
    private boolean newIntentCalled;

    public BrowsingRequest(String url) {
        this.url = url;
    }

    /**
     * Reads in exactly the order writeToParcel writes: url, then browserLaunched, then
     * newIntentCalled. Any byte other than zero reads as true, so a written 1 round-trips to true.
     */
    protected BrowsingRequest(Parcel in) {
        url = in.readString();
        browserLaunched = in.readByte() != 0;
        newIntentCalled = in.readByte() != 0;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBrowserLaunched() {
        return browserLaunched;
    }

    public void setIsBrowserLaunched(boolean browserLaunched) {
        this.browserLaunched = browserLaunched;
    }

    public boolean isNewIntentCalled() {
        return newIntentCalled;
    }

    public void setIsNewIntentCalled(boolean newIntentCalled) {
        this.newIntentCalled = newIntentCalled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeByte((byte) (browserLaunched ? 1 : 0));
        dest.writeByte((byte) (newIntentCalled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<BrowsingRequest> CREATOR = new Creator<BrowsingRequest>() {
        @Override
        public BrowsingRequest createFromParcel(Parcel in) {
            return new BrowsingRequest(in);
        }

        @Override
        public BrowsingRequest[] newArray(int size) {
            return new BrowsingRequest[size];
        }
    };
}
