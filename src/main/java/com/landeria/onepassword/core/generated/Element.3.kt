package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so the serializer knows every variant; each SerialName is the wire tag, so renaming a
 * class keeps the format.
 */
@Serializable
sealed class Element {
    // Variants that each wrap a single `content` value; serialized under their simple names.
    @Serializable
    @SerialName("Url")
    data class Url(val content: ElementUrl) : Element()

    @Serializable
    @SerialName("Text")
    data class Text(val content: ElementText) : Element()

    @Serializable
    @SerialName("SectionFooter")
    data class SectionFooter(val content: ElementSectionFooter) : Element()
}
