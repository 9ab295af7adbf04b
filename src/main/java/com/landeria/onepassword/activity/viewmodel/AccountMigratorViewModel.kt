/*
 * A view model that moves items from a standalone vault into the personal vault of one account,
 * then syncs and reports progress to the UI through LiveData. On creation it reads the pending
 * account from preferences, picks that account's personal vault, builds the task callback and
 * computes a preview of what would be copied. migrate() starts a first sync, and a successful sync
 * calls copyStandaloneVaultData, which reruns the preparation with performTask set to true. From
 * there each finished task hands off to the next in onItemTaskCompleted: archive, then copy, then
 * saving the migration item, then a second sync and setCompleted. The item lists,
 * migrationItemForAccount and hasCompletedInitialSync are shared between the preparation
 * coroutine, the task callback and the sync receiver.
 */
package com.landeria.onepassword.activity.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.landeria.onepassword.R
import com.landeria.onepassword.activity.ActivityHelper
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.b5.migration.B5MigrationUtils
import com.landeria.onepassword.db.DbAdapter
import com.landeria.onepassword.enums.Enumerations
import com.landeria.onepassword.item.GenericItem
import com.landeria.onepassword.item.GenericItemBase
import com.landeria.onepassword.item.task.ArchiveItemTask
import com.landeria.onepassword.item.task.CopyMoveItemTask
import com.landeria.onepassword.item.task.ItemTask
import com.landeria.onepassword.mgr.MyPreferencesMgr
import com.landeria.onepassword.mgr.RecordMgrB5
import com.landeria.onepassword.mgr.RecordMgrOpv
import com.landeria.onepassword.sync.result.SyncResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AccountMigratorViewModel(): ViewModel() {

    /**
     * Set in this order: IN_PROGRESS_PRE_SYNC in migrate, IN_PROGRESS_COPYING_DATA whenever an
     * item task starts, and SUCCESS from setCompleted; FAILURE is posted when any task reports a
     * result other than "SUCCESS".
     */
    enum class MigrationStatus {
        IN_PROGRESS_PRE_SYNC,
        IN_PROGRESS_COPYING_DATA,
        SUCCESS,
        FAILURE
    }

    /**
     * Preview values posted by the non-performing preparation run; firstMigration is true when no
     * migration item for this personal vault was found, and the counts describe only the items
     * that would be copied.
     */
    data class MigrationDetails(
            val isSafeState: Boolean,
            val firstMigration: Boolean,
            val b5AccountName: String,
            val itemCount: Int,
            val attachmentCount: Int,
            val tagCount: Int
    )

    /**
     * One record per item copied into the personal vault; a later run compares migrationDate with
     * the item's updated date to decide whether to copy it again.
     */
    data class MigratedItem(
            val profileUuid: String,
            val standaloneItemUuid: String,
            val b5ItemUuid: String,
            val migrationDate: Long
    )

    /**
     * The negative button fields and both listeners may be null, as in the manual-removal dialog,
     * which shows only an OK button.
     */
    data class UserDialog(
            @StringRes val titleResId: Int,
            @StringRes val messageResId: Int,
            @StringRes val positiveBtnResId: Int,
            val positiveOnClickListener: DialogInterface.OnClickListener?,
            @StringRes val negativeBtnResId: Int?,
            val negativeOnClickListener: DialogInterface.OnClickListener?
    )

    /**
     * Keeps migrate from starting a second sync and copy if it is called again.
     */
    private var hasMigrationStarted: Boolean = false
    /**
     * Becomes true only after the first sync succeeds; it decides whether a finished SAVE task
     * starts a second sync and how a sync stop broadcast is handled.
     */
    var hasCompletedInitialSync: Boolean = false
    /**
     * Assigned in init before the first preparation run, which reads its record managers and
     * context.
     */
    lateinit var itemTaskCallback: B5MigrationUtils.MigrationTaskCallback

    /**
     * Both lists are cleared and refilled on every preparation run; the task callback reads them
     * once the archive task finishes.
     */
    val standaloneVaultItemsToCopy = arrayListOf<GenericItemBase>()
    val personalVaultItemsToArchive = arrayListOf<GenericItemBase>()
    /**
     * Never cleared here; onItemCopied appends to it and saveMigrationItem writes it out.
     */
    val migratedItemList = arrayListOf<MigratedItem>()

    val mutableMigrationStatus = MutableLiveData<MigrationStatus>()
    val migrationStatus : LiveData<MigrationStatus> = mutableMigrationStatus

    private val mutableMigrationDetails = MutableLiveData<MigrationDetails>()
    val migrationDetails : LiveData<MigrationDetails> = mutableMigrationDetails

    private val mutableUserDialog = MutableLiveData<UserDialog>()
    val userDialog : LiveData<UserDialog> = mutableUserDialog

    private val mutableCloseMigration = MutableLiveData<Boolean>()
    val closeMigration : LiveData<Boolean> = mutableCloseMigration

    /**
     * The migration item in the standalone vault that belongs to this personal vault; null means a
     * first migration, and it selects update or new save in saveMigrationItem.
     */
    var migrationItemForAccount: GenericItem? = null

    var syncReceiver: BroadcastReceiver? = null

    var accountUuid: String? = null
    lateinit var personalVault: VaultB5
        private set

    /**
     * first throws if the account has no personal vault, so creating the view model requires one.
     */
    init {
        val appContext = OnePassApp.getAppContext()

        accountUuid = MyPreferencesMgr.shouldShowAccountMigration(appContext)
        val account = AccountsCollection.getAccount(accountUuid)
        val vaults = account.vaults
        personalVault = vaults.first { it.isPersonal }

        configureItemTaskCallback(appContext)
        prepareStandaloneItemsForMigration(false)
    }

    /**
     * The pending-migration flag is cleared before syncing, so the prompt is not offered again
     * even if the sync fails. Syncing is skipped when the keychain location is KEYCHAIN_WIFI or
     * sync isn't ready, and the user is offered a local copy instead.
     */
    fun migrate() {
        if (!hasMigrationStarted) {
            hasMigrationStarted = true
            mutableMigrationStatus.value = MigrationStatus.IN_PROGRESS_PRE_SYNC

            MyPreferencesMgr.removeShowAccountMigration(itemTaskCallback.context)

            if (ActivityHelper.isReadyForSync(itemTaskCallback.context, itemTaskCallback.recordMgr) && MyPreferencesMgr.getKeychainFileLocationEnum(itemTaskCallback.context) != Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI)
                syncStandaloneVault(true)
            else
                showSyncFailureDialog()
        }
    }

    /**
     * Only clears the pending flag; it does not undo items already copied.
     */
    fun cancel() {
        MyPreferencesMgr.removeShowAccountMigration(itemTaskCallback.context)
    }

    /**
     * Runs on the Default dispatcher, so results reach LiveData with postValue.
     */
    fun prepareStandaloneItemsForMigration(performTask: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            var primaryVaultItemCount = 0
            var primaryVaultAttachmentCount = 0
            val primaryVaultUniqueTags = HashSet<String>()

            val alreadyMigratedItems = arrayListOf<MigratedItem>()
            val existingB5ItemsFromAccount = arrayListOf<GenericItemBase>()

            migrationItemForAccount = null
            standaloneVaultItemsToCopy.clear()
            personalVaultItemsToArchive.clear()

            val primaryVaultItems = B5MigrationUtils.getStandaloneVaultItemsToCopy(itemTaskCallback.recordMgr)
            val primaryVaultItemsToCopy = arrayListOf<GenericItemBase>()
            // Migration items themselves are never copied. Only the first migration item that
            // matches the personal vault is loaded: it supplies the earlier migration records and
            // the personal vault's non-tombstoned items, which are collected only when there are
            // some.
            primaryVaultItems.forEach {
                var copyItem = true
                if (it.isMigrationItem) {
                    if (migrationItemForAccount == null) {
                        val migrationItemJsonForAccount = itemTaskCallback.recordMgr.getItem(it.mUuId)
                        if (B5MigrationUtils.isExistingMigrationItemForB5Account(migrationItemJsonForAccount, personalVault)) {
                            migrationItemForAccount = migrationItemJsonForAccount
                            alreadyMigratedItems += B5MigrationUtils.getPreviouslyMigratedItems(migrationItemJsonForAccount, personalVault)

                            val existingItems = itemTaskCallback.recordMgrB5.getAllItems(personalVault)?.filter { item -> !item.isTombstoned }
                            copyItem = existingItems.isNullOrEmpty()
                            if (!copyItem)
                                existingB5ItemsFromAccount += existingItems!!
                        }
                    }
                    copyItem = false
                }
                if (copyItem)
                    primaryVaultItemsToCopy += it
            }

            // Add/Update
            primaryVaultItemsToCopy.forEach {
                var copyItem = true

                if (alreadyMigratedItems.isNotEmpty()) {
                    val standaloneItemUuid = it.mUuId
                    val alreadyMigratedItem = alreadyMigratedItems.firstOrNull { it.standaloneItemUuid == standaloneItemUuid }

                    if (alreadyMigratedItem != null) {
                        copyItem = it.mUpdatedDate > alreadyMigratedItem.migrationDate
                        if (copyItem) {
                            val existingB5Item = existingB5ItemsFromAccount.firstOrNull { it.mUuId == alreadyMigratedItem.b5ItemUuid }
                            if (existingB5Item != null)
                                personalVaultItemsToArchive += existingB5Item
                        }
                    }
                }

                if (copyItem) {
                    standaloneVaultItemsToCopy += it

                    // Trashed items are left out of the item count, but their attachments and tags
                    // are still counted.
                    if (it.mIsTrashed == 0)
                        primaryVaultItemCount++
                    primaryVaultAttachmentCount += it.getAttachmentCount(itemTaskCallback.context)
                    val tags = it.getTags()
                    if (tags != null)
                        primaryVaultUniqueTags.addAll(tags)
                }
            }

            // Archiving runs first and the copy starts from its completion callback. With nothing
            // to archive or copy, a SAVE success is reported on Main, which skips saving a
            // migration item and goes straight to the sync or completion step.
            if (performTask) {
                if (personalVaultItemsToArchive.isNotEmpty())
                    ArchiveItemTask(itemTaskCallback, personalVaultItemsToArchive).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                else if (standaloneVaultItemsToCopy.isNotEmpty())
                    CopyMoveItemTask(itemTaskCallback, standaloneVaultItemsToCopy, personalVault, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                else {
                    viewModelScope.launch(Dispatchers.Main) {
                        itemTaskCallback.onItemTaskCompleted(arrayOf("SUCCESS"), ItemTask.TaskType.SAVE)
                    }
                }
            }
            else {
                // The value from canMigrate becomes isSafeState; the account name is looked up
                // again at post time.
                B5MigrationUtils.canMigrate(itemTaskCallback, accountUuid, true) {
                    mutableMigrationDetails.postValue(MigrationDetails(
                            it,
                            migrationItemForAccount == null,
                            AccountsCollection.getAccount(accountUuid).mAccountName,
                            primaryVaultItemCount,
                            primaryVaultAttachmentCount,
                            primaryVaultUniqueTags.size
                    ))
                }
            }
        }
    }

    /**
     * Listens for sync start and stop broadcasts around a primary vault sync.
     * hasStandaloneVaultSyncStarted is a local captured by both the receiver and the watchdog
     * coroutine below.
     */
    fun syncStandaloneVault(isInitialSync: Boolean) {
        var hasStandaloneVaultSyncStarted = false

        syncReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val serializableData = intent?.getSerializableExtra("SYNC_DATA")

                if ("_%BROADCAST_SYNC_STARTED%_" == intent?.action)
                    hasStandaloneVaultSyncStarted = true
                else if ("_%BROADCAST_SYNC_STOPPED%_" == intent?.action) {
                    unregisterReceiver()
                    syncReceiver = null
                    // Counts as success only when the extra is a SyncResult whose status is
                    // SUCCESS; a missing extra means failure.
                    val syncSuccess = if (serializableData is SyncResult) serializableData.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS else false

                    // The second sync ends the migration, and its success decides whether the
                    // standalone vault is removed automatically. A first sync copies data on
                    // success or shows the failure dialog.
                    if (hasCompletedInitialSync && !isInitialSync)
                        setCompleted(syncSuccess)
                    else if (!hasCompletedInitialSync) {
                        if (syncSuccess) {
                            hasCompletedInitialSync = true
                            copyStandaloneVaultData()
                        } else
                            showSyncFailureDialog()
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(itemTaskCallback.context).registerReceiver(syncReceiver!!, IntentFilter("_%BROADCAST_SYNC_STARTED%_").apply {
            addAction("_%BROADCAST_SYNC_STOPPED%_")
        })

        ActivityHelper.launchSyncPrimaryVault(itemTaskCallback.context)

        // If no start broadcast arrives within 2000 ms, the receiver is dropped and the attempt is
        // treated as failed: the dialog for a first sync, completion without removal for a second.
        viewModelScope.launch {
            delay(2000L)
            if (!hasStandaloneVaultSyncStarted) {
                unregisterReceiver()
                if (isInitialSync)
                    showSyncFailureDialog()
                else
                    setCompleted(false) // couldn't sync the primary vault the second time
            }
        }
    }

    /**
     * Choosing local data copies without a successful sync, so hasCompletedInitialSync stays false
     * and the SAVE step completes without removing the standalone vault; cancelling clears the
     * prompt and asks the screen to close.
     */
    fun showSyncFailureDialog() {
        mutableUserDialog.postValue(UserDialog(
                R.string.b5_migration_sync_failure_title,
                R.string.b5_migration_sync_failure_msg,
                R.string.b5_migration_local_data_btn,
                { _, _ -> copyStandaloneVaultData() },
                R.string.CancelBtn,
                { _, _ -> cancel(); mutableCloseMigration.value = true })
        )
    }

    fun showRemoveStandaloneVaultManuallyDialog() {
        mutableUserDialog.postValue(UserDialog(
                R.string.b5_migration_manual_remove_primary_title,
                R.string.b5_migration_manual_remove_primary_msg,
                R.string.OkBtn,
                null,
                null,
                null)
        )
    }

    fun copyStandaloneVaultData() {
        prepareStandaloneItemsForMigration(true)
    }

    /**
     * The SAVE case in onItemTaskCompleted continues the flow after a save.
     */
    fun saveMigrationItem() {
        migrationItemForAccount.let {
            if (it != null)
                B5MigrationUtils.updateExistingMigrationItemInStandaloneVault(itemTaskCallback, it, migratedItemList)
            else
                B5MigrationUtils.saveNewMigrationItemInStandaloneVault(itemTaskCallback, personalVault, migratedItemList)
        }
    }

    /**
     * SUCCESS is posted before the account sync is launched. The standalone vault is removed by
     * broadcast only when requested; otherwise the user is told to remove it manually.
     */
    fun setCompleted(removeStandaloneVault: Boolean) {
        mutableMigrationStatus.postValue(MigrationStatus.SUCCESS)

        ActivityHelper.launchSyncB5Account(itemTaskCallback.context, accountUuid)
        if (removeStandaloneVault)
            LocalBroadcastManager.getInstance(itemTaskCallback.context).sendBroadcast(Intent("_%BROADCAST_REMOVE_PRIMARY_VAULT%_"))
        else
            showRemoveStandaloneVaultManuallyDialog()
    }

    /**
     * The record managers are fetched from DbAdapter on each call rather than stored, and the
     * application context is used throughout.
     */
    private fun configureItemTaskCallback(appContext: Context) {
        itemTaskCallback = object: B5MigrationUtils.MigrationTaskCallback {
            override fun getRecordMgr(): RecordMgrOpv {
                return DbAdapter.getDbAdapter(appContext).recordMgr
            }

            override fun getRecordMgrB5(): RecordMgrB5 {
                return DbAdapter.getDbAdapter(appContext).recordMgrB5
            }

            override fun getContext(): Context {
                return appContext
            }

            override fun onItemTaskStarted(taskType: ItemTask.TaskType?) {
                mutableMigrationStatus.postValue(MigrationStatus.IN_PROGRESS_COPYING_DATA)
            }

            override fun onItemTaskUpdate(msg: String?) {
            }

            // Drives the migration: ARCHIVE leads to the copy, or to a direct COPY success when
            // nothing needs copying; COPY leads to saving the migration item; SAVE leads to the
            // second sync, or to completion without removal when no sync succeeded. A null result
            // or any first value other than "SUCCESS" posts FAILURE and stops the chain.
            override fun onItemTaskCompleted(results: Array<String>?, taskType: ItemTask.TaskType?) {
                if ("SUCCESS" == results?.get(0)) {
                    when (taskType) {
                        ItemTask.TaskType.ARCHIVE -> {
                            if (standaloneVaultItemsToCopy.isNotEmpty())
                                CopyMoveItemTask(itemTaskCallback, standaloneVaultItemsToCopy, personalVault, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            else
                                onItemTaskCompleted(arrayOf("SUCCESS"), ItemTask.TaskType.COPY)
                        }
                        ItemTask.TaskType.COPY -> {
                            saveMigrationItem()
                        }
                        ItemTask.TaskType.SAVE -> {
                            if (hasCompletedInitialSync)
                                syncStandaloneVault(false)
                            else
                                setCompleted(false)
                        }
                        else -> {}
                    }
                } else {
                    mutableMigrationStatus.postValue(MigrationStatus.FAILURE)
                }
            }

            override fun onItemCopied(profileUuid: String, standaloneItemUuid: String, b5ItemUuid: String, migrationDate: Long) {
                migratedItemList += MigratedItem(profileUuid, standaloneItemUuid, b5ItemUuid, migrationDate)
            }
        }
    }

    /**
     * Unregisters the sync receiver so it does not outlive the view model.
     */
    override fun onCleared() {
        unregisterReceiver()
        super.onCleared()
    }

    /**
     * Does nothing when no receiver is set; after running it clears the field, so a later call
     * also does nothing.
     */
    fun unregisterReceiver() {
        syncReceiver?.let {
            LocalBroadcastManager.getInstance(itemTaskCallback.context).unregisterReceiver(it)
            syncReceiver = null
        }
    }
}
