package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serializable item detail localizations; the SSH public key, fingerprint and private key labels
// each hold a single ItemDetailLocalizationArgumentsEmpty content value.
@Serializable
sealed class ItemDetailLocalization {
    /**
     * The SerialName string is the discriminator written for each subclass. Changing it stops
     * existing encoded data from decoding, but renaming the Kotlin class alone does not.
     */
    @Serializable
    @SerialName(value = "SshPublicKeyLabel")
    data class SshPublicKeyLabel(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

    @Serializable
    @SerialName(value = "SshFingerprintLabel")
    data class SshFingerprintLabel(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

    @Serializable
    @SerialName(value = "SshPrivateKeyLabel")
    data class SshPrivateKeyLabel(
        val content: ItemDetailLocalizationArgumentsEmpty
    ) : ItemDetailLocalization()

}
