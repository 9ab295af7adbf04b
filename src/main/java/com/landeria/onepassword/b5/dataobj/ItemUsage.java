/*
 * Records how often and when an item in a vault was used, as a row of the item_usage table. toJson
 * serializes only the vault and item uuids, the last-use time and the last-used version.
 */
package com.landeria.onepassword.b5.dataobj;

import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.text.ParseException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Table( name = "item_usage" )
public class ItemUsage {

   @Id
   @Column( name = "id" )
   public long mId;

   @Column( name = "account_id" )
   public long mAccountId;

   @Column( name = "vault_uuid" )
   public String mVaultUuId;

   @Column( name = "item_uuid" )
   public String mItemUuid;

   /**
    * A new record starts with both counters at 1, and neither constructor changes them.
    */
   @Column( name = "usage_counter" )
   public int mUsageCounter = 1;

   /**
    * Seconds; toJson multiplies by 1000 before formatting it as ISO 8601.
    */
   @Column( name = "last_used_at" )
   public long mLastUsedAt;

   @Column( name = "last_used_version" )
   public int mLastUsedVer;

   @Column( name = "local_edit_count" )
   public int mLocalEditCount = 1;

   public ItemUsage() {
   }

   public ItemUsage( long aAcctId, String aVaultUuid, String aItemUuid ) {
      this();
      mAccountId = aAcctId;
      mVaultUuId = aVaultUuid;
      mItemUuid = aItemUuid;
   }

   public String printInfo() {
      String s = "id:" + mId;
      s += " acctId:" + mAccountId;
      s += " vault:" + mVaultUuId;
      s += " item:" + mItemUuid;
      s += " usageCounter:" + mUsageCounter;
      s += " lastUsed:" + mLastUsedAt;
      s += " lastUsedVer:" + mLastUsedVer;
      s += " localCount:" + mLocalEditCount;
      return s;
   }

   /**
    * The counters are not sent. On a JSON or date-format error the failure is logged, and the
    * object is returned with the keys put before it, for example without lastUsedAt and
    * lastUsedVersion when formatting the date fails.
    */
   public JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put( "vaultUuid", mVaultUuId );
         json.put( "itemUuid", mItemUuid );
         json.put( "lastUsedAt", Utils.dateToISO8601( ( mLastUsedAt * 1000 ) ) );
         json.put( "lastUsedVersion", mLastUsedVer );

      } catch( JSONException | ParseException e ) {
         LogUtils.logB5Msg( "ItemUsage.toJson() ERROR: " + Utils.getExceptionName( e ) );
      }

      return json;
   }
}
