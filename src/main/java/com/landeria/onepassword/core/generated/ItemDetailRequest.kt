/*
 * Holds one item's metadata, decrypted overview and details, permissions, vault name and avatar,
 * plus optional reveal, account and watchtower data, as a serializable value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be absent when decoding, while the rest have no default, so
 * kotlinx.serialization rejects input missing any of them.
 */
@Serializable
data class ItemDetailRequest(
    var itemMetadata: ItemMetadata, var decryptedOverview: String,
    var decryptedDetails: String, var permission: ItemDetailRequestPermissionBundle,
    var reveal: ItemDetailRequestReveal? = null, var accountMetadata: AccountMetadata? = null,
    var vaultName: String, var vaultAvatar: String,
    var watchtower: List<ElementWatchtowerType>? = null,
    var watchtowerOverride: ElementWatchtowerType? = null
)
