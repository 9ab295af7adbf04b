/*
 * Serializable data carrying a one-time password together with its period and remaining values,
 * all mutable properties.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class TotpGeneratorResponse (
    var oneTimePassword: String,
    var period: Long,
    var remaining: Long,
)
