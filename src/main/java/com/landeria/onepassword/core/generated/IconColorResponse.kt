package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Hex-encoded color string
 */
@Serializable
public data class IconColorResponse(
    var colorHex: String,
)
