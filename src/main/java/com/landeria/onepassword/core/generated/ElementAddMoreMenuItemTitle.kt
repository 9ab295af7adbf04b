/*
 * Holds one reassignable label in a kotlinx-serializable data class with value equality.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementAddMoreMenuItemTitle(
    var label: String,
)
