/*
 * Serializable header record with an identifier plus optional display text and border style.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementSectionHeader(
    var uuid: String,
    var displayValue: String? = null,
    var borderStyle: ElementBorderStyle? = null,
)
