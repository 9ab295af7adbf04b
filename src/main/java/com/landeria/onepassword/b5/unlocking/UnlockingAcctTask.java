/*
 * Background task that loads every stored account, unlocks each one that is not suspended, and
 * registers accounts that end up unlocked or suspended in the shared AccountsCollection. While it
 * runs, progress text goes to the handler as messages that carry the same string under a short and
 * a detailed key. The final result string is delivered once, from onPostExecute, under the
 * unlockResult key. An AppInternalError ends the loop and replaces the result with the exception's
 * name.
 */
package com.landeria.onepassword.b5.unlocking;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.support.Utils;

import java.util.List;

public class UnlockingAcctTask extends AsyncTask<Void, Void, String> { 
    Context mContext = null;
    Handler mHandler = null;

    public UnlockingAcctTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays empty when no account is suspended; each suspended account appends a note with no
        // separator, e.g. two give "account A B is suspended.account C D is suspended."
        String unlockResults = "";
        try {
            List<Account>accounts = DbAdapter.getDbAdapter(mContext).getRecordMgrB5().getAccounts(mContext);
            sendMsg("selected " + (accounts == null || accounts.isEmpty() ? 0 : accounts.size()) + " accounts.");
            if (accounts == null || accounts.isEmpty()) {
                return "no accounts to unlock";
            }
            for (Account account : accounts) {
            	if (!account.isSuspended()) {
	                sendMsg("unlocking " + account.mFirstName + " " + account.mLastName + " uuid:"+ account.mUuid + " ...");
	                account.unlock(mContext, mHandler);
	                sendMsg("Done");
            	} else {
            		sendMsg("account " + account.mFirstName + " " + account.mLastName + " uuid:"+ account.mUuid + " is suspended. Loaded as is"); 
            		unlockResults += "account " + account.mFirstName + " " + account.mLastName + " is suspended.";
            	}
                // An account still locked after unlock is left out of the collection.
                if ((account.isUnlocked()) || (account.isSuspended())) {
                    AccountsCollection.addAcct(account);
                }
            }
        } catch (AppInternalError aie) {
            unlockResults = Utils.getExceptionName(aie);
        }
        return unlockResults;      
    }

    @Override
    protected void onPostExecute(String unlockingMsg) {
        Message msg = new Message();
        Bundle b = new Bundle();
        // A null or empty result is sent as an empty string, so the receiver never reads null
        // under this key.
        b.putString("unlockResult", TextUtils.isEmpty(unlockingMsg) ? "" : unlockingMsg);
        msg.setData(b);
        if (null != mHandler) {
            mHandler.sendMessage(msg);
        }
    }  

    private void sendMsg(String shortMsg, String detailedMsg) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("unlockingShortMsg", shortMsg);
        b.putString("unlockingDetailedMsg", detailedMsg);
        msg.setData(b);        
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Shortcut that sends one text under both the short and the detailed key.
     */
    private void sendMsg(String msg) {
        sendMsg(msg, msg);
    }    
}
