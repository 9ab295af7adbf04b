/*
 * Callbacks for choosing a vault or an account, and for closing navigation.
 */
package com.landeria.onepassword.control

interface NavActionListener {
    fun onVaultSelected(vault: NavVault, vaultChanged: Boolean)
    fun onAccountSelected(account: NavAccount)
    fun onNavFragClosed()
}
