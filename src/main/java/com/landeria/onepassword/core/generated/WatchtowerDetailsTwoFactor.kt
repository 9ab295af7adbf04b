/*
 * Serializable data class carrying one mutable url string, compared by value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerDetailsTwoFactor(
    var url: String,
)
