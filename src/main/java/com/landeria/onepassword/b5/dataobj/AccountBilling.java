/*
 * Maps a row of the account_billing table. The stored status string is turned into an enum only
 * when asked. printInfo formats that status and the other columns into a multi-line debug text.
 */
package com.landeria.onepassword.b5.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table( name = "account_billing" )
public class AccountBilling {

   @Id
   @Column( name = "id" )
   public long mId;

   @Column( name = "account_id" )
   public long mAccountId;

   @Column( name = "status" )
   public String mStatus;

   @Column( name = "account_will_freeze_at" )
   public long mAccountWillFreezeAt;

   @Column( name = "storage_capacity" )
   public long mStorageCapacity;

   @Column( name = "storage_used" )
   public long mStorageUsed;

   /**
    * Returns null when mStatus is null or empty instead of calling the enum lookup, so callers
    * must handle a null status.
    */
   public Enumerations.BillingStatusEnum getBillingStatus() throws AppInternalError {
      if ( !TextUtils.isEmpty( mStatus ) ) {
         return Enumerations.BillingStatusEnum.getBillingStatusForConstant( mStatus );
      }

      return null;
   }

   public String printInfo() {
      String lStatus = "UNKNOWN!";

      // A null status from getBillingStatus, or a failed lookup, lands in the catch and leaves
      // "UNKNOWN!" next to the raw status.
      try {
         lStatus = getBillingStatus().getName();
      } catch( Exception e ) {
         // Do nothing:
      }

      String billingInfo = "\n\n---Billing Info id:" + mId + " acctId:" + mAccountId;
      billingInfo += "--\nStatus:" + mStatus + "(" + lStatus + ")";
      // For example a freeze time of 0 prints "Not set", and so does a storage used of 0, while
      // capacity is always printed as its number.
      billingInfo += "\nFreezeAt:" + ( mAccountWillFreezeAt > 0 ? mAccountWillFreezeAt : "Not set" );
      billingInfo += "\nStorage: capacity:" + mStorageCapacity + " used:" + ( mStorageUsed > 0 ? mStorageUsed : "Not set" );

      return billingInfo;
   }
}
