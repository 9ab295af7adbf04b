/*
 * Archives a batch of items on a background thread. Each item goes to one of two groups: items
 * with a B5 vault go to the B5 record manager, and all others go to the other record manager. Each
 * non-empty group is archived in bulk, and then the Watchtower compromised-item list for that
 * storage kind is rebuilt. Any failure is written into mResult, which onPostExecute hands to the
 * callback.
 */
package com.landeria.onepassword.item.task;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.util.ArrayList;
import java.util.List;

public class ArchiveItemTask extends ItemTask {

    public ArchiveItemTask(ItemTaskIface callback, List<GenericItemBase> items) {
        super(callback, items);
    }

    @Override
    protected String[] doInBackground(final Void... progress) {
        // Used only for the base class's short delay; the base returns null, so its return value
        // is ignored.
        super.doInBackground();

        final List<GenericItemBase> itemsToProcessByV5 = new ArrayList<>();
        final List<GenericItemBase> itemsToProcessByOPV = new ArrayList<>();

        for (final GenericItemBase it : mItemsToProcessList) {
            if (it.getVaultB5() != null)
                itemsToProcessByV5.add(it);
            else
                itemsToProcessByOPV.add(it);
        }
        // Both groups share this one try, so an exception in the B5 group means the other group is
        // not archived.
        try {
            if (!itemsToProcessByV5.isEmpty()) {
                ActivityHelper.archiveItemsB5InBulk(mCallback.getContext(), mCallback.getRecordMgrB5(), itemsToProcessByV5);
                WatchtowerHelper.generateCompromisedItemsB5(mCallback.getContext());
            }
            if (!itemsToProcessByOPV.isEmpty()) {
                ActivityHelper.archiveItemsInBulk(mCallback.getRecordMgr(), itemsToProcessByOPV);
                WatchtowerHelper.generateCompromisedItems(mCallback.getContext());
            }
        } catch (final Exception ex) {
            processException(mResult, ex);
        }

        return mResult;
    }

    @Override
    protected TaskType getItemTaskType() {
        return TaskType.ARCHIVE;
    }
}
