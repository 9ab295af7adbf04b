package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName is the wire discriminator; names must stay unique and unchanged, or
 * stored payloads stop decoding.
 */
@Serializable
public sealed class ItemDetailLocalization {

    // region Watchtower
    @Serializable
    @SerialName("WatchtowerTwoFactorAvailableDescription")
    public data class WatchtowerTwoFactorAvailableDescription(
        val content: ItemDetailLocalizationArgumentsLink,
    ) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerExpiredDescription")
    public data class WatchtowerExpiredDescription(
        val content: ItemDetailLocalizationArgumentsEmpty,
    ) : ItemDetailLocalization()
}
