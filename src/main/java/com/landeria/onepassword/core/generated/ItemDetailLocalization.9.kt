package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Each serializable subtype wraps a single argument-free content value.
@Serializable
sealed class ItemDetailLocalization {
    /**
     * The SerialName string is the serialized type discriminator, so renaming the class is safe
     * but changing this string breaks decoding.
     */
    @Serializable
    @SerialName("WatchtowerWeakPasswordTitle")
    data class WatchtowerWeakPasswordTitle(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerUnsecuredWebsiteTitle")
    data class WatchtowerUnsecuredWebsiteTitle(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

    companion object
}
