/*
 * Serializable data class pairing mutable text with a mutable list of formatting entries.
 */
package com.landeria.onepassword.core.generated

@kotlinx.serialization.Serializable
public data class MdEvent(
    public var text: String,
    public var formatting: List<MdFormatting>,
)
