/*
 * Serializable request wrapping one markdown string, encoded and decoded through
 * kotlinx.serialization.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class MarkdownToJsonRequest(
    var markdown: String,
)
