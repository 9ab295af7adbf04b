/*
 * Updates the attributes of an existing vault. The update request is serialized to JSON, encrypted
 * with the session ID and session key, and sent with PUT to a path that carries the vault's UUID.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.vault.model.OPVaultUpdateRequest;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;

public class PutVault extends B5Command {

    private OPVaultUpdateRequest mRequest;

    public PutVault(Context context, String url, B5Session pB5Session, OPVaultUpdateRequest request) {
        super(context, url, pB5Session);
        mCommandName = "UPDATE_VAULT";
        mRequestType = Enumerations.HttpRequestTypesEnum.PUT;
        // Fills the vault UUID placeholder, so vault abc gives /api/v1/vault/abc/attrs. A null
        // request or UUID throws here, since String.replace rejects null.
        mRequestUrl = mRequestUrl.replace("%_vaultUuid_%", request.getUuid());
        mRequest = request;
    }

    @Override
    public String getRequestData() throws B5EncryptionException {
        String dataToEncrypt = XplatformUtils.INSTANCE.vaultUpdateRequestToJSON(mRequest);
        return B5CryptoUtils.encryptTraffic(dataToEncrypt, mB5Session.getSessionId(), mSessionKey);
    }

    /**
     * The response of this command is not decrypted.
     */
    @Override
    protected boolean decryptResponse() {
        return false;
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/vault/%_vaultUuid_%/attrs";
    }
}
