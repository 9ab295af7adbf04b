/*
 * Decides whether items from a standalone vault should be copied into an account's personal vault,
 * and records the copies in a special migration item kept in the standalone vault. canMigrate runs
 * its checks off the main thread and reports the answer on the main thread. The checks read the
 * standalone items and look for a migration item whose stored account and vault match the
 * account's personal vault. After items are copied, saveNewMigrationItemInStandaloneVault or
 * updateExistingMigrationItemInStandaloneVault writes each standalone-to-B5 item pairing into that
 * item's secure content, and getPreviouslyMigratedItems reads the pairings back.
 */
package com.landeria.onepassword.b5.migration

import android.content.Context
import android.os.AsyncTask

import com.landeria.onepassword.R
import com.landeria.onepassword.activity.viewmodel.AccountMigratorViewModel
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.enums.Enumerations
import com.landeria.onepassword.item.GenericItem
import com.landeria.onepassword.item.GenericItemBase
import com.landeria.onepassword.item.ItemProperty
import com.landeria.onepassword.item.Membership
import com.landeria.onepassword.item.task.ItemTask
import com.landeria.onepassword.item.task.SaveItemTask
import com.landeria.onepassword.mgr.MyPreferencesMgr
import com.landeria.onepassword.mgr.RecordMgr
import com.landeria.onepassword.mgr.RecordMgrOpv
import com.landeria.onepassword.support.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

// The migration item in a standalone vault records the item copies made by previous migrations
// and is used for tracking
object B5MigrationUtils {
    /**
     * Keys of the JSON in the migration item's secure content: one migrationInformation object
     * holding accountType, userAccountUUID, vaultUUID and an items object whose keys are
     * profileUuid and standaloneItemUuid joined by an underscore, each holding itemUUID and
     * migrationDate.
     */
    const val MigrationJsonKey_MigrationInfo = "migrationInformation"
    const val MigrationJsonKey_AccountType = "accountType"
    const val MigrationJsonKey_AccountUserUuid = "userAccountUUID"
    const val MigrationJsonKey_VaultUuid = "vaultUUID"
    const val MigrationJsonKey_Item = "items"
    const val MigrationJsonKey_ItemUuid = "itemUUID"
    const val MigrationJsonKey_Date = "migrationDate"

    /**
     * Returns false in B5-only mode, and otherwise true only when the app is in OPV format.
     */
    @JvmStatic
    fun shouldCheckToMigrateAfterSync(context: Context): Boolean {
        if (MyPreferencesMgr.isB5OnlyMode(context)) {
            return false
        }

        return OnePassApp.isOpvFormat()
    }

    /**
     * With performSoftCheck the answer is true once the account exists, is neither frozen nor
     * suspended, passes shouldCheckToMigrateAfterSync, has a personal vault and the standalone
     * vault has items. Without it, there must also be exactly one account, no migration item for
     * another account, and no non-Starter Kit items in the personal vault, unless a matching
     * migration item already exists.
     */
    @JvmStatic
    fun canMigrate(
        itemTask: ItemTask.ItemTaskIface,
        accountUuid: String?,
        performSoftCheck: Boolean,
        callback: (canMigrate: Boolean) -> Unit
    ) {
        fun verifyCanMigrate(): Boolean {
            val connectionAccount = AccountsCollection.getAccount(accountUuid) ?: return false
            if (!performSoftCheck && AccountsCollection.getAccounts().size != 1) {
                return false // Hide migration notice even if there is migration item
            }
            if (connectionAccount.isFrozen || connectionAccount.isSuspended) {
                return false
            }

            if (!shouldCheckToMigrateAfterSync(itemTask.context)) {
                return false
            }

            // The list keeps every non-tombstoned item, trashed and migration items included, so a
            // vault holding only a migration item still counts as non-empty here.
            val recordMgrOpv = itemTask.recordMgr as RecordMgrOpv
            val standaloneItemList = getStandaloneVaultItemsToCopy(recordMgrOpv)
            if (standaloneItemList.isEmpty()) {
                return false
            }

            val personalVault = connectionAccount.vaults.firstOrNull { it.isPersonal } ?: return false

            // Look for an existing migration item for this account
            var migrationAlreadyInProgress = false
            var hasMigrationItem = false
            // A trashed or non-migration item is skipped; a migration item for another account or
            // vault sets hasMigrationItem and the search goes on; a match for this personal vault
            // ends the search.
            for (standaloneItem in standaloneItemList) {
                if (!standaloneItem.isMigrationItem || standaloneItem.mIsTrashed != 0) {
                    continue
                }

                val migrationItem = itemTask.recordMgr.getItem(standaloneItem.mUuId)
                if (isExistingMigrationItemForB5Account(migrationItem, personalVault)) {
                    migrationAlreadyInProgress = true
                    hasMigrationItem = true
                    break
                }

                hasMigrationItem = true
            }
            // If there is active migration item this overrides notice display default rule
            if (migrationAlreadyInProgress) {
                // A matching migration item means an earlier copy for this account was started, so
                // the notice is shown even when there are several accounts.
                return true
            }

            // Since there is no active migration item - check if there are more items to be migrated
            // But only if it's not explicitly performing soft check
            if (performSoftCheck) {
                // A soft check returns true here even when the only migration items belong to a
                // different account or vault.
                return true
            }
            if (hasMigrationItem) {
                // A migration item made for another account or vault blocks a fresh migration in
                // the strict check.
                return false
            }

            val b5ItemList = itemTask.recordMgrB5.getAllItems(personalVault)
            // An item counts as the user's own when it has no tags or lacks the "Starter Kit" tag;
            // a null item list counts as no items.
            val hasNonMigrationB5Items =
                b5ItemList?.firstOrNull() { baseItem ->
                    baseItem.tags == null || !baseItem.tags.contains("Starter Kit")
                } != null

            // Don't migrate if user already has items in account
            if (hasNonMigrationB5Items) {
                return false
            }

            // There are non migrated standalone vault items, start copy process.
            return true
        }

        // The checks read from the record managers on a background dispatcher; the callback is
        // posted to the main dispatcher so it can touch the UI.
        CoroutineScope(Dispatchers.Default).launch {
            val canMigrate = verifyCanMigrate()
            CoroutineScope(Dispatchers.Main).launch {
                callback(canMigrate)
            }
        }
    }

