package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Output of the TOTP URL generator
 *
 * @property url generated TOTP URL
 */
@Serializable
data class TotpUrlGeneratorResponse(
    var url: String,
)
