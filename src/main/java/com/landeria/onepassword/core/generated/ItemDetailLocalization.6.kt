package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName is the serialized type tag, so changing its string breaks decoding of existing
 * data.
 */
@Serializable
sealed class ItemDetailLocalization {
    @Serializable
    @SerialName("PasswordStrengthVeryGood")
    data class PasswordStrengthVeryGood(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("PasswordStrengthExcellent")
    data class PasswordStrengthExcellent(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

}
