/*
 * Holds the account, vault and item UUIDs and host that form an item link.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class B5ItemLinkComponents(
    var accountUuid: String,
    var vaultUuid: String,
    var itemUuid: String,
    var host: String,
    var redirectToNative: Boolean? = null,
)
