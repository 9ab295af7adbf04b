package com.landeria.onepassword.b5.document;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.List;

/**
 * Worker thread that uploads pending files one account at a time. Each account gets its own
 * UploadFileTask, and this thread blocks until that task calls onUploadCompleted before it starts
 * the next account.
 */
public class UploadFileCoordinator extends Thread implements UploadFileTask.UploadFileActionListener {

    /**
     * Message code sent to mHandler once every account in the upload list has been processed,
     * including skipped ones.
     */
    public static final int UPLOAD_ALL_FILES_COMPLETED = 777;

    private StringBuffer mDRMsgs = new StringBuffer();  //used to record process of file uploads
    private StringBuffer mUserSyncMsgs = new StringBuffer();  //used to record user sync notification messages
    private Context mContext;
    Handler mHandler;

    private volatile boolean mIsPaused;

    private NotificationManager mNotificationMgr;
    private boolean mIsSuccess = true;
    private RecordMgrB5 mRecordMgrB5;
    /**
     * Static, so isFileUploadInProgress reports on any coordinator. It is true only while the
     * account loop in run() is executing.
     */
    private static boolean mUploadInProgress;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public UploadFileCoordinator(Context context, RecordMgrB5 recordMgrB5, Handler handler) {
        mContext = context;
        mRecordMgrB5 = recordMgrB5;
        mHandler = handler;
        mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Checks if automatic file upload in progress
     *
     * @return true if it is, false otherwise
     */
    static public boolean isFileUploadInProgress() {
        return mUploadInProgress;
    }

    @Override
    public void run() {

        List<String> uuids = AccountsForFileUploadCollection.getAcctUuidsForUpload();
        // Ids 3 and 4 are the same ids showSyncNotification uses: 3 for progress and success, 4
        // for failure. Cancelling both clears results left from an earlier run.
        mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_GENERAL);  //progress / finished notification
        mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_FAILURE);  //failed notification
        addDrMsgWithTimestamp(getClass().getSimpleName() + "(" + hashCode() + ") uploading files for " + uuids.size() +
                " accounts...");

        final String strAccounts = "" + uuids.size();

        showSyncNotification(Utils.getStringWithParams(mContext.getString(R.string.FileUploadStartMsg),
                strAccounts), false);

        mUploadInProgress = true;
        for (String acctUuid : uuids) {
            addDrMsgWithTimestamp("Processing account:" + acctUuid + "...");
            Account acct = AccountsCollection.getAccount(acctUuid);
            // acct is used without a null check, so every uuid from the upload collection must
            // resolve to an account.
            B5Session session = B5SessionCollection.getSyncSession(acct.mId);

            // skip accounts without a sync session
            if (session == null) {
                addDrMsgWithTimestamp(getClass().getSimpleName() + "(" + hashCode() + ") No sync session for acct:" +
                        acctUuid + " lockRequested:" + LockMgr.isAppLockRequested() +
                        " isLockedScreenDisplayed:" + LockMgr.isAnyLockScreenDisplayed());
                // A skipped account leaves mIsSuccess unchanged, so skipping alone never produces
                // the failure notification.
                continue;
            }

            UploadFileTask uploadTask = new UploadFileTask(mContext, acctUuid, session, mRecordMgrB5);
            uploadTask.setListener(this);
            // onUploadCompleted clears this flag when the task calls it from onPostExecute. Until
            // then this thread polls every 500 ms.
            mIsPaused = true;
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            //wait for uploadTask to complete
            while (mIsPaused) {
                try {
                    sleep(500);  //sleep for 500 ms
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait. Polling continues until mIsPaused is
                    // cleared.
                    LogUtils.logB5Msg("B5IncrementalSyncTask: Interrupted sleep");
                }
            }
        }

        // The list is cleared even for accounts that were skipped or failed.
        AccountsForFileUploadCollection.clear();
        mUploadInProgress = false;
        addDrMsgWithTimestamp(getClass().getSimpleName() + "(" + hashCode() +
                ") : Done with file upload, cleared collection.");

        //save log to file
        Utils.saveSyncLogToFile(mContext, mDRMsgs.toString());
        //we completed the task, notify the handler
        mHandler.sendEmptyMessage(UPLOAD_ALL_FILES_COMPLETED);

        // Passes isFinished=true, so if any task reported failure this shows the failure message
        // under id 4.
        showSyncNotification(mContext.getString(R.string.FileUploadFinishAllAcctsMsg), true);

