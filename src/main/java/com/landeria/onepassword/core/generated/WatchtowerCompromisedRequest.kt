/*
 * Serializable request body pairing a String-to-Long map with a list of items.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding requires both fields.
 */
@Serializable
data class WatchtowerCompromisedRequest(
    var compromisedWebsitesDiff: HashMap<String, Long>,
    var items: List<WatchtowerCompromisedRequestItem>
)
