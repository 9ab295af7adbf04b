package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

// Password strength variants (weak, fair and good), each wrapping one content value.
@Serializable
sealed class ItemDetailLocalization {
    @Serializable
    data class PasswordStrengthWeak(val content: ItemDetailLocalizationArgumentsEmpty) :
        ItemDetailLocalization()

    @Serializable
    data class PasswordStrengthFair(val content: ItemDetailLocalizationArgumentsEmpty) :
        ItemDetailLocalization()

    @Serializable
    data class PasswordStrengthGood(val content: ItemDetailLocalizationArgumentsEmpty) :
        ItemDetailLocalization()
}
