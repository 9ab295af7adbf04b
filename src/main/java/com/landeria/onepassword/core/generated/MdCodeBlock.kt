/*
 * Serializable code-block record whose only property is a mutable language string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class MdCodeBlock (
    var language: String
)
