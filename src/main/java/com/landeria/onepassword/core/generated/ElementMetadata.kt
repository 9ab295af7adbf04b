/*
 * Serializable data holding an element uuid plus its created, modified and lastUsed Long values.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementMetadata(
    var uuid: String, var created: Long, var modified: Long, var lastUsed: Long
)
