/*
 * Serializable record locating one compromised item by its account, vault and item UUIDs.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerCompromisedResponseItem (

    var accountUUID: String,
    var vaultUUID: String,
    var itemUUID: String
)
