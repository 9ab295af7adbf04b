package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Request for a fallback item link: the url the core rewrites into a link that opens without the app.
 */
@Serializable
data class ItemLinkSharingFallbackRequest (
	var url : String
)
