package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Menu UI element/item.
 */
@Serializable
data class ElementMenu(
    var uuid: String,
    var identifier: String,
    var label: String,
    var value: String,
    var categoryUuid: String,

    var borderStyle:
    ElementBorderStyle? = null,

    var actions:List<ElementAction>? = null,

    )
