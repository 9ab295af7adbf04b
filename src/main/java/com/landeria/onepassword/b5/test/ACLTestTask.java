/*
 * Background task that toggles ACL bits on the first "everyone" vault of each account. Back on the
 * main thread, it sends an in-app broadcast that reports a successful sync and marks it as an ACL
 * test.
 */
package com.landeria.onepassword.b5.test;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.sync.result.SyncResult;

public class ACLTestTask extends AsyncTask<Void, Void, Void> {

    long mOperation;
    Context mContext;

    public ACLTestTask(long operation, Context context) {
        mOperation = operation;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // toggle the given ACL bits on the first "everyone" vault of each account
        for (Account account : AccountsCollection.getAccounts()) {
            for (VaultB5 vault : account.getVaults()) {
                if (vault.isEveryone()) {
                    // XOR flips only the bits set in mOperation; for example, ACL 0b0101 with
                    // operation 0b0001 gives 0b0100, and running the task again restores 0b0101.
                    vault.setCombinedACL(vault.getACL() ^ mOperation);
                    // Stops at the first matching vault, so each account has at most one vault
                    // changed.
                    break;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPreExecute();
        // The broadcast goes through LocalBroadcastManager, so it reaches receivers registered
        // inside this app's process only.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        SyncResult syncResult = new SyncResult(Enumerations.SyncStatusEnum.SUCCESS, "_%B5_TEST%_");
        Intent intent = new Intent("_%BROADCAST_B5_SYNC_STOPPED%_").putExtra("SYNC_DATA", syncResult).putExtra("_%B5_TEST%_", "_%B5_ACL_TEST%_");
        manager.sendBroadcast(intent);
    }

}
