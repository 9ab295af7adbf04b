package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Localized item detail strings. Each subclass here wraps a single content value.
@Serializable
sealed class ItemDetailLocalization {

    /**
     * The SerialName is the type tag in serialized data; changing it stops existing data from
     * decoding.
     */
    @Serializable
    @SerialName("WatchtowerExpiringSoonDescription")
    data class WatchtowerExpiringSoonDescription(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

    /**
     * Tags must stay unique across subclasses so the sealed serializer can tell them apart.
     */
    @Serializable
    @SerialName("WatchtowerButtonUseHttps")
    data class WatchtowerButtonUseHttps(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()
}
