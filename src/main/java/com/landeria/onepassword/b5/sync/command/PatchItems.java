/*
 * Uploads changed items to one vault with a PATCH and reads back which ones the server took. The
 * constructor fills the vault uuid and its current content version into the v3 path and keeps the
 * caller's JSON array of item data. getRequestData encrypts that array with the session id and
 * session key to form the body. parseResponse stores the vault's new content version and two maps
 * from item id to an integer, one for updated and one for failed items, in an ItemUploadResult
 * that stays null until then.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.obj.ItemUploadResult;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// used to update items in B5 vault
public class PatchItems extends B5Command {

    private ItemUploadResult mItemUploadResult;
    private JSONArray mItemsJsonArr;

    public PatchItems(final Context context, final String serverUrl, VaultB5 vaultB5
            , B5Session b5Session, JSONArray itemsDataJsonArr) {
        super(context, serverUrl, b5Session);

        mCommandName = "PATCH_ITEMS";
        mRequestType = Enumerations.HttpRequestTypesEnum.PATCH;

        // Same placeholder tokens as the items download path; with content version 42 the path
        // ends in /42/items.
        mRequestUrl = mRequestUrl.replace("%_vaultUuid_%", vaultB5.mUuid)
                .replace("%_modifiedSinceContentVersion%_", "" + vaultB5.mContentVersion);

        mItemsJsonArr = itemsDataJsonArr;

        // Calls length on the array, so a null array fails here, in the constructor.
        LogUtils.logB5Msg("PATCHING ITEMS =>" + mRequestUrl + " items:" + mItemsJsonArr.length());
    }

    @Override
    protected String getUrlPath() {
        return "/api/v3/vault/%_vaultUuid_%/%_modifiedSinceContentVersion%_/items";
    }

    @Override
    public void parseResponse(final JSONObject respone) throws B5EncryptionException, B5CommandException {
        LogUtils.logB5Msg("\n=======UPLOADED ITEMS======\n");

        super.parseResponse(respone);

        try {
            JSONObject rawDecryptedResponse = new JSONObject(mDecryptedResponse);

            mItemUploadResult = new ItemUploadResult();
            // contentVersion is required; a reply without it throws into the parse error below.
            mItemUploadResult.mVaultContentVersion = rawDecryptedResponse.getInt("contentVersion");

            if (rawDecryptedResponse.has("updatedItems")) {
                JSONObject updatedItemsJsonObj = rawDecryptedResponse.getJSONObject("updatedItems");
                // updatedItems is an object keyed by item id, and names() returns null for an
                // empty object, hence the check. An updatedItems object with key id1 and value 7
                // puts id1 mapped to 7 into the updated map.
                JSONArray itemNamesJsonArr = updatedItemsJsonObj.names();
                if (itemNamesJsonArr != null && itemNamesJsonArr.length() > 0) {
                    for (int i = 0; i < itemNamesJsonArr.length(); ++i) {
                        String updatedItemId = itemNamesJsonArr.getString(i);
                        mItemUploadResult.mUpdatedItemsMap.put(updatedItemId, updatedItemsJsonObj.getInt(updatedItemId));
                    }
                }
            }
            // failedItems has the same shape and fills the failed map the same way.
            if (rawDecryptedResponse.has("failedItems")) {
                JSONObject failedItemsJsonObj = rawDecryptedResponse.getJSONObject("failedItems");
                JSONArray itemNamesJsonArr = failedItemsJsonObj.names();
                if (itemNamesJsonArr != null && itemNamesJsonArr.length() > 0) {
                    for (int i = 0; i < itemNamesJsonArr.length(); ++i) {
                        String failedItemId = itemNamesJsonArr.getString(i);
                        mItemUploadResult.mFailedItemsMap.put(failedItemId, failedItemsJsonObj.getInt(failedItemId));
                    }
                }
            }
        } catch (JSONException ex) {
            // The message carries the full stack trace string of the JSON failure along with the
            // server status and error code.
            throw new B5CommandException(mServerStatus, mServerErrorCode
                    , getCommandName() + " cannot parse response (" + Utils.getStacktraceString(ex)
            );
        }
    }

    @Override
    public String getRequestData() throws B5EncryptionException {
        // The plain JSON array is serialized and then encrypted with the session id and the
        // inherited session key.
        return B5CryptoUtils.encryptTraffic(mItemsJsonArr.toString()
                , mB5Session.getSessionId()
                , mSessionKey
        );
    }

    public ItemUploadResult getItemUploadResult() { return mItemUploadResult; }

}
