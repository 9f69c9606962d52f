/*
 * Mutable bean of four string fields. Gson reads and writes it by field name, so renaming
 * customerCode, email, mobileNo or uuid changes the stored JSON keys, and profiles stored earlier
 * would read back with those fields null.
 */
package com.zennonex.targetone.Model;

/**
 * The customer profile that CustomerProfile stores with Gson. uuid carries the client correlator
 * id.
 */
public class Customer {
    String customerCode;
    String email;
    String mobileNo;
    String uuid;

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
