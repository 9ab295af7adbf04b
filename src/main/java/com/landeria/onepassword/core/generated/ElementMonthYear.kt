/*
 * Serializable month-and-year element with uuid and label; actions and borderStyle default to
 * null, so decoded input may omit them.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementMonthYear(
    var uuid: String,
    var label: String,
    var month: Long,
    var year: Long,
    var actions: List<ElementAction>? = null,
    var borderStyle: ElementBorderStyle? = null,
)
