/*
 * Reads the user's multi-factor settings with a GET and keeps three flags from the decrypted
 * reply: whether MFA is on, whether it can all be disabled, and whether it is enforced. Each flag
 * is read with optBoolean, so any missing key reads as false, and the getters return false until
 * parseResponse has run.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMfaConfig extends B5Command {

    private boolean mHasMfa;
    private boolean mCanDisableAll;
    private boolean mEnforced;

    public GetMfaConfig(final Context context, final String serverUrl, B5Session b5Session) {
        super(context, serverUrl, b5Session);
        mCommandName = "MFA_CONFIG";

        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        LogUtils.logB5Msg("===" + mCommandName + "===");
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/user/mfa/config";
    }

    @Override
    public void parseResponse(final JSONObject response) throws B5EncryptionException, B5CommandException {
        super.parseResponse(response);

        try {
            // Only building the JSONObject can throw here, since optBoolean never does; text that
            // is not JSON becomes a B5CommandException.
            JSONObject rawResponse = new JSONObject(mDecryptedResponse);
            mCanDisableAll = rawResponse.optBoolean("canDisableAll");
            mHasMfa = rawResponse.optBoolean("hasMFA");
            mEnforced = rawResponse.optBoolean("enforced");
        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode
                    , "ERROR ["+mCommandName+"] cannot parse response");
        }
    }

    public boolean hasMfa() { return mHasMfa; }

    public boolean canDisableAll() { return mCanDisableAll; }

    public boolean isEnforced() { return mEnforced; }
}
