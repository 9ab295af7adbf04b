/*
 * Builds and holds the navigation list's model: sections of vault and account entries, plus which
 * single entry is selected. init seeds the selection once from the app's vault setup. update
 * rebuilds every section from the current accounts, repairs a selection that no longer exists, and
 * pushes the resolved entry through selectNavElement. That call rewrites the shared selection
 * state (isAllVaultsSelected, selectedVaultUuid, selectedAccountUuid) and reports it to the action
 * listener, after which the update listener is told to refresh. Account and vault selection
 * exclude each other: choosing an account clears the vault fields, and choosing a vault clears the
 * account.
 */
package com.landeria.onepassword.control

import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.mgr.MyPreferencesMgr

class NavigationController {
    var isInitialized: Boolean = false
    var isAllVaultsSelected: Boolean = false
        private set
    var selectedVaultUuid: String? = null
        private set
    var selectedAccountUuid: String? = null
        private set

    var sections = arrayListOf<NavSection>()

    private var navUpdateListener: NavUpdateListener? = null
    private var navActionListener: NavActionListener? = null

    /**
     * Runs its body only on the first call. With more than one vault it starts on All Vaults;
     * otherwise, in B5-only mode, it preselects the master account's personal vault if one is
     * found.
     */
    fun init() {
        if (!isInitialized) {
            isInitialized = true

            isAllVaultsSelected = B5Utils.hasMultipleVaults(OnePassApp.getAppContext())
            if (!isAllVaultsSelected &&
                    MyPreferencesMgr.isB5OnlyMode(OnePassApp.getAppContext())){
                    AccountsCollection.getMasterAccountPersonalVault()?.let {
                        selectedVaultUuid = it.mUuid
                    }
            }
        }
    }

    fun setNavActionListener(listener: NavActionListener) {
        navActionListener = listener
    }

    /**
     * Only one update listener is kept. A new one replaces the old and is refreshed at once, so it
     * shows the current sections.
     */
    fun registerNavUpdateListener(listener: NavUpdateListener) {
        navUpdateListener = listener
        listener.refresh()
    }

    fun clearNavUpdateListener() {
        navUpdateListener = null
    }

    /**
     * Rebuilds sections in this order: an All Vaults section when there are several vaults, then
     * one section per account whose sorted vault list isn't null, then a primary section last when
     * not in B5-only mode.
     */
    fun update() {
        sections = arrayListOf()

        val context = OnePassApp.getAppContext()
        val items = AccountsCollection.getAccounts()
        val showAllVaults = B5Utils.hasMultipleVaults(context)

        var navAllVaultsVault: NavVault? = null
        if (showAllVaults) {
            navAllVaultsVault =
                    NavVault(context.getString(R.string.navigation_all_vaults_title), NavVaultType.ALL_VAULTS)
        }
        var navVaultsVault: NavVault? = null
        if (!MyPreferencesMgr.isB5OnlyMode(context)) {
            navVaultsVault = NavVault(context.getString(R.string.navigation_vault_title), NavVaultType.PRIMARY)
        }

        if (navAllVaultsVault != null) {
            sections.add(NavSection(null, listOf(navAllVaultsVault)))
        } else {
            // Without the All Vaults entry that choice cannot stay selected.
            isAllVaultsSelected = false
        }

        var selectedVault: NavVault? = null
        var firstVault: NavVault? = null
        if (!items.isEmpty()) {
            // Becomes true once the previously selected account is seen among the listed accounts.
            var vaultUuidFound = false
            items.forEach { account ->
                val vaults = AccountsCollection.getAccountVaultsSorted(account)
                if (vaults != null) {
                    val navVaults = arrayListOf<NavVault>()
                    vaults.forEach { vb5 ->
                        val navVault = NavVault(vb5)
                        // firstVault ends up as the first vault of the first account that has
                        // vaults, and is used later as a fallback.
                        if (firstVault == null) {
                            firstVault = navVault
                        }
                        navVaults.add(navVault)
                        if (vb5.mUuid == selectedVaultUuid) {
                            selectedVault = navVault
                        }
                    }

                    // offer a new vault entry only if the account is usable and may add vaults
                    val showNewVault = !account.isSuspended() && !account.isFrozen() &&
                            account.acctOverview?.userOverview?.canAddVault() ?: true

                    // The New Vault entry goes last, and only for accounts that already list at
                    // least one vault. A missing user overview counts as allowed, since the elvis
                    // applies only to the canAddVault result.
                    if (!navVaults.isEmpty() && showNewVault) {
                        navVaults.add(NavVault(context.getString(R.string.navigation_new_vault), NavVaultType.NEW_VAULT))
                    }

                    sections.add(NavSection(NavAccount(account), navVaults))

                    // an account without vaults can't stay selected
                    if (navVaults.isEmpty()) {
                        if (selectedAccountUuid != null && selectedAccountUuid == account.mUuid) {
                            selectedAccountUuid = null
                        }
                    }

                    if (selectedAccountUuid != null && !vaultUuidFound && selectedAccountUuid == account.mUuid) {
                        vaultUuidFound = true
                    }
                }
            }

            // the selected account is no longer listed: clear the selection
            if (selectedAccountUuid != null && !vaultUuidFound) {
                selectedVaultUuid = null
                selectedAccountUuid = null
            }
        } else {
            // no accounts: nothing can be selected
            selectedVaultUuid = null
            selectedAccountUuid = null
        }

        // The primary entry becomes the selection only when nothing else is selected: All Vaults
        // is off, and there is no vault uuid and no account.
        if (navVaultsVault != null) {
            sections.add(NavSection(null, listOf(navVaultsVault)))
            if (!isAllVaultsSelected &&
                    selectedVaultUuid == null &&
                    selectedAccountUuid == null) {
                selectedVault = navVaultsVault
            }
        }

        // if nothing is selected then fall back to the first vault or the primary vault
        if (selectedVault == null) {
            if (!isAllVaultsSelected &&
                    selectedAccountUuid == null &&
                    firstVault != null) {
                selectedVault = firstVault
            } else if (navVaultsVault != null &&
                    selectedAccountUuid == null) {
                selectedVault = navVaultsVault
            } else {
                //clear selection if there isn't any vault enabled
                selectedVaultUuid = null
                selectedVault = null
            }
        }

        // When isAllVaultsSelected is true, the All Vaults section comes first, so findElement
        // returns that entry whatever selectedVault holds. Re-selecting here rewrites the
        // selection fields and notifies the action listener on every update.
        selectNavElement(findElement(selectedVault?.vaultUuid))
        navUpdateListener?.refresh()
    }

