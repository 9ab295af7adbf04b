/*
 * Serializable request that pairs two maps from a website string to a Long, one existing and one
 * new.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerDiffRequest(
    var existingCompromisedWebsites: HashMap<String, Long>,
    var newCompromisedWebsites: HashMap<String, Long>,
)
