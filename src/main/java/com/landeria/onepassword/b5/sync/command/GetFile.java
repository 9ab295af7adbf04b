/*
 * Downloads an item's encrypted file as a raw stream instead of a JSON response. The constructor
 * picks file API version 2 or 1 from the file attributes and appends the matching identifier path.
 * execute overrides the usual flow: it opens an HTTP connection signed with the session id and a
 * MAC, and on HTTP 200 leaves the response stream open in mInputStream. The caller reads that
 * stream through getEncryptedDocumentIs and must then call closeConnection to release both the
 * stream and the connection.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetFile extends B5Command {

    InputStream mInputStream = null;
    HttpURLConnection mConnection = null;

    public GetFile(Context context, GenericItemBase item, FileAttributes fileAttrs, B5Session session) {
        // The server comes from the item's vault parent, and the API version is chosen before the
        // URL path is built.
        super(context, item.getVaultB5().getParent().mServer, session, fileAttrs.usesFilesApi2() ? 2 : 1);
        mCommandName = "FILE";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;
        try {
            if (!fileAttrs.isValid()) {
                throw new AppInternalError("Item " + item.mUuId + " does not have valid file attributes");
            }
            // Example: for API 2 the URL gains vaultUuid/itemUuid/documentId, while API 1 appends
            // only documentId after the file path.
            mRequestUrl = mRequestUrl + (fileAttrs.usesFilesApi2() ? item.getVaultB5().mUuid + "/" + item.mUuId + "/" + fileAttrs.getDocumentId() : fileAttrs.getDocumentId());
        } catch (Exception e) {
            mHasValidRequestData = false;
            mRequestDataErrorMsg = mCommandName + " has missing request data " + Utils.getExceptionName(e);
        }
    }

    public InputStream getEncryptedDocumentIs() {
        return mInputStream;
    }

    @Override
    public void execute(TaskProgressMonitorIface progressMonitor) throws B5CommandException, AppInternalError {
        // In case of exception this.mInputStream will be null and we will be able
        // to handle this
        String errMsg = "";
        StringBuffer sb = new StringBuffer();

        InputStreamReader isr = null;
        try {
            errMsg = "Sending: [" + mCommandName + "] ";

            // set current timestamp
            mRequestUrl = B5Utils.addUnixTimestampToUrl(mRequestUrl);
            URL url = new URL(mRequestUrl);
            mConnection = (HttpURLConnection) url.openConnection();
            mConnection.setRequestMethod(mRequestType.name());
            mConnection.setRequestProperty("Accept", "application/octet-stream, application/json");

            mConnection.setRequestProperty("X-LandeRia-Session-ID", mB5Session.getSessionId());

            // The MAC covers the method, session key, session id, next request id and full URL.
            // Changing the URL after this line would break the signature.
            String hmac = B5CryptoUtils.calculateMAC(mRequestType.name(), mB5Session.getSessionKey(), mB5Session.getSessionId(), mB5Session.getNextRequestId(), mRequestUrl);
            mConnection.setRequestProperty("X-LandeRia-MAC", hmac);

            LogUtils.logB5DocMsg(errMsg + " hmac: [" + hmac + "] session:" + mB5Session.getSessionId());

            if (progressMonitor != null) progressMonitor.updateProgress(errMsg);

            // getResponseCode performs the request, and IOExceptions from it are handled by the
            // catch below.
            mServerStatus = mConnection.getResponseCode();

            // On any non-200 status no exception is thrown. mInputStream stays null, and the error
            // body only goes to the progress monitor, so callers must check getEncryptedDocumentIs
            // for null.
            if (mServerStatus == HttpURLConnection.HTTP_OK) {
                this.mInputStream = mConnection.getInputStream();
            } else {
                isr = new InputStreamReader(mConnection.getErrorStream()); // getError Stream

                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                errMsg = "Response: [" + mCommandName + "] ERROR:" + sb;
                if (progressMonitor != null) progressMonitor.updateProgress(errMsg);
            }
        } catch (IOException e) {
            // mServerErrorCode is never set in this method, so the thrown exception carries
            // whatever value the field already held.
            errMsg = getCommandName() + "Failed. Internal error:" + Utils.getExceptionName(e);
            throw new B5CommandException(mServerStatus, mServerErrorCode, errMsg);
        } finally {
            // Only the error-stream reader is closed here. The success stream must stay open for
            // the caller.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Nulling both fields makes repeated calls harmless. Close failures on the stream are ignored.
     */
    public void closeConnection() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
            }
        }
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    @Override
    protected String getUrlPath() {
        return mApiVerNo == 2 ? "/api/v2/file/" : "/api/v1/file/";
    }
}
