/*
 * Holds two identifiers, a display value and an optional action list for serialization.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Because actions has a default, decoding accepts input that leaves it out.
 */
@Serializable
data class ElementLinkedItem(
    var uuid: String,
    var itemUUID: String,
    var displayValue: String,
    var actions: List<ElementAction>? = null,
)
