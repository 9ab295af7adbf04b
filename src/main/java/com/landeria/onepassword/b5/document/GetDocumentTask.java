/*
 * Downloads a document's encrypted content for an item, decrypts it to disk, checks its integrity
 * hash and records item usage, all inside a background AsyncTask. It first reuses the cached sync
 * session for the item's account or authenticates a new one, then runs GetFile with itself as the
 * TaskProgressMonitorIface. Through that interface the command can report progress, check pause
 * and cancel state, and ask for cancellation. A digest that differs from the stored hash throws an
 * AppInternalError, and any exception is reduced to its name in mErrorMsg, which onPostExecute
 * uses to pick the success or error callback.
 */
package com.landeria.onepassword.b5.document;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.GetFile;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.Arrays;

import org.jose4j.base64url.Base64Url;

public class GetDocumentTask extends AsyncTask<Void, String, Void> implements TaskProgressMonitorIface {
    private GetDocumentActionIface mActionListener;
    private Context mContext;
    private String mErrorMsg;
    private GenericItemBase mItem;
    private FileAttributes mFileAttributes;
    /**
     * Only stored by setPaused and returned by isPaused; this class does not read it itself.
     */
    private boolean mIsPaused;

    public GetDocumentTask(GetDocumentActionIface actionListener, GenericItemBase item, FileAttributes fileAttributes) {
        super();
        mItem = item;
        mFileAttributes = fileAttributes;
        mActionListener = actionListener;
        mContext = mActionListener.getContext();
    }

    @Override
    protected void onPreExecute() {
        // Builds the start message with its own timestamp, because onStartGettingFile does not go
        // through updateProgress.
        mActionListener.onStartGettingFile(Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + "Getting file:" + mFileAttributes.optString("documentId")
                                           + " for item:" + mItem.mUuId + "...");
    }

    @Override
    protected Void doInBackground(Void... paramVarArgs) {
        try {
            //Check if valid session
            B5Session session = B5SessionCollection.getSyncSession(mItem.getVaultB5().getParent().mId);

            if (session == null) {
                session = new B5Session();
                // A new, empty session is handed to processAuth along with this task as its
                // progress monitor.
                B5Utils.processAuth(mContext, this, mItem.getVaultB5().getParent(), session);
            } else {
                updateProgress(null, "Reusing session:" + session.getSessionId() + " (acct:" +session.getAccountUuid() + ", user:" + session.getUserUuid() + ")");
            }
            if (isCancelled()) {//we could cancelTask after auth
                return null;
            }

            {//get file
                String progress = mContext.getString(R.string.ProcessingDocumentMsg);
                updateProgress(progress, progress);

                // Start time for the elapsed milliseconds logged after decryption.
                long t = System.currentTimeMillis();
                GetFile getFileCmd = new GetFile(mContext, mItem, mFileAttributes, session);
                // Passes this task as the monitor, so the command's progress, pause and cancel
                // checks route through the methods below.
                getFileCmd.execute(this);

                //Start checking
                try {
                // The stream is decrypted only when the command reports no error; otherwise
                // throwError is called, and the outer catch records whatever it throws.
                if (!getFileCmd.hasError()) {
                    // Receives both the encrypted and decrypted paths and both sizes, and returns
                    // the digest that verifyDigest compares with the stored hash.
                    byte[] digest = B5CryptoUtils.encrIstreamToDecrFile(getFileCmd.getEncryptedDocumentIs(),
                            mFileAttributes.getEncryptionKey().getKey().getEncoded(),
                            mFileAttributes.getNonce(),
                            mFileAttributes.getEncryptedDocumentPath(mContext, mItem),
                            mFileAttributes.getDecryptedDocumentPath(mContext, mItem),
                            mFileAttributes.getDecryptedSize(),
                            mFileAttributes.getEncryptedSize(),
                            percent -> {
                                String progressMsg = Utils.getStringWithParams(mActionListener.getContext().getString(R.string.PercentCompletedMsg), "" + percent);
                                updateProgress(progressMsg, progressMsg);
                            });
                    verifyDigest(digest);
                    updateProgress(null, "Saved decrypted file. Closed connection");
                    LogUtils.logB5DocMsg("Stream size:" + mFileAttributes.getEncryptedSize() + ". Decrypted and saved for :" + (System.currentTimeMillis() - t) + " ms.");
                } else {
                    getFileCmd.throwError();
                }
                } finally {
                    // Closes the connection whether decryption succeeded, threw, or failed the
                    // digest check.
                    getFileCmd.closeConnection();
                }

                // A failure to save usage is only reported as progress and does not set mErrorMsg,
                // so the document still counts as fetched.
                try {
                    //Update time last used
                    DbAdapter dbAdapter = DbAdapter.getDbAdapter(mContext);
                    dbAdapter.getRecordMgrB5().saveItemUsage(mItem);
                    updateProgress("Saved item usage for the document " + mItem.mUuId + " (" + mItem.id + ")");
                } catch (AppInternalError iE) {
                    updateProgress("INTERNAL ERROR: failed to save item usage for the document " + mItem.mUuId + " (" + mItem.id + ")");
                }
            }
        } catch (Exception e) {
            // Only the exception name is kept, and it is what the error callback receives.
            mErrorMsg = Utils.getExceptionName(e);
            updateProgress(null, "unable to get document for an account " + mItem.getVaultB5().getParent().mUuid + ":" + mErrorMsg);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // mErrorMsg is set only in the catch block, so an empty value means every step before it
        // completed without throwing.
        if (TextUtils.isEmpty(mErrorMsg)) {
            mActionListener.onGotFileSuccess();
        } else {
            mActionListener.onGotFileError(mErrorMsg);
        }
    }

    /***
     * TaskProgressMonitorIface
     */

    @Override
    public void updateProgress(String msg) {
        updateProgress(null, msg);
    }

    @Override
    public void updateProgress(String logMsg, String msg) {
        LogUtils.logB5Msg(logMsg);
        // The log text is logged unchanged; the display text gets a timestamp prefix only when it
        // is non-empty.
        publishProgress(logMsg, !TextUtils.isEmpty(msg) ? Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + msg : msg);
    }

    @Override
    public void updateProgress(String logMsg, String msg, String testMsg) {
        updateProgress(null, msg);
    }

    @Override
    public void setPaused(boolean isPaused) {
        mIsPaused = isPaused;
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public boolean isTaskCancelled() {
        return isCancelled();
    }

    @Override
    public void putTaskToSleep() {
        // Delegates the sleep to B5Utils with this task as the argument.
        B5Utils.putTaskToSleep(this);
    }

    @Override
    public void cancelTask(String acctUuid) { //called by TASK, this is callback from the task for onCancelSync method
        LogUtils.logB5Msg("GetDocumentTask: Cancelling task for acct:" + acctUuid);
        // Forwards the account uuid so the listener can react to the cancelled sync.
        mActionListener.onCancelB5Sync(acctUuid);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread and forwards the progress array to the listener.
        mActionListener.updateProgress(progress);
    }

    private void verifyDigest(byte[] computedHash) throws AppInternalError {
        //Check hash
        if (!Arrays.equals(computedHash, Base64Url.decode(mFileAttributes.getIntegrityHash()))) {
            // The message carries both hashes in base64url; the outer catch in doInBackground
            // turns this into the error callback.
            throw new AppInternalError("Cannot verify encrypted data got:" + Base64Url.encode(computedHash) + " expected:" + mFileAttributes.getIntegrityHash());
        }
        updateProgress(null, "Verified encrypted data.");
        LogUtils.logB5DocMsg("Digest verified OK.");
    }
}
