/*
 * Serializable record pairing a modified item response and metadata with decrypted overview and
 * details text.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemDetailEditResponse(
    var modifiedItemDetailResponse: ItemDetailResponse,
    var modifiedItemMetadata: ItemMetadata,
    var modifiedDecryptedOverview: String,
    var modifiedDecryptedDetails: String,
)
