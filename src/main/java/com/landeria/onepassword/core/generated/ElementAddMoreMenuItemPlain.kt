/*
 * Holds a reassignable uuid and label in a kotlinx-serializable data class.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementAddMoreMenuItemPlain(
    var uuid: String,
    var label: String,
)
