/*
 * Serializable holder of two mutable Long values, headIndentTabstops and firstLineIndentTabstops,
 * with data-class equality and copy.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class MdParagraphIndent(
    var headIndentTabstops: Long,
    var firstLineIndentTabstops: Long
)
