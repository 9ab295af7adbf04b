package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName is written as the class discriminator, so renaming one breaks stored
 * data.
 */
@Serializable
sealed class Element {

    /**
     * Its payload is serialized under the "content" key, beside the discriminator.
     */
    @Serializable
    @SerialName("Document")
    data class Document(
        val content: ElementDocument,
    ) : Element()

    @Serializable
    @SerialName("LinkedItem")
    data class LinkedItem(
        val content: ElementLinkedItem,
    ) : Element()

    @Serializable
    @SerialName("Attachment")
    data class Attachment(
        val content: ElementAttachment,
    ) : Element()
}
