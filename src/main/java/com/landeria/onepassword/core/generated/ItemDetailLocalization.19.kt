package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ItemDetailLocalization {

    /**
     * The serial name is the JSON type discriminator; changing it breaks decoding.
     */
    @Serializable
    @SerialName("SshKeyTypeLabel")
    data class SshKeyTypeLabel(val content: ItemDetailLocalizationArgumentsEmpty) : ItemDetailLocalization()

}
