/*
 * Serializable payload carrying a vault's uuid, type, Jwe attributes and access records.
 */
package com.landeria.onepassword.b5.vault.model

@kotlinx.serialization.Serializable
data class OPVaultCreateRequest (
        var uuid: String,
        val type: String,
        var encAttrs: Jwe,
        var access: List<VaultAccessRecord>,
)
