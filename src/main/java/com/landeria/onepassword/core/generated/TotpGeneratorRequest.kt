/*
 * Holds a required URL string and an optional Long timestamp for serialization.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Because timestamp defaults to null, kotlinx.serialization accepts input without it, but url must
 * be present.
 */
@Serializable
data class TotpGeneratorRequest(
    var timestamp: Long? = null,
    var url: String,
)
