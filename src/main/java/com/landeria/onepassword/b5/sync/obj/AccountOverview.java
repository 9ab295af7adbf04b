/*
 * Holds one account's overview: its identifiers, its version counters and a map of per-vault
 * overviews keyed by vault uuid, plus billing and user overview objects attached after
 * construction. The constructor sets the scalar fields, and vaults are then added one at a time
 * through addVaultOverview. Lookups by vault uuid throw AppInternalError when the vault is absent
 * rather than returning null. printData builds a multi-line dump that shows UNKNOWN_VALUE for
 * empty ids and appends each vault's own printData line with a 1-based counter.
 */
package com.landeria.onepassword.b5.sync.obj;

import android.text.TextUtils;

import com.landeria.onepassword.b5.dataobj.AccountBilling;
import com.landeria.onepassword.b5.dataobj.UserOverview;
import com.landeria.onepassword.b5.utils.AppInternalError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountOverview {
// Class represents the overview data of an account and its vaults

    public int mAcctVersion;                // Accounts-level data version
    public int mTemplateVersion;            // State of the item templates content version used
    public int mUserVersion;                // Version of user data
    public int mKeysetVersion;              // Version of keyset info
    /**
     * Not set by the constructor, so it stays false unless a caller assigns it directly.
     */
    public boolean mHasPackages;            // Indicate that account has accessible packages
    public String  mUserUuid;               // User's uuid
    public String  mAccountUuid;            // Account's uuid
    public String  mNotifier;               // Notifier info
    public boolean mSupportsItemUsage;      // Supports item usage

    /**
     * Keyed by VaultOverview.mUuid, so adding a second vault with the same uuid replaces the
     * earlier entry.
     */
    Map<String, VaultOverview> mVaultsOverviews = new HashMap<>();
    AccountBilling mAccountBilling;
    UserOverview mUserOverview;

    public AccountOverview(String acctUuid, String userUuid, String notifier, int acctVersion, int templateVersion, int userVersion, int keysetVersion, boolean bSupItemUsage) {
        mNotifier = notifier;
        mAcctVersion = acctVersion;
        mTemplateVersion = templateVersion;
        mUserVersion = userVersion;
        mKeysetVersion = keysetVersion;
        mAccountUuid = acctUuid;
        mUserUuid = userUuid;
        mSupportsItemUsage = bSupItemUsage;
    }

    public void addVaultOverview(VaultOverview overview) {
        // A null overview fails here with a NullPointerException when its uuid is read.
        mVaultsOverviews.put(overview.mUuid, overview);
    }

    public void addBillingOverview(AccountBilling accountBilling) {
        mAccountBilling = accountBilling;
    }

    public void  addUserOverview(UserOverview uo) {
        mUserOverview = uo;
    }

    public String printData() {
        String print = "Overview acct:" + (TextUtils.isEmpty(mAccountUuid)  ? "UNKNOWN_VALUE": mAccountUuid ) +
                "\nuserUuid:" + (TextUtils.isEmpty(mUserUuid)  ? "UNKNOWN_VALUE": mUserUuid ) +
                "\nNotifier:" + (TextUtils.isEmpty(mNotifier)  ? "UNKNOWN_VALUE": mNotifier ) +
                "\nVersions=> Templ:" + mTemplateVersion + " User:" + mUserVersion + " Keyset:" + mKeysetVersion +
                " Acct:" + mAcctVersion + (mHasPackages ? " HasPackages" : "") + (mSupportsItemUsage ? " SupportsItemUsage" : "");
        print += "\nTotal " + mVaultsOverviews.size() + " vaults. Overviews....";
        // Follows HashMap iteration order, so the printed numbering is not tied to the order the
        // vaults were added.
        Iterator iterator = mVaultsOverviews.keySet().iterator();
        int counter = 0;
        while ( iterator.hasNext() ) {
            VaultOverview vaultOverviews = mVaultsOverviews.get(iterator.next());
            counter++;
            print += "\n" + counter + ": " + vaultOverviews.printData();
        }
        print +=  "\n==========\n";
        return print;
    }

    /**
     * Returns the internal map itself, so changes a caller makes to it change this overview.
     */
    public Map<String, VaultOverview>  getVaultOverviews() {
        return mVaultsOverviews;
    }

    public VaultOverview getVaultOverview(String vaultUuid) throws AppInternalError {
        // Checked first so a missing vault raises an error carrying the account uuid and the vault
        // count; for example, asking for an unknown uuid on an account with 3 vaults reports total
        // vaults:3.
        if ( !mVaultsOverviews.containsKey(vaultUuid) ) {
            throw new AppInternalError("account " + mAccountUuid + " does not have vault:" + vaultUuid + " total vaults:" + mVaultsOverviews.keySet().size());
        }
        return mVaultsOverviews.get(vaultUuid);
    }
    /**
     * Null until addBillingOverview has been called.
     */
    public AccountBilling getBillingOverview() {
        return mAccountBilling;
    }

    /**
     * Null until addUserOverview has been called.
     */
    public UserOverview getUserOverview() {
        return mUserOverview;
    }
}
