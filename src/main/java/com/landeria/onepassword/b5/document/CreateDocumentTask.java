/*
 * Runs as an AsyncTask that reads content from a Uri and rejects it if it is over the size limit
 * or does not fit in the free space. Otherwise it encrypts the content, using a fresh key from
 * generateA256GCMKey and a random nonce, into a pending-upload folder named by account uuid and
 * document uuid. It then saves a document item whose secure content carries the key, nonce, sizes
 * and integrity hash. mDocumentUuid is set partway through doInBackground and cleared on any
 * failure, and onPostExecute uses it to choose between the success and error callbacks. Encryption
 * progress goes through updateProgress and publishProgress to the listener on the UI thread.
 */
package com.landeria.onepassword.b5.document;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.b5.utils.ProcessProgressIface;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.DocumentB5;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.json.JSONArray;
import org.json.JSONObject;

//Performs encryption and adding new document item
public class CreateDocumentTask extends AsyncTask<Void, String, String> {
    private CreateDocumentActionIface mActionListener;
    private Uri mUri;
    private Context mContext;
    /**
     * Non-empty after doInBackground only when the item was saved, because every failure path
     * resets it to null; onPostExecute relies on this.
     */
    private String mDocumentUuid = null;

    public CreateDocumentTask(CreateDocumentActionIface actionListener, Uri uri) {
        super();
        mActionListener = actionListener;
        mContext = actionListener.getContext();
        mUri = uri;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        mActionListener.onStartCreatingDocument("Start Creating " + B5Utils.getAppNameFromUri(mUri) + " document...");
    }

