package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

// Each subclass wraps a single content value.
@Serializable
sealed class ItemDetailLocalization {
    @Serializable
    data class Tags(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()
    @Serializable
    data class Notes(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()
    @Serializable
    data class Address(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()
}
