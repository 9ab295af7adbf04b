package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The content-holding variants Tags, Note and Metadata, each wrapping a single
// serializable content value.
@Serializable
public sealed class Element {
    /**
     * Each SerialName string is written as the variant's type discriminator, so changing it
     * changes the serialized form even if the class keeps its name.
     */
    @Serializable
    @SerialName("Tags")
    public data class Tags(
        val content: ElementTagList,
    ) : Element()

    @Serializable
    @SerialName("Note")
    public data class Note(
        val content: ElementNote,
    ) : Element()

    @Serializable
    @SerialName("Metadata")
    public data class Metadata(
        val content: ElementMetadata,
    ) : Element()

}
