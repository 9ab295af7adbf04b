/*
 * Loads the item list for the current selection (a Watchtower notification, favorites, archive,
 * compromised logins, chosen item ids, or one category) on a background thread and hands it to a
 * Callback on the UI thread. A caller builds the task with one of two constructors, may chain
 * setAllVaults or setSelectedAccountUuid and set item ids, then executes it. doInBackground picks
 * one data source from these fields, trying them in a fixed order. An AppInternalError caught
 * there is stored in mErrorMsg, which onPostExecute reads before passing the result on.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.util.List;

/**
 * The String params of execute() are not read; all input comes from the fields below, set before
 * execute().
 */
public class LoadItemsTask  extends AsyncTask<String, Void, List<GenericItemBase>> {
    private Callback mCallback;

    /**
     * Set only in the catch of doInBackground; a non-empty value makes onPostExecute show error
     * toasts.
     */
    String mErrorMsg = null;
    Context mContext;
    /**
     * Stays null with the favorites constructor, or with no category and no vault, unless
     * setAllVaults(true) or a non-null account uuid assigns the all-items value.
     */
    String mTemplateUuid = null;
    Category mCategory = null;
    /**
     * Stays 0 when no category is given; used by the getItemsForType calls.
     */
    int mItemTypeId;
    RecordMgrOpv mRecordMgr;
    RecordMgrB5 mRecordMgrB5;
    /**
     * True only through the favorites constructor, and checked before any category test in both
     * vault branches.
     */
    boolean mFavoritesOnly;
    private boolean mAllVaults;
    private String mSelectedAccountUuid;
    int[] mItemIdsToSelect;
    int[] mItemB5IdsToSelect;
    VaultB5 mVault;

    public interface Callback {
        void onDataLoaded(List<GenericItemBase> items);
    }

    /**
     * The template uuid is resolved in order: the category's template uuid, else the category uuid
     * for a positive item type id, else the all-items value. For example, a category with no
     * template and type id 0 gets the all-items value.
     */
    LoadItemsTask(RightFrag rf, Category cat, Callback callback, VaultB5 vault) {
        mRecordMgr = rf.getRecordMgr();
        mRecordMgrB5 = rf.getRecordMgrB5();
        mCallback = callback;
        mContext = rf.getActivity();
        mVault = vault;
        mCategory = cat;
        if (mCategory != null) {
            mItemTypeId = mCategory.getItemTypeId();
            if (mCategory.getTemplate() != null)
                mTemplateUuid = mCategory.getTemplate().mUuid;
            else if (mItemTypeId > 0)
                mTemplateUuid = CategoryEnum.getCategoryUuidForItemTypeId(mItemTypeId);
            else
                mTemplateUuid = "_%ALL_ITEMS%_";
        } else {
            // All Items, mCategory == null with a vault selected
            if (mVault != null)
                mTemplateUuid = "_%ALL_ITEMS%_";
        }
    }

    /**
     * mCategory stays null here, so no archive or compromised branch can match and mItemTypeId
     * remains 0.
     */
    LoadItemsTask(RightFrag rf, Callback callback, VaultB5 vault) {
        mFavoritesOnly = true;
        mRecordMgr = rf.getRecordMgr();
        mRecordMgrB5 = rf.getRecordMgrB5();
        mCallback = callback;
        mContext = rf.getActivity();
        mVault = vault;
    }

    /**
     * Clearing mVault sends doInBackground into the multi-vault branch; passing false changes
     * nothing and does not restore a vault. Returns this for chaining.
     */
    public LoadItemsTask setAllVaults(boolean allVaults) {
        mAllVaults = allVaults;
        if (mAllVaults) {
            mVault = null;
            if (mCategory == null)
                mTemplateUuid = "_%ALL_ITEMS%_";
        }
        return this;
    }

    /**
     * A non-null uuid clears mAllVaults and mVault; a null uuid leaves them as they are. The
     * account ids are used even if setAllVaults(true) is called afterwards, because doInBackground
     * tests the account uuid first.
     */
    public LoadItemsTask setSelectedAccountUuid(String uuid) {
        mSelectedAccountUuid = uuid;
        if (uuid != null) {
            mAllVaults = false;
            mVault = null;
            if (mCategory == null)
                mTemplateUuid = "_%ALL_ITEMS%_";
        }
        return this;
    }

    /**
     * Read only in doInBackground, so it takes effect only if set before execute().
     */
    public void setOpvItemIdsToSelect(int[] itemIds) {
        mItemIdsToSelect = itemIds;
    }

    public void setB5ItemIdsToSelect(int[] itemB5Ids) {
        mItemB5IdsToSelect = itemB5Ids;
    }

