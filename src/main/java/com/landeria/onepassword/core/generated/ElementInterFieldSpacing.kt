/*
 * Serializable uuid holder; uuid has no default, so decoding requires it.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementInterFieldSpacing(
    var uuid: String
)
