/*
 * Serializable record linking a vault to an accessor, holding its access value, lease, key serial
 * and encrypted vault key.
 */
package com.landeria.onepassword.b5.vault.model

import kotlinx.serialization.Serializable

/**
 * Property names become serialized field names, so renaming one changes the encoded format.
 */
@Serializable
data class VaultAccessRecord(
    var vaultUuid: String,
    var accessorType: AccessorType,
    var accessorUUID: String,
    var acl: Int,
    var leaseTimeout: Int,
    var vaultKeySN: Int,
    var encryptedBy: String,
    var encVaultKey: JweNoIv,
)
