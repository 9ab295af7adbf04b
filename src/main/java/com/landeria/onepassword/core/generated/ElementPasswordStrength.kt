/*
 * Mutable serializable record of one password strength result, with a label, percentage, color,
 * entropy and error flag.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * When decoding, only localization may be absent; every other property is required.
 */
@Serializable
data class ElementPasswordStrength(
    var label: String,
    var localization: ItemDetailLocalization? = null,
    var strengthPercent: Long,
    var strengthHexColor: String,
    var errorCalculatingPasswordStrength: Boolean,
    var entropy: Long,
)
