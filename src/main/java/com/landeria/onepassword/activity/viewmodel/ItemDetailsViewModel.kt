/*
 * Holds the item shown by the item screen in view, add and edit modes, together with the tag, URL
 * and document-attribute state needed to save or discard edits. prepareItem builds a new item or
 * loads an existing one from the activity's intent extras, depending on launchType. saveItem,
 * archiveItem and deleteItem call prepareItemIfNeeded first, so they still work after clearItem
 * has emptied the item. Tag edits are worked out as differences against originalTagSet and pushed
 * into the shared TagHelper tree, and after that the baseline is reset to the item's current tags.
 * cancelEditing puts the saved tags and URLs back, then either finishes the activity or reloads
 * the fragment.
 */
package com.landeria.onepassword.activity.viewmodel

import android.os.AsyncTask
import android.text.TextUtils
import androidx.lifecycle.ViewModel
import com.landeria.onepassword.R
import com.landeria.onepassword.activity.AbstractActivity
import com.landeria.onepassword.activity.ActivityHelper
import com.landeria.onepassword.activity.ActivityHelper.showToast
import com.landeria.onepassword.activity.ItemActivity
import com.landeria.onepassword.activity.ItemFrag
import com.landeria.onepassword.activity.ItemTaskCallback
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.b5.files.FileUploadUtils
import com.landeria.onepassword.b5.utils.ACLViolationError
import com.landeria.onepassword.b5.utils.AppInternalError
import com.landeria.onepassword.control.TagsControl
import com.landeria.onepassword.enums.CategoryEnum
import com.landeria.onepassword.enums.Enumerations.LaunchTypeEnum
import com.landeria.onepassword.item.Category
import com.landeria.onepassword.item.DocumentB5
import com.landeria.onepassword.item.GenericItem
import com.landeria.onepassword.item.GenericItemB5
import com.landeria.onepassword.item.ItemProperty
import com.landeria.onepassword.item.task.SaveItemTask
import com.landeria.onepassword.support.LogUtils
import com.landeria.onepassword.support.TagHelper
import com.landeria.onepassword.support.Utils
import org.json.JSONObject

/**
 * launchType must be set before prepareItem runs; with any other value the when falls to its empty
 * branch and item stays null.
 */
class ItemDetailsViewModel : ViewModel() {
    var item: GenericItem? = null
    var launchType: LaunchTypeEnum? = null
    var tagControl: TagsControl? = null
    /**
     * Baseline of the item's tags from when editing started. prepareItem sets it once, save and
     * remote updates replace it, updateTags computes its diffs against it, and cancelEditing
     * restores it onto the item.
     */
    private var originalTagSet: Set<String?>? = null
    var itemTitle: String? = null
    var isNewDocumentCreated = false
    /**
     * When non-null, prepareItemForSave merges this object into the item's mSecureContent under
     * the "documentAttributes" key.
     */
    var documentAttributes: JSONObject? = null
    /**
     * When non-null, cancelEditing restores this list onto the item; the view model only reads it
     * and never fills it.
     */
    var originalUrlList: List<ItemProperty>? = null

    /**
     * One-shot flag read by cancelEditing to choose a full reload over a plain loadItem; it is
     * cleared once the reload is done.
     */
    private var reloadItemRequiredOnDiscard = false

    fun setReloadItemRequiredOnDiscard() {
        reloadItemRequiredOnDiscard = true
    }

    fun isLaunchTypeInViewMode(): Boolean {
        return launchType == LaunchTypeEnum.VIEW
    }

    fun isLaunchTypeInAddMode(): Boolean {
        return launchType == LaunchTypeEnum.ADD
    }

    /**
     * EDIT mode is only exposed through isLaunchTypeInAddOrEditMode.
     */
    private val isLaunchTypeInEditMode: Boolean
        get() = launchType == LaunchTypeEnum.EDIT

    val isLaunchTypeInAddOrEditMode: Boolean
        get() = isLaunchTypeInAddMode() || isLaunchTypeInEditMode

    /**
     * A positive mIsTrashed marks the item as archived.
     */
    fun isShowingItemFromArchive(): Boolean {
        return item != null && item!!.mIsTrashed > 0
    }

    fun canEditItemType(): Boolean {
        return if (item != null) item!!.canEditItemType() else false
    }

    val vaultB5: VaultB5?
        get() = if (item != null) item!!.vaultB5 else null


    fun clearItem() {
        item = null
    }