    /**
     * Returns the first match in section order. A section's account is checked before its vaults
     * and wins when it equals selectedAccountUuid. New Vault and Inbox entries are never returned.
     * A vault matches when it is the selected All Vaults entry, when its uuid and elementUuid are
     * both null (for non-All-Vaults entries only), or when the uuids are equal. With no match, a
     * plain object comes back, which selectNavElement ignores.
     */
    private fun findElement(elementUuid: String?): Any {
        sections.forEach { section ->
            section.account?.let {
                if (selectedAccountUuid != null) {
                    if (it.uuid == selectedAccountUuid) {
                       return it
                   }
                }
            }

            section.vaults.forEach { navVault ->
                val isAllVaultsVault = navVault.type == NavVaultType.ALL_VAULTS
                if ((isAllVaultsVault == false && navVault.type == NavVaultType.NEW_VAULT) ||
                        navVault.type == NavVaultType.INBOX) {
                    // dont pick the new vault type for selection for a vault item
                } else if ((selectedAccountUuid == null && isAllVaultsVault && isAllVaultsSelected)
                        || (!isAllVaultsVault && navVault.vaultUuid == null && elementUuid == null)
                        || (navVault.vaultUuid != null && navVault.vaultUuid == elementUuid)) {
                    return navVault
                }
            }
        }

        return Any() //empty object
    }

    /**
     * Account and vault selection are exclusive, so every vault field is cleared before notifying.
     */
    private fun selectAccount(account: NavAccount) {
        selectedAccountUuid = account.uuid

        //clear all other selected
        isAllVaultsSelected = false
        selectedVaultUuid = null

        navActionListener?.onAccountSelected(account)
    }

    private fun selectVault(vault: NavVault) {
        // Computed before the fields are overwritten. Example: with vault "a" selected, picking
        // "b" gives true through the last clause. Picking "a" again, with All Vaults off and no
        // account, gives false.
        val vaultUuidChanged = isAllVaultsSelected != (vault.type == NavVaultType.ALL_VAULTS) ||
                (selectedVaultUuid != null && vault.vaultUuid == null) ||
                (selectedAccountUuid != null && vault.vaultUuid == null) ||
                (vault.vaultUuid != null && selectedVaultUuid == null) ||
                (vault.vaultUuid != null && !selectedVaultUuid.equals(vault.vaultUuid))

        selectedVaultUuid = vault.vaultUuid
        isAllVaultsSelected = vault.type == NavVaultType.ALL_VAULTS
        //clear all other selected
        selectedAccountUuid = null

        navActionListener?.onVaultSelected(vault, vaultUuidChanged)
    }

    fun navFragClosed() {
        navActionListener?.onNavFragClosed()
    }

    /**
     * Only NavVault and NavAccount are acted on; null or any other object is ignored.
     */
    fun selectNavElement(item: Any?) {
        when(item) {
            is NavVault -> selectVault(item)
            is NavAccount -> selectAccount(item)
        }
    }
}
