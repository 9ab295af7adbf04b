/*
 * Serializable request that pairs an item detail request with a favorite flag.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
public data class ItemDetailEditFavoriteRequest(
    var itemDetailRequest: ItemDetailRequest,
    var favorite: Boolean,
)
