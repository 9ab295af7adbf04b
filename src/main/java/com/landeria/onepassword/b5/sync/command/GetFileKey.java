/*
 * Fetches the signing key for one file through file API version 2. The key is requested by
 * document id and accepted only if the server echoes the same id back. The signingKey value
 * arrives as a JSON string and is parsed into a JSONObject for getSigningKeyJson. Any missing or
 * mismatched field becomes a B5CommandException.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFileKey extends B5Command {

    private String mDocumentId;
    private JSONObject mSigningKeyJson;

    public GetFileKey(Context context, String b5Server, String docId, B5Session session) {
        super(context, b5Server, session, 2);
        mCommandName = "FILE_KEY";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;
        mDocumentId = docId;
        // The document id is appended unencoded after the filekey path.
        mRequestUrl = mRequestUrl + mDocumentId;
    }

    public JSONObject getSigningKeyJson() {
        return mSigningKeyJson;
    }

    @Override
    protected void parseResponse(JSONObject response) throws B5CommandException, B5EncryptionException  {
        super.parseResponse(response);
        String errMsg = null;
        try {
            JSONObject responseJson = new JSONObject(mDecryptedResponse);

            // A fileId mismatch throws immediately, while a missing or unreadable fileId is first
            // recorded in errMsg. In either case the signing key is never read.
            if (responseJson.has("fileId")) {
                try {
                    String responseDocumentId = responseJson.getString("fileId");
                    if (!responseDocumentId.equals(mDocumentId)) {
                        throw new B5CommandException(mServerStatus, mServerErrorCode, "got wrong docId from serve (" + responseDocumentId + "), expected " + mDocumentId);
                    }
                } catch (JSONException e) {
                    errMsg = "ERROR: Cannot get userAuth object !" + Utils.getExceptionName(e);
                }
            } else  {
                errMsg = getCommandName() + " does not have \"fileId\" attr";
            }

            // The signing key is checked only when the fileId step left no error.
            if (TextUtils.isEmpty(errMsg)) {
                if (responseJson.has("signingKey")) {
                    try {
                        // signingKey holds a JSON document encoded as a string, so it is read as a
                        // string and then parsed again.
                        mSigningKeyJson = new JSONObject(responseJson.getString("signingKey"));
                    } catch (JSONException e) {
                        errMsg = "ERROR: Cannot get userAuth object !" + Utils.getExceptionName(e);
                    }
                } else {
                    errMsg = getCommandName() + " does not have \"signingKey\" attr";
                }
            }
            if (!TextUtils.isEmpty(errMsg)) throw new B5CommandException(mServerStatus, mServerErrorCode, errMsg);
        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode, getCommandName() + " invalid response " + Utils.getExceptionName(e));
        }
    }

    @Override
    protected String getUrlPath() {
        return "/api/v2/filekey/";
    }
}
