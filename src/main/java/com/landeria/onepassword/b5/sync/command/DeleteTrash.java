/*
 * Sends a DELETE request that empties the trash of one vault and records whether the server
 * reported success. The constructor fills the vault UUID and content version into the request URL,
 * whose placeholders match the template that getUrlPath returns. After the response arrives,
 * parseResponse sets the flag that isTrashedSuccessFully reports.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTrash extends B5Command {

	/**
	 * Stays false unless a parsed response carries a "success" value of "1".
	 */
	boolean mTrashedSuccessFully = false;
	
	public DeleteTrash(Context ctx, String serverUrl, VaultB5 vault, B5Session session) {
		super(ctx, serverUrl, session);
		mCommandName = "EMPTY_TRASH";
		mRequestType = Enumerations.HttpRequestTypesEnum.DELETE;
		// Both placeholders must be spelled exactly as in getUrlPath, or they stay in the URL
		// unchanged.
		mRequestUrl = mRequestUrl .replace("%_vaultUuid_%", vault.mUuid)
		.replace("%_modifiedSinceContentVersion%_", "" + vault.mContentVersion);
		
		LogUtils.logB5Msg("EMPTY TRASH =>" + mRequestUrl);
	}
	
	@Override
	protected String getUrlPath() {
		return "/api/v1/vault/%_vaultUuid_%/%_modifiedSinceContentVersion%_/trash";
	}

	public boolean isTrashedSuccessFully() {
		return mTrashedSuccessFully;
	}
	
	@Override
	public void parseResponse(JSONObject srvResponse) throws B5EncryptionException, B5CommandException {
		LogUtils.logB5Msg("\n=======UPLOADED ITEMS======\n");
		try {
			// A response without "success" leaves the flag false rather than failing.
			if (srvResponse.has("success")) {
				mTrashedSuccessFully = srvResponse.getString("success").equals("1");
			}
		}catch(JSONException ex) {
			// JSON errors are rethrown together with the server status and error code recorded for
			// this command.
			throw new B5CommandException(mServerStatus, mServerErrorCode, getCommandName() + " cannot parse response (" + Utils.getStacktraceString(ex));	
	    }
	}

}
