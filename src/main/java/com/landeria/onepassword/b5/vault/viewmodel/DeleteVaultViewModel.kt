/*
 * Deletes one vault and tracks sync events that may rename or remove it while the delete screen is
 * open. The constructor stores the vault, sets status to Ready, publishes the vault name and reads
 * item counts. It also registers a local broadcast receiver, which onCleared unregisters.
 * launchDeleteRequest moves the status to Processing, then sendRequest awaits deleteVaultRequest
 * on the IO dispatcher and ends in Finished or Error.
 */
package com.landeria.onepassword.b5.vault.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.b5.sync.command.DeleteVault
import com.landeria.onepassword.db.DbAdapter
import com.landeria.onepassword.enums.Enumerations
import com.landeria.onepassword.sync.result.SyncResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteVaultViewModel(account: Account, vaultB5: VaultB5) : AbstractVaultViewModel(account) {

    /**
     * Assigned in init; the receiver reads its mUuid to reload the vault and replaces it when the
     * name changes.
     */
    private lateinit var vaultB5: VaultB5
    /**
     * Includes archived items, e.g. 10 active plus 3 archived gives 13.
     */
    var allItemCount: Int = 0
    var archivedItemCount: Int = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val result = if (intent.hasExtra("SYNC_DATA") ) intent
                    .getSerializableExtra("SYNC_DATA") as SyncResult
            else null
            val resultStatus = result?.syncStatus

            // Acts only on a stopped broadcast whose SyncResult status is SUCCESS; start
            // broadcasts, failed syncs and intents without SYNC_DATA fall through unchanged.
            if (!TextUtils.isEmpty(action)
                && "_%BROADCAST_B5_SYNC_STOPPED%_" == action
                && null != result
                && null != resultStatus
                && resultStatus == Enumerations.SyncStatusEnum.SUCCESS) {
                // Sync finished, reload the vault from the DB
                val vaultB5 = AccountsCollection.getVaultB5(this@DeleteVaultViewModel.vaultB5.mUuid)
                // A vault missing after a successful sync is reported as DELETED. A changed name
                // swaps in the reloaded vault and republishes the name. An unchanged name leaves
                // all state untouched.
                if (vaultB5 == null) {
                    _vaultSyncStatus.value = VaultSyncStatus.DELETED
                } else if (vaultB5.name != _vaultName.value) {
                    _vaultSyncStatus.value = VaultSyncStatus.UPDATED
                    this@DeleteVaultViewModel.vaultB5 = vaultB5
                    _vaultName.value = this@DeleteVaultViewModel.vaultB5.name
                }
            }

        }
    }

    init {
        this.vaultB5 = vaultB5
        _status.value = Status.Ready()
        _vaultName.value = vaultB5.name

        val dbAdapter = DbAdapter.getDbAdapter(getApplication())
        val recordMgrB5 = dbAdapter.recordMgrB5
        // Counts are read once at construction and are not refreshed after a sync.
        archivedItemCount = recordMgrB5.getArchivedItemsCount(vaultB5)
        allItemCount = recordMgrB5.getItemCount(vaultB5.mId) + archivedItemCount

        val intentFilter = IntentFilter("_%BROADCAST_B5_SYNC_STARTED%_")
        intentFilter.addAction("_%BROADCAST_B5_SYNC_STOPPED%_")

        val broadcastManager = LocalBroadcastManager.getInstance(getApplication())
        // Registered for both start and stop actions, and stays registered until onCleared.
        broadcastManager.registerReceiver(receiver, intentFilter)
    }

    override fun onCleared() {
        super.onCleared()

        val broadcastManager = LocalBroadcastManager.getInstance(getApplication())
        broadcastManager.unregisterReceiver(receiver)
    }

    fun getVaultB5(): VaultB5 {
        return vaultB5
    }

    fun setVaultB5(vaultB5: VaultB5) {
        this.vaultB5 = vaultB5
    }

    fun launchDeleteRequest() {
        viewModelScope.launch {
            // Processing is set before the request suspends, so the UI sees it while the delete
            // runs.
            _status.value = Status.Processing()
            sendRequest()
        }
    }

    override suspend fun sendRequest() {
        val result = deleteVaultRequest()
        // A result that is neither Success nor Failure leaves the status at Processing.
        if (result is Success) {
            _status.value = Status.Finished()
        } else if (result is Failure) {
            _status.value = Status.Error(result)
        }
    }

    suspend fun deleteVaultRequest(): Result<*> {
        return withContext(Dispatchers.IO) {
            val deleteVaultCommand = DeleteVault(getApplication(), mServer, vaultB5.mUuid, mSession)
            try {
                deleteVaultCommand.execute(mProgressMonitor)
                if (deleteVaultCommand.hasError()) {
                    // Turning hasError into an exception routes command errors and thrown
                    // exceptions to the same Failure, which carries the command's server error
                    // code.
                    throw Exception()
                }
                Success<Any>(Any())
            } catch (e: Exception) {
                Failure("Delete vault request failed with code: " + deleteVaultCommand.serverErrorCode)
            }

        }
    }


}
