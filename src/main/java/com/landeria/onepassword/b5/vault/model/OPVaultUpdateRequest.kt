/*
 * Serializable payload giving a vault's uuid, type, Jwe attributes and attrVersion.
 */
package com.landeria.onepassword.b5.vault.model

@kotlinx.serialization.Serializable
data class OPVaultUpdateRequest (
        var uuid: String,
        val type: String,
        var encAttrs: Jwe,
        var attrVersion: Int,
)
