/*
 * Deletes a batch of items in the background. Items with a B5 vault are deleted through the B5
 * record manager, and all other items through the other record manager, each group as one bulk
 * call. Unlike archive and restore, no Watchtower list is rebuilt here. A failure is recorded in
 * mResult through processException.
 */
package com.landeria.onepassword.item.task;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.item.GenericItemBase;

import java.util.ArrayList;
import java.util.List;

public class DeleteItemTask extends ItemTask {

    public DeleteItemTask(ItemTaskIface callback, List<GenericItemBase> items) {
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

        try {
            // An empty group is skipped, so a batch holding only one kind of item calls only one
            // record manager. A throw in the B5 group stops the other group.
            if (!itemsToProcessByV5.isEmpty())
                ActivityHelper.deleteItemsB5InBulk(mCallback.getContext(), mCallback.getRecordMgrB5(), itemsToProcessByV5);

            if (!itemsToProcessByOPV.isEmpty())
                ActivityHelper.deleteItemsInBulk(mCallback.getRecordMgr(), itemsToProcessByOPV);
        } catch (final Exception ex) {
            processException(mResult, ex);
        }

        return mResult;
    }

    @Override
    protected TaskType getItemTaskType() {
        return TaskType.DELETE;
    }

}
