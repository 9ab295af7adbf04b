/*
 * Carries two item counts fixed at construction and a repeat-sync flag that starts false and can
 * only be turned on, never back off.
 */
package com.landeria.onepassword.b5.document;

public class UploadedItemsCountHolder {
    private int mUploadedItems;
    private int mFailedUploadItems;
    private boolean mRepeatSyncFlag = false;

    public UploadedItemsCountHolder(int uploadedItems, int failedItems) {
        mUploadedItems = uploadedItems;
        mFailedUploadItems = failedItems;
    }

    public int getUploadedItems() {
        return mUploadedItems;
    }

    public int getFailedUploadItems() {
        return mFailedUploadItems;
    }

    public boolean getRepeatSyncFlag() {
        return mRepeatSyncFlag;
    }

    /**
     * Set repeat sync flag
     *
     * @return UploadedItemsCountHolder variable
     */
    public UploadedItemsCountHolder setRepeatSyncFlag() {
        mRepeatSyncFlag = true;
        // Returning this lets the flag be set in the same expression that constructs the holder.
        return this;
    }
}
