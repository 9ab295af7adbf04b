/*
 * Serializable holder of account, vault and item identifiers plus a mutable edit flag.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemRouteComponents(
    var accountUuid: String,
    var vaultUuid: String,
    var itemUuid: String,
    var edit: Boolean,
)
