/*
 * Serializable record with mutable fields holding a uuid, a display string and an Icon.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementTitle(
    var uuid: String,
    var displayValue: String,
    var icon: Icon
)
