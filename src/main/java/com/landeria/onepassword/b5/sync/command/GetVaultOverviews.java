/*
 * Issues a GET command for the item overviews of one vault, with the vault id written into the URL
 * template. The parsed response is only logged, first as the decrypted string and then as
 * re-serialised JSON.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVaultOverviews extends B5Command {
    String mVaultUuid;

    public GetVaultOverviews(Context context, String serverUrl, String vaultUuid, B5Session session) {

        super(context, serverUrl, session);

        mCommandName = "VAULT_OVERVIEIW";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        mVaultUuid = vaultUuid;
        // The placeholder matches the text in getUrlPath. The id only appears if mRequestUrl
        // already holds that template when the base constructor returns.
        mRequestUrl = mRequestUrl.replace("%_vaultUuid_%", mVaultUuid);
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/vault/%_vaultUuid_%/items/overviews";
    }

    @Override
    public void parseResponse(JSONObject json) throws B5EncryptionException, B5CommandException {
        // The base parse must fill mDecryptedResponse before it is read below.
        super.parseResponse(json);

        Utils.logB5Msg("Decrypted vault=>" + mDecryptedResponse);

        // A parse failure is swallowed, so only the raw log line appears and the method returns
        // normally.
        try {
            JSONObject jsonObject = new JSONObject(mDecryptedResponse);
            Utils.logB5Msg("Decrypted vault=>" + jsonObject.toString());
        } catch (JSONException e) {
        }
    }
}
