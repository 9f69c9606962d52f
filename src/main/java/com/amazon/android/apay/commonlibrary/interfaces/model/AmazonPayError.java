/*
 * A checked exception that is also Parcelable, so a thrown error can be put into a result intent
 * as it is. Only the type and the message cross the parcel; the stack trace and the cause do not
 * survive.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error of the payment flow, with its type and message, that can travel in a result intent.
 */
public class AmazonPayError extends Exception implements Parcelable {
    private final String type;

    public AmazonPayError(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(getMessage());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AmazonPayError> CREATOR = new Creator<AmazonPayError>() {
        @Override
        public AmazonPayError createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the type
            // and the second the message, matching writeToParcel.
            return new AmazonPayError(in.readString(), in.readString());
        }

        @Override
        public AmazonPayError[] newArray(int size) {
            return new AmazonPayError[size];
        }
    };
}
