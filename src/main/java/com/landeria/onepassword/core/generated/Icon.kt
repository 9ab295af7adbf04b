/*
 * Serializable data class wrapping a reassignable list of IconSource values.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class Icon(
    var sources: List<IconSource>,
)
