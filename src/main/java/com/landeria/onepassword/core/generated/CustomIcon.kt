/*
 * Serializable record that refers to a custom icon by a mutable file identifier.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class CustomIcon(
    var fileId: String
)
