/*
 * Serializable icon source identified by a single required fileId string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class CustomIconSource(
    var fileId: String
)
