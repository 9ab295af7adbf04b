/*
 * Serializable record pairing an item's account, vault and item UUIDs with its websites and last
 * password-change timestamp.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerCompromisedRequestItem(
    var accountUUID: String,
    var vaultUUID: String,
    var itemUUID: String,
    var websites: List<String>,
    var lastPasswordChangeTimestamp: Long
)
