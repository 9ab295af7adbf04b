/*
 * An invisible activity with a zero-size window that opens the system file chooser and imports the
 * chosen file into a vault. The import runs in a CreateDocumentTask, which calls back through the
 * CreateDocumentActionIface methods to report start, progress, error and success. Progress text
 * goes to a non-cancelable dialog, and diagnostic lines gather in mDRMsgs until completion writes
 * them to the app log. After a successful import the new item opens in ItemActivity and this
 * activity finishes. While the app is locked, both the import and the redirect are held in fields
 * and resumed from onResume.
 */
package com.landeria.onepassword.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.document.CreateDocumentActionIface;
import com.landeria.onepassword.b5.document.CreateDocumentTask;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

public class DocumentUploadActivity extends AbstractActivity implements CreateDocumentActionIface {

    /**
     * Lets onActivityResult tell the chooser's result apart from other results.
     */
    private final int CHOOSE_FILE_REQUESTCODE   = 7;
    private VaultB5 mVault;

    /**
     * Diagnostic text gathered during one import; showCompletionMsgInDialog saves it to the app
     * log and empties it.
     */
    private StringBuffer    mDRMsgs = new StringBuffer();
    private ProgressDialog  mProgressDialog;
    /**
     * A non-empty value makes onResume redirect to the new item instead of starting an import.
     */
    String mDocumentUuid = null; //uuid of successfully created document
    /**
     * Holds the picked file while creation waits for an app lock to clear; starting creation
     * resets it to null.
     */
    Intent mDataIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set window size and position to not visible
        Window window = getWindow();
        // Shrinks the window to nothing so only the chooser and dialogs are seen.
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.height = 0;
        windowParams.width = 0;
        window.setAttributes(windowParams);

