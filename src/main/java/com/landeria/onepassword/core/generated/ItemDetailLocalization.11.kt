package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subtypes are distinguished in serialized form by their SerialName, so changing one breaks
 * decoding of existing data.
 */
@Serializable
sealed class ItemDetailLocalization {

    @Serializable
    @SerialName("WatchtowerExpiringSoonTitle")
    data class WatchtowerExpiringSoonTitle(
        val content: ItemDetailLocalizationArgumentsEmpty,
    ) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerCompromisedDomainDescription")
    data class WatchtowerCompromisedDomainDescription(
        val content: ItemDetailLocalizationArgumentsLink,
    ) : ItemDetailLocalization()
}
