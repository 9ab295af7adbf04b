/*
 * Holds a labeled day, month and year with a uuid, plus optional actions and border style, as a
 * serializable data class.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * The two nullable fields have defaults, so decoding accepts input that omits them.
 */
@Serializable
data class ElementDate(
    var uuid: String,
    var label: String,
    var day: Short,
    var month: Short,
    var year: Int,
    var actions: List<ElementAction>? = null,
    var borderStyle: ElementBorderStyle? = null,
)
