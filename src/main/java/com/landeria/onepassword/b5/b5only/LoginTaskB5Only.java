/*
 * An AsyncTask that checks an entered master password or PIN for the main B5 account and reports
 * each login stage to the activity. onPreExecute loads the main account on the UI thread, and
 * doInBackground checks the password through EncryptionMgr or compares the PIN hash with the
 * stored one. When a password fails locally and a network is available, it publishes a token so
 * that onProgressUpdate starts a B5SyncAccountTask on the UI thread. The background thread then
 * blocks on mLock until notifyLock releases it. A successful sync turns the result into
 * PWD_CHANGED, which onPostExecute treats as a valid login; a failure updates the failed-attempt
 * count and locks.
 */
package com.landeria.onepassword.b5.b5only;

import static com.landeria.onepassword.activity.ActivityHelper.unlockB5Accounts;
import static com.landeria.onepassword.activity.MasterPwdActivityAbs.mMaxNoOfTries;
import static com.landeria.onepassword.b5.collection.AccountsCollection.hasAccounts;
import static com.landeria.onepassword.enums.Enumerations.LoginStageEnum.LOGIN_EXITING_APP;
import static com.landeria.onepassword.enums.Enumerations.LoginStageEnum.LOGIN_LAST_ATTEMPT;
import static com.landeria.onepassword.enums.Enumerations.LoginStageEnum.LOGIN_READY_TO_ENTER_PWD;
import static com.landeria.onepassword.enums.Enumerations.LoginStageEnum.LOGIN_VALIDATED_OK;
import static com.landeria.onepassword.enums.Enumerations.LoginStageEnum.LOGIN_VALIDATING;
import static com.landeria.onepassword.enums.Enumerations.LoginStageEnum.LOGIN_VALIDATION_FAILED;
import static com.landeria.onepassword.enums.Enumerations.SyncStatusEnum.SUCCESS;
import static com.landeria.onepassword.enums.Enumerations.ValidationResultEnum.PWD_CHANGED;
import static com.landeria.onepassword.enums.Enumerations.ValidationResultEnum.VALIDATION_FAILED;
import static com.landeria.onepassword.enums.Enumerations.ValidationResultEnum.VALIDATION_OK;
import static com.landeria.onepassword.support.Utils.getExceptionName;
import static com.landeria.onepassword.support.Utils.getPinEncoded;
import static com.landeria.onepassword.support.Utils.isNetworkAvailable;
import static com.landeria.onepassword.support.Utils.toBase64Digest;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.MasterPwdActivityAbs;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations.ValidationResultEnum;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.text.Normalizer;
import java.util.Date;

public class LoginTaskB5Only extends AsyncTask<String, String, Void> implements SyncActionB5Iface {

    /**
     * Sent through publishProgress so that onProgressUpdate can tell a sync-launch request apart
     * from other progress values.
     */
    private final String LAUNCH_SYNC_TOKEN = "_%%LAUNCH_SYNC_TOKEN_%%_";
    private final String TRACE_TAG = "LOGIN_TEST";
    private MasterPwdActivityAbs mMasterPwdActivity;
    private String mMsg;
    private String mPwd;
    /**
     * Starts as failed, so the result stays failed if no validation runs.
     */
    private ValidationResultEnum mValidationResultEnum = VALIDATION_FAILED;
    /**
     * Set at construction, so the logged totals include the time before execute.
     */
    private long mTimestampStart = System.currentTimeMillis();
    /**
     * Gathers the diagnostic log that onPostExecute saves to a file.
     */
    private StringBuffer mDrSyncMsgs;
    private Account mMainAccount = null;
    /**
     * mLock and mSyncTaskCompleted form the handshake between the waiting background thread and
     * the sync callbacks.
     */
    private Object mLock = new Object();
    private boolean mSyncTaskCompleted;

    public LoginTaskB5Only(MasterPwdActivityAbs aMasterPwdActivity) {
        mMasterPwdActivity = aMasterPwdActivity;
    }

