/*
 * On construction, stores a user agent and a new Customer when none exist, then creates the static
 * ManageUserDetails and ignores any exception it throws.
 */
package com.zennonex.targetone;

import android.content.Context;

import com.zennonex.targetone.Model.Customer;

public class TargetOne {

    EncryptionClass encryptionClass;
    public static CustomerProfile profile;
    public static ManageUserDetails manageUserDetails;

    public TargetOne(Context context) {
        profile = new CustomerProfile();
        encryptionClass = new EncryptionClass(context);

        if (profile.getUserAgent(context)==null){
            profile.setUserAgent(context);
        }
        if (profile.getCustomer(context) == null) {
            Customer cu = new Customer();
            profile.setcustomerprofile(context,cu);
        }

        encryptionClass = new EncryptionClass(context);
        // The static profile ends as a fresh CustomerProfile, which replaces the one used above.
        profile = new CustomerProfile();

        try {
            manageUserDetails = new ManageUserDetails(context);
        }catch(Exception e){
        }
    }
}
