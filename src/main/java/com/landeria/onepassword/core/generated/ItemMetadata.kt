/*
 * Holds an item's identifiers, trash state, favorite flag and three timestamps kept as plain
 * strings.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs ItemDetailTrashed to be serializable too.
 */
@Serializable
data class ItemMetadata(
    var uuid: String,
    var categoryUUID: String,
    var trashed: ItemDetailTrashed,
    var favorite: Boolean,
    var created: String,
    var updated: String,
    var lastUsed: String
)
