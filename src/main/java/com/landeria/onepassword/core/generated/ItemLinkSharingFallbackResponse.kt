/*
 * Serializable reply to ItemLinkSharingFallbackRequest, carrying one mutable url string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemLinkSharingFallbackResponse (
	var url : String
)
