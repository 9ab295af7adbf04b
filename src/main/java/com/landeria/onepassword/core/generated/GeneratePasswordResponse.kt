/*
 * Serializable holder for a generated password with its entropy, tokens, strength percentage and
 * hex colour string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class GeneratePasswordResponse(
    var password: String,
    var entropy: Float,
    var tokens: List<GeneratedPasswordToken>,
    var strengthPercent: Float,
    var strengthHexColor: String,
)
