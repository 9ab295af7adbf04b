/*
 * Serializable container whose chunks property holds a list of MdEvent values, encoded and decoded
 * with kotlinx.serialization.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class MarkdownToJsonResponse (
    var chunks: List<MdEvent>
)
