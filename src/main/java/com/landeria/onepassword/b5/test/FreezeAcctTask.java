/*
 * Writes a billing status into the first loaded account off the main thread, then, on the main
 * thread, sends a local broadcast with the sync-stopped action, a SUCCESS SyncResult and a test
 * extra naming the account freeze test.
 */
package com.landeria.onepassword.b5.test;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.sync.result.SyncResult;

public class FreezeAcctTask extends AsyncTask<Void, Void, Void> {
    Context mContext = null;
    Enumerations.BillingStatusEnum mBillingStatusEnum = null;

    public FreezeAcctTask(Context context, Enumerations.BillingStatusEnum status) {
        mContext = context;
        mBillingStatusEnum = status;
    }
    @Override
    protected Void doInBackground(Void[] objects) {
        // The loop exits after one pass, so only the first account in iteration order is changed;
        // with no accounts nothing is written.
        for (Account acct : AccountsCollection.getAccounts()) {
            acct.getAccountBilling().mStatus = mBillingStatusEnum.getStatusConstant();
            break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPreExecute();
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_B5_SYNC_STOPPED%_")
                .putExtra("SYNC_DATA", new SyncResult(Enumerations.SyncStatusEnum.SUCCESS, "_%B5_TEST%_"))
                .putExtra("_%B5_TEST%_", "B5_ACCT_FREEZE_TEST"));
    }
}