    @JvmStatic
    fun isExistingMigrationItemForB5Account(
        item: GenericItem,
        personalVault: VaultB5
    ): Boolean {
        // An item is rejected before any JSON parsing if it is not flagged as a migration item, is
        // trashed, or has no secure content.
        if (!item.isMigrationItem
            || item.mIsTrashed != 0
            || item.mSecureContent == null
        ) {
            return false
        }

        val migrationContent = JSONObject(item.mSecureContent)
        val migrationInfo = migrationContent.getJSONObject(MigrationJsonKey_MigrationInfo)
        // Both the account user UUID and the personal vault UUID stored in migrationInformation
        // must equal the vault's values; getJSONObject and getString throw JSONException when a
        // key is absent.
        if (personalVault.parent.mUserUuid == migrationInfo.getString(MigrationJsonKey_AccountUserUuid)
            && personalVault.mUuid == migrationInfo.getString(MigrationJsonKey_VaultUuid)
        ) {
            return true // This is expected migration item for expected account information
        }

        return false
    }

    @JvmStatic
    fun getPreviouslyMigratedItems(
        migrationItem: GenericItem,
        personalVault: VaultB5
    ): List<AccountMigratorViewModel.MigratedItem> {
        val result = ArrayList<AccountMigratorViewModel.MigratedItem>()

        // An item that does not belong to this account's personal vault yields an empty list
        // rather than another account's pairings.
        if (!isExistingMigrationItemForB5Account(migrationItem, personalVault)) {
            return result
        }

        val migrationContent = JSONObject(migrationItem.mSecureContent)
        val migrationItems = migrationContent.getJSONObject(MigrationJsonKey_MigrationInfo)
            .getJSONObject(MigrationJsonKey_Item)

        val itemKeys = migrationItems.keys()
        while (itemKeys.hasNext()) {
            // Key is concatenation of profileUuid and standaloneItemUuid
            val key = itemKeys.next()

            // UUID's do not have underscore in them, split 'underscore separated uuid' into keyParts
            val keyParts = key.split("_")
            // For a key "p1_s1", keyParts is ["p1", "s1"], so profileUuid is p1 and
            // standaloneItemUuid is s1.
            val jsonItem = migrationItems.getJSONObject(key)

            result.add(
                AccountMigratorViewModel.MigratedItem(
                    profileUuid = keyParts[0],
                    standaloneItemUuid = keyParts[1],
                    b5ItemUuid = jsonItem.getString(MigrationJsonKey_ItemUuid),
                    migrationDate = jsonItem.getLong(MigrationJsonKey_Date)
                )
            )
        }

        return result
    }

    /**
     * Tombstoned items are dropped, and a null item list gives an empty result instead of null.
     */
    @JvmStatic
    fun getStandaloneVaultItemsToCopy(recordMgr: RecordMgr): ArrayList<GenericItemBase> {
        val result = ArrayList<GenericItemBase>()
        val allItems = recordMgr.allItems
        if (allItems != null) {
            result.addAll(allItems.filter { !it.isTombstoned })
        }
        return result
    }

