/*
 * Base for the MFA AsyncTasks: it takes the account at construction, logs the start and end, and
 * sends the result back to the account activity. Subclasses override doInBackground to run a
 * server command and returnResultToUI to deliver their outcome; onPostExecute calls
 * returnResultToUI only after the log is saved to file. The task also serves as the progress
 * monitor handed to commands, so every progress message lands in mDrBuffer with a time prefix.
 * Errors go through handleError, which sets mEndedInError and clears every cached session.
 */
package com.landeria.onepassword.b5.mfa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.activity.B5AccountActivity;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.B5CommandException;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.support.Utils;

public abstract class MfaTaskAbs extends AsyncTask<Void, String, Void> implements TaskProgressMonitorIface {
    protected boolean mEndedInError;
    protected Account mAccount;
    protected B5AccountActivity mAccountActivity;
    /**
     * StringBuffer is synchronized, which suits appends from both the UI thread (onPreExecute) and
     * the background thread.
     */
    protected StringBuffer mDrBuffer;

    protected MfaTaskAbs(B5AccountActivity accountActivity) {
        mAccount = accountActivity.getAccount();
        mAccountActivity = accountActivity;
        mDrBuffer = new StringBuffer();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mAccount == null) {
            updateProgress(getClass().getSimpleName() + ": Cannot proceed, account is null");
            // An AsyncTask cancelled here gets onCancelled instead of onPostExecute, so
            // returnResultToUI does not run for a null account.
            cancel(true);
        } else {
            updateProgress(getClass().getSimpleName() + " (" + hashCode() + "):"
                    + (this instanceof GetMfaInfoTask ? "Getting Mfa info" : "Disabling Mfa") + " for acct:"
                    + mAccount.mUuid + " (" + mAccount.mUserUuid + ") ...");
        }
    }

    @Override
    protected void onPostExecute(Void nothing) {
        // Return result to UI
        updateProgress(getClass().getSimpleName() + " (" + hashCode() + ") completed. Success:"
                + (mEndedInError ? "F" : "T"));
        Utils.saveAppLogToFile(mAccountActivity, mDrBuffer.toString());
        returnResultToUI();
    }

    @Override
    public void updateProgress(String message) {
        updateProgress(null, message);
    }

    @Override
    public void updateProgress(String tag, String message) {
        if (!TextUtils.isEmpty(message)) {
            // Empty or null messages get no timestamp.
            message = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + message;
        }
        mDrBuffer.append("\n" + message);
    }

    @Override
    public void updateProgress(String tag, String message, String message2) {
        // tag and message2 are dropped; only message is logged.
        updateProgress(null, message);
    }

    @Override
    public boolean isTaskCancelled() {
        return isCancelled();
    }

    @Override
    public void putTaskToSleep() {
        B5Utils.putTaskToSleep(this);
    }

    protected abstract void returnResultToUI();

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void setPaused(boolean isPaused) {
    }

    protected void handleError(Exception ex) {
        mEndedInError = true;
        if (ex instanceof B5CommandException) {
            updateProgress(((B5CommandException) ex).printInfo());
        } else {
            updateProgress(Utils.getExceptionName(ex));
        }
        // This clears every session, not only this account's.
        B5SessionCollection.clearAllSessions();
    }

    public void cancelTask(String reason) {
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        return null;
    }

}
