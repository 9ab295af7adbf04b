/*
 * Maps the one-letter billing codes to enum states that each carry a description string, and the
 * static lookup turns a stored code back into a state by scanning values() in declaration order.
 */
package com.landeria.onepassword.b5.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.b5.utils.AppInternalError;

public enum BillingStatusEnum {

    TRIAL("T", "BillingStatusTrial"),            //!< Account is on trial. "T" == trial.
    ACTIVE("A", "BillingStatusActive"),           //!< Account is active. "A" == active.
    LAPSED("L", "BillingStatusLapsed"),
    CANCELLED("C", "BillingStatusCancelAtPeriodEnd"),
    FROZEN("F", "BillingStatusFrozen");

    String mStatusConstant;
    String mDescription;


    BillingStatusEnum(String statusConstant, String description) {
        mStatusConstant = statusConstant;
        mDescription = description;
    }

    public String getStatusConstant() {
        return mStatusConstant;
    }

    public String getDescription() {
        return mDescription;
    }

    public static BillingStatusEnum getBillingStatusForConstant(String statusConstant) throws AppInternalError {
        // Null and empty input both throw here, before the scan.
        if (TextUtils.isEmpty(statusConstant)) {
            throw new AppInternalError("getBillingStatusForConstant, status constant is null or empty !");
        }
        BillingStatusEnum[] statuses = BillingStatusEnum.values();
        for (int i = 0; i < statuses.length; i++) {
            // Case is ignored, so "a" or "A" both yield ACTIVE.
            if (statusConstant.equalsIgnoreCase(statuses[i].getStatusConstant()))
                return statuses[i];
        }
        // A code matching none of the five constants, such as "X", throws rather than returning
        // null.
        throw new AppInternalError("getBillingStatusForConstant: Unknown status \"" + statusConstant + "\"");
    }
}
