/*
 * Restores a batch of items in the background. Items with a B5 vault are restored through the B5
 * record manager, and all others through the other record manager, each group in one bulk call.
 * After each group is restored, the matching Watchtower compromised-item list is rebuilt. A
 * failure is written into mResult.
 */
package com.landeria.onepassword.item.task;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.util.ArrayList;
import java.util.List;

public class RestoreItemTask extends ItemTask {

    public RestoreItemTask(ItemTaskIface callback, List<GenericItemBase> items) {
        super(callback, items);
    }

    @Override
    protected String[] doInBackground(final Void... progress) {
        super.doInBackground();

        final List<GenericItemBase> itemsToProcessByV5 = new ArrayList<>();
        final List<GenericItemBase> itemsToProcessByOPV = new ArrayList<>();

        for (final GenericItemBase it : mItemsToProcessList) {
            if (it.getVaultB5() != null)
                itemsToProcessByV5.add(it);
            else
                itemsToProcessByOPV.add(it);
        }

        // The B5 group goes first inside the same try, so if it throws, the other group is never
        // restored and its Watchtower list is not rebuilt.
        try {
            if (!itemsToProcessByV5.isEmpty()) {
                ActivityHelper.restoreItemsInBulkB5(mCallback.getRecordMgrB5(), itemsToProcessByV5);
                WatchtowerHelper.generateCompromisedItemsB5(mCallback.getContext());
            }

            if (!itemsToProcessByOPV.isEmpty()) {
                ActivityHelper.restoreItemsInBulk(mCallback.getRecordMgr(), itemsToProcessByOPV);
                WatchtowerHelper.generateCompromisedItems(mCallback.getContext());
            }
        } catch (final Exception ex) {
            processException(mResult, ex);
        }

        return mResult;
    }

    @Override
    protected TaskType getItemTaskType() {
        return TaskType.RESTORE;
    }
}
