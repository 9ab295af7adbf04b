package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Item detail localization variants, each holding a single content value.
@Serializable
sealed class ItemDetailLocalization {
    /**
     * The SerialName string is the encoded type tag, so renaming the class is harmless but
     * changing this string breaks decoding.
     */
    @Serializable
    @SerialName("Password")
    data class Password(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("OneTimePassword")
    data class OneTimePassword(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("FileSize")
    data class FileSize(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()
}
