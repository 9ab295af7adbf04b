package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Watchtower description variants of ItemDetailLocalization, each holding a single
// content value. The serialization code for these variants is generated from the
// @Serializable annotation.
@Serializable
sealed class ItemDetailLocalization {
    /**
     * The SerialName string is the type discriminator in serialized data, so renaming the class is
     * harmless but changing this string breaks decoding of existing data.
     */
    @Serializable
    @SerialName("WatchtowerWeakPasswordDescription")
    data class WatchtowerWeakPasswordDescription(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

    /**
     * Each variant's discriminator must stay unique within this sealed class so the decoder can
     * tell the variants apart.
     */
    @Serializable
    @SerialName("WatchtowerUnsecuredWebsiteDescription")
    data class WatchtowerUnsecuredWebsiteDescription(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()
}
