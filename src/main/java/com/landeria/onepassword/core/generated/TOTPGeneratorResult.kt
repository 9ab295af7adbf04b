/*
 * Holds a generated one-time password with its period and remaining time, serializable via
 * kotlinx.serialization.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class TOTPGeneratorResult(
    var oneTimePassword: String,
    var period: Long,
    var remaining: Long
)
