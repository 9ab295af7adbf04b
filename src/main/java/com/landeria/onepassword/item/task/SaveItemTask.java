/*
 * Saves one item in the background. It first runs the item's B5 or non-B5 save preparation with
 * the given title, then saves the item through the base class helper. Watchtower data is rebuilt
 * only when the save reports a change.
 */
package com.landeria.onepassword.item.task;

import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

public class SaveItemTask extends ItemTask {
    private GenericItem mItemToSave;
    private String mItemTitle;

    public SaveItemTask(ItemTaskIface callback, final GenericItem item, final String itemTitle) {
        super(callback);
        mItemToSave = item;
        mItemTitle = itemTitle;
    }

    @Override
    protected String[] doInBackground(final Void... progress) {
        super.doInBackground();
        try {
            if (mItemToSave.getVaultB5() != null)
                mItemToSave.prepareForSaveB5(mCallback.getContext(), mItemTitle);
            else
                mItemToSave.prepareForSave(mCallback.getContext(), mItemTitle);
            // A false return from the save becomes NO_CHANGE, and in that case Watchtower is left
            // as it is.
            mResult[0] = saveItem(mItemToSave) ? SUCCESS : NO_CHANGE;
            // This compares references, which matches here because the slot was just set to the
            // SUCCESS constant itself.
            if (mResult[0] == SUCCESS) {
                if (mItemToSave.getVaultB5() != null)
                    WatchtowerHelper.generateCompromisedItemsB5(mCallback.getContext());
                else
                    WatchtowerHelper.generateCompromisedItems(mCallback.getContext());
            }
        } catch (final Exception ex) {
            processException(mResult, ex);
        }
        return mResult;
    }

    @Override
    protected TaskType getItemTaskType() {
        return TaskType.SAVE;
    }
}
