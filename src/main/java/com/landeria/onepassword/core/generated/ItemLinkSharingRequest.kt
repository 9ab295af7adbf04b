/*
 * Serializable record carrying account, vault and item UUID strings plus a host string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemLinkSharingRequest (
	var accountUuid : String,
	var vaultUuid : String,
	var itemUuid : String,
	var host : String
)
