/*
 * Holds the view and edit state of one vault (name, description, icon, item count, delete-button
 * visibility) and sends edits to the server. The init block copies the VaultB5 into LiveData and
 * registers a local broadcast receiver for sync broadcasts. After a successful sync, view mode
 * swaps in the refreshed vault and reloads. Edit mode instead compares the refreshed vault with
 * the snapshot taken by setEditMode(true) and flags UPDATED. A vault missing after sync is flagged
 * DELETED. sendRequest encrypts the edited fields on the IO dispatcher, runs PutVault, and maps
 * the Result to Status.Finished or Status.Error.
 */
package com.landeria.onepassword.b5.vault.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.crypto.B5CryptoUtils
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.b5.sync.command.PutVault
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.b5.vault.model.OPVault
import com.landeria.onepassword.b5.vault.model.OPVaultUpdateRequest
import com.landeria.onepassword.core.XplatformUtils
import com.landeria.onepassword.db.DbAdapter
import com.landeria.onepassword.enums.Enumerations.LaunchTypeEnum
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum
import com.landeria.onepassword.mgr.RecordMgrB5
import com.landeria.onepassword.sync.result.SyncResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor parameter vaultB5 is not a property; init copies it into the lateinit field of
 * the same name.
 */
class EditVaultViewModel(account: Account, vaultB5: VaultB5)
    : AbstractVaultViewModel(account) {

    /**
     * Read by every method here; the receiver replaces it with the server copy only in view mode.
     */
    lateinit var vaultB5: VaultB5
    /**
     * Snapshot of name, description and image set by setEditMode(true) and cleared by
     * setEditMode(false); while null, the receiver never flags UPDATED.
     */
    var originalVaultB5: VaultDetails? = null

    // we use this to retrieve the item count
    val recordMgrB5: RecordMgrB5 = DbAdapter.getDbAdapter(getApplication()).recordMgrB5
    /**
     * loadDefaults always resets this to VIEW; other values come only through setLaunchType, and
     * the receiver reads it to choose between reloading and comparing.
     */
    private val _launchType: MutableLiveData<LaunchTypeEnum> = MutableLiveData()
    val launchType: LiveData<LaunchTypeEnum>
        get() = _launchType

    /**
     * False while editing; otherwise taken from B5Utils.canDeleteVault.
     */
    private val _deleteButtonVisible: MutableLiveData<Boolean> = MutableLiveData()
    val deleteButtonVisible: LiveData<Boolean>
        get() = _deleteButtonVisible

    /**
     * Held as text, so a count of 12 is stored as "12".
     */
    private val _itemCount: MutableLiveData<String> = MutableLiveData()
    val itemCount: LiveData<String>
        get() = _itemCount

    fun setItemCount(value: String) {
        _itemCount.value = value
    }

    fun setLaunchType(value: LaunchTypeEnum) {
        _launchType.value = value
    }

    // we keep this intent receiver here so we know when
    // there has been a sync and can pick up changes made on the server.
    private val receiver = object : BroadcastReceiver() {
        // Acts only on a stopped broadcast whose SYNC_DATA extra has status SUCCESS; started
        // broadcasts and failed syncs fall through untouched.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val syncResult: SyncResult?
            if (intent.hasExtra("SYNC_DATA"))
                syncResult = intent.getSerializableExtra("SYNC_DATA") as SyncResult
            else
                syncResult = null

            val syncStatus = syncResult?.syncStatus
            if (!TextUtils.isEmpty(action)
                    && "_%BROADCAST_B5_SYNC_STOPPED%_" == action
                    && syncResult != null
                    && syncStatus != null
                    && syncStatus === SyncStatusEnum.SUCCESS
            ) {
                // sync has stopped and was successful so we are up to date with changes on the server.
                val vaultAfter = AccountsCollection.getVaultB5(vaultB5.mUuid)
                // Lookup by UUID returns nothing once the vault is gone, so the item count is not
                // refreshed.
                if (vaultAfter == null) {
                    // vault was deleted on server
                    _vaultSyncStatus.value = VaultSyncStatus.DELETED
                    return
                }

                // update item count
                setItemCount(recordMgrB5.getItemCount(vaultB5.mId).toString())
                // only reload the details in view mode as we don't want to interrupt the user while editing.
                if (launchType.value === LaunchTypeEnum.VIEW) {
                    // Must be replaced before loadDefaults, which reads every displayed value from
                    // this field.
                    this@EditVaultViewModel.vaultB5 = vaultAfter
                    loadDefaults()
                } else if (originalVaultB5 != null) {
                    // if name, image or description have changed flag the vault as updated
                    if (vaultAfter.name == originalVaultB5?.name
                            && vaultAfter.description == originalVaultB5?.description
                            && vaultAfter.imgFileName == originalVaultB5?.imgFileName
                    ) {
                        // just a sync has happened - changes were not made on the server.
                        return
                    }

                    // Reached only when name, description or image file differ from the edit-mode
                    // snapshot.
                    _vaultSyncStatus.value = VaultSyncStatus.UPDATED
                }
            }
        }
    }

    init {
        // Must come before loadDefaults, which reads the lateinit field and would throw if it were
        // unset.
        this.vaultB5 = vaultB5
        loadDefaults()
        val iFilter = IntentFilter("_%BROADCAST_B5_SYNC_STARTED%_")
        iFilter.addAction("_%BROADCAST_B5_SYNC_STOPPED%_")
        // Both actions are registered, but onReceive handles only the stopped one.
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, iFilter)
    }

    override fun onCleared() {
        super.onCleared()
        // Stops sync callbacks from reaching a cleared model.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
    }

    /**
     * Set the initial values
     */
    fun loadDefaults() {
        // Status is left at Loading here.
        _status.value = (Status.Loading())
        _vaultName.value = (vaultB5.name)
        // Null or the exact literal compared here shows defaultDescription() instead of the stored
        // text.
        _vaultDescription.value = (
                if (vaultB5.description == null || vaultB5.description == "GYkuBJsjEZmMUuiP")
                    defaultDescription()
                else
                    vaultB5.description)

        _vaultIcon.value = (vaultB5.iconBitmap)
        _itemCount.value = (recordMgrB5.getItemCount(vaultB5.mId).toString())
        _launchType.value = (LaunchTypeEnum.VIEW)
    }

    fun setEditMode(edit: Boolean) {
        if (edit) {
            _deleteButtonVisible.value = false
            _itemCount.value = recordMgrB5.getItemCount(vaultB5.mId).toString()
            // Captures what the receiver later compares a synced vault against.
            originalVaultB5 = VaultDetails(vaultB5.name, vaultB5.description, vaultB5.imgFileName)
        } else {
            // Leaving edit mode also drops the snapshot, so later syncs reload nothing and flag
            // nothing.
            _deleteButtonVisible.value = B5Utils.canDeleteVault(vaultB5)
            originalVaultB5 = null
        }
    }

    fun defaultDescription(): String {
        // Checks run in order: a personal vault wins, then an everyone vault on a family account,
        // then on a business account; any other vault gets "".
        return when {
            vaultB5.isPersonal -> (getApplication() as OnePassApp).getString(R.string.vault_personal_description)
            vaultB5.isEveryone && account.isFamilyAccount -> (getApplication() as OnePassApp).getString(R.string.vault_family_description)
            vaultB5.isEveryone && account.isBusinessAccount -> (getApplication() as OnePassApp).getString(R.string.vault_team_description)
            else -> ""
        }
    }

    override suspend fun sendRequest() {
        when (val result: Result<Any> = putVaultUpdateRequest()) {
            is Success<*> -> {
                // After a successful save, later sync broadcasts are no longer handled.
                LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver)
                _status.value = (Status.Finished())
            }
            is Failure -> _status.value = (Status.Error(result))
        }
    }

    /**
     * This creates the vault update request object and submits it asynchronously.
     */
    private suspend fun putVaultUpdateRequest() = withContext(Dispatchers.IO) {
        val vaultKey = vaultB5.vaultKey
        // A non-empty mImageId replaces the stored image file name.
        val iconFileName = if (!TextUtils.isEmpty(mImageId)) mImageId else vaultB5.imgFileName
        // Without a name no request is built and the result is Failure("Missing vault name").
        if (_vaultName.value != null) {
            val opVault = OPVault(
                    vaultB5.mUuid,
                    vaultB5.mType,
                    _vaultName.value!!,
                    _vaultDescription.value,
                    iconFileName
            )
            val data = XplatformUtils.vaultToJSON(opVault)

            // The vault JSON is encrypted with the vault key bytes and tagged with its key ID.
            val encrypted =
                    B5CryptoUtils.encryptAes256GcmJwe(
                            data,
                            vaultKey?.key?.encoded,
                            vaultKey?.keyId  // add the key ID
                    )
            // Carries the vault's current attribute version alongside the encrypted payload.
            val vaultReq = OPVaultUpdateRequest(
                    vaultB5.mUuid,
                    vaultB5.mType,
                    encrypted,
                    vaultB5.mAttrVersion
            )

            val task = PutVault(getApplication(), mServer, mSession, vaultReq)
            return@withContext try {
                task.execute(mProgressMonitor)
                // A task error is turned into an exception so that both failure paths share the
                // catch and report task.serverErrorCode.
                if (task.hasError())
                    throw Exception()

                Success(Any())
            } catch (e: Exception) {
                val msg = "Update vault request failed with code: ${task.serverErrorCode}"
                Failure(msg)
            }
        }

        return@withContext Failure("Missing vault name")
    }
}
