package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ItemDetailLocalization {

    /**
     * Each SerialName is the type tag written when serialized; changing it stops existing data
     * from decoding.
     */
    @Serializable
    @SerialName("WatchtowerHaveIBeenPwnedDescription")
    data class WatchtowerHaveIBeenPwnedDescription(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

    @Serializable
    @SerialName("WatchtowerDuplicatePasswordDescription")
    data class WatchtowerDuplicatePasswordDescription(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

}