        //start a B5 sync for all accounts.
        ActivityHelper.launchSyncAllB5Accounts(OnePassApp.getAppContext());
    }

    /**
     * Callback for result from uploadFileTask to be passed to back to upper layer
     *
     * @param acctUuid  for the task
     * @param actionMsg detailed result
     * @param isSuccess success or failure
     */
    @Override
    public void onUploadCompleted(final String acctUuid, final String actionMsg,
                                  final boolean isSuccess) {
        //we completed the task, unpause, to continue running thread main loop in run() method
        mIsPaused = false;
        mDRMsgs.append("\n" + actionMsg);
        //Update DR.
        addDrMsgWithTimestamp("Upload completed for acct:" + acctUuid + ".");

        if (!isSuccess) {
            // mIsSuccess only ever goes from true to false, so one failed account marks the whole
            // run as failed.
            mIsSuccess = isSuccess;
        }
    }

    /**
     * Updates progress.
     *
     * @param message progress msg to display to the user.
     */
    @Override
    public void updateProgress(String message) {
        showSyncNotification(message, false);
    }

    /**
     * function shows sync progress notification to user
     *
     * @param message    message to display
     * @param isFinished true if import is completed
     */
    private void showSyncNotification(final String message, boolean isFinished) {
        //pause briefly between progress messages
        if (!isFinished) {
            // sleep is Thread.sleep, so it delays whichever thread calls this method. When
            // progress comes through updateProgress, that is the upload task's worker thread.
            try {
                sleep(300);
            } catch (InterruptedException ignore) {
            }
        }
        // Every message, the final one included, is kept so the finished notification can pass the
        // full list in FILE_UPLOAD_DATA.
        mUserSyncMsgs.append(message + "\n");

        int msgTitle = 0;
        String msgBody = message;
        int priority = NotificationCompat.PRIORITY_DEFAULT;

        int notificationId = CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_GENERAL;
        // On failure the progress notification is replaced: id 3 is cancelled and a fixed failure
        // message is posted under id 4 with high priority.
        if (isFinished && !mIsSuccess) {
            //we hit some error during uploading, inform user
            msgTitle = R.string.FileUploadFailedLbl;
            msgBody = mContext.getString(R.string.FileUploadFailedMsg);
            priority = NotificationCompat.PRIORITY_HIGH;
            mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_GENERAL);
            notificationId = CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_FAILURE;
        }

        if (msgTitle == 0) {
            if (isFinished) {
                msgTitle = R.string.FileUploadCompletedSuccessdLbl;
            } else {
                msgTitle = R.string.FilesUploadNotificationLbl;
            }
        }

        //When finished, tapping the notification sends the upload messages and status to FileUploadReceiver.
        Intent notificationIntent = new Intent();

        if (isFinished) {
            notificationIntent = new Intent(mContext, FileUploadReceiver.class).setAction(
                    "FILE_UPLOAD_ACTION_FINISH");
            notificationIntent.putExtra("FILE_UPLOAD_DATA", mUserSyncMsgs.toString());
            notificationIntent.putExtra("FILE_UPLOAD_STATUS", mIsSuccess);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                mContext.getResources().getString(R.string.file_upload_general_notification_channel_id))
                .setContentTitle(mContext.getString(msgTitle))
                .setContentText(msgBody)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(
                        PendingIntent.getBroadcast(mContext, 0, notificationIntent,
                                Utils.getPendingItentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        //Before api 26 the notification channel importance is set to the priority level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(priority);
        }

        mNotificationMgr.notify(notificationId, builder.build());

        if (isFinished && mIsSuccess) {

            //remove the finished notification after a delay
            LogUtils.logB5Msg(getClass().getSimpleName() + ": showSyncNotification() dismissing in 8000 sec");

            // A main-looper Handler is used because this method runs on worker threads, which need
            // not have a Looper.
            new Handler(Looper.getMainLooper()) {
            }.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 8000 ms only the success notification is removed. A failure
                    // notification on id 4 stays.
                    mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_GENERAL);
                }

            }, CommonConstants.NOTIFICATION_DISMISS_DELAY_MSEC);

            // After a successful run, any failure notification left on id 4 is cleared.
            mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_FAILURE);
        }
    }

    /**
     * Logs the message and appends it to the DR messages with a timestamp
     *
     * @param logMsg message to log
     */
    private void addDrMsgWithTimestamp(String logMsg) {
        LogUtils.logB5DocMsg(logMsg);
        Utils.addDrMsgWithTimestamp(logMsg, mDRMsgs);
    }
}
