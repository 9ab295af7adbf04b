/*
 * Uploads one file as a raw octet stream over its own HttpURLConnection instead of a JSON body.
 * execute streams the file in 16 KB chunks with session id and MAC headers, reports progress
 * through the monitor, then reads the whole reply into a string. For FILE uploads the reply is
 * JSON, and when no error is flagged, parseResponse reads fileId and signingKey from the decrypted
 * response. For IMAGE uploads the reply text itself becomes the image id. The upload type also
 * picks the endpoint and whether the reply is flagged for decryption.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that uploads a single file to B5 server
 */
public class PostFile extends B5Command {

    /**
     * FILE goes to /api/v2/file and expects an encrypted JSON reply; IMAGE goes to /api/v1/image
     * and expects the image id as plain text.
     */
    public enum PostFileType {
        FILE,
        IMAGE
    }

    private File mFileToUpload;
    private String mFileUuid;
    private String mSigningKeyStr;
    private String mImageId;

    private PostFileType mType;

    private HttpURLConnection mConnection = null;

    public PostFile(Context context, String url, File fileToUpload, B5Session b5Session, PostFileType type) {

        super(context, url, b5Session, 2);

        mFileToUpload = fileToUpload;
        mCommandName = "FILE_UPLOAD";
        mRequestType = Enumerations.HttpRequestTypesEnum.POST;
        mType = type;

        // Set after mType because getUrlPath depends on it; with a null type the comparison with
        // FILE fails, so the image path would be chosen.
        mRequestUrl = url + getUrlPath();
    }

    public String getFileUuid() {
        return mFileUuid;
    }

    public String getSigningKeyStr() {
        return mSigningKeyStr;
    }

    public String getImageId() {
        return mImageId;
    }

