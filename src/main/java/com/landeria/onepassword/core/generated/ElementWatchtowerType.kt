/*
 * Models each kind of Watchtower finding as one variant of a closed, serializable hierarchy, and
 * each variant holds its details in a single content property. When kotlinx.serialization encodes
 * the sealed type polymorphically, each variant's SerialName becomes the discriminator value, so
 * those strings must match the data exactly.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
sealed class ElementWatchtowerType {

    @Serializable
    @SerialName("CompromisedDomain")
    data class CompromisedDomain(val content: WatchtowerDetailsCompromisedDomain) : ElementWatchtowerType()

    /**
     * This variant, like WeakPassword, UnsecuredWebsite, Expired and ExpiringSoon, carries
     * WatchtowerDetailsEmpty, so these variants differ only by which discriminator they map to.
     */
    @Serializable
    @SerialName("HaveIBeenPwned")
    data class HaveIBeenPwned(val content: WatchtowerDetailsEmpty) : ElementWatchtowerType()

    @Serializable
    @SerialName("DuplicatePassword")
    data class DuplicatePassword(val content: WatchtowerDetailsDuplicatePasswords) : ElementWatchtowerType()

    @Serializable
    @SerialName("WeakPassword")
    data class WeakPassword(val content: WatchtowerDetailsEmpty) : ElementWatchtowerType()

    @Serializable
    @SerialName("UnsecuredWebsite")
    data class UnsecuredWebsite(val content: WatchtowerDetailsEmpty) : ElementWatchtowerType()

    @Serializable
    @SerialName("TwoFactorAvailable")
    data class TwoFactorAvailable(val content: WatchtowerDetailsTwoFactor) : ElementWatchtowerType()

    @Serializable
    @SerialName("Expired")
    data class Expired(val content: WatchtowerDetailsEmpty) : ElementWatchtowerType()

    @Serializable
    @SerialName("ExpiringSoon")
    data class ExpiringSoon(val content: WatchtowerDetailsEmpty) : ElementWatchtowerType()
}
