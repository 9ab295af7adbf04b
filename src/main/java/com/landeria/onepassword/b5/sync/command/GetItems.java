/*
 * Fetches, with a GET, the items of one vault changed since the vault's stored content version,
 * and folds the decrypted reply into a DownloadItemsCollection. The constructor fills the vault
 * uuid and content version into the request URL. parseResponse then replaces the vault's content
 * version with the server's, records deleted item uuids as tombstones and adds each returned item
 * as an ItemB5. isLastBatch exposes the server's batchComplete flag. Because the vault now holds
 * the newer content version, another GetItems built for the same collection asks for the changes
 * after this batch.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.DownloadItemsCollection;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends B5Command {

    private DownloadItemsCollection mItemsCollection;
    private boolean mIsBatchCompleted = false;
    private int noOfItemsFromServer = 0;

    public GetItems(final Context context, final String serverUrl, DownloadItemsCollection itemsCollection, B5Session b5Session) {
        super(context, serverUrl, b5Session);

        mCommandName = "ITEMS";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        VaultB5 vault = itemsCollection.getVault();

        mItemsCollection = itemsCollection;

        // Both tokens must match the template from getUrlPath character for character, including
        // the odd percent placement of the second; with content version 42 the path ends in
        // /42/items.
        mRequestUrl = mRequestUrl.replace("%_vaultUuid_%", vault.mUuid)
                .replace("%_modifiedSinceContentVersion%_", "" + vault.mContentVersion);
        LogUtils.logB5Msg("GETTING ITEMS =>" + mRequestUrl);
    }

    @Override
    public void parseResponse(final JSONObject response) throws B5EncryptionException, B5CommandException {
        LogUtils.logB5Msg("\n=======DECRYPTED ITEMS======\n");

        super.parseResponse(response);

        JSONArray itemsArr;

        try {
            JSONObject rawResponse = new JSONObject(mDecryptedResponse);
            mItemsCollection.getVault().mContentVersion = rawResponse.getInt("contentVersion");
            // optBoolean gives false when batchComplete is absent, so a reply without the flag
            // counts as not the last batch.
            mIsBatchCompleted = rawResponse.optBoolean("batchComplete");

            JSONArray deletedItemsArr = rawResponse.optJSONArray("deletedItemUuids");
            if (deletedItemsArr != null && deletedItemsArr.length() > 0) {
                for (int u = 0; u < deletedItemsArr.length(); ++u) {
                    String item_uuid = deletedItemsArr.getString(u);
                    mItemsCollection.addTombstonedItemUuid(item_uuid);
                }
            }

            itemsArr = rawResponse.optJSONArray("items");
            if (itemsArr != null && itemsArr.length() > 0) {
                for (int i = 0; i < itemsArr.length(); ++i) {
                    JSONObject itemJson = itemsArr.getJSONObject(i);
                    LogUtils.logB5Msg("\n--Processing item:" + itemJson.getString("uuid")
                            + " templ:" + itemJson.getString("templateUuid")
                    );

                    ItemB5 item = new ItemB5(mItemsCollection.getVault(), itemJson);
                    mItemsCollection.addItem(item);
                    // Counts only items, not tombstones, and is never reset, so it sums across
                    // repeated parseResponse calls on this instance.
                    noOfItemsFromServer++;
                }
            }
        } catch (JSONException | AppInternalError e) {
            // JSON errors and an AppInternalError raised while building an ItemB5 both end up as
            // one B5CommandException carrying the server status and error code.
            throw new B5CommandException(mServerStatus, mServerErrorCode, getCommandName() + " cannot parse Response:"
                    + Utils.getExceptionName(e)
            );
        }
    }

    public boolean isLastBatch() {
        return mIsBatchCompleted;
    }

    public int noOfItemsFromServer() { return noOfItemsFromServer; }

    @Override
    protected String getUrlPath() {
        return "/api/v1/vault/%_vaultUuid_%/%_modifiedSinceContentVersion%_/items";
    }
}