    /**
     * Entries are merged into the stored items object, and a pairing whose key already exists is
     * overwritten with the new B5 UUID and date. The save runs on the AsyncTask thread pool and
     * reports to taskCallback. When no item is found, the callback receives "SUCCESS" at once.
     */
    fun updateExistingMigrationItemInStandaloneVault(
        taskCallback: ItemTask.ItemTaskIface,
        genericItem: GenericItemBase,
        migratedItemList: List<AccountMigratorViewModel.MigratedItem>
    ) {
        // Update existing an item
        val migrationItem = taskCallback.recordMgr.getItem(genericItem.mUuId)
        if (migrationItem != null) {
            // Migration item found, update existing values
            val migrationContent = JSONObject(migrationItem.mSecureContent)
            val migratedItemsInfoObj =
                migrationContent.getJSONObject(MigrationJsonKey_MigrationInfo)
            val itemsInfoObj = migratedItemsInfoObj.getJSONObject(MigrationJsonKey_Item)
            for (migratedItem in migratedItemList) {
                itemsInfoObj.put(
                    // Key is concatenation of profileUuid and standaloneItemUuid
                    "${migratedItem.profileUuid}_${migratedItem.standaloneItemUuid}",
                    JSONObject()
                        .put(MigrationJsonKey_ItemUuid, migratedItem.b5ItemUuid)
                        .put(MigrationJsonKey_Date, migratedItem.migrationDate)
                )
            }
            // The merged objects are put back into the parsed content tree before it is turned
            // into text.
            migratedItemsInfoObj.put(MigrationJsonKey_Item, itemsInfoObj)
            migrationContent.put(
                MigrationJsonKey_MigrationInfo,
                migratedItemsInfoObj
            )
            // Only the serialized string is written back, so the content must be rebuilt before
            // SaveItemTask runs.
            migrationItem.mSecureContent = migrationContent.toString()

            SaveItemTask(
                taskCallback,
                migrationItem,
                migrationItem.mTitle
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // No migration item to update, so just report success
            taskCallback.onItemTaskCompleted(arrayOf("SUCCESS"), null)
        }
    }

    /**
     * Builds a new Membership item flagged as a migration item, with a title and note from
     * resources and text fields for device name, OS name and account name. It then stores the
     * tracking JSON and saves it on the AsyncTask thread pool, with the result reported to
     * taskCallback.
     */
    @JvmStatic
    fun saveNewMigrationItemInStandaloneVault(
        taskCallback: ItemTask.ItemTaskIface,
        personalVault: VaultB5,
        migratedItemList: List<AccountMigratorViewModel.MigratedItem>
    ) {

        val migrationItem = Membership().initSpecificInstance()
        migrationItem.preparePropertyList()
        val context = taskCallback.context
        migrationItem.setAsMigrationItem()
        migrationItem.mTitle = context.getString(R.string.b5_migration_item_title)

        // Fill in the note property
        val noteProperty =
            migrationItem.getPropertyForKey("notesPlain")
        noteProperty?.setValue(context.getString(R.string.b5_migration_item_note))

        // Add instance specific field properties
        migrationItem.addItemProperty(
            ItemProperty(
                "",
                context.getString(R.string.b5_migration_item_field_device_name),
                Utils.getDeviceName(),
                Enumerations.ItemPropertyTypeEnum.TEXT
            ).setAsNewProperty().setAsCustomProperty(false)
        )

        migrationItem.addItemProperty(
            ItemProperty(
                "",
                context.getString(R.string.b5_migration_item_field_device_type),
                Utils.getOsName(),
                Enumerations.ItemPropertyTypeEnum.TEXT
            ).setAsNewProperty().setAsCustomProperty(false)
        )

        migrationItem.addItemProperty(
            ItemProperty(
                "",
                context.getString(R.string.b5_migration_item_field_account_name),
                personalVault.parent.mAccountName,
                Enumerations.ItemPropertyTypeEnum.TEXT
            ).setAsNewProperty().setAsCustomProperty(false)
        )

        // Add additional data for tracking consistency of data
        val resultObject = JSONObject()
        // The account type, user UUID and vault UUID stored here are what
        // isExistingMigrationItemForB5Account later compares against.
        val connectionAccount = personalVault.parent
        resultObject.put(MigrationJsonKey_AccountType, connectionAccount.mAcctType)
        resultObject.put(MigrationJsonKey_AccountUserUuid, connectionAccount.mUserUuid)
        resultObject.put(MigrationJsonKey_VaultUuid, personalVault.mUuid)
        val itemsInfoObj = JSONObject()
        for (newMigratedItem in migratedItemList) {
            itemsInfoObj.put(
                // Key is concatenation of profileUuid and standaloneItemUuid
                "${newMigratedItem.profileUuid}_${newMigratedItem.standaloneItemUuid}",
                JSONObject()
                    .put(MigrationJsonKey_ItemUuid, newMigratedItem.b5ItemUuid)
                    .put(MigrationJsonKey_Date, newMigratedItem.migrationDate)
            )
        }
        resultObject.put(MigrationJsonKey_Item, itemsInfoObj)
        // Stored under migrationInformation so getPreviouslyMigratedItems and the update path can
        // find the items object later.
        migrationItem.addToSecureContent(MigrationJsonKey_MigrationInfo, resultObject)

        SaveItemTask(
            taskCallback,
            migrationItem,
            migrationItem.mTitle
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Adds a per-item report to the item task callback, carrying the same four values that make up
     * a MigratedItem entry.
     */
    interface MigrationTaskCallback : ItemTask.ItemTaskIface {
        fun onItemCopied(
            profileUuid: String,
            standaloneItemUuid: String,
            b5ItemUuid: String,
            migrationDate: Long
        )
    }
}
