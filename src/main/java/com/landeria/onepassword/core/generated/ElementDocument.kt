/*
 * Mutable serializable record with an id, a filename, and optional border style and actions.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Because of their null defaults, borderStyle and actions may be missing from decoded input.
 */
@Serializable
data class ElementDocument(
    var uuid: String,
    var filename: String,
    var borderStyle: ElementBorderStyle? = null,
    var actions: List<ElementAction>? = null
)
