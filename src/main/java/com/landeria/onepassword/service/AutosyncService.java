/*
 * Runs one background sync as a WorkManager job: the static sync method enqueues a unique request
 * keyed by sync type, and startWork hands control to doWork. doWork picks a keychain task (local,
 * Dropbox, Wi-Fi or keychain creation), a password-change task or an accounts sync, and starts it
 * on the AsyncTask thread pool. The tasks report back through the implemented callback interfaces,
 * which append to two message buffers, save the detailed buffer to a log file, update
 * notifications and send local broadcasts. The work's future stays open until a finishing
 * callback, or the retry or early-exit paths in doWork, set the stored completer. A nested
 * receiver passes a master password or secret typed in an activity on to the waiting task's
 * Handler.
 */
package com.landeria.onepassword.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.LoginActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.autofillpreview.AutofillDbUpdateTask;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.sync.B5IncrementalSyncTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.enums.Enumerations.SyncTypeEnum;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.action.SyncActionOpvIface;
import com.landeria.onepassword.sync.migration.MigrationTask;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;
import com.landeria.onepassword.sync.task.SyncTaskCreateKeychainDropboxOpv;
import com.landeria.onepassword.sync.task.SyncTaskCreateKeychainLocal;
import com.landeria.onepassword.sync.task.SyncTaskDropbox;
import com.landeria.onepassword.sync.task.SyncTaskDropboxOpv;
import com.landeria.onepassword.sync.task.SyncTaskLocal;
import com.landeria.onepassword.wifi.sync.ResolveServiceIface;
import com.landeria.onepassword.wifi.sync.ResolvingTask;
import com.landeria.onepassword.wifi.sync.SyncActionWiFiIface;
import com.landeria.onepassword.wifi.sync.SyncTaskWiFi;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Deprecation warnings are suppressed for the whole class because it relies on AsyncTask and
 * LocalBroadcastManager throughout.
 */
