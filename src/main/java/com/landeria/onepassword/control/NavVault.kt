/*
 * Describes a navigation vault entry: its ids, names, an icon and a type. One constructor fills it
 * from a VaultB5 and that vault's parent account. The other builds pseudo entries with null ids.
 */
package com.landeria.onepassword.control

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.b5.utils.B5Utils

data class NavVault(var vaultUuid: String?, var vaultName: String, var accountName: String?, var accountUuid: String?,
                    var vaultIcon: Bitmap, var type: NavVaultType) {
    /**
     * For pseudo vaults such as the all-vaults entry.
     */
    constructor(vaultName: String, vaultType: NavVaultType) : this(null, vaultName, null, null,
            when (vaultType) {
                // Only ALL_VAULTS gets its own drawable. Every other type passed here gets the
                // rounded icon built from a null bitmap.
                NavVaultType.ALL_VAULTS ->
                    BitmapFactory.decodeResource(OnePassApp.getAppContext().resources, R.drawable.ic_all_vaults)
                else -> B5Utils.getRoundedIcon(OnePassApp.getAppContext(), null)
            }, vaultType)

    /**
     * The account name and uuid are read from the vault's parent, and the type is always B5VAULT.
     */
    constructor(vault: VaultB5) : this(
            vault.mUuid,
            vault.name,
            vault.getParent().mAccountName,
            vault.parent.mUuid,
            B5Utils.getRoundedIcon(OnePassApp.getAppContext(), vault.iconBitmap),
            NavVaultType.B5VAULT
    )
}
