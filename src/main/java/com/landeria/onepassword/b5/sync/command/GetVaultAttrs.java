/*
 * Fetches one vault's attributes together with the user's combined access to it, builds a fresh
 * VaultB5 from the decrypted reply and adds it to the account. The constructor appends the vault
 * uuid and the combined-access query to the request URL. parseResponse requires every field it
 * reads, so any gap means no vault is added.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVaultAttrs extends B5Command {

    private Account mAccount;

    public GetVaultAttrs(final Context context, final String urlId, final Account account, B5Session b5Session
            , final String vaultUuid) {
        super(context, urlId, b5Session);

        mCommandName = "VAULT_ATTRS";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        mAccount = account;

        // The uuid goes straight after the path's trailing slash: for uuid abc the URL ends in
        // /api/v2/vault/abc?attrs=combined-access.
        mRequestUrl += vaultUuid + "?attrs=combined-access";
    }

    @Override
    protected String getUrlPath() {
        return "/api/v2/vault/";
    }

    @Override
    public void parseResponse(final JSONObject response) throws B5EncryptionException, B5CommandException {
        LogUtils.logB5Msg("\n=======DECRYPTED VAULT ATTRS======\n");

        super.parseResponse(response);

        try {
            JSONObject rawResponse = new JSONObject(mDecryptedResponse);
            VaultB5 vaultB5 = new VaultB5();

            vaultB5.addVaultAccess();
            vaultB5.mUuid = rawResponse.getString("uuid");
            vaultB5.mType = rawResponse.getString("type");
            vaultB5.mEncrAttrs = rawResponse.getString("encAttrs");
            vaultB5.mAttrVersion = rawResponse.getInt("attrVersion");

            // combined access block
            JSONObject accessJsonObj = rawResponse.getJSONObject("combinedAccess");
            // Every combined-access key is read with getInt or getString, so a missing key throws
            // JSONException before the vault reaches the account.
            vaultB5.setAccessVersion(accessJsonObj.getInt("accessVersion"));
            vaultB5.setCombinedACL(accessJsonObj.getInt("acl"));
            vaultB5.setMaxLeaseTimeout(accessJsonObj.getInt("leaseTimeout"));
            vaultB5.setEncryptedBy(accessJsonObj.getString("encryptedBy"));
            vaultB5.mVaultKeySN = accessJsonObj.getInt("vaultKeySN");
            vaultB5.setEncrVaultKey(accessJsonObj.getString("encVaultKey"));


            // Adding comes last, so a reply that fails anywhere above leaves the account's vaults
            // unchanged.
            mAccount.addVault(vaultB5);
        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode
                    , getCommandName() + " ERROR getting vault attributes");
        } catch (AppInternalError ex) {
            // AppInternalError is reported with the exception name appended directly to the
            // command name, while JSON failures get a fixed message.
            throw new B5CommandException(mServerStatus, mServerErrorCode
                    , getCommandName() + Utils.getExceptionName(ex)
            );
        }

    }
}
