/*
 * Serializable wrapper carrying a single compromised domain as one string field.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerDetailsCompromisedDomain (

    var compromisedDomain: String
)
