/*
 * Represents one formatting element as a closed set of ten serializable variants, each wrapping a
 * single content value. kotlinx.serialization writes the variant's SerialName as the class
 * discriminator, and on decoding uses that name to choose the subclass.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the class is sealed, the serializer knows every subclass without registering a
 * polymorphic module.
 */
@Serializable
sealed class MdFormatting {
    @Serializable
    @SerialName("Heading")
    data class Heading(val content: MdHeading) : MdFormatting()
    @Serializable
    @SerialName("BlockQuote")
    data class BlockQuote(val content: MdBlockQuote) : MdFormatting()
    @Serializable
    @SerialName("CodeBlock")
    data class CodeBlock(val content: MdCodeBlock) : MdFormatting()
    @Serializable
    @SerialName("InlineCode")
    data class InlineCode(val content: MdInlineCode) : MdFormatting()
    @Serializable
    @SerialName("Emphasis")
    data class Emphasis(val content: MdEmphasis) : MdFormatting()
    @Serializable
    @SerialName("Strong")
    data class Strong(val content: MdStrong) : MdFormatting()
    @Serializable
    @SerialName("Strikethrough")
    data class Strikethrough(val content: MdStrikethrough) : MdFormatting()
    @Serializable
    @SerialName("Link")
    data class Link(val content: MdLink) : MdFormatting()
    @Serializable
    @SerialName("List")
    data class List(val content: MdList) : MdFormatting()
    @Serializable
    @SerialName("Rule")
    data class Rule(val content: MdRule) : MdFormatting()
}
