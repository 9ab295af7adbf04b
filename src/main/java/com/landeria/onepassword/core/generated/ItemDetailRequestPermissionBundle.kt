/*
 * Serializable record pairing a permission string with frozen and suspended flags, all mutable
 * properties.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemDetailRequestPermissionBundle(
    var permission: String,
    var isFrozen: Boolean,
    var isSuspended: Boolean
)
