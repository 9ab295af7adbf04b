/*
 * Creates a vault. The create request is turned into JSON by the cross-platform helper, encrypted
 * with the session ID and session key, and POSTed to the vault endpoint.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.vault.model.OPVaultCreateRequest;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;

public class PostVault extends B5Command {

    private OPVaultCreateRequest mRequest;

    public PostVault(Context context, String url, B5Session pB5Session, OPVaultCreateRequest request) {
        super(context, url, pB5Session);
        mCommandName = "CREATE_VAULT";
        mRequestType = Enumerations.HttpRequestTypesEnum.POST;
        mRequest = request;
    }

    @Override
    public String getRequestData() throws B5EncryptionException {
        // The request is held from construction and serialized only when the body is asked for, so
        // the JSON reflects the request's state at that moment.
        String dataToEncrypt = XplatformUtils.INSTANCE.vaultCreateRequestToJSON(mRequest);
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
        return "/api/v1/vault";
    }
}
