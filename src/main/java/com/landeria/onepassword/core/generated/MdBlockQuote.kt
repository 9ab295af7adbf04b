/*
 * Serializable block-quote record that pairs a Long level with an MdParagraphIndent value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class MdBlockQuote (
    var level: Long,
    var indent: MdParagraphIndent
)
