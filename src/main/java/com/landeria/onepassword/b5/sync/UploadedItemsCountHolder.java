/*
 * Holds the counts of uploaded and failed items together with a repeat-sync flag. The flag starts
 * false and can only be switched on; setRepeatSyncFlag returns the same holder so it can be
 * chained onto construction.
 */
package com.landeria.onepassword.b5.sync;

public class UploadedItemsCountHolder
{
    private int mUploadedItems;
    private int mFailedUploadItems;
    private boolean mRepeatSyncFlag = false;

    public UploadedItemsCountHolder(int uploadedItems, int failedUploadItems)
    {
        mUploadedItems = uploadedItems;
        mFailedUploadItems = failedUploadItems;
    }

    public int getFailedUploadItems()
    {
        return mFailedUploadItems;
    }

    public boolean getRepeatSyncFlag()
    {
        return mRepeatSyncFlag;
    }

    public int getUploadedItems()
    {
        return mUploadedItems;
    }

    public UploadedItemsCountHolder setRepeatSyncFlag()
    {
        mRepeatSyncFlag = true;
        return this;
    }
}
