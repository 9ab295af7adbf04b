package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName, not its Kotlin name, is the type tag on the wire; renaming it breaks
 * existing data.
 */
@Serializable
public sealed class ItemDetailLocalization {

    @Serializable
    @SerialName("Website")
    public data class Website(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

    @Serializable
    @SerialName("WebsiteNumbered")
    public data class WebsiteNumbered(val content: ItemDetailLocalizationArgumentsWebsite) : ItemDetailLocalization()

    @Serializable
    @SerialName("Username")
    public data class Username(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

}
