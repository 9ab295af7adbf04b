/*
 * Saves favorite state for a batch of items. Items with a B5 vault are saved through the B5 record
 * manager, and the rest through the other record manager, each group in one bulk call. The action
 * type, set at construction, decides whether items that are already favorites are filtered out
 * first.
 */
package com.landeria.onepassword.item.task;

import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.CommonConstants;

import java.util.ArrayList;
import java.util.List;

public class FavoriteItemTask extends ItemTask {
    /**
     * Compared only against FAVORITE; any other value keeps every item in the batch.
     */
    private CommonConstants.ActionType mActionType;

    public FavoriteItemTask(ItemTaskIface callback, List<GenericItemBase> items, final CommonConstants.ActionType actionType) {
        super(callback, items);
        mActionType = actionType;
    }

    @Override
    protected String[] doInBackground(final Void... progress) {
        super.doInBackground();

        final List<GenericItemBase> itemsToProcessByV5 = new ArrayList<>();
        final List<GenericItemBase> itemsToProcessByOPV = new ArrayList<>();

        for (final GenericItemBase it : mItemsToProcessList) {
            // With any action other than FAVORITE, no item is skipped, whatever its current
            // favorite flag. If every item is skipped, both groups stay empty, nothing is saved,
            // and the result stays SUCCESS.
            if ((mActionType == CommonConstants.ActionType.FAVORITE) && it.isFavorite()) // skip items already
                // marked as favorite when favoriting
                continue;

            if (it.getVaultB5() != null)
                itemsToProcessByV5.add(it);
            else
                itemsToProcessByOPV.add(it);
        }

        try {
            if (!itemsToProcessByV5.isEmpty())
                mCallback.getRecordMgrB5().saveFavoritesInBulk(itemsToProcessByV5);
            if (!itemsToProcessByOPV.isEmpty())
                mCallback.getRecordMgr().saveFavoritesInBulk(itemsToProcessByOPV);
        } catch (Exception e) {
            processException(mResult, e);
        }

        return mResult;
    }

    @Override
    protected TaskType getItemTaskType() {
        return TaskType.FAVORITE;
    }

}
