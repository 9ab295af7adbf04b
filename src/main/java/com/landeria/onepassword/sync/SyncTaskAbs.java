/*
 * Runs a sync as an AsyncTask and reports its lifecycle and progress to a SyncActionIface
 * listener, while setting the app-wide sync-in-progress flag on start and clearing it on finish or
 * cancel. Processors call updateProgress from the background thread. publishProgress then delivers
 * three strings to onProgressUpdate on the UI thread, which passes them to the listener. The
 * static error flag is shared by all tasks: constructors reset it and processors set it on
 * failures. The string helpers resolve resources through the listener's Context.
 */
package com.landeria.onepassword.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.support.Utils;

public abstract class SyncTaskAbs extends AsyncTask<Void, String, SyncResult> {
    /**
     * Static, so a single value is shared by every task; each constructor resets it, which
     * discards the error state of any earlier task.
     */
    public static boolean mBHasErrorsLastSync;

    protected SyncActionIface mActionListener;
    protected String mMasterPwd;
    protected String mHint;
    protected boolean mSyncPwdOnly;

    public SyncTaskAbs(SyncActionIface actionController) {
        mActionListener = actionController;
        mBHasErrorsLastSync = false;
    }

    public SyncTaskAbs(SyncActionIface actionController, String masterPwd, String hint) {
        this(actionController);
        mMasterPwd = masterPwd;
        mHint = hint;
        // Only this constructor marks the task as a password-change task, which syncPwdOnly
        // reports.
        mSyncPwdOnly = true;
        mBHasErrorsLastSync = false;
    }

    /** IF this task is responsible only for Changing a Master Password*/
    public boolean syncPwdOnly() {
        return mSyncPwdOnly;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        OnePassApp.setSyncInProgress(true);
        mActionListener.onStartSync();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        mActionListener.updateProgress(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The second element is null, so the listener receives a message pair without detail text.
        mActionListener.updateProgress(new String[]{getString(R.string.SyncTaskCancelledMsg), null});
    }

    @Override
    protected void onCancelled(SyncResult result) {
        // The default AsyncTask onCancelled(Result) calls onCancelled(), so the cancel message
        // above is sent before the flag is cleared and the listener is told the sync finished.
        super.onCancelled(result);
        OnePassApp.setSyncInProgress(false);
        mActionListener.onFinishSync(result);
    }

    @Override
    protected void onPostExecute(SyncResult result) {
        super.onPostExecute(result);
        OnePassApp.setSyncInProgress(false);
        mActionListener.onFinishSync(result);
    }

    public SyncActionIface getListener() {
        return mActionListener;
    }

    public String getMasterPwd() {
        // Reads the password from the listener, not from the mMasterPwd field set by the
        // constructor.
        return mActionListener.getMasterPwd();
    }

    /**
     * detailedMsg needs at least two elements. With timestamp T and {"A","B"}, the published
     * values are (shortMsg, T+"A", T+"B").
     */
    public void updateProgress(String shortMsg, String[] detailedMsg) {
        String timestamp = Utils.mDateFormatMMSS.format(System.currentTimeMillis());
        publishProgress(shortMsg, timestamp+ detailedMsg[0], timestamp+detailedMsg[1]);
    }

    public void updateProgress(String shortMsg) {
        String timestamp = Utils.mDateFormatMMSS.format(System.currentTimeMillis());
        // Both detailed entries repeat shortMsg, each with the timestamp prepended.
        publishProgress(shortMsg, timestamp+ shortMsg, timestamp+ shortMsg);
    }

    public void updateProgress(String[] detailedMsg) {
        String timestamp = Utils.mDateFormatMMSS.format(System.currentTimeMillis());
        // The short message is the first detailed entry without a timestamp.
        publishProgress(detailedMsg[0], timestamp+ detailedMsg[0], timestamp+detailedMsg[1]);
    }

    public void refreshResultSet() {
        mActionListener.refreshResultSet();
    }

    // Get a String resource
    public String getString(int resId) {
        String string;

        // Falls back to the literal "ERROR" when there is no listener or Context, so the caller
        // gets a string instead of an exception.
        if(mActionListener !=null && mActionListener.getContext()!=null){
            string = mActionListener.getContext().getString( resId);
        }else {
            Utils.logMsg("ERROR on getString resId:" + resId + " listener is null:" + (mActionListener == null));
            string="ERROR";
        }

        return string;
    }

    // Get an array of Strings: Will substitute parameter if asked
    public String[] getStringArr(int strResId, String[] params) {
        return Utils.getStringArr(mActionListener.getContext(), strResId, params);
    }

    // Get an array of Strings: Will substitute parameter if asked
    public String[] getStringArr(int strResId, String param) {
        // A null or empty param uses the variant without substitution.
        return !TextUtils.isEmpty(param) ? getStringArr(strResId, new String[]{param}) : getStringArr(strResId);
    }

    // Get an array of Strings without parameter substitution
    public String[] getStringArr(int strResId) {
        // Passes an array holding one null element, which means no parameter is substituted.
        return getStringArr(strResId, new String[]{null});
    }

    // Get a Plural String resource
    public String getQuantityString(int resId,int quantity) {
        String quantityString;
        if(mActionListener != null && mActionListener.getContext() != null) {
            quantityString = mActionListener.getContext().getResources().getQuantityString(resId, quantity);
        }else {
            Utils.logMsg("ERROR on getString resId:" + resId + " listener is null:" + (mActionListener == null));
            quantityString="ERROR";
        }
        return quantityString;
    }

    // Get a Plural String resource array
    public String[] getQuantityArr(int resId, int quantity) {
        String[] resultArr=null;
        Context context = mActionListener.getContext();
        // Returns null when the listener has no Context.
        if(context != null) {
            resultArr = Utils.getQuantityArr(mActionListener.getContext(),resId, quantity);
        }
        return resultArr;
    }
}
