/*
 * Stores one in-app purchase, mapped by javax.persistence annotations to the "license" table with
 * one column per purchase field. Apart from storage it only formats data: two date strings built
 * from the purchase time in milliseconds, and a one-line summary for logging.
 */
package com.landeria.onepassword.inapp;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "license")
public class InAppLicense {
    @Column(name = "_id")
    @Id
    public long id = -1;

    @Column(name = "packageName")
    public String mPackageName;

    @Column(name = "orderId")
    public String mOrderId;

    @Column(name = "productId")
     public String mProductId;

    /**
     * Milliseconds since the epoch. The date getters treat any value of zero or below as unset.
     */
    @Column(name = "purchaseTime")
    public long mPurchaseTime;

    @Column(name = "purchaseState")
    public int mPurchaseState;

    /**
     * Named values for mPurchaseState.
     */
    public static int PURCHASE_STATE_PURCHASED = 0;
    public static int PURCHASE_STATE_CANCELLED = 1;
    public static int PURCHASE_STATE_RETURNED = 2;

    @Column(name = "developerPayload")
    public String mDeveloperPayload;

    @Column(name = "purchaseToken")
    public String mPurchaseToken;

    /**
     * Returns "UNDEFINED" when the time is zero or less. Otherwise DateFormat treats the long as
     * epoch milliseconds and formats it with this fixed pattern in the default time zone.
     */
    public String getPurchaseDate() {
        String purchaseDate = "UNDEFINED";
        if (mPurchaseTime > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            purchaseDate = dateFormat.format(mPurchaseTime);
        }
        return purchaseDate;
    }

    public String getShortPurchaseDate() {
        String purchaseDate = "UNDEFINED";
        if (mPurchaseTime > 0) {
            // The short date style follows the device locale and has no time part, unlike
            // getPurchaseDate.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            purchaseDate = dateFormat.format(mPurchaseTime);
        }
        return purchaseDate;
    }

    /**
     * A null or empty payload or token prints as "NULL". purchaseState prints as its raw number.
     */
    public String printLicense() {
        return "SW_LICENSE: orderId=" + mOrderId
                + " packageName=" + mPackageName
                + " productId=" + mProductId
                + " purchaseDate=" + getPurchaseDate()
                + " purchaseState=" + mPurchaseState
                + " developerPayload=" + (TextUtils.isEmpty(mDeveloperPayload)? "NULL" : mDeveloperPayload)
                + " purchaseToken=" + (!TextUtils.isEmpty(mPurchaseToken)? mPurchaseToken : "NULL");
    }
}
