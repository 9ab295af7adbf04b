/*
 * Keeps one static, process-wide list of account uuids that have files waiting to be uploaded.
 * addAccount appends a uuid only when it is not already in the list, so the list never holds
 * duplicates, and clear empties it for every caller at once.
 */
package com.landeria.onepassword.b5.document;

import com.landeria.onepassword.b5.dataobj.Account;

import java.util.ArrayList;
import java.util.List;

//Collection of account uuids for which files uploaded
public class AccountsForFileUploadCollection {
    private static List<String> mAccountUuids = new ArrayList<>();

    /**
     * Reads acct.mUuid directly, so a null account throws here.
     */
    public static void addAccount(Account acct) {
        if (!hasAcctForUpload(acct.mUuid)) {
            mAccountUuids.add(acct.mUuid);
        }
    }

    /**
     * Returns the list field itself, so any change made through the returned list shows up in the
     * collection.
     */
    public static List<String> getAcctUuidsForUpload() {
        return mAccountUuids;
    }

    public static boolean hasAcctForUpload(String acctUuid) {
        return mAccountUuids.contains(acctUuid);
    }

    public static boolean hasAcctsForUpload() {
        return !mAccountUuids.isEmpty();
    }

    public static void clear() {
        mAccountUuids.clear();
    }

}
