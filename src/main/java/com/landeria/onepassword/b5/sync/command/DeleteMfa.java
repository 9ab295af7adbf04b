/*
 * Sends an authenticated DELETE that removes all MFA entries for the session's user and expects no
 * response body.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONObject;

public class DeleteMfa extends B5Command {

	public DeleteMfa(Context context, String b5Server, B5Session session) {
		super(context, b5Server, session);
		mCommandName = "DELETE_MFA";
		mRequestType = Enumerations.HttpRequestTypesEnum.DELETE;
	}

	@Override
	protected String getUrlPath() {
		return "/api/v1/user/mfa/all";
	}

	/**
	 * The response is ignored and super.parseResponse is skipped, although the other commands call
	 * it before reading mDecryptedResponse.
	 */
	@Override
	public void parseResponse(JSONObject response) throws B5EncryptionException, B5CommandException {
		// no response
	}
}