    @Override
    protected void onPreExecute() {

        // report the login stage to the parent activity
        mMsg = "Login Task Started.";
        LogUtils.logB5Msg(mMsg);
        mDrSyncMsgs = new StringBuffer();
        mMasterPwdActivity.updateStage(LOGIN_VALIDATING);

        mDrSyncMsgs.append("\n" + mMsg);

        try {
            // On failure here, a toast is shown and the task is cancelled, which doInBackground
            // checks before it uses mMainAccount.
            mMainAccount = mMasterPwdActivity.getRecordMgrB5().getMainAccount(mMasterPwdActivity);
            if (mMainAccount == null) {
                throw new AppInternalError("There should be a valid B5 acct at this point !");
            }

            LogUtils.logB5Msg("Main Account:" + mMainAccount.mUuid + " (" + mMainAccount.mId + ") ");
        } catch (AppInternalError aie) {
            ActivityHelper.showToastLong(mMasterPwdActivity, "Cannot get main account:" + getExceptionName(aie));
            mMasterPwdActivity.updateStage(LOGIN_READY_TO_ENTER_PWD);
            mMasterPwdActivity.lock();
            // cancel(false) does not interrupt the thread. doInBackground checks isCancelled
            // before it uses the null account, and AsyncTask then calls onCancelled instead of
            // onPostExecute.
            cancel(false);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        if (isCancelled()) {
            return null;
        }
        EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
        // The password is trimmed and NFKD-normalised, so the same characters composed differently
        // compare equal; null or empty input becomes "". The PIN path uses the raw params[0].
        mPwd = !TextUtils.isEmpty(params[0]) ? Normalizer.normalize(params[0].trim(), Normalizer.Form.NFKD) : "";

        long timestampStart = System.currentTimeMillis();
        mMsg = "Validating password=> Main Account:" + mMainAccount.mUuid + " id(" + mMainAccount.mId + ") ...";
        mDrSyncMsgs.append("\n" + mMsg);

        // validating password entered:
        if (mMasterPwdActivity.isInputPwd()) {
            mValidationResultEnum =
                    EncryptionMgr.validatePasswordB5OnlyMode(mMainAccount, encrKeyRec, mPwd, mMasterPwdActivity, mDrSyncMsgs);
        } else {
            // Pauses up to 500 ms before the PIN comparison; an interruption ends the pause early
            // and is ignored.
            synchronized (this) {
                try {
                    wait(500);
                } catch (InterruptedException ex) {
                }
            }

            String typedPinHashed = toBase64Digest(getPinEncoded(params[0]));
            String storedPinHashed = MyPreferencesMgr.getPin(mMasterPwdActivity);
            // equals returns false when no PIN is stored, so the PIN then fails.
            mValidationResultEnum = (typedPinHashed.equals(storedPinHashed)) ? VALIDATION_OK : VALIDATION_FAILED;
        }

        // Only a failed password triggers a sync. Every other result, including a failed PIN, goes
        // to the else branch.
        if (mValidationResultEnum == VALIDATION_FAILED && mMasterPwdActivity.isInputPwd()) {
            // Local validation failed: sync the main account with the server and wait until the sync
            // reports completion or cancellation.
            if (isNetworkAvailable(mMasterPwdActivity)) {
                mMsg = "Failed. Connecting to server...";
                mDrSyncMsgs.append("\n" + mMsg + "\n");
                LogUtils.logB5Msg(mMsg);

                // onProgressUpdate runs on the UI thread, and that is where the sync task is
                // created and started.
                publishProgress(LAUNCH_SYNC_TOKEN);

                synchronized (mLock) {
                    // The flag is checked in a loop, so a notify that arrives before wait() is not
                    // lost, and a spurious wakeup waits again.
                    while (!mSyncTaskCompleted) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            mMsg = "Thread interrupted.";
                            mDrSyncMsgs.append("\n" + mMsg);
                            LogUtils.logB5Msg(mMsg);
                            // On interruption the loop ends, and the result stays whatever the
                            // sync callbacks have set so far.
                            break;
                        }
                    }
                }
            } else {
                mDrSyncMsgs.append("Failed. No network is available.");
            }
        } else {
            long timestampEnd = System.currentTimeMillis();
            mMsg = "Validated OK. for " + (timestampEnd - timestampStart) + " ms.";
            mDrSyncMsgs.append("\n" + mMsg);
            LogUtils.logB5Msg(mMsg);

            // Only password entries record the entry timestamp, not PIN entries.
            if (mMasterPwdActivity.isInputPwd()) {
                MyPreferencesMgr.setMasterpasswordEnteredTimestamp(mMasterPwdActivity, System.currentTimeMillis());
            }
        }

        LogUtils.logB5Msg("LoginTask.doInBackground() completed for " + (new Date().getTime() - mTimestampStart) + " msec.");

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // report the validation result to the parent activity
        long start = System.currentTimeMillis();

        // PWD_CHANGED comes from a successful sync after the local check failed, and it is
        // accepted as a valid login.
        if (mValidationResultEnum == PWD_CHANGED) {
            mValidationResultEnum = VALIDATION_OK;
        }