    @Override
    protected String doInBackground(Void... paramVarArgs) {
        // Stays 1 until the item is saved, so any exception before that point makes the code after
        // the try block clear mDocumentUuid.
        int status = 1;
        // Collects timestamped log lines, and this text is what the listener receives on both
        // success and error.
        String statusMsg = null;

        InputStream iStream = null;
        try {
            iStream = mContext.getContentResolver().openInputStream(mUri);
            long availableWorkDirSpace = B5Utils.getFreeMemory(mContext.getFilesDir());
            // The size is the larger of the provider's reported size and available(), which counts
            // bytes readable without blocking and may be less than the whole file.
            long documentSize = getContentSize(iStream);

            // Both early returns leave mDocumentUuid null, so the marker string is passed to
            // onCreatingDocumentError.
            if (documentSize > CommonConstants.DOCUMENT_MAX_SIZE_ALLOWED_BYTES) {//200Mb
                return "%FAILED_FILE_TOO_BIG%";
            } else if (documentSize >= availableWorkDirSpace) {
                // A size equal to the free space is also rejected; for example, 100 MB of content
                // with exactly 100 MB free fails here.
                return "%FAILED_NOT_ENOUGH_STORAGE%";
            }

            // The name may be null or empty; the log only records RESOLVED or NULL, but the raw
            // value is still stored as both the title and fileName.
            String fileName = B5Utils.getContentName(mContext, mUri);//the name of file in the content provider
            statusMsg = getMsgWithTimestamp("File/AvailOnDisk:" + Formatter.formatFileSize(mContext, documentSize) + "/" +
                                            Formatter.formatFileSize(mContext, availableWorkDirSpace) +
                                            " name:" + (!TextUtils.isEmpty(fileName) ? "RESOLVED" : "NULL"));

            // The nonce is stored as base64url under "nonce" in documentAttributes so the saved
            // item carries what is needed to decrypt the file.
            byte[] ivector = B5CryptoUtils.generateRandomIvec();
            // Assigned before the folder is built because it names the folder and also becomes the
            // item uuid.
            mDocumentUuid = Utils.getShortUuid();
            JsonWebKey jwk = B5CryptoUtils.generateA256GCMKey();//generate encryption key

            //Create a folder for calculated file uuid key (to throw file to sync)
            File uploadFolder = new File(B5Utils.getPendingDocumentUploadDir(mContext) + File.separator +
                                                 mActionListener.getVaultB5().getParent().mUuid +
                                                 File.separator + mDocumentUuid);//acct uuid + doc uuid

            // The result of mkdirs is not used; the exists check below decides whether to go on.
            if (!uploadFolder.exists()) {
                uploadFolder.mkdirs();
            }
            if (uploadFolder.exists()) {
                statusMsg += getMsgWithTimestamp("Created directory:" + uploadFolder.getPath());
                statusMsg += getMsgWithTimestamp("MEMORY=> U:" + Formatter.formatFileSize(mContext, uploadFolder.getUsableSpace()) +
                                                 "|F:" + Formatter.formatFileSize(mContext, uploadFolder.getFreeSpace()) +
                                                 "|T:" + Formatter.formatFileSize(mContext, uploadFolder.getTotalSpace()));
            } else {
                // Clearing the uuid sends this log text to onCreatingDocumentError.
                statusMsg += getMsgWithTimestamp("Unable to create directory " + uploadFolder.getAbsolutePath());
                mDocumentUuid = null;
                return statusMsg;
            }

            // Directories created.
            statusMsg += getMsgWithTimestamp("Saving encrypted document file...");
            // Consumes the same stream that getContentSize called available() on; the progress
            // lambda runs on the background thread.
            EncryptedFileData res = B5CryptoUtils.istreamToEncrFile(iStream, jwk.getKey().getEncoded(), ivector, uploadFolder.getAbsolutePath(), percent -> {
                String progress = Utils.getStringWithParams(mContext.getString(R.string.PercentCompletedMsg), "" + percent);
                // Publishes the percent text as the log element and null as the display element,
                // so the listener receives it unstamped in the first slot.
                updateProgress(progress, null);
            });
            statusMsg += "\n" + res.getProcessMsg();

            //create document
            JSONObject jsOverview = new JSONObject();
            jsOverview.put("title", fileName);
            jsOverview.put("url", "");
            // ainfo holds the size as readable text from Formatter, so its exact form depends on
            // the device locale; the raw byte counts go into documentAttributes.
            jsOverview.put("ainfo", Formatter.formatFileSize(mContext, res.getOriginalFileSize()));//file size
            jsOverview.put("ps", 0);
            jsOverview.put("URLs", new JSONArray());
            jsOverview.put("tags", new JSONArray());

            JSONObject jsSecContents = new JSONObject();
            jsSecContents.put("sections", new JSONArray());
            jsSecContents.put("fields", new JSONArray());
            jsSecContents.put("notesPlain", "");
            JSONObject jsDocAttr = new JSONObject();
            jsDocAttr.put("encryptedSize", res.getEncryptedFileSize());
            // The full JWK, key material included, is written into the secure content, and this is
            // the only place the task keeps the key.
            jsDocAttr.put("encryptionKey", new JSONObject(jwk.toJson()));
            jsDocAttr.put("unencryptedSize", res.getOriginalFileSize());
            jsDocAttr.put("fileName", fileName);
            jsDocAttr.put("integrityHash", res.getIntegrityHash());
            jsDocAttr.put("nonce", Base64Url.encode(ivector));

            jsSecContents.put("documentAttributes", jsDocAttr);

            DocumentB5 doc = new DocumentB5();
            // the type name a document read from a vault has (its template is no local item type)
            doc.mTypeName = "_%UNDEFINED%_";
            doc.mSecureContent = jsSecContents.toString();
            doc.mOpenContents = jsOverview.toString();
            doc.mUuId = mDocumentUuid;
            doc.setB5Vault(mActionListener.getVaultB5());
            // The template is looked up by the DOCUMENT template uuid, while mTypeName keeps the
            // undefined marker.
            doc.setTemplate(AccountsCollection.getTemplate(Enumerations.TemplateTypesEnum.DOCUMENT.getUuid()));
            // Saving is the last step, so status becomes 0 only after it returns without an
            // exception.
            mActionListener.getRecordMgrB5().saveItem(doc);

            statusMsg += getMsgWithTimestamp("Saved document uuId:" + mDocumentUuid);
            status = 0;
        } catch (Exception e) {
            // Only the exception name is appended to the log text.
            statusMsg += getMsgWithTimestamp("Cannot upload file:" + Utils.getExceptionName(e));
        } finally {
            // The finally block also runs on the early returns above, so the stream is closed on
            // every path.
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (status != 0) {
            mDocumentUuid = null;
        }

        return statusMsg;
    }

    @Override
    protected void onPostExecute(String status){
        // Chooses the callback by mDocumentUuid, not by the returned text, because both outcomes
        // return log text.
        if (!TextUtils.isEmpty(mDocumentUuid)) {
            mActionListener.onCreatingDocumentSuccess(mDocumentUuid, status);
        } else {
            mActionListener.onCreatingDocumentError(status);
        }
    }

    public void updateProgress(String msg) {
        updateProgress(null, msg);
    }

    public void updateProgress(String logMsg, String msg) {
        LogUtils.logB5Msg(logMsg);
        // Logs logMsg and publishes both texts; msg gets an HH:MM:SS timestamp prefix only when it
        // is non-empty.
        publishProgress(logMsg, !TextUtils.isEmpty(msg) ? Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + msg : msg);
    }

    public void updateProgress(String logMsg, String msg, String testMsg) {
        updateProgress(null, msg);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread and forwards the whole progress array unchanged.
        mActionListener.updateProgress(progress);
    }

    private String getMsgWithTimestamp(String msg) {
        // The leading newline puts each appended entry on its own line in the accumulated log.
        return "\n" + Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + msg;
    }

    private long getContentSize(InputStream iStream) throws IOException {
        long size = iStream.available();
        // For example, if available() reports 65536 and the provider reports 10485760 bytes, the
        // result is 10485760.
        try (Cursor cursor = mContext.getContentResolver().query(mUri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // A null cursor, an empty result or a null SIZE column keeps the available() value.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                size = Math.max(size, cursor.getLong(0));
            }
        } catch (RuntimeException ignored) {
            // the provider reports no size; keep the stream estimate
        }
        return size;
    }
}
