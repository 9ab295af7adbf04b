/*
 * Sends an authenticated DELETE for one vault, putting its uuid into the URL path template and
 * expecting no response body.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONObject;

public class DeleteVault extends B5Command {

	public DeleteVault(Context context, String b5Server, String vaultUuid, B5Session session) {
		super(context, b5Server, session);
		mCommandName = "DELETE_VAULT";
		mRequestType = Enumerations.HttpRequestTypesEnum.DELETE;
		// The replace relies on mRequestUrl, built by the superclass constructor, already holding
		// the template from getUrlPath. An empty template would leave the URL unchanged.
		mRequestUrl = mRequestUrl.replace("%_vaultUuid_%", vaultUuid);
	}

	@Override
	protected String getUrlPath() {
		return "/api/v4/vault/%_vaultUuid_%";
	}

	@Override
	public void parseResponse(JSONObject response) throws B5EncryptionException, B5CommandException {
		// no response
	}
}
