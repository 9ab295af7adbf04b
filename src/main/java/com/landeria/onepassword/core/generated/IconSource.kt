package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded polymorphically: each variant's SerialName becomes the class discriminator value, and
 * its payload sits under "content". Renaming a SerialName breaks decoding of data written with the
 * old name.
 */
@Serializable
sealed class IconSource {

    /**
     * Icon backed by a rich icon source.
     */
    @Serializable
    @SerialName("RichIcon")
    data class RichIcon(val content: RichIconSource) : IconSource()


    /**
     * Icon backed by a custom icon source.
     */
    @Serializable
    @SerialName("CustomIcon")
    data class CustomIcon(val content: CustomIconSource) : IconSource()


    /**
     * Icon backed by a default icon source.
     */
    @Serializable
    @SerialName("DefaultIcon")
    data class DefaultIcon(val content: DefaultIconSource) : IconSource()


    /**
     * Icon backed by a monogram icon source.
     */
    @Serializable
    @SerialName("MonogramIcon")
    data class MonogramIcon(val content: MonogramIconSource) : IconSource()


    /**
     * Icon backed by a composite icon source.
     */
    @Serializable
    @SerialName("CompositeIcon")
    data class CompositeIcon(val content: CompositeIconSource) : IconSource()

}
