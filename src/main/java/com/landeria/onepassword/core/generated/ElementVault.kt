/*
 * Serializable mutable data holder pairing a display string with an Icon.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementVault(
    var displayValue: String,
    var icon: Icon
)