    @Override
    public void execute(TaskProgressMonitorIface progressMonitor) throws B5CommandException, AppInternalError {

        InputStream urlStream;

        DataOutputStream outReq = null;
        FileInputStream fileIs = null;
        // A fresh request id is taken on every execute and goes into the MAC, so each upload is
        // signed with its own id.
        long requestId = mB5Session.getNextRequestId();
        mTaskProgressMonitorIface = progressMonitor;

        try {
            fileIs = new FileInputStream(mFileToUpload);
            // available() on the freshly opened file stream serves as the total size, for
            // Content-Length and for the percentage and completeness checks below.
            int bytesAvailable = fileIs.available();

            String sendingMsg = "Sending: [" + mCommandName + "] requestId:" + requestId;
            mTaskProgressMonitorIface.updateProgress(sendingMsg, sendingMsg);

            URL requestUrl = new URL(mRequestUrl);
            mConnection = (HttpURLConnection) requestUrl.openConnection();
            mConnection.setDoOutput(true);
            mConnection.setUseCaches(false);

            mConnection.setRequestMethod(mRequestType.name());
            mConnection.setRequestProperty("X-HTTP-Method-Override", mRequestType.name());
            mConnection.setRequestProperty("Accept", "application/octet-stream");
            mConnection.setRequestProperty("Content-Length", "" + bytesAvailable);
            mConnection.setRequestProperty("X-LandeRia-Session-ID", mB5Session.getSessionId());
            mConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
            mConnection.setRequestProperty("Content-Type", "application/octet-stream");

            // The MAC covers the method, session key, session id, request id and URL; the file
            // bytes are not part of it.
            String hmacStr = B5CryptoUtils.calculateMAC(mRequestType.name(), mB5Session.getSessionKey(), mB5Session.getSessionId(), requestId, mRequestUrl);
            mConnection.setRequestProperty("X-LandeRia-MAC", hmacStr);
            mConnection.setDefaultUseCaches(false);

            outReq = new DataOutputStream(mConnection.getOutputStream());

            int totalBytesRead = 0;
            int bufferSize = 1024 * 16;
            int bytesRead = 0;
            int lastProgressUpdate = 0;
            byte[] buffer = new byte[bufferSize];

            final BufferedInputStream bufferedIs = new BufferedInputStream(fileIs);
            while ((bytesRead = bufferedIs.read(buffer)) != -1) {

                totalBytesRead += bytesRead;
                int percentDone = B5CryptoUtils.getPercentCompleted(totalBytesRead, bytesAvailable);

                // Write the data out to the connection
                outReq.write(buffer, 0, bytesRead);

                // Only display update per percent, for files of 1 MB or more
                if (bytesAvailable >= CommonConstants.MEGABYTE && percentDone > lastProgressUpdate) {
                    // Example: a 2 MB file takes 128 reads of 16 KB, each about 0.8 % of the file,
                    // so an update and a flush happen only on reads where the integer percentage
                    // rises. Files under one megabyte get no per-chunk updates.
                    mTaskProgressMonitorIface.updateProgress(Utils.getStringWithParams(mContext.getString(R.string.UploadedPercentMsg), percentDone + ""),
                            "Uploaded " + percentDone + "%");
                    outReq.flush();
                    lastProgressUpdate = percentDone;
                }
            }

            try {
                fileIs.close();
            } catch (Exception e) {
                // not much to do here.
            }
            outReq.flush();

            String uploadMsg = null;
            // A byte count that differs from the size is only reported, not thrown, and the reply
            // is still read.
            if (totalBytesRead == bytesAvailable)
                uploadMsg = "Uploaded fully, waiting for server reply...";
            else
                uploadMsg = "ERROR=> bytes read:" + totalBytesRead + " avail:" + bytesAvailable;
            mTaskProgressMonitorIface.updateProgress(uploadMsg);
            LogUtils.logB5DocMsg(uploadMsg + " hmac: [" + hmacStr + "] session:" + mB5Session.getSessionId());

            // Process the response
            mServerStatus = mConnection.getResponseCode();
            // Any status other than 200 is read from the error stream, so the server's error body
            // can still be shown and parsed.
            if (mServerStatus == HttpURLConnection.HTTP_OK) {
                urlStream = mConnection.getInputStream();
            } else {
                urlStream = mConnection.getErrorStream();
            }

            // from an input stream to a string
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlStream)));
            String line;
            StringBuilder sb = new StringBuilder();

            // readLine drops line breaks, so a multi-line reply is joined into one string.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            bufferedReader.close();

            String serverResponse = sb.toString();
            mTaskProgressMonitorIface.updateProgress(Utils.getStringWithParams(mContext.getString(R.string.GotReplyFromServerMsg), mServerStatus + ""),
                    "HTTP:" + mServerStatus + " got server reply:" + (!TextUtils.isEmpty(serverResponse) ? "YES" : "NO"));

            if (mServerStatus != HttpURLConnection.HTTP_OK)
                mTaskProgressMonitorIface.updateProgress(serverResponse);

            // Process the response
            if (!TextUtils.isEmpty(serverResponse)) {
                // An empty reply leaves fileUuid, signingKey and imageId unset without raising an
                // error.
                if (mType == PostFileType.FILE) {

                    JSONObject responseJsonObject = new JSONObject(serverResponse);

                    // When the base command's hasError() holds, the reply's errorCode and
                    // errorMessage are stored instead of parsing the upload result.
                    if (!hasError()) {
                        String parsingMsg = "Parsing response " + getCommandName() + "...";
                        parseResponse(responseJsonObject);

                        parsingMsg += " Done.";
                        mTaskProgressMonitorIface.updateProgress(null, parsingMsg, parsingMsg);

                    } else {
                        mServerGenericErrorMsg = serverResponse.toString();
                        mServerErrorCode = responseJsonObject.optInt("errorCode");
                        mServerErrorMsg = responseJsonObject.optString("errorMessage");

                        String errorMsg = "cmd [" + mCommandName + "] Got error " + mServerErrorCode + " (" + mServerErrorMsg + ")";
                        mTaskProgressMonitorIface.updateProgress(errorMsg, errorMsg, errorMsg);
                    }
                } else {
                    // IMAGE replies are not parsed as JSON; the whole body text is the image id.
                    mImageId = serverResponse;
                }
            }
        } catch (Exception e) {

            // Every exception in the try, including a B5CommandException thrown by parseResponse,
            // is rewrapped here with the exception name and the HTTP status and error code seen so
            // far.
            String msg = getCommandName() + "Failed. Internal error:" + Utils.getExceptionName(e);
            throw new B5CommandException(mServerStatus, mServerErrorCode, msg);

        } finally {

            // The input file and the output stream are closed here whatever happened.
            if (fileIs != null)
                try {
                    // Closing again is harmless when the stream was already closed after the
                    // upload loop.
                    fileIs.close();
                } catch (IOException e) {
                }
            if (outReq != null)
                // no cleanup we can do to remedy it
                try {
                    outReq.close();
                } catch (IOException e) {
                }
        }
    }

    @Override
    protected String getUrlPath() {
        return mType == PostFileType.FILE ? "/api/v2/file" : "/api/v1/image";
    }

    @Override
    protected boolean decryptResponse() {
        // Only FILE replies are flagged for decryption; parseResponse then works on the decrypted
        // text rather than the JSON object it receives.
        return mType == PostFileType.FILE;
    }

    /**
     * Examines the JSON response received from the server and processes
     * successful response information or errorResponse data.
     * 
     * @param responseJsonObject Received from server
     * @throws B5CommandException  exception for invalid data/etc
     * @throws B5EncryptionException  exception for an encryption problem in the traffic
     */
    @Override
    protected void parseResponse(JSONObject responseJsonObject) throws B5EncryptionException, B5CommandException {

        // does all the common error processing etc
        super.parseResponse(responseJsonObject);

        // fileId and signingKey come from mDecryptedResponse; if that is not valid JSON, the raw
        // reply is put in the error message.
        JSONObject responseData = null;
        try {
            // If this fails, a B5CommandException is thrown.
            responseData = new JSONObject(mDecryptedResponse);
        } catch (JSONException e) {
            // Error parsing JSON
            throw new B5CommandException(mServerStatus, mServerErrorCode, "ERROR [" + mCommandName + "] cannot parse response=>" + responseJsonObject.toString());
        }

        try {
            String errorMsg = null;
            // fileId is checked first, so a reply missing both keys reports only the fileId error.
            if (!responseData.has("fileId")) {
                errorMsg = "ERROR [" + mCommandName + "] fileId missing in response";
            } else if (!responseData.has("signingKey")) {
                errorMsg = "ERROR [" + mCommandName + "] signingKey missing in response";
            }

            // This exception is not a JSONException, so it leaves the method as is rather than
            // being caught below.
            if (!TextUtils.isEmpty(errorMsg))
                throw new B5CommandException(mServerStatus, mServerErrorCode, errorMsg);

            mFileUuid = responseData.getString("fileId");
            mSigningKeyStr = responseData.getString("signingKey");
        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode, "ERROR [" + mCommandName + "] cannot parse response=>" + responseData.toString());
        }
    }
}
