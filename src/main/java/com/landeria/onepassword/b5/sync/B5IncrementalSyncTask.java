/*
 * Runs one sync pass over the known accounts on its own thread, one account at a time. For each
 * account with a derived key, it first tries the V1-to-V2 migration. Then, unless a single account
 * uuid was requested and this account isn't it, it starts a B5SyncAccountTask with itself as
 * listener and polls until that task calls back through onFinishB5Sync or onCancelB5Sync. Those
 * callbacks collect each result in syncResults and clear the shared mIsPaused flag, while the
 * other interface calls go straight to the outer listener. After the loop, the collected results
 * are folded into one SyncResult for the outer listener, and a pending file upload may be started.
 */
package com.landeria.onepassword.b5.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.document.AccountsForFileUploadCollection;
import com.landeria.onepassword.b5.document.UploadFileCoordinator;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.util.ArrayList;
import java.util.List;

public class B5IncrementalSyncTask extends Thread implements SyncActionB5Iface {
    /**
     * Outer listener that gets the merged result, plus every progress, cancel, password and
     * context call forwarded from here.
     */
    private SyncActionB5Iface mActionListener;
    /**
     * Empty or null means every account is synced; otherwise only the account with this uuid is,
     * though migration is still tried for every derived-key account.
     */
    private String mAccountUuid;
    /**
     * Filled by onFinishB5Sync with one entry per finished account task, and read only after the
     * account loop ends.
     */
    private List<SyncResult> syncResults = new ArrayList<>();
    /**
     * Makes onStartB5Sync reach the outer listener once per pass, however many account tasks
     * report a start.
     */
    private boolean mLaunchSyncNotified = false;
    /**
     * Volatile because it is set here and cleared by the account task's callbacks, which need not
     * run on this thread; the polling loop must see the change.
     */
    private volatile boolean mIsPaused;

    public B5IncrementalSyncTask(final SyncActionB5Iface actionListener, final String accountUuid) {
        mActionListener = actionListener;
        mAccountUuid = accountUuid;
    }

