package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Watchtower title variants, each holding a single content value.
@Serializable
sealed class ItemDetailLocalization {
    /**
     * The SerialName string is the type tag used when encoding and decoding, so renaming the class
     * leaves the format unchanged.
     */
    @Serializable
    @SerialName("WatchtowerTwoFactorAvailableTitle")
    data class WatchtowerTwoFactorAvailableTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()
    @Serializable
    @SerialName("WatchtowerExpiredTitle")
    data class WatchtowerExpiredTitle(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()
}