    fun getTags(): Set<String>? {
        return tagControl?.tags
    }

    fun setTags(tags: Set<String>) {
        tagControl?.setTags(tags)
    }

    /**
     * The fragment reloads first, then its currentItem is adopted as item, so the view model and
     * the fragment share one instance; the favorite icon is refreshed from that same instance.
     */
    fun reloadItem(activity: ItemActivity, showDialog: Boolean) {
        val frag = activity.supportFragmentManager.findFragmentById(R.id.itemFrag) as ItemFrag
        frag.reloadItem(showDialog)
        item = frag.currentItem
        activity.setFavoriteIcon(frag.currentItem.isFavorite)
    }

    /**
     * Builds the item lazily, so after clearItem the next action rebuilds it from the intent.
     */
    fun prepareItemIfNeeded(activity: AbstractActivity) {
        if (item == null) {
            prepareItem(activity)
        }
    }

    /**
     * item is cleared first, so every early return below leaves it null.
     */
    fun prepareItem(activity: AbstractActivity) {
        item = null
        val intent = activity.intent
        val args = intent.extras
        val vaultUuid = args?.getString("VAULT_UUID")
        var templUuid = args?.getString("TEMPLATE_UUID")

        when (launchType) {
            // NEW_ITEM_TOKEN can be a CategoryEnum or a Category. GENERIC_ITEM_B5 gives an empty
            // GenericItemB5, other enum values supply their own item through enumValue, and a
            // Category supplies genericItem, falling back to GenericItemB5 only when a template
            // uuid was passed.
            LaunchTypeEnum.ADD -> if (activity.intent.hasExtra("NEW_ITEM_TOKEN")) {
                val newItemToken = args?.get("NEW_ITEM_TOKEN")
                val isCategory = newItemToken is CategoryEnum
                if (isCategory && newItemToken == CategoryEnum.GENERIC_ITEM_B5) {
                    LogUtils.logFrameworkMsg("adding custom item: [templID=" + templUuid + "] [vaultId=" + vaultUuid + "]")
                    item = GenericItemB5()
                } else if (isCategory) {
                    item = (newItemToken as CategoryEnum).enumValue
                } else if (newItemToken is Category) {
                    item = newItemToken.genericItem
                    if (item == null && !TextUtils.isEmpty(templUuid)) { // support the custom item b5 add
                        item = GenericItemB5()
                    }
                }
                LogUtils.logFrameworkMsg("prepareItem=> vault:" + (if ((!TextUtils.isEmpty(vaultUuid))) vaultUuid else "NULL") + " templ:" + (if ((!TextUtils.isEmpty(templUuid))) templUuid else "NULL"))
                if (item != null) {
                    // With a vault uuid the item is bound to that vault; an unknown vault finishes
                    // the activity and leaves item null.
                    if (!TextUtils.isEmpty(vaultUuid)) {
                        try {
                            val vault = AccountsCollection.getVaultB5(vaultUuid)
                            if (vault == null) {
                                item = null
                                activity.finish()
                                return
                            }
                            item!!.setB5Vault(vault)

                            // without a template uuid, derive it from the item type
                            if (TextUtils.isEmpty(templUuid)) {
                                templUuid = CategoryEnum.getCategoryUuidForItemTypeId(item!!.mTypeId)
                                LogUtils.logFrameworkMsg("AddNewItem: got templateUuid \"" + templUuid + "\" from itemTypeId:" + item!!.mTypeId)
                            }
                            // The template is looked up through the vault's parent account and may
                            // come back null; the log below then prints the UNKNOWN_VALUE
                            // placeholders.
                            item!!.setTemplate(vault.getParent().getTemplate(templUuid))
                            var templateUuidStr = "UNKNOWN_VALUE"
                            var singularName = "UNKNOWN_VALUE"
                            var templateStrRepres = "UNKNOWN_VALUE"
                            if (item!!.getTemplate() != null) {
                                templateUuidStr = item!!.getTemplate()!!.mUuid
                                singularName = item!!.getTemplate()!!.mSingularName
                                templateStrRepres = item!!.getTemplate()!!.localizedString
                            }
                            LogUtils.logFrameworkMsg("AddNewItem vault:" + item!!.vaultB5!!.mUuid.toString() + " templ:" + templateUuidStr + " (" + singularName + ")" + templateStrRepres)
                        } catch (e: AppInternalError) {
                            LogUtils.logMsg(Utils.getExceptionName(e))
                            showToast(activity, Utils.getExceptionName(e))
                        }
                    } else if (!TextUtils.isEmpty(templUuid)) {
                        //for legacy items, search the active accounts for the template
                        for (acc in AccountsCollection.getAccounts()) {
                            // Without a vault, the first active account holding the template wins;
                            // if none holds it, the item gets no template.
                            if (acc.isActive && acc.isActive) {
                                val template = acc.getTemplate(templUuid)
                                if (template != null) {
                                    item!!.setTemplate(template)
                                    break
                                }
                            }
                        }
                    }
                    // Runs for every non-null item in add mode, after vault and template are set,
                    // so the property list can use them.
                    item!!.preparePropertyList()
                } else {
                    //something went wrong, we cannot get the category item
                    LogUtils.logMsg("cannot get category item : $newItemToken")
                    showToast(activity, activity.getString(R.string.CannotPerformOperationOnItemMsg))
                }
            }

            // An existing item is loaded by SELECTED_ITEM_UUID; when that extra is empty, item
            // stays null and the activity keeps running.
            LaunchTypeEnum.VIEW, LaunchTypeEnum.EDIT -> {
                val selectedItemUuid = args?.getString("SELECTED_ITEM_UUID")
                try {
                    if (!TextUtils.isEmpty(selectedItemUuid)) {
                        var vaultForItem: VaultB5? = null
                        if (!TextUtils.isEmpty(vaultUuid)) {
                            vaultForItem = AccountsCollection.getVaultB5(vaultUuid)
                            if (vaultForItem == null) { //vault not found
                                activity.finish()
                                return
                            }
                        }
                        // No vault uuid means a legacy item, looked up including deleted records;
                        // otherwise the B5 record manager searches only the given vault.
                        item = if (vaultForItem == null) { //legacy item
                            activity.recordMgr.getItemInclDeleted(selectedItemUuid)
                        } else {
                            activity.recordMgrB5.getItem(selectedItemUuid, vaultForItem)
                        }
                        if (item == null) {
                            //item not found
                            if (vaultForItem == null) { //non-b5 item
                                showToast(activity, Utils.getStringWithParams(activity.getString(R.string.ItemNotExistMsg), selectedItemUuid))
                            }
                            activity.finish()
                            return
                        }
                        // Only items without a B5 vault get their property list prepared here.
                        if (item!!.vaultB5 == null) {
                            item!!.preparePropertyList()
                        }
                    }
                } catch (e: Exception) {
                    // Any failure shows the stack trace as a toast and leaves item null without
                    // finishing the activity.
                    showToast(activity, Utils.getStacktraceString(e))
                    item = null
                    return
                }
            }

            else -> {
            }
        }

        // Captured only on the first successful prepare; later calls keep the old baseline, so
        // callers that re-prepare (handleRemoteUpdateForTags) reset originalTagSet themselves.
        if (originalTagSet == null && item?.tags != null) { //original tag set is only captured once
            originalTagSet = HashSet<String>(item!!.tags!!)
        }
    }