    @Override
    public void run() {
        LogUtils.logB5Msg("B5IncrementalSyncTask: setSyncInProgress=>TRUE");
        OnePassApp.setSyncInProgress(true);
        // Iterates a copy so changes to the shared account list during the pass don't disturb the
        // loop; each entry is then looked up again by uuid and skipped if it has been removed
        // meanwhile.
        List<Account> accounts = new ArrayList<>(AccountsCollection.getAccounts());
        LogUtils.logB5Msg(getClass().getSimpleName() + ": syncing " + Integer.toString(accounts.size()) + " accounts...");

        B5SyncAccountTask syncAccountTask;
        for (final Account acct : accounts) {
            final Account account = AccountsCollection.getAccount(acct.mUuid);
            if (account == null) {
                continue;
            }

            if (account.isUsingDerivedKey()) {
                LogUtils.logB5Msg("V1V2 migrating account " + account.mUuid + "(" + account.mId + ") ...");

                // A failed migration doesn't stop the sync of this account; the log says it will
                // be retried on the next pass.
                boolean migratedAcct = B5Utils.performInitialV1_V2Migration(getContext(), account);
                LogUtils.logB5Msg(migratedAcct ? "Migrated OK." : "Failed to migrate. Will repeat migration next sync.");

                if (!TextUtils.isEmpty(mAccountUuid) && !mAccountUuid.equals(account.mUuid)) {
                    continue;
                }

                //launch sync task & wait until it reports back
                syncAccountTask = new B5SyncAccountTask(this, account);
                LogUtils.logB5Msg("B5IncrementalSyncTask=> Syncing acct:" + account.mUserUuid + " launching sync task (" + syncAccountTask.hashCode() + ")");
                // Set before the task starts, so a callback that arrives quickly can't be
                // overwritten by this assignment, which would leave the loop below waiting
                // forever.
                this.mIsPaused = true;
                syncAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Checks every 500 ms; an interrupt is only logged and waiting goes on, so the
                // loop ends only when onFinishB5Sync or onCancelB5Sync clears the flag.
                while (mIsPaused) {
                    try {
                        sleep(500L);
                    } catch (InterruptedException e) {
                        LogUtils.logB5Msg("B5IncrementalSyncTask: Interrupted sleep");
                    }
                }

            } else {
                // Accounts without a derived key aren't synced; the credentials request goes
                // straight to the outer listener rather than into syncResults, and this branch
                // does not apply the mAccountUuid filter.
                final String errMsg = "Account " + account.mUuid + "needs credentials confirmation";
                updateB5Progress(null, errMsg);
                mActionListener.onFinishB5Sync(new SyncResult(Enumerations.SyncStatusEnum.B5_CREDENTIALS_CONFIRMATION_REQUIRED, null, "account " + account.mUuid + ": update credentials after upgrade", account));
            }
        }//for each account

        LogUtils.logB5Msg(getClass().getSimpleName() + " synced all accounts !!!");
        // The in-progress flag is cleared before the merged result is delivered to the listener.
        OnePassApp.setSyncInProgress(false);
        LogUtils.logB5Msg("B5IncrementalSyncTask: setSyncInProgress=>FALSE");

        if (!syncResults.isEmpty()) {
            LogUtils.logB5Msg(getClass().getSimpleName() + ": syncResults=>" + Integer.toString(syncResults.size()));
            // Starts as SUCCESS; each non-SUCCESS result overwrites the status and account fields,
            // so the last one wins. For example, results SUCCESS, A, SUCCESS, B give status B with
            // B's account name, uuid and server url.
            Enumerations.SyncStatusEnum status = Enumerations.SyncStatusEnum.SUCCESS;
            String finalMsg = "", debugInfo = "";
            String acctName = null, acctUuid = null;
            String acctServerUrl = null, acctNewEmail = null;
            boolean refreshListView = false;
            DownloadItemsCollection downloadCollection = null;
            for (SyncResult result : syncResults) {
                if (!TextUtils.isEmpty(result.getFinalMsg())) {
                    // Messages from all results are joined, each with a newline in front, so a
                    // non-empty total begins with a newline.
                    finalMsg += "\n" + result.getFinalMsg();
                }
                if (!TextUtils.isEmpty(result.getDebugMsg())) {
                    debugInfo += "\n" + result.getDebugMsg();
                }
                if (result.refreshListView()) {
                    refreshListView = true;
                }
                //update sync status only if a result is other than successful
                //and then message, flags and account will be set also
                if (result.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS) {
                    status = result.getSyncStatus();
                    acctName = result.getAccountName();
                    acctUuid = result.getAccountUuid();
                    acctServerUrl = result.getAccountServerUrl();
                    if (status == Enumerations.SyncStatusEnum.B5_SUCCESS_HAS_PACKAGES || status == Enumerations.SyncStatusEnum.B5_ACCT_EMAIL_CHANGED) {
                        if (status == Enumerations.SyncStatusEnum.B5_ACCT_EMAIL_CHANGED) {
                            acctNewEmail = result.getAccountNewEmail();
                        }
                    } else {
                        LogUtils.logB5Msg("B5IncrementalSyncTask: Error happened=>" + result.getSyncStatus() + " msg=" + result.getFinalMsg() + " account uuid=" + acctUuid);
                    }
                    // Results that aren't SUCCESS add messages and the refresh flag but no
                    // downloaded items.
                    continue;
                }
                //Accumulate download collection
                DownloadItemsCollection collection = result.getDownloadItemsCollection();
                if (collection != null) {
                    if (downloadCollection == null) {
                        // The first collection found becomes the accumulator itself, so later
                        // items and tombstones are appended into that result's own lists, and only
                        // its vault is kept.
                        downloadCollection = collection;
                    } else {
                        for (ItemB5 itemB5 : collection.getItems()) {
                            downloadCollection.addItem(itemB5);
                        }
                        for (String itemUuid : collection.getTombstonedItemUuids()) {
                            downloadCollection.addTombstonedItemUuid(itemUuid);
                        }
                    }
                }
            }//For each sync result

            final SyncResult syncResult = new SyncResult(status, finalMsg, debugInfo).setAccountUuid(acctUuid)
                    .setAccountName(acctName)
                    .setAccountNewEmail(acctNewEmail)
                    .setAccountServerUrl(acctServerUrl);
            if (refreshListView) {
                syncResult.setRefreshListView();
            }
            if (downloadCollection != null) {
                syncResult.setDownloadItemsCollection(downloadCollection);
                LogUtils.logNotifierMsg("Sending downloaded item collection to listener...");
            }
            LogUtils.logB5Msg(getClass().getSimpleName() + ": mBackupActionListener.onFinishB5Sync");
            mActionListener.onFinishB5Sync(syncResult);
        }//If sync results are not empty
        // Documents the sync found waiting for upload: their files go up, then the accounts sync again.
        if (AccountsForFileUploadCollection.hasAcctsForUpload() && !UploadFileCoordinator.isFileUploadInProgress()) {
            new UploadFileCoordinator(getContext(), DbAdapter.getDbAdapter(getContext()).getRecordMgrB5(),
                    new Handler(Looper.getMainLooper())).start();
        }
        LogUtils.logB5Msg(getClass().getSimpleName() + ": done with sync, setSyncInProgress=>false");
    }//run


    //===================================================SyncActionB5Iface iface impl
    @Override
    public void onStartB5Sync() {
        if (!mLaunchSyncNotified) {
            mActionListener.onStartB5Sync();
            mLaunchSyncNotified = true;
        }
    }

    @Override
    public String getMasterPwd() {
        return mActionListener.getMasterPwd();
    }

    @Override
    public void refreshB5ResultSet() {
        mActionListener.refreshB5ResultSet();
    }

    @Override
    public void onFinishB5Sync(final SyncResult result) {
        // Adding the result before clearing the volatile flag makes the new entry visible to run
        // once its wait ends.
        syncResults.add(result);
        mIsPaused = false;
        final String msg = this.getClass().getSimpleName() + " onFinishB5Sync ";
        LogUtils.logB5Msg(msg + (result != null ? "acct:" + result.getAccountUuid() + " Result =>" + result.getSyncStatus() : "Sync result => NULL"));
    }

    @Override
    public void updateB5Progress(final String... messages) {
        mActionListener.updateB5Progress(messages);
    }

    @Override
    public Context getContext() {
        return mActionListener.getContext();
    }

    @Override
    public void onCancelB5Sync(final String accountUuid) {
        LogUtils.logB5Msg(getClass().getSimpleName() + ": cancelling sync for account: " + accountUuid);
        updateB5Progress("Cancelled sync for account:" + accountUuid);
        mActionListener.onCancelB5Sync(accountUuid);
        // A cancelled account adds nothing to syncResults; clearing the flag last lets run move on
        // to the next account.
        mIsPaused = false;
    }
    //===================================================SyncActionB5Iface iface impl
}