        doOnCreate();
    }

    @Override
    public void onStartCreatingDocument(String msg) {
        // Not cancelable, so the user cannot dismiss it mid-import; finish() and the completion
        // runnable are what close it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.LoadingWaitMsg));
        mProgressDialog.setTitle(R.string.GetDocumentMsg);
        mProgressDialog.show();
        addDrMsgWithTimestamp(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //continue a redirection or a document creation postponed while the app was locked
        if (!TextUtils.isEmpty(mDocumentUuid)) {
            LogUtils.logB5DocMsg("onResume() redirecting....");
            redirectToItemDetailAndFinish();
        } else if (mDataIntent != null && !LockMgr.isAppLockRequested()) {
            // The field is cleared right after the task starts so a later resume cannot start a
            // second import of the same file.
            new CreateDocumentTask(this, mDataIntent.getData()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            mDataIntent = null;
        }
    }

    @Override
    public void onCreatingDocumentError(String error) {
        mDRMsgs.append(error);
        Dialog dialog;
        // Error tokens are matched exactly; any other string falls through to the generic
        // file-error dialog.
        if (error.equals("%FAILED_FILE_TOO_BIG%")) {
            dialog = ActivityHelper.getErrorDialog(this,
                    R.string.CannotCreateDocumentHeader,
                    R.string.CannotCreateDocumentTooBigMsg, null,
                    false, true);
        } else if (error.equals("%FAILED_NOT_ENOUGH_STORAGE%")) {
            dialog = ActivityHelper.getErrorDialog(this,
                    R.string.CannotCreateDocumentHeader,
                    R.string.CannotOpenDocumentNoDiskSpaceMsg, null,
                    false, true);
        } else {
            dialog = ActivityHelper.getErrorDialog(this,
                    R.string.CannotCreateDocumentHeader,
                    R.string.CreatingDocumentFileErrorMsg, null,
                    true, true);
        }

        dialog.show();
    }

    @Override
    public void onCreatingDocumentSuccess(String newDocumentUuid, String msg) {
        mDRMsgs.append(msg);

        // Stored before the delayed completion step so that either that step or a later onResume
        // can perform the redirect.
        mDocumentUuid = newDocumentUuid;
        mDataIntent = null; //make sure not used

        // The progress dialog shows the done text for 1000 ms before the redirect is attempted.
        showCompletionMsgInDialog(getString(R.string.DoneMsg), 1000);
    }

    @Override
    public void updateProgress(String... params) {
        // Needs at least two entries: index 0 replaces the dialog text and index 1 is appended to
        // the log. For example, ("Encrypting", "") updates only the dialog, while a single-element
        // call is ignored.
        if (params != null && params.length > 1) {
            if (!TextUtils.isEmpty(params[0]) && mProgressDialog != null) {
                mProgressDialog.setMessage(params[0]);
            }
            if (!TextUtils.isEmpty(params[1])) {
                addDrMsg(params[1]);
            }
        }
    }

    @Override
    public VaultB5 getVaultB5() {
        return mVault;
    }

    @Override
    public Context getContext() {
        return this;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //close the activity if its vault no longer exists
        if (mVault != null && AccountsCollection.getVaultB5(mVault.mUuid) == null) {
            finish();
            return;
        }

        if (requestCode == CHOOSE_FILE_REQUESTCODE) {
            // A cancelled chooser or an empty result ends the activity without importing.
            if (resultCode != RESULT_OK || data == null) {
                finish();
            } else {
                // With lock-on-exit enabled, leaving the app for the chooser may lock it, so the
                // import waits for onResume to find no lock request pending.
                if (!MyPreferencesMgr.lockOnExit(this)) {
                    new CreateDocumentTask(this, data.getData()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    //postpone document operation till activity resumes
                    mDataIntent = data;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void doOnCreate() {
        // The launching intent must carry extras; VAULT_UUID may resolve to no vault.
        String vaultUuid = getIntent().getExtras().getString("VAULT_UUID");
        mVault = AccountsCollection.getVaultB5(vaultUuid); //it can be null
        // Any MIME type may be picked; CATEGORY_OPENABLE limits results to content that can be
        // opened as a stream.
        showFilePicker("*/*");
    }

    //**** CREATE DOCUMENT BLOCK ****

    private void showFilePicker(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.OpenFileLbl)), CHOOSE_FILE_REQUESTCODE);
        } catch (ActivityNotFoundException ex) {
            ActivityHelper.showToastLong(this, R.string.NoFileChooserAvailable);
            finish();
        }
    }


    @Override
    public void finish() {
        // Dismisses the progress dialog before the window goes away so it does not outlive the
        // activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.finish();
    }


    private void addDrMsg(String msg) {
        mDRMsgs.append("\n" + msg);
    }

    private void addDrMsgWithTimestamp(String msg) {
        Utils.addDrMsgWithTimestamp(msg, mDRMsgs);
    }

    private void showCompletionMsgInDialog(final String msg, int delay) {
        addDrMsgWithTimestamp(msg);

        // The log is written once and the buffer is then cleared, so the next import starts with
        // empty text.
        Utils.saveAppLogToFile(this, mDRMsgs.toString());
        mDRMsgs.setLength(0);

        // If no dialog is showing, no redirect is scheduled here; onResume still redirects when
        // mDocumentUuid is set.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(msg);
            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    final boolean appLockDisplayed = LockMgr.isAnyLockScreenDisplayed();
                    LogUtils.logB5DocMsg("showCompletion() msg:" + (!TextUtils.isEmpty(msg) ? msg : "NULL") +
                            " appLocked:" + appLockDisplayed +
                            " docUuid:" + (!TextUtils.isEmpty(mDocumentUuid) ? mDocumentUuid : "NULL"));
                    // A lock screen on top postpones the redirect until onResume, which checks
                    // mDocumentUuid again.
                    if (!TextUtils.isEmpty(mDocumentUuid) && !appLockDisplayed) {
                        redirectToItemDetailAndFinish();
                    } else {
                        LogUtils.logB5DocMsg("skip redirection till activity resumed");
                    }
                }
            }, delay);
        }

        //make sure some resources are released after the task is done.
        System.gc();
    }

    private void redirectToItemDetailAndFinish() {
        LogUtils.logB5DocMsg("redirectingToItemDetail=> docUuid:" + mDocumentUuid);

        // Reads mVault.mUuid, so a non-null vault from doOnCreate is required here.
        Intent showItemActivity = new Intent(this, ItemActivity.class)
                .putExtra("SHOW_ITEM_REQUEST", Enumerations.LaunchTypeEnum.VIEW)
                .putExtra("SELECTED_ITEM_UUID", mDocumentUuid)
                .putExtra("VAULT_UUID", mVault.mUuid)
                .putExtra("_%NEW_DOCUMENT_CREATED_TOKEN%_", "_%NEW_DOCUMENT_CREATED_TOKEN%_");

        startActivity(showItemActivity);
        // Account sync is started after the item screen is launched, and this activity then
        // closes.
        ActivityHelper.launchSyncAllB5Accounts(this);
        finish();
    }
}
