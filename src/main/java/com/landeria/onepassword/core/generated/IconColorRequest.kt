/*
 * Serializable data class carrying a single reassignable itemUuid string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class IconColorRequest(
    var itemUuid: String,
)