    /**
     * Works out added = updated minus original and removed = original minus updated. Example:
     * original {a,b} and updated {b,c} give added {c} and removed {a}. The TagHelper tag set is
     * nulled every time, but the tree is only changed when a last node in the path exists.
     */
    private fun updateTags(updatedTagSet: Set<String?>?) {
        val tagHelper = TagHelper.getInstance()
        tagHelper.setTagSet(null) // force set tag set to null
        if (tagHelper.getLastNodeInPath() != null) {
            val newTagSet = HashSet<String?>()
            if (updatedTagSet != null) {
                newTagSet.addAll(updatedTagSet)
            }
            val oldTagSet = HashSet<String?>()
            if (originalTagSet != null) {
                oldTagSet.addAll(originalTagSet!!)
            }
            // Order matters: newTagSet is reduced by the full original set before oldTagSet is cut
            // down. In the example, subtracting {a} instead of {a,b} would wrongly leave b among
            // the added tags.
            newTagSet.removeAll(oldTagSet)
            if (updatedTagSet != null) {
                oldTagSet.removeAll(updatedTagSet)
            }
            tagHelper.updateTreeRemoval(item, oldTagSet)
            tagHelper.updateTreeAddition(item, newTagSet)

            //rebuild the tag path
            if (tagHelper.getTagPath().isNotEmpty()) {
                val listPath = ArrayList<String>(tagHelper.getTagPath())
                tagHelper.cleanTagPath()
                var currNode = tagHelper.rootTagNode
                //save node in the path, only as long nodes are still available, otherwise cut tree
                for (tagName in listPath) {
                    if (currNode.getChildren().containsKey(tagName)) {
                        tagHelper.addPathElement(tagName)
                        currNode = currNode.getChild(tagName)
                    } else {
                        //we just came across the item that we deleted/edited
                        break
                    }
                }
            }
        }
    }

