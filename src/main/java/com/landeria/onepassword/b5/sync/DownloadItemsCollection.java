/*
 * Groups what one sync of a vault returned: items to store and uuids of items to delete.
 * B5IncrementalSyncTask merges several such collections by appending into the first one, which
 * then keeps only its own vault.
 */
package com.landeria.onepassword.b5.sync;

import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.VaultB5;

import java.util.ArrayList;
import java.util.List;

//Holds items downloaded from the server for the vault
public class DownloadItemsCollection {
    private VaultB5 mVaultB5;
    //items
    private List<ItemB5> mItemB5s = new ArrayList<>();
    //tombstones uuids
    private List<String> mTombstonedItemUuids = new ArrayList<>();

    public DownloadItemsCollection(VaultB5 vaultB5) {
        mVaultB5 = vaultB5;
    }

    public void addItem(ItemB5 itemB5) {
        mItemB5s.add(itemB5);
    }

    public List<ItemB5> getItems() {
        // The live list is returned, so anything a caller appends lands in this collection.
        return mItemB5s;
    }

    public void addTombstonedItemUuid(final String itemUuid) {
        mTombstonedItemUuids.add(itemUuid);
    }

    public List<String> getTombstonedItemUuids() {
        return mTombstonedItemUuids;
    }

    public VaultB5 getVault() {
        return mVaultB5;
    }

    public String printInfo() {
        String info = "";
        // Expects a non-null vault. For example, 3 items and no tombstones print "items to
        // download : 3." with no tombstone part.
        info += "\n---Downloaded items collection for vault:" + mVaultB5.mUuid + " content ver(" + mVaultB5.mContentVersion + ")\n";
        info += mItemB5s.isEmpty() ? "No items to download" : "items to download : " + mItemB5s.size() + ".";
        info += mTombstonedItemUuids.isEmpty() ? "" : " Items to tombstone : " + mTombstonedItemUuids.size() + ".";
        info += "\n---";
        return info;
    }
}
