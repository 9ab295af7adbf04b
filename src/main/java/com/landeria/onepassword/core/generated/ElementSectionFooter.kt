/*
 * Serializable footer record holding an identifier and an optional border style.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementSectionFooter(
    var uuid: String,
    var borderStyle: ElementBorderStyle? = null,
)
