/*
 * Serializable wrapper whose only field is a list of WatchtowerCompromisedResponseItem entries.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerCompromisedResponse(
    var items: List<WatchtowerCompromisedResponseItem>
)
