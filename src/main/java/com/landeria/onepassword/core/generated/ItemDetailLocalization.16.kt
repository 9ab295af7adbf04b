package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Watchtower button variants, each holding a single content argument.
@Serializable
sealed class ItemDetailLocalization {
    /**
     * The SerialName string is the polymorphic type tag; changing it stops existing payloads from
     * decoding.
     */
    @Serializable
    @SerialName("WatchtowerButtonIgnoreHttp")
    data class WatchtowerButtonIgnoreHttp(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    /**
     * Tags must stay unique across subclasses.
     */
    @Serializable
    @SerialName("WatchtowerButtonUseScanQrCode")
    data class WatchtowerButtonUseScanQrCode(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()
}