    /**
     * previousItem holds the instance from before prepareItem replaces item. The reloaded item's
     * tags are used as both the new set and the next baseline.
     */
    fun handleRemoteUpdateForTags(activity: ItemActivity, itemDeleted: Boolean) {
        //don't bother with tags if no item available
        val previousItem = item ?: return
        // When itemDeleted is true this stays empty, so updateTags treats every baseline tag as
        // removed.
        val newTagSet = HashSet<String?>()
        if (!itemDeleted) {
            //previous instance of the item might have been deleted, so perform item preparation
            // only on if we don't have info about item deletion
            prepareItem(activity)
            if (item?.tags != null) {
                newTagSet.addAll(item!!.tags!!)
            }
        }
        val tagHelper = TagHelper.getInstance()
        if (tagHelper.getLastNodeInPath() != null) {
            updateTags(newTagSet)
            // The list refresh is only requested when the tag tree was actually updated.
            activity.requestRefreshOnExit()
        }
        //save old values locally
        val oldTagSet = HashSet<String?>()
        // If itemDeleted, item is still the old instance, so its tags become the baseline; if
        // prepareItem failed, item is null and the baseline becomes an empty set.
        if (item?.tags != null) {
            oldTagSet.addAll(item!!.tags!!)
        }
        originalTagSet = oldTagSet
    }