    @Override
    protected List<GenericItemBase> doInBackground(String... params) {
        List<GenericItemBase> items = null;
        // Built before the try so the catch can append the error text to the same log line.
        String log = String.valueOf(System.currentTimeMillis() / 1000) + ": LoadItemsTask=> AllVaults:" + mAllVaults + " mFavoritesOnly:" + mFavoritesOnly +
                " Vault:" + (mVault != null ? mVault.mUuid : "NULL") + " Category:" + (mCategory != null ? "(itemType:" + mCategory.getItemTypeId() + ")" : "NULL") +
                " templ:" + ((mCategory != null && mCategory.getTemplate() != null) ? mCategory.getTemplate().mUuid : "NULL");

        try {
            // A Watchtower notification for compromised logins wins over any vault or account
            // selection and passes no vault ids.
            if (mCategory != null && mCategory.isCompromisedLogins() && mCategory.isIsWatchtowerNotification()) {
                items = WatchtowerHelper.getCompromisedItemsList(mContext, null, true);
            } else if (mAllVaults || mSelectedAccountUuid != null) {
                int[] allVaultIds;
                boolean folder;
                // An account selection takes precedence over the all-vaults preference and always
                // passes false for the folder flag.
                if (mSelectedAccountUuid != null) {
                    allVaultIds = AccountsCollection.getAllVaultsIdsForAccount(mSelectedAccountUuid);
                    folder = false;
                } else {
                    allVaultIds = MyPreferencesMgr.getIdsForAllVaults(mContext);
                    folder = MyPreferencesMgr.isPrimaryInAllVaults(mContext);
                }
                // All vaults, or all vaults of the selected account
                if (mFavoritesOnly) {
                    items = ActivityHelper.getFavoritesAllVaults(mRecordMgr, mRecordMgrB5, allVaultIds, folder);
                } else if (mCategory != null && mCategory.isArchive()) {
                    items = ActivityHelper.getArchivedItemsAllVaults(mRecordMgr, mRecordMgrB5, allVaultIds, folder);
                } else if (mCategory != null && mCategory.isCompromisedLogins()) {
                    items = WatchtowerHelper.getCompromisedItemsList(mContext, allVaultIds, folder);
                } else if (mItemB5IdsToSelect != null && mItemB5IdsToSelect.length > 0 || mItemIdsToSelect != null && mItemIdsToSelect.length > 0) {
                    List<GenericItemBase> itemsOpv = null;
                    List<GenericItemBase> itemsB5 = null;
                    if (mItemIdsToSelect != null && mItemIdsToSelect.length > 0)
                        itemsOpv = mRecordMgr.getItemsForTag(mItemIdsToSelect);
                    if (mItemB5IdsToSelect != null && mItemB5IdsToSelect.length > 0)
                        itemsB5 = mRecordMgrB5.getItemsForTag(mItemB5IdsToSelect, null);
                    // Empty lists are turned into null so the two lists are merged only when both
                    // have items. For example, 2 items from mRecordMgr and none from mRecordMgrB5
                    // give the 2-item list with no sort.
                    if (itemsOpv == null || itemsOpv.isEmpty())
                        itemsOpv = null;
                    if (itemsB5 == null || itemsB5.isEmpty())
                        itemsB5 = null;
                    if (itemsB5 != null) {
                        if (itemsOpv != null) {
                            items = itemsOpv;
                            // The B5 items are appended to the list returned by mRecordMgr, and
                            // the combined list is then sorted.
                            items.addAll(itemsB5);
                            Utils.sortItems(items);
                        } else
                            items = itemsB5;
                    } else
                        items = itemsOpv;
                } else {
                    items = ActivityHelper.getItemsForTypeAllVaults(mItemTypeId, mTemplateUuid, mRecordMgr, mRecordMgrB5, allVaultIds, folder);
                }
            } else {
                // One vault selected (mCategory == null with mVault option selected or mCategory needs to be displayed in the mVault)
                if (mFavoritesOnly) {
                    // With no vault, the single-vault branch reads from mRecordMgr; with a vault
                    // it reads that vault through mRecordMgrB5.
                    items = mVault == null ? mRecordMgr.getFavorites() : mRecordMgrB5.getFavorites(mVault);
                } else if (mCategory != null && mCategory.isArchive()) {
                    items = mVault == null ? mRecordMgr.getArchivedItems(true) : mRecordMgrB5.getArchivedItems(mVault, true);
                } else if (mCategory != null && mCategory.isCompromisedLogins()) {
                    // With no vault, an empty id array is passed with true; with a vault, its id
                    // is cast to int and passed with false.
                    items = mVault == null ? WatchtowerHelper.getCompromisedItemsList(mContext, new int[]{}, true) : WatchtowerHelper.getCompromisedItemsList(mContext, new int[]{(int) mVault.mId}, false);
                } else if (mVault == null && mItemIdsToSelect != null && mItemIdsToSelect.length != 0) {
                    items = mRecordMgr.getItemsForTag(mItemIdsToSelect);
                } else if (mVault != null && mItemB5IdsToSelect != null) {
                        items = mRecordMgrB5.getItemsForTag(mItemB5IdsToSelect, mVault);
                } else
                    items = mVault == null ? mRecordMgr.getItemsForType(mItemTypeId) : mRecordMgrB5.getItemsForTemplate(mCategory != null ? mCategory.getTemplate() : null, mVault);
            }
            log += String.valueOf(System.currentTimeMillis() / 1000) + ": Loaded " + ((items != null) ? items.size() : "NULL") + " items";
            LogUtils.logFrameworkMsg(log);
        } catch (AppInternalError e) {
            mErrorMsg = "LoadItemsTask: cannot load items: " + Utils.getExceptionName(e);
            LogUtils.logFrameworkMsg(log + "[" + mErrorMsg + "]");
            // Returning null makes the callback receive null.
            return null;
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<GenericItemBase> result) {
        super.onPostExecute(result);

        // TextUtils.isEmpty treats null as empty, so the toasts appear only after a caught error.
        if (!TextUtils.isEmpty(mErrorMsg)) {
            for (int i = 0; i < 3; i++) {
                ActivityHelper.showToastLong(mContext, mErrorMsg);
            }
        }

        // Called on every run, with null after an error or when the chosen source returned null.
        mCallback.onDataLoaded(result);
    }
}
