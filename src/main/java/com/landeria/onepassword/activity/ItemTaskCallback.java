/*
 * Callbacks that report an item task's progress and outcome to the hosting activity, for save,
 * move, copy, favorite, archive, restore, delete and update. onItemTaskStarted opens a progress
 * dialog with a message for the task type, and onItemTaskUpdate replaces that text.
 * onItemTaskCompleted reads a string array whose first element is the status code. On success the
 * dialog shows a result message, closes after a delay, may finish the item screen and may start a
 * full sync. On failure it closes at once and an error or permissions dialog follows; the getters
 * give the task the activity's record managers and application context.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.CustomProgressDialog;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.task.ItemTask;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Utils;

public class ItemTaskCallback implements ItemTask.ItemTaskIface {

    /**
     * Set through setItemForSaving before completion is reported. It is read for its UUID after a
     * save from an ADD launch, and for its vault when a save fails with ACL_ERROR, so those paths
     * need it non-null.
     */
    protected GenericItem mItemForSaving;

    protected AbstractActivity mActivity;

    /**
     * True when result[0] is SUCCESS, and also forced true for a NO_CHANGE save. The delayed close
     * action reads this field, so it holds whatever the latest completion set.
     */
    private boolean mCompleteWithSuccess;

    /**
     * Created once in the constructor and set to null by the delayed close action, so one callback
     * instance serves a single task run.
     */
    protected CustomProgressDialog mProgressDialog;

    public ItemTaskCallback(final AbstractActivity callingActivity) {
        this.mActivity = callingActivity;
        this.mProgressDialog = new CustomProgressDialog(mActivity);
    }

    /**
     * Task types without their own case, such as SAVE and UPDATE, fall back to the saving message.
     */
    public void onItemTaskStarted(final ItemTask.TaskType task) {
        final int resId;
        switch (task) {
            case MOVE:
                resId = R.string.moveItem_startMsg;
                break;
            case COPY:
                resId = R.string.copyItem_startMsg;
                break;
            case FAVORITE:
                resId = R.string.UpdatingFavoritesMsg;
                break;
            case ARCHIVE:
                resId = R.string.ArchivingMsg;
                break;
            case RESTORE:
                resId = R.string.RestoringMsg;
                break;
            case DELETE:
                resId = R.string.DeletingMsg;
                break;
            default:
                resId = R.string.SavingMsg;
                break;
        }

        mProgressDialog.setMessage(mActivity.getString(resId));
        mProgressDialog.show();
    }

    public void onItemTaskUpdate(String message) {
        mProgressDialog.setMessage(message);
    }

    /**
     * result[0] is the status code. result[1] is written to the sync log for copy/move, or
     * inserted into error text. For a successful copy/move, result[2] is the key used to look up
     * the target vault.
     */
    public void onItemTaskCompleted(final String[] result, final ItemTask.TaskType task) {
        mCompleteWithSuccess = "SUCCESS".equals(result[0]);
        boolean isNoChange = "NO_CHANGE".equals(result[0]);

        CharSequence message = null;
        ItemActivity itemActivity = null;
        Enumerations.LaunchTypeEnum launchType = null;
        if (mActivity instanceof ItemActivity) {
            itemActivity = (ItemActivity) mActivity;
            launchType = itemActivity.getLaunchType();
        }

        // Only a save from an ItemActivity reaches this branch. The action bar returns to view
        // mode, and for an ADD launch the new item's UUID is put into the intent and the category
        // menu refreshed, all before the item fragment reloads.
        if (task == ItemTask.TaskType.SAVE && itemActivity != null) {
            itemActivity.abToViewMode();

            if (launchType == Enumerations.LaunchTypeEnum.ADD) {
                itemActivity.getIntent().putExtra("SELECTED_ITEM_UUID", mItemForSaving.mUuId);
                ActivityHelper.refreshCategoryLMenu(itemActivity, null);
            }

            final ItemFrag itemFrag = (ItemFrag) itemActivity.getSupportFragmentManager().findFragmentById(R.id.itemFrag);
            if (itemFrag != null) {
                ActivityHelper.hideKeyboard(mActivity);
                itemFrag.loadItem(true);
            }

            if (mCompleteWithSuccess) {
                message = mActivity.getString(R.string.SavedMsg);
                itemActivity.requestRefreshOnExit();
            } else if (isNoChange) {
                // An unchanged save is promoted to success so it shows the success icon and
                // delayed close; isNoChange still holds back the sync request below.
                mCompleteWithSuccess = true;
                message = mActivity.getString(R.string.SaveItemNoChangeMsg);
            }
        } else if (task == ItemTask.TaskType.ARCHIVE || task == ItemTask.TaskType.DELETE ||
                task == ItemTask.TaskType.FAVORITE || task == ItemTask.TaskType.UPDATE ||
                task == ItemTask.TaskType.RESTORE) {
            final int resId = mCompleteWithSuccess ? R.string.DoneMsg : R.string.ResultFailMsg;
            message = mActivity.getString(resId);
        } else if (task == ItemTask.TaskType.COPY || task == ItemTask.TaskType.MOVE) {
            //Log sync info
            if (!TextUtils.isEmpty(result[1])) {
                Utils.saveSyncLogToFile(mActivity, result[1]);
            }

            if (mCompleteWithSuccess) {
                // An empty result[2], or a key with no matching vault, gives the primary-vault
                // message; otherwise the message is built from the target vault.
                final VaultB5 vaultB5 = TextUtils.isEmpty(result[2]) ? null : AccountsCollection.getVaultB5(result[2]);
                if (vaultB5 == null) {
                    message = mActivity.getString(task == ItemTask.TaskType.MOVE ? R.string.moveItem_finishPrimaryMsg : R.string.copyItem_finishPrimaryMsg);

                } else {
                    message = B5Utils.getStyledVaultString(getContext(), task == ItemTask.TaskType.MOVE ? R.string.moveItem_finishB5Msg : R.string.copyItem_finishB5Msg, vaultB5);
                }

                if (itemActivity != null) {
                    itemActivity.requestRefreshOnExit();
                }
            } else {
                message = mActivity.getString(R.string.ResultFailMsg);
            }
        }

        if (mCompleteWithSuccess) {
            //Close ActionBar if it is showed
            final Fragment mainFrag = mActivity.getSupportFragmentManager().findFragmentById(R.id.mainView);

            // Both list fragment types are handled as RightFrag so that any open contextual action
            // bar is dismissed.
            if (mainFrag != null && (mainFrag instanceof ItemListFrag || mainFrag instanceof FavoritesFrag)) {
                ((RightFrag) mainFrag).dismissCAB();
            }

            //Set result icon
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(mActivity, mCompleteWithSuccess ? R.drawable.ic_dialog_success : R.drawable.ic_dialog_fail));

            //Close progress dialog after a short delay
            final ItemActivity finishActivity = itemActivity;
            // The delay is 500 ms for SAVE and 1500 ms otherwise, so the result stays visible.
            // Example: a successful MOVE on a phone closes the dialog after 1500 ms and then
            // finishes the item screen; on a tablet in landscape every successful task finishes
            // it.
            Utils.delayAction(() -> {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // Nulling the dialog marks it closed, so a later run of this action does not
                    // dismiss it again.
                    mProgressDialog = null;
                }

                //Finish Item Activity if it is required
                if (finishActivity != null) {
                    if ((OnePassApp.isUsingTabletLayout(finishActivity) && ActivityHelper.inLandscapeMode(finishActivity)) || (mCompleteWithSuccess && task == ItemTask.TaskType.MOVE)) {
                        finishActivity.finish();
                    }
                }
            }, task == ItemTask.TaskType.SAVE ? 500l : 1500l);

            // A NO_CHANGE save reaches here as success but requests no sync.
            if (mCompleteWithSuccess && !isNoChange) {
                //Sync All request
                ActivityHelper.launchSyncAll(mActivity);
            }
        } else {
            //Dismiss dialog
            mProgressDialog.dismiss();

            //Show Warning dialog
            if (task == ItemTask.TaskType.SAVE) {
                // For ACL_ERROR, an ADD launch gets the missing-create text and any other launch
                // gets the missing-update text, with the item's vault passed along.
                if ("ACL_ERROR".equals(result[0])) { //create or update permissions
                    ActivityHelper.showPermissionsDialog(mActivity,
                                                         launchType == Enumerations.LaunchTypeEnum.ADD ? R.string.missing_create_permission_msg : R.string.missing_update_permission_msg,
                                                         mItemForSaving.getVaultB5());
                } else {
                    ActivityHelper.showErrorDialog(mActivity, null, Utils.getStringWithParams(mActivity.getString(R.string.SaveItemFailMsg), result[1]));
                }
            } else if (task == ItemTask.TaskType.ARCHIVE || task == ItemTask.TaskType.DELETE || task == ItemTask.TaskType.FAVORITE) {
                if ("ACL_ERROR".equals(result[0])) { //missing permissions
                    // Picks the bulk message: FAVORITE gets the update text, ARCHIVE the archive
                    // text, DELETE the delete text.
                    ActivityHelper.getAlertDialog(mActivity, R.string.missing_permission_title, task != ItemTask.TaskType.ARCHIVE && task != ItemTask.TaskType.DELETE ?
                                                  R.string.missing_update_permission_bulk : (task == ItemTask.TaskType.ARCHIVE ? R.string.missing_archive_permission_bulk : R.string.missing_delete_permission_bulk)).show();
                } else {
                    ActivityHelper.showErrorDialog(mActivity, null, Utils.getStringWithParams(mActivity.getString(R.string.ResultFailMsg), result[1]));
                }
                // After a failed bulk action, the main list fragment is refreshed.
                final Fragment mainFrag = mActivity.getSupportFragmentManager().findFragmentById(R.id.mainView);
                if (mainFrag instanceof RightFrag) {
                    ((RightFrag) mainFrag).refreshView(false, false);
                }
            } else {
                // Every task type not named above, including COPY and MOVE, ends here with the
                // copy-failure text and result[1] as detail.
                ActivityHelper.showErrorDialog(mActivity, null, Utils.getStringWithParams(mActivity.getString(R.string.copyItem_failMsg), result[1]));
            }
        }
    }

    public RecordMgrOpv getRecordMgr() {
        return mActivity.getRecordMgr();
    }

    public RecordMgrB5 getRecordMgrB5() {
        return mActivity.getRecordMgrB5();
    }

    /**
     * Returns the application context rather than the activity.
     */
    public Context getContext() {
        return mActivity.getApplicationContext();
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public ItemTaskCallback setItemForSaving(GenericItem itemForSaving) {
        mItemForSaving = itemForSaving;
        return this;
    }
}
