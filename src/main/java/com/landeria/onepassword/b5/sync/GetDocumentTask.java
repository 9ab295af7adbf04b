/*
 * Downloads one B5 document in the background, decrypts it to a file and checks the result against
 * the document's integrity hash, reporting each stage to a listener. doInBackground reuses the
 * account's cached sync session or authenticates a new one, runs GetFile, hands its stream to
 * B5CryptoUtils and verifies the returned digest, closing the connection in a finally block. Any
 * exception becomes mErrorMsg, and onPostExecute, on the main thread, chooses the success or error
 * callback by whether that message is empty. Progress goes out as a title and a timestamped
 * message through publishProgress to the listener.
 */
package com.landeria.onepassword.b5.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.sync.command.GetFile;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.item.DocumentB5;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;

import org.jose4j.base64url.Base64Url;

public class GetDocumentTask extends AsyncTask<Void, String, Void>
                             implements TaskProgressMonitorIface
{
    /**
     * A title sent through updateProgress is kept only if it starts with this prefix, and the
     * prefix is removed before publishing.
     */
    public static String MESSAGE_TOKEN = "_%MESSAGE_TOKEN%_";

    DocumentB5 mDocumentB5;
    Context mContext;
    String mErrorMsg;
    private GetDocumentActionIface mActionListener;
    private boolean mIsPaused;

    public GetDocumentTask(GetDocumentActionIface listener, DocumentB5 documentB5)
    {
        mDocumentB5 = documentB5;
        mActionListener = listener;
        mContext = listener.getContext();
    }

    /**
     * Compares the digest produced while decrypting with the Base64url-decoded integrity hash, and
     * throws on mismatch so doInBackground records a failure.
     */
    private void verifyDigest(byte[] digest) throws AppInternalError
    {
        if(!Arrays.equals(digest, Base64Url.decode(mDocumentB5.getIntegrityHash())))
        {
            throw new AppInternalError("Cannot verify encrypted data got:" + Base64Url.encode(digest) + " expected:" + mDocumentB5.getIntegrityHash());
        }

        updateProgress(null, "Verified encrypted data.");
        LogUtils.logB5DocMsg("Digest verified OK.");
    }

    @Override
    public void cancelTask(String acctUuid)
    {
        LogUtils.logB5Msg("GetDocumentTask: Cancelling task for acct:" + acctUuid);
        mActionListener.onCancelB5Sync(acctUuid);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            // Sessions are looked up by the parent account id, so an existing session skips
            // authentication entirely.
            B5Session session = B5SessionCollection.getSyncSession(mDocumentB5.getVaultB5().getParent().mId);
            if(session == null)
            {
                session = new B5Session();
                // The new session is passed in to be filled by authentication before GetFile uses
                // it.
                B5Utils.processAuth(mContext, this, mDocumentB5.getVaultB5().getParent(), session);
            }
            else
            {
                updateProgress(null, "Reusing session:" + session.getSessionId() + " (acct:" + session.getAccountUuid() + ", user:" + session.getUserUuid() + ")");
            }

            // Checked after authentication so a cancellation during login stops the task before
            // any download starts.
            if (isCancelled())
                return null;

            // The token form makes updateProgress publish the plain string as title, e.g.
            // "_%MESSAGE_TOKEN%_X" becomes "X", alongside the timestamped "X" as message.
            updateProgress(MESSAGE_TOKEN + mContext.getString(R.string.ProcessingDocumentMsg), mContext.getString(R.string.ProcessingDocumentMsg));

            long startTime = System.currentTimeMillis();

            GetFile cmd = new GetFile(mContext, mDocumentB5, session);
            cmd.execute(this);
            // Nested try so closeConnection runs whether decryption, verification or the command's
            // error path throws.
            try
            {
            if (!cmd.hasError())
            {
                InputStream encryptedDocumentIs = cmd.getEncryptedDocumentIs();
                byte[] key = mDocumentB5.getEncryptionKey().getKey().getEncoded();
                byte[] ivec = mDocumentB5.getIvec();
                File encrFile = mDocumentB5.getPathEncryptedDocumentFile(mContext);
                File decrFile = mDocumentB5.getPathDecryptedDocumentFile(mContext);
                // Decryption writes both the encrypted and decrypted files using the stored sizes,
                // and success is reported only after the digest matches.
                verifyDigest(B5CryptoUtils.encrIstreamToDecrFile(encryptedDocumentIs, key, ivec, encrFile, decrFile, mDocumentB5.getDecryptedSize(), mDocumentB5.getEncryptedSize()));

                updateProgress(null, "Saved decrypted file. Closed connection");
                LogUtils.logB5DocMsg("Stream size:" + mDocumentB5.getEncryptedSize() + ". Decrypted and saved for :" + (System.currentTimeMillis() - startTime) + " ms.");
            }
            else
            {
                // Whatever throwError raises reaches the outer catch and is recorded as the error
                // message.
                cmd.throwError();
            }

            }
            finally
            {
                cmd.closeConnection();
            }
        }
        catch (Exception e)
        {
            // Exceptions are not rethrown, so the task finishes normally and failure is signalled
            // only through this message.
            mErrorMsg = Utils.getExceptionMsg(e);
            updateProgress(null, "unable to got document for an account " + mDocumentB5.getVaultB5().getParent().mUuid + ":" + mErrorMsg);
        }

        return null;
    }

    @Override
    public boolean isPaused()
    {
        return mIsPaused;
    }

    @Override
    public boolean isTaskCancelled()
    {
        return isCancelled();
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Runs after doInBackground; AsyncTask does not call this for a cancelled task, so neither
        // callback fires then.
        if (TextUtils.isEmpty(mErrorMsg))
            mActionListener.onGotFileSuccess();
        else
            mActionListener.onGotFileError(mErrorMsg);
    }

    @Override
    protected void onPreExecute()
    {
        DateFormat df = Utils.mDateFormatHHMMSS_DR;
        String currentDate = df.format(System.currentTimeMillis());

        // The listener gets the formatted time followed by the document id and the item uuid.
        mActionListener.onStartGettingFile(currentDate + "Getting file:" + mDocumentB5.getDocumentId() + " for doc:" + mDocumentB5.mUuId + "...");
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        // values holds the title and message published by updateProgress, in that order.
        mActionListener.updateProgress(values);
    }

    @Override
    public void putTaskToSleep()
    {
        B5Utils.putTaskToSleep(this);
    }

    @Override
    public void setPaused(boolean paused)
    {
        mIsPaused = paused;
    }

    @Override
    public void updateProgress(String msg)
    {
        // Publishes the message with no title.
        updateProgress(null, msg);
    }

    @Override
    public void updateProgress(String msgToken, String msg)
    {
        // Logs the raw token before it is checked or stripped.
        LogUtils.logB5Msg(msgToken);

        // A null or empty token is published unchanged.
        if(!TextUtils.isEmpty(msgToken))
        {
            if(!msgToken.startsWith(MESSAGE_TOKEN))
                msgToken = null;
            else
                msgToken = msgToken.replaceFirst(MESSAGE_TOKEN, "");
        }

        // A non-empty message gets the current time prepended, e.g. "Verified encrypted data." is
        // published after an HHMMSS-style timestamp; null or empty messages pass through as they
        // are.
        publishProgress(msgToken, !TextUtils.isEmpty(msg)?Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + msg: msg);
    }

    @Override
    public void updateProgress(String title, String message, String uuid)
    {
        // The title and uuid are ignored; only the message is published, without a title.
        updateProgress(null, message);
    }
}