@SuppressWarnings("deprecation")
public class AutosyncService extends ListenableWorker
        implements SyncActionIface, ResolveServiceIface, SyncActionWiFiIface, SyncActionOpvIface, SyncActionB5Iface {

    /**
     * Used as the unique work name only when the input carries no sync type; otherwise the
     * SyncTypeEnum constant name is used instead.
     */
    public static final String DEFAULT_SYNC_WORK_NAME = "SyncWork";

    /**
     * Set once per run in startWork; every path that ends the work calls set on it, and
     * WorkManager treats the job as running until then.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;

    /**
     * set to true if we are waiting for Migration task completion to run another sync task (til then
     * we are keeping the sync notification visible
     */
    boolean mRelaunchSync = false;
    /**
     * Registered only for OPV keychains and Wi-Fi sync, where a password or secret may be
     * requested; onPwdRequested and onSecretRequested dereference it, so they rely on one of those
     * branches having run.
     */
    private MyBroadcastReciever mReceiver = null;
    /**
     * Last known outcome; showSyncNotification reads it to choose between the general and the
     * failure notification, so callers update it before showing a final notification.
     */
    private SyncStatusEnum mLastSyncEnum = null;
    /**
     * Passed to B5IncrementalSyncTask; it stays null for every type except a one-account sync that
     * has a UUID, which asks for all accounts.
     */
    private String mSyncAcctUuid = null;
    NotificationManager mNotificationMgr;
    private LocalBroadcastManager mLocalBroadcastManager;
    KeychainLocationEnum mKeychainLocationEnum;
    String mKeychainPath = null;

    /**
     * User-facing sync messages, while mDrSyncMsgs gets the detailed messages and is the buffer
     * saved with saveSyncLogToFile.
     */
    private StringBuffer mUserSyncMsgs;
    private StringBuffer mDrSyncMsgs;
    private FileWriter mLogFileWriter;
    /**
     * Starts as the "syncType" input and can be rewritten by doWork, so later callbacks such as
     * onFinishSync see the effective type.
     */
    private int mSyncTypeOrdinal;

    public AutosyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * The future returned here completes when a callback sets the completer, not when doWork
     * returns; doWork only launches asynchronous tasks and comes back at once.
     */
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            //keep a reference to completer in order to explicitly notify the WorkManager when work has finished.
            this.completer = completer;
            // Called inside the adapter lambda so the completer field is already assigned before
            // any branch of doWork can set a result.
            doWork();

            //this will be used only for debugging purposes
            return completer;
        });
    }

    /**
     * Each sync type gets its own unique work name, so with KEEP a second request of the same type
     * is dropped while one is enqueued or running, but a different type can run alongside.
     * Example: a "syncType" of SYNC_ALL's ordinal gives the work name "SYNC_ALL"; a missing key
     * gives "SyncWork".
     */
    public static void sync(Context ctx, Data inputData) {
        int syncType = inputData.getInt("syncType", CommonConstants.UNKNOWN_VALUE);
        String workName = DEFAULT_SYNC_WORK_NAME;
        if (syncType != CommonConstants.UNKNOWN_VALUE) {
            // The ordinal is used directly as an index, so it must be within the enum's range or
            // values() throws.
            SyncTypeEnum syncTaskTypeEnum = SyncTypeEnum.values()[syncType];
            workName = syncTaskTypeEnum.name();
        }

        // Asked for as expedited; when the app's expedited quota is used up WorkManager runs it as
        // ordinary work instead of rejecting it.
        OneTimeWorkRequest syncWork =
                new OneTimeWorkRequest.Builder(AutosyncService.class)
                        .setInputData(inputData)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build();
        WorkManager.getInstance(ctx)
                .enqueueUniqueWork(workName,
                        ExistingWorkPolicy.KEEP,
                        syncWork);
    }

    /**
     * WorkManager needs this for expedited work on older Android versions, where it runs the job
     * as a foreground service; the notification uses the same id as the general sync notification,
     * so later progress updates replace it.
     */
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            String channelId = getContext().getResources().getString(R.string.sync_general_notification_channel_id);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getContext(), channelId)
                            .setSmallIcon(R.drawable.notification_icon);
            // Before Android 8 there are no channels, so importance is set per notification with a
            // priority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //if android version is < 26, then set a low priority!
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
            }

            Notification notification = builder.build();
            ForegroundInfo foregroundInfo = new ForegroundInfo(CommonConstants.NOTIFICATION_ID_SYNC_GENERAL, notification);

            completer.set(foregroundInfo);
            return completer;
        });
    }

    /**
     * Called when WorkManager cancels or stops the work; it empties the message buffers and
     * unregisters the receiver so a stopped job no longer receives password broadcasts.
     */
    @Override
    public void onStopped() {
        super.onStopped();

        if (!TextUtils.isEmpty(mUserSyncMsgs)) {
            mUserSyncMsgs.setLength(0);
        }

        if (!TextUtils.isEmpty(mDrSyncMsgs)) {
            mDrSyncMsgs.setLength(0);
        }

        if (mReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        closeLogWriter();
    }

    // Handle sync triggerer params
    private void doWork() {
        // Notification manager and broadcast manager are fetched before any branch because task
        // callbacks may use them as soon as a task starts.
        mNotificationMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        mKeychainPath = MyPreferencesMgr.getKeychainFilePath(getContext());
        mUserSyncMsgs = new StringBuffer();
        mDrSyncMsgs = new StringBuffer();
        SyncTaskAbs syncTask = null;

        final Data inputData = getInputData();
        mSyncTypeOrdinal = inputData.getInt("syncType", CommonConstants.UNKNOWN_VALUE);
        mKeychainPath = MyPreferencesMgr.getKeychainFilePath(getContext());

        // A one-account sync without an account UUID falls back to syncing all accounts, which
        // also switches it into the accounts branch at the end of this method.
        if (mSyncTypeOrdinal == SyncTypeEnum.SYNC_ONE_ACCOUNT.ordinal()) {
            mSyncAcctUuid = inputData.getString("_%TOKEN_ACCOUNT_UUID%_");
            if (TextUtils.isEmpty(mSyncAcctUuid)) {
                // if account UUID Param is not provided launch a full account sync
                mSyncTypeOrdinal = SyncTypeEnum.SYNC_ALL_ACCOUNTS.ordinal();
            }
        } else {
            mSyncAcctUuid = null;
        }

        // Keychain creation bypasses the sync-type checks below; its task reports back through the
        // same callbacks, which end the work.
        if (inputData.getBoolean("CREATE_NEW_KEYCHAIN", false)) {
            // CREATE NEW KEYCHAIN IF MISSING
            mKeychainLocationEnum = KeychainLocationEnum.valueOf(inputData.getString("keychainFileLocation"));
            String keychainPath = inputData.getString("NEW_KEYCHAIN_PATH");
            if (TextUtils.isEmpty(keychainPath)) {
                // not possible path was null
                mLastSyncEnum = SyncStatusEnum.FAILED;
                // This path shows a failure notification but starts no task.
                showSyncNotification("Internal error: keychain path is not set", true, false);
            } else {
                SyncTaskAbs createKeychainTask;
                // Any location other than local, including Wi-Fi, creates the keychain through the
                // Dropbox OPV task.
                if (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_LOCALLY) {
                    createKeychainTask = new SyncTaskCreateKeychainLocal(this, keychainPath, true);
                } else {
                    createKeychainTask = new SyncTaskCreateKeychainDropboxOpv(this, keychainPath);
                }
                createKeychainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // KEYCHAIN IS AVAILABLE HERE
            mKeychainLocationEnum = MyPreferencesMgr.getKeychainFileLocationEnum(getContext());

            // With an unknown location no keychain task is built; only the accounts branch at the
            // end can still run.
            if (mKeychainLocationEnum != KeychainLocationEnum.KEYCHAIN_UNKNOWN) {
                // OPV format decides whether the task can ask for a master password and so whether
                // a receiver is needed.
                boolean isNewPwdFormat = Utils.isKeychainFormatOpv(mKeychainPath);

                String newPwd = inputData.getString("MASTER_PWD");
                // A "MASTER_PWD" input turns this run into a password change, even when the sync
                // type is not SYNC_PWD; the task is built here but only started by the sync-type
                // check below.
                if (newPwd != null) {
                    // PWD Provided, launch a PWD Change Task
                    String newHint = inputData.getString("HINT");
                    LogUtils.logMsg("onStartCommand=> updating pwd");
                    if (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_LOCALLY) {
                        syncTask = new SyncTaskLocal(this, isNewPwdFormat, newPwd, newHint);
                    } else {
                        if (isNewPwdFormat) {
                            // 1Pwd For OPV pwd changed
                            syncTask = new SyncTaskDropboxOpv(this, newPwd, newHint);
                        } else {
                            // old 1Pwd Nonpsk, updating nonpsk lev pwd
                            syncTask = new SyncTaskDropbox(this, newPwd, newHint);
                        }
                    }
                } else {
                    // onStartCommand=> launching a sync command
                    // we can launch a sync task now
                    LogUtils.logMsg("onStartCommand=> launching sync task");

                    // Without a stored keychain path no sync task is built, so a later execute is
                    // skipped because syncTask stays null.
                    if (!TextUtils.isEmpty(mKeychainPath)) {
                        if (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_LOCALLY) {
                            if (isNewPwdFormat) {
                                // OPV
                                mReceiver = new MyBroadcastReciever();
                                mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("_%BROADCAST_MASTER_PWD_PROVIDED%_"));
                            }
                            syncTask = new SyncTaskLocal(this, isNewPwdFormat);
                        } else {
                            // A Wi-Fi location builds no task here; it is handled by the resolver
                            // branch below.
                            if (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_DROPBOX) {
                                // DBOX SYNC

                                if (isNewPwdFormat) {
                                    // OPV
                                    mReceiver = new MyBroadcastReciever();
                                    mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("_%BROADCAST_MASTER_PWD_PROVIDED%_"));
                                    syncTask = new SyncTaskDropboxOpv(this);
                                } else {
                                    // NON PSK
                                    syncTask = new SyncTaskDropbox(this);
                                }
                            }
                        }
                    }
                }

                // Only these three types start the keychain work; for the account types the task
                // built above is never executed.
                if (mSyncTypeOrdinal == SyncTypeEnum.SYNC_PRIMARY_VAULT_ONLY.ordinal()
                        || mSyncTypeOrdinal == SyncTypeEnum.SYNC_ALL.ordinal()
                        || mSyncTypeOrdinal == SyncTypeEnum.SYNC_PWD.ordinal()) {
                    // setting sync type
                    if (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_WIFI) {
                        // wiFi sync launched, resolve service
                        // 1. Initialize the resolver
                        mReceiver = new MyBroadcastReciever();
                        mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("_%BROADCAST_MASTER_PWD_PROVIDED%_"));

                        NsdServiceInfo serviceInfo = new NsdServiceInfo();
                        serviceInfo.setServiceName(MyPreferencesMgr.getWiFServiceName(getContext()));
                        serviceInfo.setServiceType("_1password4._tcp.");

                        // Reported through updateProgress, so it shows a progress notification and
                        // goes into the user log.
                        updateProgress("Resolving service: " + serviceInfo.toString() + ") ...");
                        // Sent here because onStartSync suppresses the start broadcast for Wi-Fi.
                        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_SYNC_STARTED%_"));
                        // ResolvingTask calls back onServiceResolved or onResolveFailed; the
                        // actual Wi-Fi sync is started only from onServiceResolved.
                        ResolvingTask resolvingTask = new ResolvingTask(this, serviceInfo);
                        resolvingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // it's a standart sync
                        if (OnePassApp.isSyncInProgress()
                                && (mSyncTypeOrdinal != SyncTypeEnum.SYNC_PWD.ordinal())
                                && !MigrationTask.MIGRATION_ALREADY_IN_PROGRESS) {
                            // The task is not started now. The work ends with a retry, so
                            // WorkManager runs this sync again later. A password change
                            // (SYNC_PWD) never waits.
                            mRelaunchSync = true;
                            // The receiver is released before retrying because the next attempt
                            // builds and registers a new one.
                            releaseReceiver();
                            completer.set(Result.retry());
                        } else {
                            // A null task here means no keychain task matched (for example an
                            // empty keychain path), and then nothing sets the completer on this
                            // path.
                            if (syncTask != null) {
                                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            }
        }

        // B5 accounts sync here only for the account sync types and only when no sync is in
        // progress. For SYNC_ALL they run after the keychain sync, from onFinishSync. When none is
        // started the work ends at once, so that a later request of its type is not dropped.
        if (mSyncTypeOrdinal == SyncTypeEnum.SYNC_ALL_ACCOUNTS.ordinal()
                || mSyncTypeOrdinal == SyncTypeEnum.SYNC_ONE_ACCOUNT.ordinal()) {
            // Accounts are synced only when nothing else is syncing and accounts exist; otherwise
            // the work succeeds at once without syncing.
            if (!OnePassApp.isSyncInProgress() && AccountsCollection.hasAccounts()) {
                syncB5Accounts();
            } else {
                releaseReceiver();
                completer.set(Result.success());
            }
        }
    }

    /**
     * Clears both the general and failure notifications left from an earlier run, so a new sync
     * starts with none shown.
     */
    @Override
    public void onStartSync() {
        mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_SYNC_GENERAL);
        mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_SYNC_FAILURE);

        // wifi sync should be a very silent task, which user ignores
        if (mKeychainLocationEnum != KeychainLocationEnum.KEYCHAIN_WIFI) {
            // Inform listeners that sync has started in background.
            mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_SYNC_STARTED%_"));
            LogUtils.logMsg("setStartAction (" + mKeychainLocationEnum.toString());
        }
    }

    /**
     * Handler variant from a task interface; it ignores the handler and does the same as the plain
     * start.
     */
    @Override
    public void onStartSync(Handler handler) {
        onStartSync();
    }

    /**
     * Builds the user and log messages from the result, saves the log, shows the final
     * notification and broadcasts the result; then it either schedules a relaunch, hands over to
     * the accounts sync, or ends the work.
     */
    @Override
    public void onFinishSync(SyncResult result) {
        String[] resultsMessage;
        boolean allGood;

        mLastSyncEnum = result.getSyncStatus();
        // MIGRATION_READY_TO_PROCEED counts as a good outcome but gets the migration-required
        // message instead of the finish message.
        if (mLastSyncEnum != SyncStatusEnum.SUCCESS && mLastSyncEnum != SyncStatusEnum.MIGRATION_READY_TO_PROCEED) {
            resultsMessage = Utils.getStringArr(getContext(), R.string.ResultFailMsg, null);
            result.setFinalMsg(result.getFinalMsg());
            allGood = false;
        } else {
            if (mLastSyncEnum == SyncStatusEnum.SUCCESS) {
                // Utils.getStringArr returns a pair: index 0 for the user message and index 1 for
                // the detailed log message, used at the appends below.
                resultsMessage = Utils.getStringArr(getContext(), R.string.FinishSyncMsg, new String[]{Utils.getCurrentDateTimeString()});
            } else {
                resultsMessage = Utils.getStringArr(getContext(), R.string.SyncCancelledMigrationRequired, null);
            }
            // The flag is cleared only for these good outcomes; failures leave it set.
            MyPreferencesMgr.setIsRestoringPermissions(getContext(), false);
            allGood = true;
        }

        // getting current local user friendly time
        String timeStamp = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis());

        // adding log message both for support and user
        if (!allGood && !TextUtils.isEmpty(result.getFinalMsg())) {
            mDrSyncMsgs.append("\n" + timeStamp + result.getFinalMsg());
        }
        mUserSyncMsgs.append("\n" + timeStamp + resultsMessage[0]);
        mDrSyncMsgs.append("\n" + timeStamp + resultsMessage[1]);

        Utils.saveSyncLogToFile(getContext(), mDrSyncMsgs.toString());

        showSyncNotification(resultsMessage[0], true, false);
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_SYNC_STOPPED%_").putExtra("SYNC_DATA", result));

        // Set by the retry path in doWork when a sync was already running, so a relaunch is
        // pending.
        if (mRelaunchSync) {
            // The relaunch runs one second later; control still continues below, so the work is
            // marked successful before the relaunched task starts.
            Utils.delayAction(new Runnable() {
                public void run() {
                    // RELAUNCH SYNC (in case of migration task completed
                    boolean isNewPwdFormat = Utils.isKeychainFormatOpv(mKeychainPath);
                    SyncTaskAbs syncTask = null;
                    // Any non-local location, including Wi-Fi, is relaunched as a Dropbox task
                    // here.
                    if (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_LOCALLY) {
                        syncTask = new SyncTaskLocal(AutosyncService.this, isNewPwdFormat);
                    } else {
                        if (isNewPwdFormat) {
                            // OPV
                            syncTask = new SyncTaskDropboxOpv(AutosyncService.this);
                        } else {
                            // NON PSK
                            syncTask = new SyncTaskDropbox(AutosyncService.this);
                        }
                    }
                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // onStartSync is called directly because the relaunch does not go through
                    // doWork and so must clear old notifications itself.
                    onStartSync();
                    mRelaunchSync = false;
                    LogUtils.logMsg("Relaunching task (" + syncTask.getClass().getSimpleName() + ")");
                }
            }, 1000);
        } else {
            // For SYNC_ALL the accounts sync runs after the keychain sync; returning here leaves
            // ending the work to onFinishB5Sync.
            if (mSyncTypeOrdinal == SyncTypeEnum.SYNC_ALL.ordinal()) {
                if (AccountsCollection.hasAccounts()) {
                    syncB5Accounts();
                    return;
                }
            }
        }

        // The autofill database update starts after a keychain sync only when AutofillDbUpdateTask
        // reports it is ready.
        if (AutofillDbUpdateTask.isReadyToLaunch(getContext())) {
            new AutofillDbUpdateTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        LogUtils.logMsg("setFinishAction (" + mKeychainLocationEnum.toString());
        releaseReceiver();
        completer.set(Result.success());
    }

    /**
     * progressMsgs[0] is the user message and progressMsgs[1] the detailed log message; either may
     * be empty.
     */
    @Override
    public void updateProgress(String... progressMsgs) {
        if (progressMsgs.length > 0) {
            if (!TextUtils.isEmpty(progressMsgs[0])) {
                // Token values are requests for input rather than progress text, so they are kept
                // out of the notification and the user log.
                if (!progressMsgs[0].equals("_%PASSWORD_TOKEN%_") && !progressMsgs[0].equals("_%SECRET_TOKEN%_") && !progressMsgs[0].equals("_%ASK_FOR_MERGE_TOKEN%_")) {
                    showSyncNotification(progressMsgs[0], false, false);
                    mUserSyncMsgs.append("\n" + progressMsgs[0]);
                }
            }
            if (progressMsgs.length > 1) {
                // secondary message of a master pwd request is not logged
                if (!TextUtils.isEmpty(progressMsgs[1])) {
                    // The detail of a password request is not logged; any other request token
                    // still lets its detail through.
                    if ((TextUtils.isEmpty(progressMsgs[0]) || !progressMsgs[0].equals("_%PASSWORD_TOKEN%_"))) {
                        mDrSyncMsgs.append("\n" + progressMsgs[1]);
                    }
                }
            }
        }
    }

    /**
     * Tasks receive this worker as their callback and use this context; the application context
     * outlives the worker.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void refreshResultSet() {
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_REFRESH_VIEW%_"));
    }

    @Override
    public void refreshB5ResultSet() {
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_REFRESH_B5_VIEW%_"));
    }

    /*
     * iface ResolveServiceIface methods
     */

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Called when the resolve fails. Use the error code to debug.
        String errorMsg = Utils.getStringWithParams(
                getContext().getString(R.string.WiFiSyncCannotResolveSerivceError),
                new String[]{serviceInfo.getServiceName(), errorCode + ""});

        LogUtils.logMsg(errorMsg);
        ActivityHelper.showToast(getContext(), errorMsg);

        mUserSyncMsgs.append("\n" + errorMsg);
        mDrSyncMsgs.append("\n" + errorMsg);

        Utils.saveSyncLogToFile(getContext(), mDrSyncMsgs.toString());

        // Set before showing the notification so the final notification goes to the failure
        // channel.
        mLastSyncEnum = SyncStatusEnum.FAILED;
        showSyncNotification(errorMsg, true, false);
        // Removes any remaining resolve progress notification, since the failure notification has
        // its own id.
        mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_SYNC_GENERAL);

        // Inform the system that PD SYNC has finished in background.
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_SYNC_STOPPED%_"));

        releaseReceiver();
        completer.set(Result.success());
    }

    /**
     * Records the resolved host and port and starts the Wi-Fi sync with the stored secret; that
     * task then ends the work through onFinishSync or onCancelSync.
     */
    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        // Called when the resolve succeeds. The serviceInfo object will contain details
        // of the resolved service, some of which we may want to use in subsequent operations.
        String[] resultMsgs = Utils.getStringArr(getContext(), R.string.WiFiSyncServiceResolvedMsg,
                new String[]{serviceInfo.getServiceName(), serviceInfo.getHost().toString(), serviceInfo.getPort() + ""});
        LogUtils.logMsg(resultMsgs[1]);

        mUserSyncMsgs.append("\n" + resultMsgs[0]);
        mDrSyncMsgs.append("\n" + resultMsgs[1]);

        // prepare Wi-Fi sync task
        String wiFiSecretKey = MyPreferencesMgr.getWiFiSecret(getContext());
        // Without a stored Wi-Fi secret no sync is started; the stop broadcast is sent and the
        // work ends successfully without a user message.
        if (wiFiSecretKey != null) {
            SyncTaskWiFi syncTask = new SyncTaskWiFi(this, serviceInfo, wiFiSecretKey);
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_SYNC_STOPPED%_"));
            releaseReceiver();
            completer.set(Result.success());
        }
    }

    /*
     * end of iface ResolveServiceIface methods
     */

    @Override
    public String getMasterPwd() {
        // not needed here
        return null;
    }

    /**
     * A null result means the user cancelled (onCancelB5Sync passes null); a result from a task
     * gets its final message in the user line and its debug message in the log line.
     */
    @Override
    public void onCancelSync(SyncResult syncResult) {
        String[] resultsMessage;

        if (syncResult != null) {
            resultsMessage = Utils.getStringArrWithStringParam(getContext(),
                    R.string.WiFiSyncTaskCancelledMsg,
                    syncResult.getFinalMsg());

            String debugMessage = Utils.getStringWithParams(
                    getContext().getString(R.string.WiFiSyncTaskCancelledMsg),
                    syncResult.getDebugMsg());
            // Index 1 is replaced with the same message formatted with the debug text, so the log
            // keeps the detail the user line does not.
            resultsMessage[1] = debugMessage;
        } else {
            resultsMessage = new String[]{getContext().getString(R.string.UserCancelledTask), null};
            // A CANCELLED result is made up so the broadcast always carries a result and
            // mLastSyncEnum gets a status.
            syncResult = new SyncResult(SyncStatusEnum.CANCELLED, resultsMessage[0], null);
        }
        LogUtils.logB5Msg(getClass().getSimpleName() + ": onCancelSync(), sending broadcast: BROADCAST_SYNC_CANCELLED ...");
        // Inform the system that PD SYNC has been cancelled in background.
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_SYNC_CANCELLED%_").putExtra("SYNC_DATA", syncResult));
        LogUtils.logB5Msg(getClass().getSimpleName() + " Sent.");


        mUserSyncMsgs.append("\n" + resultsMessage[0]);
        if (!TextUtils.isEmpty(resultsMessage[1])) {
            mDrSyncMsgs.append("\n" + resultsMessage[1]);
        }

        mLastSyncEnum = syncResult.getSyncStatus();
        // CANCELLED counts as success in showSyncNotification, so a cancel is shown on the general
        // channel; the accounts-sync label is used for all cancels.
        showSyncNotification(resultsMessage[0], true, true);
        Utils.saveSyncLogToFile(getContext(), mDrSyncMsgs.toString());
        LogUtils.logB5Msg(getClass().getSimpleName() + ": onCancelSync(), saved sync log, notified Final:true");

        releaseReceiver();
        completer.set(Result.success());
    }

    /**
     * SyncActionOpvIface methods
     */

    // Called when we need to requested data
    @Override
    public void onPwdRequested(Handler handler, String hint) {
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_ASK_FOR_INPUT_SYNC%_")
                .putExtra("_%TOKEN%_", "_%PASSWORD_TOKEN%_")
                .putExtra("HINT", hint));
        // Throws if no receiver was registered, which is the case for non-OPV local or Dropbox
        // keychains.
        mReceiver.setHandler(handler);
    }

    @Override
    public void onAskingForMerge(Handler handler) {
    }

    /**
     * Same pattern as the password request, with the secret token; it also needs mReceiver to
     * exist.
     */
    @Override
    public void onSecretRequested(Handler handler) {
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_ASK_FOR_INPUT_SYNC%_")
                .putExtra("_%TOKEN%_", "_%SECRET_TOKEN%_"));
        mReceiver.setHandler(handler);
    }

    @Override
    public void onPwdValidated() {
    }

    /*
     * end of iface SyncActionOpvIface methods
     */

    /**
     * broadcast receiver awaiting master password from activity
     */

    class MyBroadcastReciever extends BroadcastReceiver {
        private Handler mHandler = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String token = null;
            String input = null;
            Bundle intentBundle = intent.getExtras();
            if (intentBundle != null) {
                // The first key found wins, in this order: password, secret, secret cancel,
                // password cancel; other extras are ignored.
                if (intentBundle.containsKey("_%PASSWORD_TOKEN%_")) {
                    token = "_%PASSWORD_TOKEN%_";
                } else if (intentBundle.containsKey("_%SECRET_TOKEN%_")) {
                    token = "_%SECRET_TOKEN%_";
                } else if (intentBundle.containsKey("_%SECRET_CANCEL_TOKEN%_")) {
                    token = "_%SECRET_CANCEL_TOKEN%_";
                } else if (intentBundle.containsKey("_%PWD_CANCEL_TOKEN%_")) {
                    token = "_%PWD_CANCEL_TOKEN%_";
                }

                if (token != null) {
                    input = intentBundle.getString(token);
                    LogUtils.logMsg("got broadcast:" + intent.getAction() + " with token");
                    Bundle bundle = new Bundle();
                    Message message = new Message();

                    // The value goes under the same key it arrived with, so the task's Handler can
                    // tell a password from a cancel by the bundle key.
                    bundle.putString(token, input);
                    message.setData(bundle);

                    // An answer that arrives before a request has set the Handler is dropped.
                    if (mHandler != null) {
                        mHandler.sendMessage(message);
                    }
                } else {
                    LogUtils.logMsg("ERROR: MyBroadcastReciever token is NULL !");
                }
            } else {
                LogUtils.logMsg("ERROR: MyBroadcastReciever has no bundle !");
            }
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }
    }

    /**
     * SyncActionB5Iface methods.
     */

    @Override
    public void onFinishB5Sync(SyncResult syncResult) {
        mLastSyncEnum = syncResult.getSyncStatus();
        String[] resultsMessage;
        String allAcctsMsg = null;
        // A suspended account still gets the finish message, but showSyncNotification does not
        // count B5_ACCT_SUSPENDED as success, so it ends up on the failure channel.
        if (syncResult.getSyncStatus() == SyncStatusEnum.SUCCESS
                || syncResult.getSyncStatus() == SyncStatusEnum.B5_ACCT_SUSPENDED
                || syncResult.getSyncStatus() == SyncStatusEnum.B5_SUCCESS_HAS_PACKAGES) {
            resultsMessage = Utils.getStringArr(getContext(), R.string.FinishSyncMsg, new String[]{Utils.getCurrentDateTimeString()});
            if (syncResult.getSyncStatus() == SyncStatusEnum.B5_ACCT_SUSPENDED) {
                allAcctsMsg = syncResult.getDebugMsg();
            }
        } else {
            resultsMessage = Utils.getStringArr(getContext(), R.string.ResultFailMsg, null);
            // On failure the log always gets some detail, falling back to the literal
            // "UNKNOWN_VALUE" when the debug message is empty.
            allAcctsMsg = !TextUtils.isEmpty(syncResult.getDebugMsg()) ? syncResult.getDebugMsg() : "UNKNOWN_VALUE";
        }

        if (!TextUtils.isEmpty(allAcctsMsg)) {
            // Newlines are removed so the detail stays on the one log line built below. Example:
            // "acct1\nacct2" becomes "acct1acct2".
            if (allAcctsMsg != null && allAcctsMsg.contains("\n")) {
                allAcctsMsg = allAcctsMsg.replace("\n", "");
            }
        }

        mUserSyncMsgs.append("\n" + resultsMessage[0]);
        if (!TextUtils.isEmpty(allAcctsMsg) && allAcctsMsg != null && allAcctsMsg.startsWith("\n")) {
            allAcctsMsg = "( " + allAcctsMsg.substring(1) + ")";
        }
        // Log line is the detailed result, a colon and the detail, or just the colon when there is
        // no detail.
        mDrSyncMsgs.append("\n" + resultsMessage[1] + ":" + (!TextUtils.isEmpty(allAcctsMsg) ? allAcctsMsg : ""));

        Utils.saveSyncLogToFile(getContext(), mDrSyncMsgs.toString());

        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_B5_SYNC_STOPPED%_").putExtra("SYNC_DATA", syncResult));
        showSyncNotification(resultsMessage[0], true, true);

        if (AutofillDbUpdateTask.isReadyToLaunch(getContext())) {
            new AutofillDbUpdateTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        releaseReceiver();
        completer.set(Result.success());
    }

    @Override
    public void onCancelB5Sync(String message) {
        LogUtils.logB5Msg(getClass().getSimpleName() + ": onCancelB5Sync() acct:" + message);
        onCancelSync(null);
    }

    /**
     * Marks the start of the accounts section in both logs with a separator line, so it stands
     * apart from an earlier keychain sync in the same run.
     */
    @Override
    public void onStartB5Sync() {
        mLocalBroadcastManager.sendBroadcast(new Intent("_%BROADCAST_B5_SYNC_STARTED%_"));
        String message = getContext().getString(R.string.B5SyncAccountsNotificationLbl);
        mUserSyncMsgs.append("\n===\n" + message);
        mDrSyncMsgs.append("\n===\n" + message);
    }

    /**
     * Unlike updateProgress, no token filtering is done here; every non-empty primary message is
     * shown and logged.
     */
    @Override
    public void updateB5Progress(String... progressMsgs) {
        if (progressMsgs.length > 0) {
            if (!TextUtils.isEmpty(progressMsgs[0])) {
                showSyncNotification(progressMsgs[0], false, true);
                mUserSyncMsgs.append("\n" + progressMsgs[0]);
            }
            if (progressMsgs.length > 1) {
                if (!TextUtils.isEmpty(progressMsgs[1])) {
                    mDrSyncMsgs.append("\n" + progressMsgs[1]);
                }
            }
        }
    }

    /*
     * end of iface SyncActionB5Iface methods
     */

    private void syncB5Accounts() {
        // A null account UUID makes the task sync all accounts; start is used instead of an
        // executor, so the task is run as a thread.
        B5IncrementalSyncTask b5Task = new B5IncrementalSyncTask(this, mSyncAcctUuid);
        b5Task.start();
    }

    /**
     * Safe to call more than once; every path that ends the work calls it so the receiver does not
     * stay registered.
     */
    private void releaseReceiver() {
        if (mReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    // Debug Helper Method
    private void closeLogWriter() {
        if (mLogFileWriter != null) {
            try {
                mLogFileWriter.flush();
                mLogFileWriter.close();
                mLogFileWriter = null;
            } catch (IOException e) {
                LogUtils.logMsg("ERROR: closeLogWriter" + Utils.getExceptionName(e));
            }
        }
    }

    // one notification will be abandoned on issue and
    // another appeared with the chrono to hide it
    private void showSyncNotification(String message, boolean isFinalAction, boolean b5Sync) {
        String channelId;
        int notificationId;

        LogUtils.logB5Msg(getClass().getSimpleName() + ": showSyncNotification(), msg:" + message + " Final:" + isFinalAction);

        // CANCELLED and MIGRATION_READY_TO_PROCEED count as success here, so they never produce a
        // failure notification; a null status before any result counts as failure.
        boolean success = mLastSyncEnum != null && (mLastSyncEnum == SyncStatusEnum.SUCCESS
                || mLastSyncEnum == SyncStatusEnum.B5_SUCCESS_HAS_PACKAGES
                || mLastSyncEnum == SyncStatusEnum.CANCELLED
                || mLastSyncEnum == SyncStatusEnum.MIGRATION_READY_TO_PROCEED);

        int messageTypeResId;
        if (b5Sync) {
            messageTypeResId = R.string.B5SyncAccountsNotificationLbl;
        } else {
            messageTypeResId = R.string.SyncLocalLbl;
            // The label follows the stored preference location, not mKeychainLocationEnum, so a
            // keychain being created is labelled by whatever location is stored.
            switch (MyPreferencesMgr.getKeychainFileLocationEnum(getContext())) {
                case KEYCHAIN_DROPBOX: {
                    messageTypeResId = R.string.SyncDboxLbl;
                    break;
                }
                case KEYCHAIN_WIFI: {
                    messageTypeResId = R.string.SyncWiFiLbl;
                    break;
                }
                case KEYCHAIN_LOCALLY:
                default: {
                    // NOTHING
                }
            }
        }

        String progress = message;
        // A non-final update always uses the general channel, even after a failure status has been
        // recorded.
        if (isFinalAction && !success) {
            channelId = getContext().getResources().getString(R.string.sync_failure_notification_channel_id);
            messageTypeResId = R.string.SyncFailedLbl;
            mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_SYNC_GENERAL); // General Status Notification
            notificationId = CommonConstants.NOTIFICATION_ID_SYNC_FAILURE; // Failure Status Notification
            progress = "";
        } else {
            channelId = getContext().getResources().getString(R.string.sync_general_notification_channel_id);
            notificationId = CommonConstants.NOTIFICATION_ID_SYNC_GENERAL; // General Status Notification
        }

        Intent notifyIntent = new Intent(getContext(), LoginActivity.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every sync notification shares one pending
        // intent that opens the login screen.
        PendingIntent resultIntent = PendingIntent.getActivity(getContext(), 0, notifyIntent, Utils.getPendingItentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getContext(), channelId)
                        .setContentTitle(getContext().getString(messageTypeResId))
                        .setContentText(progress)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setAutoCancel(true)
                        .setContentIntent(resultIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //if android version is < 26, then set a low priority!
            builder.setPriority(channelId.equals(getContext().getResources().getString(R.string.sync_failure_notification_channel_id))
                    ? NotificationCompat.PRIORITY_DEFAULT
                    : NotificationCompat.PRIORITY_MIN);
        }

        // Only general notifications time out; a failure notification stays until the user
        // dismisses it.
        if (channelId.equals(getContext().getResources().getString(R.string.sync_general_notification_channel_id))) {
            builder.setTimeoutAfter(CommonConstants.NOTIFICATION_DISMISS_DELAY_MSEC);
        }

        mNotificationMgr.notify(notificationId, builder.build());

        // On Android 8 and later the timeout set above removes the notification; before that
        // setTimeoutAfter has no effect, so a delayed cancel on the main looper removes it.
        if (isFinalAction && success) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                LogUtils.logB5Msg(getClass().getSimpleName() + ": showSyncNotification() dismissing in 8000 ms");
                //remove notification after 8sec
                final Handler handler = new Handler(Looper.getMainLooper()) {
                };
                final long delayMillis = CommonConstants.NOTIFICATION_DISMISS_DELAY_MSEC; //8sec
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_SYNC_GENERAL);
                    }
                }, delayMillis);
            }
            // A final success also clears a failure notification left from an earlier run.
            mNotificationMgr.cancel(CommonConstants.NOTIFICATION_ID_SYNC_FAILURE);
        }
    }
}
