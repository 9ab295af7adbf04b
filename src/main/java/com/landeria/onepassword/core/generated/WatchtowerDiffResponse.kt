/*
 * Serializable response holding one map from a website string to a Long.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerDiffResponse(
    var compromisedWebsitesDiff: HashMap<String, Long>,
)