    /**
     * prepareItemForSave runs on the calling thread before SaveItemTask starts on the thread pool
     * executor, so tag and content changes are already on the item when the task receives it along
     * with itemTitle.
     */
    fun saveItem(activity: AbstractActivity) {
        prepareItemIfNeeded(activity)
        if (item != null) {
            prepareItemForSave()
            SaveItemTask(ItemTaskCallback(activity).setItemForSaving(item!!), item!!, itemTitle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            showToast(activity, activity.getString(R.string.CannotPerformOperationOnItemMsg))
        }
    }

    /**
     * Tags come from tagControl; without a tagControl, updatedTagSet is empty, so updateTags
     * counts every baseline tag as removed. After the tags are written, the baseline is reset to
     * the item's tags.
     */
    fun prepareItemForSave() {
        if (item == null) return
        val tags = getTags()
        val updatedTagSet = HashSet<String?>()
        if (tags != null) {
            updatedTagSet.addAll(tags)
        }
        updateTags(updatedTagSet)
        item?.addTags(tags, true)
        val oldTagSet = HashSet<String?>()
        if (item?.tags != null) {
            oldTagSet.addAll(item!!.tags!!)
        }
        originalTagSet = oldTagSet
        val docAttributesLocal = documentAttributes
        if (docAttributesLocal != null) {
            val itemLocal = item
            try {
                // Parses mSecureContent as JSON, adds the attributes and writes it back. Any
                // failure, such as unparsable content or an item that is not a DocumentB5, is
                // swallowed; if only the cast fails, the merged content has already been written.
                val mergedProtectedObject = JSONObject(itemLocal!!.mSecureContent).put("documentAttributes", docAttributesLocal)
                itemLocal.mSecureContent = mergedProtectedObject.toString()
                val docItem = itemLocal as DocumentB5
                docItem.getDocumentAttributes() // re-read the document attributes from the updated content
            } catch (e: Exception) {
                // ignore a failed merge
            }
        }
    }

    /**
     * B5 items are archived through recordMgrB5 and trigger a sync of the vault's parent account;
     * legacy items go through recordMgr and sync the primary vault. The activity finishes only on
     * success.
     */
    fun archiveItem(activity: ItemActivity) {

        prepareItemIfNeeded(activity)
        try {
            if (item != null) {
                var accountUuid: String? = null
                if (item!!.vaultB5 != null) {
                    accountUuid = item!!.vaultB5!!.parent.mUuid
                    ActivityHelper.archiveItemB5(activity, activity.recordMgrB5, item)
                } else {
                    ActivityHelper.archiveItem(activity.recordMgr, item)
                }
                showToast(activity, activity.getString(R.string.ItemArchivedMsg))
                //inform the list to refresh itself
                activity.requestRefreshOnExit()
                //trigger a sync for the item's account, if applies
                if (!TextUtils.isEmpty(accountUuid)) {
                    ActivityHelper.launchSyncB5Account(activity, accountUuid)
                } else { //in the legacy case
                    ActivityHelper.launchSyncPrimaryVault(activity)
                }
                activity.finish()
            } else {
                showToast(activity, activity.getString(R.string.CannotArchiveItemSimpleMsg))
            }
        } catch (e: ACLViolationError) {
            // ACLViolationError is checked before the general Exception handler and opens a
            // permissions dialog instead of a toast.
            ActivityHelper.showPermissionsDialog(activity, R.string.missing_archive_permission_msg, if (item != null) item!!.vaultB5 else null)
        } catch (e: Exception) {
            showToast(activity,
                    Utils.getStringWithParams(activity.getString(R.string.CannotArchiveItemMsg),
                            (if (item != null) item!!.displayListStrLine1 else null),
                            Utils.getStacktraceString(e))
            )

        }
    }

    /**
     * Follows the same steps as archiveItem, but deletes the item and uses the delete messages.
     */
    fun deleteItem(activity: ItemActivity) {
        prepareItemIfNeeded(activity)
        try {
            if (item != null) {
                var accountUuid: String? = null
                if (item!!.vaultB5 != null) {
                    accountUuid = item!!.vaultB5!!.parent.mUuid
                    ActivityHelper.deleteItemB5(activity, activity.recordMgrB5, item)
                } else {
                    ActivityHelper.deleteItem(activity.recordMgr, item)
                }
                showToast(activity, activity.getString(R.string.ItemDeletedMsg))
                //inform the list to refresh itself
                activity.requestRefreshOnExit()
                //trigger a sync for the item's account, if applies
                if (!TextUtils.isEmpty(accountUuid)) {
                    ActivityHelper.launchSyncB5Account(activity, accountUuid)
                } else { //in the legacy case
                    ActivityHelper.launchSyncPrimaryVault(activity)
                }
                activity.finish()
            } else {
                showToast(activity, activity.getString(R.string.CannotDeleteItemSimpleMsg))
            }
        } catch (e: ACLViolationError) {
            // A permission violation on a legacy item, which has no vault, shows nothing.
            if (item != null && item!!.vaultB5 != null) {
                // The string only picks between the family and teams versions of the message.
                val b5Version = if (item!!.vaultB5!!.parent.isFamilyAccount) "family" else "teams"
                ActivityHelper.showPermissionsDialog(activity, if (b5Version == "family") R.string.missing_delete_permission_family_msg else R.string.missing_delete_permission_teams_msg, item!!.vaultB5)
            }
        } catch (e: Exception) {
            showToast(activity,
                    Utils.getStringWithParams(activity.getString(R.string.CannotDeleteItemMsg),
                            (if (item != null) item!!.displayListStrLine1 else null),
                            Utils.getStacktraceString(e))
            )
        }
    }

    /**
     * Tags and URLs are restored on the in-memory item and the pending upload directory is removed
     * before the screen either closes or returns to view mode.
     */
    fun cancelEditing(activity: ItemActivity) {

        if (originalTagSet != null && item != null) {
            // reset tags to the original set
            item!!.addTags(originalTagSet, true)
        }
        if (originalUrlList != null && item != null) {
            //reset original list of URLs
            item!!.setUrlPropertyList(originalUrlList)
        }
        FileUploadUtils.deletePendingSaveDir(activity)
        // && binds tighter than ||, so the activity finishes in tablet landscape layout or in add
        // mode.
        if (OnePassApp.isUsingTabletLayout(activity) && ActivityHelper.inLandscapeMode(activity) || isLaunchTypeInAddMode()) {
            activity.finish()
        } else {
            activity.abToViewMode()
            ActivityHelper.hideKeyboard(activity)
            if (reloadItemRequiredOnDiscard) {
                // Clearing item makes a later prepareItemIfNeeded rebuild it from the intent
                // instead of reusing the edited instance.
                clearItem() // force the item to be prepared again
                val frag = activity.supportFragmentManager.findFragmentById(R.id.itemFrag) as ItemFrag
                frag.reloadItem(false)
                reloadItemRequiredOnDiscard = false
            } else { //otherwise just load the current item
                val frag = activity.supportFragmentManager.findFragmentById(R.id.itemFrag) as ItemFrag
                // Without a pending reload, the fragment only redisplays its current item.
                frag.loadItem(true)
            }
        }
    }
}
