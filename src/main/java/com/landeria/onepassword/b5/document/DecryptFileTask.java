/*
 * Decrypts a document file that is already on disk into its decrypted path on a background thread,
 * reporting percent progress and the outcome to a GetDocumentActionIface. The constructor picks
 * the encrypted source: the upload directory path for a pending upload, which may be null, and the
 * regular encrypted document path otherwise. doInBackground returns null on success or when there
 * is no source file, and an error text when an AppInternalError is thrown. onPostExecute maps an
 * empty result to onGotFileSuccess and any other result to onGotFileError.
 */
package com.landeria.onepassword.b5.document;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;

public class DecryptFileTask extends AsyncTask<Void, String, String> {
    private GetDocumentActionIface mActionListener;
    private FileAttributes mFileAttributes;
    private GenericItemBase mItem;
    private File mEncryptedFile;

    public DecryptFileTask(GetDocumentActionIface actionListener, FileAttributes fileAttributes, GenericItemBase item) {
        super();
        mFileAttributes = fileAttributes;
        mItem = item;
        mActionListener = actionListener;

        // Pending uploads are read from their upload location instead of the regular encrypted
        // document path; a null path leaves mEncryptedFile null.
        if (fileAttributes.isPendingUpload()) {
            String pathOfDir = fileAttributes.getUploadDocumentDirPath(mActionListener.getContext(), mItem);
            mEncryptedFile = pathOfDir != null ? new File(pathOfDir) : null;
        } else {
            mEncryptedFile = new File(fileAttributes.getEncryptedDocumentPath(mActionListener.getContext(), mItem));
        }
    }

    @Override
    protected void onPreExecute() {
        // Passes a null message, unlike GetDocumentTask, which passes a timestamped description.
        mActionListener.onStartGettingFile(null);
    }

    @Override
    protected String doInBackground(Void... paramVarArgs) {

        try {
            // A null or missing source skips decryption and still ends in the success callback,
            // because null is returned.
            if (mEncryptedFile != null && mEncryptedFile.exists()) {
                // The key bytes, nonce and expected decrypted size all come from FileAttributes;
                // the output goes to the decrypted document path for this item.
                B5CryptoUtils.encrFileToDecrFile(mFileAttributes.getEncryptionKey().getKey().getEncoded(),
                        mFileAttributes.getNonce(),
                        mEncryptedFile.getAbsolutePath(),
                        mFileAttributes.getDecryptedDocumentPath(mActionListener.getContext(), mItem),
                        mFileAttributes.getDecryptedSize(),
                        percent -> {
                            String progress = Utils.getStringWithParams(mActionListener.getContext().getString(R.string.PercentCompletedMsg), "" + percent);
                            // The same text is passed as both the log text and the display text,
                            // so it is logged and also shown with a timestamp.
                            updateProgress(progress, progress);
                        });
            }
        } catch (AppInternalError e) {
            // Only AppInternalError is turned into an error result here.
            return "DecryptFileTask: unable to decrypt file " + mEncryptedFile.getAbsolutePath() + " :" + Utils.getExceptionName(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Both null and an empty string count as success.
        if (TextUtils.isEmpty(result)) {
            mActionListener.onGotFileSuccess();
        } else {
            mActionListener.onGotFileError(result);
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        mActionListener.updateProgress(progress);
    }

    public void updateProgress(String msg) {
        updateProgress(null, msg);
    }

    public void updateProgress(String logMsg, String msg) {
        LogUtils.logB5Msg(logMsg);
        // Uses the same format as the other tasks: the log text unchanged and the display text
        // prefixed with a timestamp when it is non-empty.
        publishProgress(logMsg, !TextUtils.isEmpty(msg) ? Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + msg : msg);
    }

    public void updateProgress(String logMsg, String msg, String testMsg) {
        updateProgress(null, msg);
    }

}
