/*
 * Saves a list of already prepared items one by one, each to the B5 or non-B5 record manager by
 * its vault. It skips the base class delay and ignores each save's return value.
 */
package com.landeria.onepassword.item.task;

import com.landeria.onepassword.item.GenericItem;

import java.util.List;

public class UpdateItemTask extends ItemTask {
    protected List<GenericItem> mItemsToUpdateList;

    public UpdateItemTask(ItemTaskIface callback, List<GenericItem> items) {
        super(callback);
        mItemsToUpdateList = items;
    }

    @Override
    protected String[] doInBackground(final Void... progress) {
        try {
            // The first exception stops the loop, so later items stay unsaved. Without one, the
            // result stays SUCCESS even when no save changed anything.
            for (final GenericItem item : mItemsToUpdateList) {
                if (item.getVaultB5() != null)
                    mCallback.getRecordMgrB5().saveItem(item);
                else
                    mCallback.getRecordMgr().saveItem(item);
            }
        } catch (final Exception ex) {
            processException(mResult, ex);
        }
        return mResult;
    }

    @Override
    protected TaskType getItemTaskType() {
        return TaskType.UPDATE;
    }

}
