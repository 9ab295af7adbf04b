/*
 * Serializable record with mutable fields that pairs a tag string with a targetId string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementTag(
    var tag: String,
    var targetId: String,
)
