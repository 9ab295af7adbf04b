package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName is its polymorphic type tag, so changing one stops existing payloads
 * from decoding.
 */
@Serializable
sealed class ItemDetailLocalization {
    @Serializable
    @SerialName("WatchtowerButtonUseDontSaveIn1Password")
    data class WatchtowerButtonUseDontSaveIn1Password(
        val content: ItemDetailLocalizationArgumentsEmpty,
    ) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerButtonOtherItems")
    data class WatchtowerButtonOtherItems(
        val content: ItemDetailLocalizationArgumentsCount,
    ) : ItemDetailLocalization()
}