        if (mValidationResultEnum == VALIDATION_OK) {
            mMasterPwdActivity.updateStage(LOGIN_VALIDATED_OK);
            LockMgr.clearFailedUnlockCount();
            mMasterPwdActivity.unlock();

            // unlock B5 accounts if none are loaded yet
            if (!hasAccounts()) {
                // Unlocks the B5 accounts only when none are loaded yet; the returned message is
                // appended to the log.
                mMsg = unlockB5Accounts(mMasterPwdActivity);
                mDrSyncMsgs.append("\n" + mMsg);
                LogUtils.logB5Msg(mMsg);
            }
        } else if (mValidationResultEnum == VALIDATION_FAILED) {
            // For example, with mMaxNoOfTries = 3: counts 0 and 1 report a failure and increment,
            // count 2 reports the last attempt and increments to 3, and count 3 exits the app
            // without incrementing.
            final int currentFailedAttemptCount = LockMgr.getFailedUnlockCount();
            if (currentFailedAttemptCount >= mMaxNoOfTries) {
                mMasterPwdActivity.updateStage(LOGIN_EXITING_APP);
            } else {
                mMasterPwdActivity.updateStage(currentFailedAttemptCount == mMaxNoOfTries - 1
                        ? LOGIN_LAST_ATTEMPT : LOGIN_VALIDATION_FAILED);
                LockMgr.incrementFailedUnlockCount();
            }

            mMasterPwdActivity.lock();
        }

        long end = System.currentTimeMillis();
        String msg = "Login Task Completed: postExecute: " + (end - start) + " msec. Total:" + (end - mTimestampStart) + " msec";
        LogUtils.logB5Msg(msg);

        mDrSyncMsgs.append("\n" + msg);
        // The log file is written on every run that reaches onPostExecute.
        Utils.saveSyncLogToFile(mMasterPwdActivity, mDrSyncMsgs.toString());
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // A new sync starts only when none is in progress. Otherwise the token releases the
        // waiting thread at once, so the password stays failed.
        if (values[0].equals(LAUNCH_SYNC_TOKEN) && !OnePassApp.isSyncInProgress()) {
            LogUtils.logB5Msg("onProgressUpdate LAUNCH SYNC....");
            B5SyncAccountTask syncOnLoginTask = new B5SyncAccountTask(this, mMainAccount, true);
            // THREAD_POOL_EXECUTOR lets the sync run in parallel. On AsyncTask's default serial
            // executor it would queue behind this task, which is blocked waiting for the sync.
            syncOnLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            LogUtils.logB5Msg("onProgressUpdate=>" + values[0]);
            // With another sync running, no sync is started, so the waiting thread is released
            // here and the password stays failed.
            if (values[0].equals(LAUNCH_SYNC_TOKEN)) {
                notifyLock();
            }
        }
    }

    @Override
    public void refreshB5ResultSet() {
    }

    @Override
    public void onCancelB5Sync(String aAcctUuid) {
        LogUtils.logB5Msg(getClass().getSimpleName() + " onCancelB5Sync acct:" + aAcctUuid);
        notifyLock();
    }

    @Override
    public void onFinishB5Sync(SyncResult aSyncResult) {
        // Clears the flag that onStartB5Sync set, so later logins can start a sync.
        OnePassApp.setSyncInProgress(false);
        if (aSyncResult.getSyncStatus() == SUCCESS) {
            mValidationResultEnum = PWD_CHANGED;
        }

        String msg = "onFinishB5Sync: sync result =>" + (aSyncResult.getSyncStatus() == SUCCESS ? "SUCCESS" : "NOT SUCCESS");
        mDrSyncMsgs.append(msg);
        LogUtils.logB5Msg(msg);

        notifyLock();
    }

    /**
     * Sets the flag before taking the lock, so the waiting loop sees completion even if it has not
     * yet called wait().
     */
    private void notifyLock() {
        mSyncTaskCompleted = true;
        synchronized (mLock) {
            mLock.notify();
            LogUtils.logB5Msg("notified b5Sync completion");
        }
    }

    @Override
    public void onStartB5Sync() {
        LogUtils.logB5Msg("StartB5Sync");
        // onProgressUpdate checks this flag to avoid starting a second sync.
        OnePassApp.setSyncInProgress(true);
    }

    @Override
    public void updateB5Progress(String... values) {
        // Only values[1] is taken as the message; values[0] is ignored.
        if (values != null && values.length > 1 && !TextUtils.isEmpty(values[1])) {
            mDrSyncMsgs.append(values[1] + "\n");
            LogUtils.logB5Msg("Updating B5 progress:" + values[1]);
        }
    }

    @Override
    public Context getContext() {
        return mMasterPwdActivity.getApplicationContext();
    }

    @Override
    public String getMasterPwd() {
        // Returns the normalised password, which is null until doInBackground has set it.
        return mPwd;
    }
}
