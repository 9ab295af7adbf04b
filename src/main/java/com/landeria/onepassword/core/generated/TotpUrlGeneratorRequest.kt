/*
 * Internal serializable request pairing url_or_secret with a ValidOtpSchemes scheme; property
 * names are serialized as written.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
internal data class TotpUrlGeneratorRequest (
    var url_or_secret: String,
    var scheme: ValidOtpSchemes,
)
